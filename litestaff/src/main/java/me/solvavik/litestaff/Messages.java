/*
 * Chat text for players and the console. The static helpers put the plug-in prefix and a colour
 * in front of a line; the instance reads configurable texts from the messages section of
 * config.yml, falling back to the text given by the caller, and colours them through ChatColors.
 */
package me.solvavik.litestaff;

import java.util.List;
import java.util.Map;

public class Messages {

    private static final String PREFIX = "\u00a78[\u00a7aLiteStaff\u00a78] ";

    private final Litestaff plugin;

    public Messages(Litestaff plugin) {
        this.plugin = plugin;
    }

    public static String error(String text) {
        return PREFIX + "\u00a7c" + text;
    }

    public static String info(String text) {
        return PREFIX + "\u00a7a" + text;
    }

    public static String warning(String text) {
        return PREFIX + "\u00a7e" + text;
    }

    public static String message(String text) {
        return PREFIX + text;
    }

    public String get(String path, String fallback) {
        return ChatColors.colorize(plugin, plugin.getConfig().getString("messages." + path, fallback));
    }

    /**
     * Each {key} of the text is replaced by its value after colouring, so values keep their own
     * characters.
     */
    public String getWithPlaceholders(String path, String fallback, Map<String, String> placeholders) {
        String text = get(path, fallback);
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            text = text.replace("{" + entry.getKey() + "}", entry.getValue());
        }
        return text;
    }

    /**
     * A list in config gives one line per entry; a single string or the fallback gives one line.
     */
    public List<String> getList(String path, String fallback) {
        List<String> lines = plugin.getConfig().getStringList("messages." + path);
        if (lines.isEmpty()) {
            return List.of(get(path, fallback));
        }
        return lines.stream().map(line -> ChatColors.colorize(plugin, line)).toList();
    }
}
