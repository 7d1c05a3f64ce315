// Stand-in for the Paper server API (not a rebuilt server): only what the plug-in calls.
package org.bukkit.entity;

import java.net.InetSocketAddress;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;

/** A connected (or once connected) player. */
public interface Player extends HumanEntity, OfflinePlayer, CommandSender, InventoryHolder {
    @Override
    String getName();

    @Override
    PlayerInventory getInventory();

    /** Null while offline. */
    InetSocketAddress getAddress();

    /** Disconnects the player with this message. */
    void kickPlayer(String message);

    void sendActionBar(Component message);

    void hidePlayer(Plugin plugin, Player player);

    void showPlayer(Plugin plugin, Player player);

    boolean canSee(Player player);

    boolean getAllowFlight();

    void setAllowFlight(boolean flight);

    boolean isFlying();

    /** Throws IllegalArgumentException when flying is asked for without allowed flight. */
    void setFlying(boolean value);

    Location getLocation();

    World getWorld();

    boolean teleport(Location location);

    double getHealth();

    int getFoodLevel();

    /** Runs a command as if typed, without the preprocess event; false if it is unknown. */
    boolean performCommand(String command);

    void updateInventory();
}
