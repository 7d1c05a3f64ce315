/*
 * Turns configured text into chat text: {theme} becomes the theme-color setting and & colour codes
 * are translated.
 */
package me.solvavik.litestaff;

import org.bukkit.ChatColor;

public final class ChatColors {

    private ChatColors() {
    }

    public static String colorize(Litestaff plugin, String text) {
        if (text == null) {
            return "";
        }
        String theme = plugin.getConfig().getString("theme-color", "&a");
        return ChatColor.translateAlternateColorCodes('&', text.replace("{theme}", theme));
    }
}
