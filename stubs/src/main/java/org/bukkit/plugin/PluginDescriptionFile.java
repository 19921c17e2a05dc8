// Stand-in for the Bukkit API (org.bukkit.plugin.PluginDescriptionFile) for running AlphaAC without a Minecraft server.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.Map;
import org.yaml.snakeyaml.Yaml;

/** The name, version and main class read from a plugin.yml. */
public final class PluginDescriptionFile {
    private final String name, version, main;

    public PluginDescriptionFile(InputStream stream) {
        Map<?, ?> map = new Yaml().load(stream);
        if (map == null || map.get("name") == null || map.get("main") == null)
            throw new IllegalArgumentException("plugin.yml needs name and main");
        name = String.valueOf(map.get("name"));
        main = String.valueOf(map.get("main"));
        version = map.get("version") == null ? "" : String.valueOf(map.get("version"));
    }

    public String getName() { return name; }
    public String getVersion() { return version; }
    public String getMain() { return main; }
}
