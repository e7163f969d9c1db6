// Stand-in for the Paper server: a service registered by a plugin.
package org.bukkit.plugin;

public record RegisteredServiceProvider<T>(Class<T> service, T getProvider, Plugin plugin) {
}
