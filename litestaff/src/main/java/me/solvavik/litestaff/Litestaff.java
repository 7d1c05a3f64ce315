/*
 * The plug-in's main class, named in plugin.yml. onEnable creates the parts in an order where each
 * constructor finds what it reads: the database before the punishment layer, and that before the
 * menus and commands. It also saves a quitting player's location, which /tp reads for players who
 * are offline.
 */
package me.solvavik.litestaff;

import me.solvavik.litestaff.database.PunishmentDatabase;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class Litestaff extends JavaPlugin implements Listener {

    private Messages messages;
    private PunishmentDatabase database;
    private PunishmentManager punishmentManager;
    private MenuManager menuManager;
    private StaffCommands commandManager;
    private StaffModeListener staffModeListener;
    private StaffList staffList;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        messages = new Messages(this);
        database = new PunishmentDatabase(this);
        database.connect();
        punishmentManager = new PunishmentManager(this);
        menuManager = new MenuManager(this);
        commandManager = new StaffCommands(this);
        staffModeListener = new StaffModeListener(this);
        staffList = new StaffList(this);
        new UpdateChecker(this).checkForUpdates();
        Bukkit.getPluginManager().registerEvents(this, this);
    }

    @Override
    public void onDisable() {
        if (database != null) {
            database.disconnect();
        }
    }

    public void reload() {
        reloadConfig();
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        Location location = player.getLocation();
        database.upsertPlayerLocation(player.getUniqueId(), player.getName(), location.getWorld().getName(),
                location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
    }

    public PunishmentDatabase getDatabase() {
        return database;
    }

    public PunishmentManager getPunishmentManager() {
        return punishmentManager;
    }

    public MenuManager getMenuManager() {
        return menuManager;
    }

    public StaffCommands getCommandManager() {
        return commandManager;
    }

    public StaffModeListener getStaffModeListener() {
        return staffModeListener;
    }

    public StaffList getStaffList() {
        return staffList;
    }

    public Messages getMessages() {
        return messages;
    }
}
