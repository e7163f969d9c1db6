// Stand-in for the Paper server: a section of a configuration, addressed by dotted paths, with the
// root's defaults behind each plain get.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    protected final ConfigurationSection root;
    private final String fullPath;
    protected ConfigurationSection defaults;

    protected ConfigurationSection() {
        this.root = this;
        this.fullPath = "";
    }

    private ConfigurationSection(ConfigurationSection parent, String key) {
        this.root = parent.root;
        this.fullPath = parent.fullPath.isEmpty() ? key : parent.fullPath + "." + key;
    }

    public Set<String> getKeys(boolean deep) {
        return getValues(deep).keySet();
    }

    /** Deep listings name every section and leaf by its path relative to this section. */
    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            values.put(entry.getKey(), entry.getValue());
            if (deep && entry.getValue() instanceof ConfigurationSection child) {
                child.getValues(true).forEach((key, value) -> values.put(entry.getKey() + "." + key, value));
            }
        }
        return values;
    }

    public boolean contains(String path) { return get(path) != null; }
    /**
     * Always ignores the defaults, whereas Bukkit counts a default value as set when copyDefaults
     * is on.
     */
    public boolean isSet(String path) { return get(path, null) != null; }

    public Object get(String path) {
        Object value = get(path, null);
        if (value == null && root.defaults != null) value = root.defaults.get(fullPath.isEmpty() ? path : fullPath + "." + path, null);
        return value;
    }

    /**
     * An empty path looks up the key "" here and so gives def, whereas Bukkit returns the section
     * itself.
     */
    public Object get(String path, Object def) {
        ConfigurationSection section = this;
        String[] keys = path.split("\\.");
        for (int i = 0; i < keys.length - 1; i++) {
            if (!(section.map.get(keys[i]) instanceof ConfigurationSection child)) return def;
            section = child;
        }
        Object value = section.map.get(keys[keys.length - 1]);
        return value == null ? def : value;
    }

    /** Null removes the value; missing sections on the way are created. */
    public void set(String path, Object value) {
        int dot = path.lastIndexOf('.');
        ConfigurationSection section = dot < 0 ? this : sectionFor(path.substring(0, dot));
        String key = path.substring(dot + 1);
        if (value == null) section.map.remove(key);
        else section.map.put(key, value);
    }

    public ConfigurationSection createSection(String path) {
        int dot = path.lastIndexOf('.');
        ConfigurationSection parent = dot < 0 ? this : sectionFor(path.substring(0, dot));
        ConfigurationSection section = new ConfigurationSection(parent, path.substring(dot + 1));
        parent.map.put(path.substring(dot + 1), section);
        return section;
    }

    private ConfigurationSection sectionFor(String path) {
        ConfigurationSection section = this;
        for (String key : path.split("\\.")) {
            section = section.map.get(key) instanceof ConfigurationSection child ? child : section.createSection(key);
        }
        return section;
    }

    /**
     * When only the defaults hold the section, this returns the defaults' own section, whereas
     * Bukkit creates a new section at that path in this configuration.
     */
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    public boolean isConfigurationSection(String path) { return get(path) instanceof ConfigurationSection; }

    public String getString(String path) { return get(path) == null ? null : get(path).toString(); }
    public String getString(String path, String def) { return get(path, def) == null ? null : get(path, def).toString(); }

    public int getInt(String path, int def) { return get(path, def) instanceof Number n ? n.intValue() : def; }
    public long getLong(String path, long def) { return get(path, def) instanceof Number n ? n.longValue() : def; }
    public double getDouble(String path, double def) { return get(path, def) instanceof Number n ? n.doubleValue() : def; }
    public boolean getBoolean(String path, boolean def) { return get(path, def) instanceof Boolean b ? b : def; }

    /** Scalars in the list are read as text; anything that is not a list gives an empty list. */
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object item : list) if (item != null && !(item instanceof Map) && !(item instanceof List)) result.add(item.toString());
        }
        return result;
    }

    /** This section as plain nested maps; with copyDefaults, default values it lacks are added after its own. */
    protected Map<String, Object> toMap(ConfigurationSection defaultsSection) {
        Map<String, Object> result = new LinkedHashMap<>();
        Set<String> keys = new LinkedHashSet<>(map.keySet());
        if (defaultsSection != null) keys.addAll(defaultsSection.map.keySet());
        for (String key : keys) {
            Object value = map.containsKey(key) ? map.get(key) : defaultsSection.map.get(key);
            Object defaultValue = defaultsSection == null ? null : defaultsSection.map.get(key);
            result.put(key, value instanceof ConfigurationSection section
                    ? section.toMap(defaultValue instanceof ConfigurationSection d ? d : null) : value);
        }
        return result;
    }
}
