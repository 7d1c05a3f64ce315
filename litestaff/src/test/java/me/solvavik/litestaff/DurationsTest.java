/*
 * Checks that Durations.parseDuration turns unit strings into milliseconds and rejects any other
 * input with -1, and that the formatters name only the largest whole unit.
 */
package me.solvavik.litestaff;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class DurationsTest {

    @Test
    void parsesUnitsAndMixedPairsAndRejectsEverythingElseAsMinusOne() {
        // 1h30m is 3,600,000 plus 1,800,000, which is 5,400,000. The next line shows that case and
        // a space between pairs do not matter.
        assertEquals(5_400_000L, Durations.parseDuration("1h30m"));
        assertEquals(5_400_000L, Durations.parseDuration("1H 30M"));
        // mo is 30 days, 30 × 86,400,000 = 2,592,000,000, while a lone m means minutes.
        assertEquals(2_592_000_000L, Durations.parseDuration("1mo"));
        assertEquals(60_000L, Durations.parseDuration("1m"));
        assertEquals(31_536_000_000L + 604_800_000L, Durations.parseDuration("1y1w"));
        // A zero amount, a bare number, an unknown unit, stray letters, the empty string and null
        // all give -1.
        for (String bad : new String[]{"perm", "forever", "", "x5m", "5mx", "5q", "0m", "15", null}) {
            assertEquals(-1L, Durations.parseDuration(bad), String.valueOf(bad));
        }
    }

    @Test
    void formatsOnlyTheLargestUnitAndPermanentOrEndedValues() {
        // 90,000,000 ms is 25 hours, and only the whole days are named. In the same way, 500 ms
        // falls to "0 seconds".
        assertEquals("1 day", Durations.formatDuration(90_000_000L));
        assertEquals("2 hours", Durations.formatDuration(7_200_000L));
        assertEquals("1 month", Durations.formatDuration(2_592_000_000L));
        assertEquals("0 seconds", Durations.formatDuration(500L));
        // -1 marks permanent: formatDuration names it "Permanent" and formatRemaining names it
        // "Never". A moment already past is "Expired".
        assertEquals("Permanent", Durations.formatDuration(-1L));
        assertEquals("Never", Durations.formatRemaining(-1L));
        assertEquals("Expired", Durations.formatRemaining(System.currentTimeMillis() - 1));
    }
}
