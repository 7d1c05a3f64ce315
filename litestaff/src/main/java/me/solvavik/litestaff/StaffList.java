/*
 * Keeps the staff_members table that the staff list menu reads: a player holding
 * litestaff.staff.member is recorded with this server when joining, anyone else is removed.
 */
package me.solvavik.litestaff;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public class StaffList implements Listener {

    private final Litestaff plugin;

    public StaffList(Litestaff plugin) {
        this.plugin = plugin;
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    /**
     * Records everyone online again, for example after a reload changed the server id.
     */
    public void refresh() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            update(player);
        }
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        update(event.getPlayer());
    }

    private void update(Player player) {
        if (player.hasPermission("litestaff.staff.member")) {
            plugin.getDatabase().upsertStaffMember(player.getUniqueId(), player.getName());
        } else {
            plugin.getDatabase().removeStaffMember(player.getUniqueId());
        }
    }
}
