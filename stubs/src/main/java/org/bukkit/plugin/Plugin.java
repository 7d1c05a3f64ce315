// Stand-in for the Paper server API (not a rebuilt server): only what the plug-in calls.
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.configuration.file.FileConfiguration;

/** A plug-in the server runs. */
public interface Plugin {
    String getName();

    PluginDescriptionFile getDescription();

    File getDataFolder();

    FileConfiguration getConfig();

    Logger getLogger();

    void onEnable();

    void onDisable();
}
