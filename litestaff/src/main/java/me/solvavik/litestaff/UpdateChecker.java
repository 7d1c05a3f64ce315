/*
 * Checks on request whether a newer release is published, and tells permitted players about it
 * when they join. checkForUpdates fetches version data off the main thread and writes two volatile
 * fields. onJoin reads those fields on the main thread, so nothing is announced until a check has
 * succeeded and found the installed version behind.
 */
package me.solvavik.litestaff;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public class UpdateChecker implements Listener {

    private static final String UPDATE_URL = "https://api.modrinth.com/v2/project/litestaff/version";
    /**
     * Delay in ticks between a join and the outdated-version message.
     */
    private static final long NOTIFY_DELAY_TICKS = 60L;

    private final Litestaff plugin;
    /**
     * Written by the async task and read by the join handler; volatile makes the writes visible
     * across threads.
     */
    private volatile String latestVersion;
    private volatile boolean updateAvailable;

    public UpdateChecker(Litestaff plugin) {
        this.plugin = plugin;
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    /**
     * Does nothing unless update-checker.enabled is true, and the default is false. Connection
     * failures, 5-second timeouts and read errors are logged as warnings and leave earlier results
     * in place.
     */
    public void checkForUpdates() {
        if (!plugin.getConfig().getBoolean("update-checker.enabled", false)) {
            return;
        }

        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                HttpURLConnection conn = (HttpURLConnection) URI.create(UPDATE_URL).toURL().openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                conn.setRequestProperty("User-Agent", "LiteStaff/" + plugin.getDescription().getVersion());

                try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                    String version = extractVersionNumber(sb.toString());
                    // A blank result means no version field was found, so the earlier values are
                    // kept.
                    if (version.isBlank()) {
                        return;
                    }
                    latestVersion = version;
                    updateAvailable = isOutdated(plugin.getDescription().getVersion(), version);
                }
            } catch (Exception e) {
                plugin.getLogger().warning("Update check failed: " + e.getMessage());
            }
        });
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        if (!updateAvailable) {
            return;
        }
        Player p = event.getPlayer();
        if (!p.hasPermission("litestaff.update.notify")) {
            return;
        }
        String installed = plugin.getDescription().getVersion();
        String latest = latestVersion == null ? "unknown" : latestVersion;
        // The message is built at join time and sent later by the scheduled task.
        String message = ChatColors.colorize(plugin, "&e[LiteStaff] &cOutdated version detected. Current: &f{current}&c, Latest: {theme}{latest}&c."
            .replace("{current}", installed)
            .replace("{latest}", latest));
        // Sent after the delay, and only if the player is still online.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (!p.isOnline()) {
                return;
            }
            p.sendMessage(message);
        }, NOTIFY_DELAY_TICKS);
    }

    /**
     * When the numeric comparison fails, any version string that differs, ignoring case, counts as
     * outdated.
     */
    private boolean isOutdated(String current, String latest) {
        int cmp = compareVersions(current, latest);
        if (cmp == Integer.MIN_VALUE) {
            return !current.equalsIgnoreCase(latest);
        }
        return cmp < 0;
    }

    /**
     * Drops a leading prefix such as "v", splits on runs of non-digits and compares the number
     * groups pair by pair, treating missing or blank groups as 0. So 1.2 equals 1.2.0, v1.2 equals
     * 1.2, and 1.9 is less than 1.10. Integer.MIN_VALUE signals a parse failure, such as a group
     * too large for an int.
     */
    private int compareVersions(String current, String latest) {
        try {
            String[] a = current.toLowerCase(Locale.ROOT).replaceFirst("^[^0-9]+", "").split("[^0-9]+");
            String[] b = latest.toLowerCase(Locale.ROOT).replaceFirst("^[^0-9]+", "").split("[^0-9]+");
            int max = Math.max(a.length, b.length);
            for (int i = 0; i < max; i++) {
                int av = i < a.length && !a[i].isBlank() ? Integer.parseInt(a[i]) : 0;
                int bv = i < b.length && !b[i].isBlank() ? Integer.parseInt(b[i]) : 0;
                if (av != bv) {
                    return Integer.compare(av, bv);
                }
            }
            return 0;
        } catch (Exception ignored) {
            return Integer.MIN_VALUE;
        }
    }

    /**
     * Finds the first "version_number":" by plain string search rather than JSON parsing, and
     * returns the trimmed text up to the next quote. Whitespace between the key and its value
     * stops the match, and an empty string is returned.
     */
    private String extractVersionNumber(String json) {
        if (json == null || json.isBlank()) {
            return "";
        }
        String key = "\"version_number\":\"";
        int start = json.indexOf(key);
        if (start < 0) {
            return "";
        }
        int begin = start + key.length();
        int end = json.indexOf('"', begin);
        if (end <= begin) {
            return "";
        }
        return json.substring(begin, end).trim();
    }
}
