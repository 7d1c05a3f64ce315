// Stand-in for the Paper server API (not a rebuilt server): only what the plug-in calls.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

/** Base of a plug-in's main class; the server creates it with its no-argument constructor. */
public abstract class JavaPlugin implements Plugin {
    private File dataFolder;
    private PluginDescriptionFile description;
    private Logger logger;
    private Map<String, PluginCommand> commands;
    private FileConfiguration config;

    /** Called once by the host, through reflection as a server's plug-in loader does, before onEnable. */
    final void init(File dataFolder, PluginDescriptionFile description, Logger logger, Map<String, PluginCommand> commands) {
        this.dataFolder = dataFolder;
        this.description = description;
        this.logger = logger;
        this.commands = commands;
    }

    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }

    @Override
    public String getName() {
        return description.getName();
    }

    @Override
    public PluginDescriptionFile getDescription() {
        return description;
    }

    @Override
    public File getDataFolder() {
        return dataFolder;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    /** The data folder's config.yml, read on first use. */
    @Override
    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    /** Re-reads the data folder's config.yml; a missing or broken file gives an empty config. */
    public void reloadConfig() {
        FileConfiguration fresh = new FileConfiguration();
        File file = new File(dataFolder, "config.yml");
        if (file.isFile()) {
            try {
                fresh.load(file);
            } catch (IOException ex) {
                logger.log(Level.SEVERE, "Cannot load " + file, ex);
            }
        }
        config = fresh;
    }

    /** Copies config.yml from the plug-in's class path into the data folder unless it is there. */
    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) {
            return;
        }
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            if (in == null) {
                throw new IllegalArgumentException("The embedded resource 'config.yml' cannot be found");
            }
            Files.createDirectories(dataFolder.toPath());
            Files.copy(in, file.toPath());
        } catch (IOException ex) {
            logger.log(Level.SEVERE, "Could not save config.yml to " + file, ex);
        }
    }

    /** The plugin.yml command with this name or alias, or null. */
    public PluginCommand getCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }
}
