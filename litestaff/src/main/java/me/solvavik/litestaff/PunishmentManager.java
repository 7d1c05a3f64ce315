/*
 * The punishment layer over PunishmentDatabase that the commands, menus and staff mode call. It
 * builds the screens a punished player is shown, whose templates come from the messages section
 * of config.yml with built-in defaults. As a listener it records each login's name and IP,
 * refuses banned players and banned addresses at login, and keeps muted players out of chat.
 */
package me.solvavik.litestaff;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import me.solvavik.litestaff.database.PunishmentDatabase;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;

public class PunishmentManager implements Listener {

    private final Litestaff plugin;
    private final PunishmentDatabase database;
    /**
     * The templates keep their placeholders. fill() replaces them for each screen, so a reload()
     * applies to the next screen built.
     */
    private String banScreenTemplate;
    private String muteScreenTemplate;
    private String kickScreenTemplate;
    private String ipBanScreenTemplate;

    /**
     * Keeps the database reference it finds at construction, and reload() needs getMessages() to
     * be ready at that point.
     */
    public PunishmentManager(Litestaff plugin) {
        this.plugin = plugin;
        this.database = plugin.getDatabase();
        reload();
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    /**
     * Reads the screen templates again. Placeholders: {reason}, {staff}, {remaining}, {id} and,
     * on the IP-ban screen, {ip}.
     */
    public void reload() {
        banScreenTemplate = screen("ban", "&cYou are banned from this server.\n\n&7Reason: &f{reason}\n&7Banned by: &f{staff}\n&7Time left: &f{remaining}\n&7ID: &f{id}");
        muteScreenTemplate = screen("mute", "&cYou are muted.\n&7Reason: &f{reason}\n&7Muted by: &f{staff}\n&7Time left: &f{remaining}\n&7ID: &f{id}");
        kickScreenTemplate = screen("kick", "&cYou were kicked from this server.\n\n&7Reason: &f{reason}\n&7Kicked by: &f{staff}\n&7ID: &f{id}");
        ipBanScreenTemplate = screen("ipban", "&cYour IP address is banned from this server.\n\n&7IP: &f{ip}\n&7Reason: &f{reason}\n&7Banned by: &f{staff}\n&7Time left: &f{remaining}");
    }

    /**
     * A list under messages.screens.<name> becomes one line per entry joined by newlines. A single
     * string or the fallback is used as one text, whose own \n sequences break the lines.
     */
    private String screen(String name, String fallback) {
        return String.join("\n", plugin.getMessages().getList("screens." + name, fallback));
    }

    public boolean isBanned(UUID uuid) {
        return database.isBanned(uuid);
    }

    public boolean isMuted(UUID uuid) {
        return database.isMuted(uuid);
    }

    public boolean isWarned(UUID uuid) {
        return database.hasWarn(uuid);
    }

    /**
     * Each add returns the history id of the new infraction, or -1 when it was not stored.
     */
    public int addBan(UUID uuid, String playerName, String reason, String staff, long expiresAt) {
        // The argument order differs between the two layers: this method takes reason before
        // staff, while the database method takes staff before reason.
        return database.addBan(uuid, playerName, staff, reason, expiresAt);
    }

    public int addMute(UUID uuid, String playerName, String reason, String staff, long expiresAt) {
        return database.addMute(uuid, playerName, staff, reason, expiresAt);
    }

    public int addWarn(UUID uuid, String playerName, String reason, String staff, long expiresAt) {
        // The id is returned whether or not the player is online. Only an online player is told of
        // the warn here.
        int id = database.addWarn(uuid, playerName, staff, reason, expiresAt);
        Player online = Bukkit.getPlayer(uuid);
        if (online != null) {
            online.sendMessage(Messages.warning(plugin.getMessages().getWithPlaceholders("punishment.warned",
                    "You have been warned by {staff}: {reason}", Map.of("staff", staff, "reason", reason))));
        }
        return id;
    }

    public void unban(UUID uuid, String staff) {
        database.unbanPlayer(uuid);
    }

    public void unmute(UUID uuid, String staff) {
        database.unmute(uuid);
    }

    /**
     * Lifts the newest active warn only.
     */
    public void unwarn(UUID uuid, String staff) {
        database.clearWarns(uuid);
    }

    public int removeWarnByReason(UUID uuid, String reason, String staff) {
        return database.removeWarnByReason(uuid, reason);
    }

    /**
     * The extend and reduce methods return false when the player has no active temporary
     * punishment of that kind; permanent ones cannot be moved.
     */
    public boolean extendBan(UUID uuid, long duration) {
        // && stops at the activity check, so getBan is read only for an active ban. A permanent
        // ban with expiresAt -1 then makes adjust return false without calling extendBan.
        return isBanned(uuid) && adjust(database.getBan(uuid).expiresAt, () -> database.extendBan(uuid, duration));
    }

    public boolean reduceBan(UUID uuid, long duration) {
        return isBanned(uuid) && adjust(database.getBan(uuid).expiresAt, () -> database.reduceBan(uuid, duration));
    }

    public boolean extendMute(UUID uuid, long duration) {
        return isMuted(uuid) && adjust(database.getMute(uuid).expiresAt, () -> database.extendMute(uuid, duration));
    }

    public boolean reduceMute(UUID uuid, long duration) {
        return isMuted(uuid) && adjust(database.getMute(uuid).expiresAt, () -> database.reduceMute(uuid, duration));
    }

    public boolean extendWarn(UUID uuid, long duration) {
        return isWarned(uuid) && adjust(database.getWarn(uuid).expiresAt, () -> database.extendWarn(uuid, duration));
    }

    public boolean reduceWarn(UUID uuid, long duration) {
        return isWarned(uuid) && adjust(database.getWarn(uuid).expiresAt, () -> database.reduceWarn(uuid, duration));
    }

    /**
     * An expiry of zero or below marks a permanent punishment, so the change is not run. For
     * example, -1 returns false.
     */
    private boolean adjust(long expiresAt, Runnable change) {
        if (expiresAt <= 0) {
            return false;
        }
        change.run();
        return true;
    }

    public List<String> getActiveWarnReasons(UUID uuid) {
        return database.getActiveWarnReasons(uuid);
    }

    public String banScreen(UUID uuid) {
        PunishmentDatabase.Ban ban = database.getBan(uuid);
        // {id} comes from the newest BAN history row. If no such row exists it is -1, which fill
        // shows as "N/A".
        return fill(banScreenTemplate, ban.reason, ban.staff, ban.expiresAt, historyId(uuid, "BAN"));
    }

    public String muteScreen(UUID uuid) {
        PunishmentDatabase.Mute mute = database.getMute(uuid);
        return fill(muteScreenTemplate, mute.reason, mute.staff, mute.expiresAt, historyId(uuid, "MUTE"));
    }

    public String kickScreen(String reason, String staff, int id) {
        // A kick passes -1 as its expiry, and the default kick template has no {remaining}, so
        // only reason, staff and id appear.
        return fill(kickScreenTemplate, reason, staff, -1L, id);
    }

    /**
     * Without showIp the address is replaced by the same fixed mask the commands use.
     */
    public String formatIpBanScreen(String ip, boolean showIp) {
        PunishmentDatabase.IpBan ban = database.getIpBan(ip);
        // IP bans carry no history id, and the default template has no {id}. {ip} is replaced
        // after fill because fill does not handle it.
        return fill(ipBanScreenTemplate, ban.reason, ban.staff, ban.expiresAt, -1)
                .replace("{ip}", showIp ? ip : "###.###.###.###");
    }

    private String fill(String template, String reason, String staff, long expiresAt, int id) {
        // formatRemaining shows -1 as "Never" and a time already past as "Expired".
        return template
                .replace("{reason}", reason)
                .replace("{staff}", staff)
                .replace("{remaining}", Durations.formatRemaining(expiresAt))
                .replace("{id}", id == -1 ? "N/A" : "#" + id);
    }

    /**
     * The newest history row of the type belongs to the punishment now in force, since each add
     * writes the live row and then its history row.
     */
    private int historyId(UUID uuid, String type) {
        // The loop returns the first match, so the order in which getInfractions lists rows
        // decides which id is shown. With no row of the type the result is -1.
        for (PunishmentDatabase.Infraction infraction : database.getInfractions(uuid)) {
            if (type.equals(infraction.type)) {
                return infraction.id;
            }
        }
        return -1;
    }

    public boolean isBanActiveOnServer(UUID uuid, String serverId) {
        return database.hasActivePunishment(uuid, "BAN", serverId);
    }

    public boolean isMuteActiveOnServer(UUID uuid, String serverId) {
        return database.hasActivePunishment(uuid, "MUTE", serverId);
    }

    public List<String> getCompactBanInfoLinesOnServer(UUID uuid, String serverId) {
        if (!isBanActiveOnServer(uuid, serverId)) {
            // An inactive punishment gives a single line. An active one gives five lines, using
            // the server id stored on the row rather than the one asked for.
            return List.of("\u00a78\u2022 \u00a77Banned: \u00a7aNo");
        }
        PunishmentDatabase.Ban ban = database.getBanForServer(uuid, serverId);
        return compactLines("Banned", ban.reason, ban.staff, ban.expiresAt, ban.serverId);
    }

    public List<String> getCompactMuteInfoLinesOnServer(UUID uuid, String serverId) {
        if (!isMuteActiveOnServer(uuid, serverId)) {
            return List.of("\u00a78\u2022 \u00a77Muted: \u00a7aNo");
        }
        PunishmentDatabase.Mute mute = database.getMuteForServer(uuid, serverId);
        return compactLines("Muted", mute.reason, mute.staff, mute.expiresAt, mute.serverId);
    }

    private List<String> compactLines(String label, String reason, String staff, long expiresAt, String serverId) {
        return List.of(
                "\u00a78\u2022 \u00a77" + label + ": \u00a7cYes",
                "\u00a78\u2022 \u00a77Reason: \u00a7f" + reason,
                "\u00a78\u2022 \u00a77Issuer: \u00a7f" + staff,
                "\u00a78\u2022 \u00a77Time left: \u00a7f" + Durations.formatRemaining(expiresAt),
                "\u00a78\u2022 \u00a77Server: \u00a7f" + serverId);
    }

    /**
     * One line per infraction, newest first: type|staff|reason|timestamp|duration|serverId|id.
     */
    public List<String> getHistory(UUID uuid) {
        List<String> lines = new ArrayList<>();
        for (PunishmentDatabase.Infraction infraction : database.getInfractions(uuid)) {
            // Timestamp and id are numbers turned into text. The other fields are already strings
            // and are joined in the documented order.
            lines.add(String.join("|", infraction.type, infraction.staff, infraction.reason,
                    String.valueOf(infraction.timestamp), infraction.duration, infraction.serverId,
                    String.valueOf(infraction.id)));
        }
        return lines;
    }

    @EventHandler
    public void onLogin(AsyncPlayerPreLoginEvent event) {
        UUID uuid = event.getUniqueId();
        String ip = event.getAddress().getHostAddress();
        // The name and IP are recorded before any check, so a refused login is still recorded.
        database.upsertPlayerIp(uuid, event.getName(), ip);
        // The player ban is checked first, so a player banned both ways sees the ban screen and
        // not the IP one.
        if (isBanned(uuid)) {
            event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_BANNED, banScreen(uuid));
        } else if (database.isIpBanned(ip)) {
            // showIp is false, so the player sees the fixed mask instead of the address.
            event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_BANNED, formatIpBanScreen(ip, false));
        }
    }

    @EventHandler
    public void onChat(AsyncChatEvent event) {
        Player player = event.getPlayer();
        if (isMuted(player.getUniqueId())) {
            // Cancelling keeps the line from reaching anyone, and the mute screen is sent again on
            // every attempt.
            event.setCancelled(true);
            player.sendMessage(muteScreen(player.getUniqueId()));
        }
    }
}
