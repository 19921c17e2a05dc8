// Stand-in for the Bukkit API (org.bukkit.configuration.file.YamlConfiguration) for running AlphaAC without a Minecraft server.
package org.bukkit.configuration.file;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

/** A FileConfiguration read from and written to YAML by SnakeYAML. */
public class YamlConfiguration extends FileConfiguration {
    private final YamlConfigurationOptions options = new YamlConfigurationOptions();

    @Override public YamlConfigurationOptions options() { return options; }

    @Override String saveToString() {
        DumperOptions o = new DumperOptions();
        o.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        o.setIndent(2);
        o.setWidth(4096);
        o.setAllowUnicode(true);
        Map<String, Object> values = values();
        String body = values.isEmpty() ? "" : new Yaml(o).dump(values);
        StringBuilder sb = new StringBuilder();
        if (options.header() != null) {
            for (String line : options.header().split("\n", -1)) sb.append(line.isEmpty() ? "#" : "# " + line).append('\n');
            sb.append('\n');
        }
        return sb.append(body).toString();
    }

    @Override void loadFromString(String contents) throws InvalidConfigurationException {
        Object root;
        try {
            root = new Yaml().load(contents);
        } catch (YAMLException e) {
            throw new InvalidConfigurationException("Invalid YAML: " + e.getMessage(), e);
        }
        if (root != null && !(root instanceof Map)) throw new InvalidConfigurationException("Top level is not a map", null);
        // Maps stay plain; Bukkit turns a map with a "==" key into a ConfigurationSerializable
        // object.
        replaceValues(root == null ? new LinkedHashMap<>() : strings((Map<?, ?>) root));
    }

    private static Map<String, Object> strings(Map<?, ?> m) {
        Map<String, Object> out = new LinkedHashMap<>();
        m.forEach((k, v) -> out.put(String.valueOf(k), v instanceof Map ? strings((Map<?, ?>) v) : v));
        return out;
    }

    /** The file's contents, or an empty configuration when it is missing or unreadable. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration c = new YamlConfiguration();
        if (!file.exists()) return c;
        try {
            c.load(file);
        } catch (IOException | InvalidConfigurationException e) {
            Logger.getLogger("Minecraft").log(Level.SEVERE, "Cannot load " + file, e);
        }
        return c;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration c = new YamlConfiguration();
        try (BufferedReader r = new BufferedReader(reader)) {
            c.loadFromString(r.lines().collect(Collectors.joining("\n")));
        } catch (IOException | InvalidConfigurationException e) {
            Logger.getLogger("Minecraft").log(Level.SEVERE, "Cannot load configuration from stream", e);
        }
        return c;
    }
}
