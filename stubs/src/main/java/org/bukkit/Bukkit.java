// Stand-in for the Paper server API (not a rebuilt server): only what the plug-in calls.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

import standin.StandInServer;

/** Static access to the running server (the stand-in host). */
public final class Bukkit {
    private static StandInServer server;

    private Bukkit() {
    }

    /** Set by the host when it starts, cleared (null) when it stops. */
    public static void setServer(StandInServer running) {
        server = running;
    }

    private static StandInServer server() {
        if (server == null) {
            throw new IllegalStateException("No server is running");
        }
        return server;
    }

    public static PluginManager getPluginManager() {
        return server().getPluginManager();
    }

    public static BukkitScheduler getScheduler() {
        return server().getScheduler();
    }

    /** The online player with this UUID, or null. */
    public static Player getPlayer(UUID id) {
        return server().getPlayer(id);
    }

    /** The online player with exactly this name, ignoring case, or null. */
    public static Player getPlayerExact(String name) {
        return server().getPlayerExact(name);
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return server().getOnlinePlayers();
    }

    public static OfflinePlayer getOfflinePlayer(String name) {
        return server().getOfflinePlayer(name);
    }

    public static OfflinePlayer getOfflinePlayer(UUID id) {
        return server().getOfflinePlayer(id);
    }

    /** Everyone who ever joined. */
    public static OfflinePlayer[] getOfflinePlayers() {
        return server().getOfflinePlayers();
    }

    /** Sends to every online player and the console; returns how many players got it. */
    public static int broadcastMessage(String message) {
        return server().broadcastMessage(message);
    }

    public static CommandSender getConsoleSender() {
        return server().getConsoleSender();
    }

    /** Size must be a multiple of 9 from 9 to 54. */
    public static Inventory createInventory(InventoryHolder holder, int size, String title) {
        return server().createInventory(holder, size, title);
    }

    /** The world with this name, ignoring case, or null. */
    public static World getWorld(String name) {
        return server().getWorld(name);
    }
}
