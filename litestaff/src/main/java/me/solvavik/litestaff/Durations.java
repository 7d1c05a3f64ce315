/*
 * Converts between duration text and milliseconds for punishment expiries. parseDuration reads
 * number-and-unit pairs written one after another. It returns -1 both for permanent keywords and
 * for invalid input; formatDuration prints a negative value as Permanent and formatRemaining
 * prints it as Never.
 */
package me.solvavik.litestaff;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Durations {
    /**
     * Each match is a run of digits, optional whitespace, then a run of letters.
     */
    private static final Pattern DURATION_PATTERN = Pattern.compile("(\\d+)\\s*([a-zA-Z]+)");

    private Durations() {
    }

    /**
     * Returns -1 for null, blank, a permanent keyword, skipped or trailing text, an unknown unit,
     * a zero value or an unparseable number. Invalid input therefore looks the same as permanent.
     * For example, 1h 30m becomes 1h30m, which gives 3,600,000 + 1,800,000 = 5,400,000.
     */
    public static long parseDuration(String input) {
        if (input == null || input.trim().isEmpty()) {
            return -1L;
        }
        String s = input.toLowerCase(Locale.ROOT).trim();
        if (s.equals("perm") || s.equals("permanent") || s.equals("forever")) {
            return -1L;
        }
        s = s.replace(" ", "");
        Matcher m = DURATION_PATTERN.matcher(s);
        long total = 0L;
        int lastMatchEnd = 0;
        while (m.find()) {
            // A match that does not begin where the last one ended means characters were skipped,
            // as in x5m, so the whole input is rejected.
            if (m.start() != lastMatchEnd) {
                return -1L;
            }
            final long value;
            try {
                value = Long.parseLong(m.group(1));
            } catch (NumberFormatException e) {
                return -1L;
            }
            long unitMs = unitToMillis(m.group(2));
            if (unitMs <= 0 || value <= 0) {
                return -1L;
            }
            total += value * unitMs;
            lastMatchEnd = m.end();
        }
        // Rejects trailing text such as 5mx, and input with no match at all, where lastMatchEnd
        // stays 0.
        if (lastMatchEnd != s.length() || total <= 0) {
            return -1L;
        }
        return total;
    }

    /**
     * Units are fixed: a month is 30 days and a year is 365 days. A bare m means minutes, so
     * months need mo. Matching ignores case, and an unknown unit gives -1.
     */
    private static long unitToMillis(String unit) {
        return switch (unit.toLowerCase(Locale.ROOT)) {
            case "s", "sec", "secs", "second", "seconds" -> 1000L;
            case "m", "min", "mins", "minute", "minutes" -> 60L * 1000L;
            case "h", "hr", "hrs", "hour", "hours" -> 60L * 60L * 1000L;
            case "d", "day", "days" -> 24L * 60L * 60L * 1000L;
            case "w", "week", "weeks" -> 7L * 24L * 60L * 60L * 1000L;
            case "mo", "month", "months" -> 30L * 24L * 60L * 60L * 1000L;
            case "y", "yr", "year", "years" -> 365L * 24L * 60L * 60L * 1000L;
            default -> -1L;
        };
    }

    /**
     * Shows only the largest non-zero unit and drops the rest. 90,000,000 ms is 25 hours, which
     * prints as 1 day. Sub-second parts are dropped, so 500 ms prints as 0 seconds.
     */
    public static String formatDuration(long durationMs) {
        if (durationMs < 0) {
            return "Permanent";
        }
        if (durationMs == 0) {
            return "0 seconds";
        }

        long totalSeconds = durationMs / 1000L;
        long years = totalSeconds / (365L * 24L * 3600L);
        totalSeconds %= 365L * 24L * 3600L;
        long months = totalSeconds / (30L * 24L * 3600L);
        totalSeconds %= 30L * 24L * 3600L;
        long weeks = totalSeconds / (7L * 24L * 3600L);
        totalSeconds %= 7L * 24L * 3600L;
        long days = totalSeconds / (24L * 3600L);
        totalSeconds %= 24L * 3600L;
        long hours = totalSeconds / 3600L;
        totalSeconds %= 3600L;
        long minutes = totalSeconds / 60L;
        long seconds = totalSeconds % 60L;

        if (years > 0) {
            return years + " year" + (years == 1 ? "" : "s");
        }
        if (months > 0) {
            return months + " month" + (months == 1 ? "" : "s");
        }
        if (weeks > 0) {
            return weeks + " week" + (weeks == 1 ? "" : "s");
        }
        if (days > 0) {
            return days + " day" + (days == 1 ? "" : "s");
        }
        if (hours > 0) {
            return hours + " hour" + (hours == 1 ? "" : "s");
        }
        if (minutes > 0) {
            return minutes + " minute" + (minutes == 1 ? "" : "s");
        }
        return seconds + " second" + (seconds == 1 ? "" : "s");
    }

    /**
     * expiry is an absolute time in epoch milliseconds; a negative value means it never expires.
     */
    public static String formatRemaining(long expiry) {
        if (expiry < 0) {
            return "Never";
        }
        long remaining = expiry - System.currentTimeMillis();
        if (remaining <= 0) {
            return "Expired";
        }
        return formatDuration(remaining);
    }
}
