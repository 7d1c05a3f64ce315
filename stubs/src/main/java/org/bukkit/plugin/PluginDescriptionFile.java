// Stand-in for the Paper server API (not a rebuilt server): only what the plug-in calls.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/** The contents of plugin.yml. */
public final class PluginDescriptionFile {
    private final String name;
    private final String version;
    private final String main;
    private final Map<String, Map<String, Object>> commands = new LinkedHashMap<>();

    /** Reads plugin.yml; name, version and main are required. */
    public PluginDescriptionFile(InputStream in) {
        // A malformed or incomplete plugin.yml throws IllegalArgumentException in this stub,
        // unlike Bukkit, which throws its checked InvalidDescriptionException; the name is also
        // not checked against Bukkit's allowed characters here.
        Object root = new Yaml(new SafeConstructor(new LoaderOptions())).load(in);
        if (!(root instanceof Map<?, ?> map)) {
            throw new IllegalArgumentException("plugin.yml is not a map");
        }
        name = required(map, "name");
        version = required(map, "version");
        main = required(map, "main");
        if (map.get("commands") instanceof Map<?, ?> declared) {
            for (Map.Entry<?, ?> entry : declared.entrySet()) {
                Map<String, Object> properties = new LinkedHashMap<>();
                if (entry.getValue() instanceof Map<?, ?> values) {
                    values.forEach((key, value) -> properties.put(String.valueOf(key), value));
                }
                commands.put(String.valueOf(entry.getKey()), properties);
            }
        }
    }

    private static String required(Map<?, ?> map, String key) {
        Object value = map.get(key);
        if (value == null) {
            throw new IllegalArgumentException("plugin.yml has no " + key);
        }
        return value.toString();
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    /** The plug-in's main class. */
    public String getMain() {
        return main;
    }

    /** Command name to its properties (usage, aliases, ...). */
    public Map<String, Map<String, Object>> getCommands() {
        return commands;
    }
}
