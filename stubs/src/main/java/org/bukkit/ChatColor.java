// Stand-in for the Paper server API (not a rebuilt server): only what the plug-in calls.
package org.bukkit;

/** Legacy section-sign colour codes. */
public final class ChatColor {
    private static final char SECTION = '\u00a7';
    private static final String CODES = "0123456789abcdefklmnorx";

    private ChatColor() {
    }

    /** Turns altColorChar followed by a colour code into the section sign and that code. */
    public static String translateAlternateColorCodes(char altColorChar, String text) {
        if (text == null) {
            return null;
        }
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length - 1; i++) {
            if (chars[i] == altColorChar && CODES.indexOf(Character.toLowerCase(chars[i + 1])) >= 0) {
                chars[i] = SECTION;
                chars[i + 1] = Character.toLowerCase(chars[i + 1]);
            }
        }
        return new String(chars);
    }

    /** Removes every section sign that is followed by a colour code, with that code. */
    public static String stripColor(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == SECTION && i + 1 < text.length() && CODES.indexOf(Character.toLowerCase(text.charAt(i + 1))) >= 0) {
                i++;
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }
}
