// Stand-in for the Bukkit API (org.bukkit.configuration.file.FileConfiguration) for running AlphaAC without a Minecraft server.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;

/** Values in nested maps addressed by dotted paths, with a second map of defaults. */
public abstract class FileConfiguration implements ConfigurationSection {
    private Map<String, Object> data = new LinkedHashMap<>();
    private final Map<String, Object> defaults = new LinkedHashMap<>();

    public abstract FileConfigurationOptions options();

    abstract String saveToString();

    abstract void loadFromString(String contents) throws InvalidConfigurationException;

    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) Files.createDirectories(parent.toPath());
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    public void load(File file) throws IOException, InvalidConfigurationException {
        loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
    }

    public void addDefault(String path, Object value) { put(defaults, path, value); }

    // ---- storage shared with the YAML subclass

    Map<String, Object> values() {
        if (!options().copyDefaults()) return data;
        Map<String, Object> merged = copy(data);
        merge(merged, defaults);
        return merged;
    }

    void replaceValues(Map<String, Object> values) { data = values; }

    @SuppressWarnings("unchecked")
    static Map<String, Object> copy(Map<String, Object> m) {
        Map<String, Object> c = new LinkedHashMap<>();
        m.forEach((k, v) -> c.put(k, v instanceof Map ? copy((Map<String, Object>) v) : v));
        return c;
    }

    @SuppressWarnings("unchecked")
    private static void merge(Map<String, Object> into, Map<String, Object> from) {
        for (Map.Entry<String, Object> e : from.entrySet()) {
            Object have = into.get(e.getKey());
            if (have == null) into.put(e.getKey(), e.getValue() instanceof Map ? copy((Map<String, Object>) e.getValue()) : e.getValue());
            else if (have instanceof Map && e.getValue() instanceof Map) merge((Map<String, Object>) have, (Map<String, Object>) e.getValue());
        }
    }

    @SuppressWarnings("unchecked")
    private static Object find(Map<String, Object> m, String path) {
        if (path.isEmpty()) return m;
        Object cur = m;
        // Paths always split on a dot here, whereas Bukkit lets options().pathSeparator choose
        // another character.
        for (String part : path.split("\\.")) {
            if (!(cur instanceof Map)) return null;
            cur = ((Map<String, Object>) cur).get(part);
        }
        return cur;
    }

    @SuppressWarnings("unchecked")
    private static void put(Map<String, Object> m, String path, Object value) {
        String[] parts = path.split("\\.");
        Map<String, Object> cur = m;
        for (int i = 0; i < parts.length - 1; i++) {
            Object next = cur.get(parts[i]);
            if (!(next instanceof Map)) {
                if (value == null) return;
                next = new LinkedHashMap<String, Object>();
                cur.put(parts[i], next);
            }
            cur = (Map<String, Object>) next;
        }
        if (value == null) cur.remove(parts[parts.length - 1]);
        else if (value instanceof ConfigurationSection) cur.put(parts[parts.length - 1], new LinkedHashMap<>());
        else cur.put(parts[parts.length - 1], value);
    }

    private Object section(String path, Object v) { return v instanceof Map ? new Section(this, path) : v; }

    // ---- ConfigurationSection, paths from the root

    @Override public Set<String> getKeys(boolean deep) { return keys("", deep); }

    @SuppressWarnings("unchecked")
    Set<String> keys(String prefix, boolean deep) {
        Set<String> out = new LinkedHashSet<>();
        Object here = find(data, prefix);
        if (here instanceof Map) collect((Map<String, Object>) here, "", deep, out);
        if (options().copyDefaults()) {
            Object def = find(defaults, prefix);
            if (def instanceof Map) collect((Map<String, Object>) def, "", deep, out);
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    private static void collect(Map<String, Object> m, String base, boolean deep, Set<String> out) {
        for (Map.Entry<String, Object> e : m.entrySet()) {
            String key = base + e.getKey();
            out.add(key);
            if (deep && e.getValue() instanceof Map) collect((Map<String, Object>) e.getValue(), key + ".", true, out);
        }
    }

    @Override public boolean contains(String path) { return get(path) != null; }

    @Override public boolean isSet(String path) {
        return find(data, path) != null || (options().copyDefaults() && find(defaults, path) != null);
    }

    @Override public Object get(String path) {
        Object v = find(data, path);
        if (v == null) v = find(defaults, path);
        return section(path, v);
    }

    private Object get(String path, Object def) {
        Object v = find(data, path);
        return v == null ? def : section(path, v);
    }

    @Override public void set(String path, Object value) { put(data, path, value); }

    @Override public String getString(String path) {
        Object v = get(path);
        return v == null || v instanceof ConfigurationSection ? null : String.valueOf(v);
    }

    @Override public String getString(String path, String def) {
        Object v = get(path, def);
        return v == null || v instanceof ConfigurationSection ? def : String.valueOf(v);
    }

    @Override public boolean getBoolean(String path) { return get(path) instanceof Boolean && (Boolean) get(path); }

    @Override public boolean getBoolean(String path, boolean def) {
        Object v = get(path, def);
        return v instanceof Boolean ? (Boolean) v : def;
    }

    @Override public boolean isBoolean(String path) { return get(path) instanceof Boolean; }

    @Override public int getInt(String path, int def) { return number(get(path, def), def).intValue(); }

    @Override public double getDouble(String path) { return number(get(path), 0).doubleValue(); }

    /**
     * Text that parses as a number counts here, so "12" gives getInt 12 and "2.9" gives 2;
     * Bukkit's getInt and getDouble take only Number values and fall back on text.
     */
    private static Number number(Object v, Number def) {
        if (v instanceof Number) return (Number) v;
        if (v instanceof String) {
            try { return Double.parseDouble((String) v); } catch (NumberFormatException ignored) { }
        }
        return def;
    }

    @Override public ConfigurationSection getConfigurationSection(String path) {
        Object v = get(path);
        return v instanceof ConfigurationSection ? (ConfigurationSection) v : null;
    }

    /** A view of one nested map of a configuration; paths are relative to it. */
    private static final class Section implements ConfigurationSection {
        private final FileConfiguration root;
        /**
         * Only the path is kept, and each call looks it up again from the root, so the view
         * follows later changes at that path; a Bukkit section owns its map and is cut loose once
         * removed.
         */
        private final String prefix;

        Section(FileConfiguration root, String prefix) { this.root = root; this.prefix = prefix; }

        private String p(String path) { return prefix + "." + path; }

        @Override public Set<String> getKeys(boolean deep) { return root.keys(prefix, deep); }
        @Override public boolean contains(String path) { return root.contains(p(path)); }
        @Override public boolean isSet(String path) { return root.isSet(p(path)); }
        @Override public Object get(String path) { return root.get(p(path)); }
        @Override public void set(String path, Object value) { root.set(p(path), value); }
        @Override public String getString(String path) { return root.getString(p(path)); }
        @Override public String getString(String path, String def) { return root.getString(p(path), def); }
        @Override public boolean getBoolean(String path) { return root.getBoolean(p(path)); }
        @Override public boolean getBoolean(String path, boolean def) { return root.getBoolean(p(path), def); }
        @Override public boolean isBoolean(String path) { return root.isBoolean(p(path)); }
        @Override public int getInt(String path, int def) { return root.getInt(p(path), def); }
        @Override public double getDouble(String path) { return root.getDouble(p(path)); }
        @Override public ConfigurationSection getConfigurationSection(String path) { return root.getConfigurationSection(p(path)); }

        @Override public String toString() { return "Section[" + prefix + "]"; }
    }
}
