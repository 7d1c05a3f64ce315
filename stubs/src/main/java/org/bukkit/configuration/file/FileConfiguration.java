// Stand-in for the Paper server API (not a rebuilt server): only what the plug-in calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;

/** A whole YAML configuration, empty until loaded. */
public class FileConfiguration extends ConfigurationSection {
    public FileConfiguration() {
        super(new LinkedHashMap<>());
    }

    /** Replaces the contents with the YAML file's; an empty file gives an empty configuration. */
    public void load(File file) throws IOException {
        Object root;
        try (Reader reader = Files.newBufferedReader(file.toPath())) {
            root = new Yaml(new SafeConstructor(new LoaderOptions())).load(reader);
        } catch (YAMLException ex) {
            throw new IOException("Invalid YAML in " + file + ": " + ex.getMessage(), ex);
        }
        if (root != null && !(root instanceof Map)) {
            throw new IOException("Top level of " + file + " is not a map");
        }
        values = root == null ? new LinkedHashMap<>() : (Map<?, ?>) root;
    }
}
