// Stand-in for the Paper server: the types of persistent data.
package org.bukkit.persistence;

public record PersistentDataType<T>(Class<T> kind) {
    public static final PersistentDataType<String> STRING = new PersistentDataType<>(String.class);
    public static final PersistentDataType<Integer> INTEGER = new PersistentDataType<>(Integer.class);
}
