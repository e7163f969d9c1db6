// Stand-in for the Paper server: thrown when a configuration's text cannot be read as YAML.
package org.bukkit.configuration;

public class InvalidConfigurationException extends Exception {
    /**
     * A null cause throws NullPointerException here; Bukkit accepts null.
     */
    public InvalidConfigurationException(Throwable cause) { super(cause.getMessage(), cause); }
}
