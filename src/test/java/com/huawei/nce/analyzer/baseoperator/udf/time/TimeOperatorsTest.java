/*
 * Runs the time SQL functions through the shared Spark session with fixed epoch-millisecond inputs
 * and checks the results as millis or as UTC calendar fields. The firstDayOfWeek host property is
 * registered by rowWith for a single query. Tests that depend on the current time cannot know the
 * exact result, so they bracket it between clock readings taken before and after the query and
 * check that it falls on a period boundary.
 */
package com.huawei.nce.analyzer.baseoperator.udf.time;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.cloudsop.odaehelper.SharedSpark;

import org.apache.spark.sql.Row;
import org.apache.spark.sql.RowFactory;
import org.junit.jupiter.api.Test;

import java.sql.Timestamp;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Map;
import java.util.TimeZone;

class TimeOperatorsTest {
    private static final long HOUR = 3600000L;

    private static final long DAY = 24 * HOUR;

    private static Row rowWith(String firstDayOfWeek, String sql) {
        SharedSpark.register(Map.of("firstDayOfWeek", firstDayOfWeek));
        try {
            return SharedSpark.row(sql);
        } finally {
            SharedSpark.register(Map.of());
        }
    }

    /**
     * Calendar checks read the fields in UTC, so they do not depend on the JVM's default zone.
     */
    private static ZonedDateTime utc(long millis) {
        return Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC);
    }

    /** Asserts lo < r <= hi and that r is a multiple of align. */
    private static void assertWithin(long r, long align, long lo, long hi) {
        assertEquals(0, Math.floorMod(r, align), () -> "aligned " + r);
        assertTrue(lo < r && r <= hi, () -> lo + " < " + r + " <= " + hi);
    }

    @Test
    void periodTimestampsOfNowFollowTheRegisteredWeek() {
        // Starts the session before the first clock reading, so start-up time falls outside the
        // t0..t1 window.
        SharedSpark.spark();
        long t0 = System.currentTimeMillis();
        Row row = rowWith("monday", "SELECT NIPERIODTIMESTAMP('1w', 0), NIPERIODTIMEFILTER('15m', -1), "
            + "NITIMESTAMPFORBATCH('1w', -0.5D)");
        long t1 = System.currentTimeMillis();
        assertWithin(row.getLong(0), DAY, t0 - 7 * DAY, t1);
        assertEquals(DayOfWeek.MONDAY, utc(row.getLong(0)).getDayOfWeek());
        // '15m' with -1 expects the previous quarter-hour boundary. For t0 at 10:07 the current
        // slot starts at 10:00 and the result is 09:45, which lies in (09:37, 09:52].
        assertWithin(row.getLong(1), HOUR / 4, t0 - 2 * HOUR / 4, t1 - HOUR / 4);
        // -0.5 weeks is 84 hours, half of 168. The expected value is a Monday week start no more
        // than seven days before now minus 84 hours.
        assertWithin(row.getLong(2), DAY, t0 - 84 * HOUR - 7 * DAY, t1 - 84 * HOUR);
        assertEquals(DayOfWeek.MONDAY, utc(row.getLong(2)).getDayOfWeek());
    }

    @Test
    void naturalPeriodTimestampIgnoresTheDigits() {
        // Sunday 2026-12-20 10:00 UTC: next day, month before
        Row row = SharedSpark.row("SELECT NINATURALPERIODTIMESTAMP(1797760800000L, '1d', 1), "
            + "NINATURALPERIODTIMESTAMP(1797760800000L, '3M', -1)");
        // 1797811200000 is Monday 2026-12-21 00:00 UTC, the start of the day after the input.
        assertEquals(1797811200000L, row.getLong(0));
        // '3M' with -1 gives the start of November, one month back rather than three.
        assertEquals(ZonedDateTime.parse("2026-11-01T00:00Z"), utc(row.getLong(1)));
    }

    /** The calendar fields are computed in UTC, not in the JVM's zone. */
    @Test
    void naturalPeriodTimestampIsUtcInAnyZone() {
        TimeZone zone = TimeZone.getDefault();
        // Shanghai is eight hours ahead of UTC, so 20:00 UTC on the 17th is 04:00 on the 18th
        // there. A result that depended on the zone would therefore land on a different day.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        try {
            // Thursday 2026-12-17 20:00 UTC: its hour, its day
            assertEquals(RowFactory.create(1797537600000L, 1797465600000L), SharedSpark.row("SELECT "
                + "NINATURALPERIODTIMESTAMP(1797537600000L, '1h', 0), NINATURALPERIODTIMESTAMP(1797537600000L, '1d', 0)"));
        } finally {
            // Restores the default zone even on failure, because every test in the same JVM shares
            // it.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    void weekStartsOnTheRegisteredDay() {
        // Sunday 2026-12-20 10:00 -> Monday 2026-12-14; Thursday 2026-12-17 10:00 -> Saturday 2026-12-12
        assertEquals(1797206400000L, rowWith("MONDAY", "SELECT NINATURALPERIODTIMESTAMP(1797760800000L, '1w', 0)")
            .getLong(0));
        // With Saturday as the first day, Thursday 10:00 goes back 5 days and 10 hours to Saturday
        // 00:00. That is 468000000 ms less than the input.
        assertEquals(1797033600000L, rowWith("SATURDAY", "SELECT NINATURALPERIODTIMESTAMP(1797501600000L, '1w', 0)")
            .getLong(0));
    }

    @Test
    void naturalWeekCarriesTheYear() {
        // Monday 2025-12-29 10:00, weeks from Sunday: 2025-12-28, then 2026-01-04
        Row row = SharedSpark.row("SELECT NINATURALPERIODTIMESTAMP(1767002400000L, '1w', 0), "
            + "NINATURALPERIODTIMESTAMP(1767002400000L, '1w', 1)");
        // No firstDayOfWeek is registered here, so the week starts on Sunday. Offset 1 adds
        // exactly 604800000 ms, seven days, across the change of year.
        assertEquals(1766880000000L, row.getLong(0));
        assertEquals(1767484800000L, row.getLong(1));
    }

    @Test
    void fixedShiftsFromATime() {
        // Subtracting t leaves only the shift: 2 × 1h is 7200000 and 2 × 5m is 120000.
        Row row = SharedSpark.row("SELECT NIPERIODTIMESTAMP3(t, '1h', 2) - t, NIPERIODTIMESTAMPDST(t, '5m', 2) - t "
            + "FROM VALUES (1797501600000L) AS v(t)");
        assertEquals(7200000L, row.getLong(0));
        assertEquals(120000L, row.getLong(1));
    }

    @Test
    void timeShiftKeepsTheEndOfTheMonth() {
        // One month after 31 January is expected to be 28 February, the last day of that month,
        // since 2026 has no 29 February.
        assertEquals("2026-02-28 00:00:00", SharedSpark.row("SELECT NITIME_SHIFT('2026-01-31 00:00:00', '1M')")
            .getString(0));
    }

    @Test
    void millisAndTimestampConvert() {
        Row row = SharedSpark.row("SELECT NIMILLIS_TO_TIMESTAMP(0L), "
            + "NITIMESTAMP_TO_MILLIS(TIMESTAMP '2026-12-17 10:00:00'), NITIMESTAMP_TO_MILLIS(NULL)");
        assertEquals(Timestamp.valueOf("1970-01-01 00:00:00"), row.getTimestamp(0));
        assertEquals(1797501600000L, row.getLong(1));
        // A NULL timestamp is expected to give SQL NULL rather than an error.
        assertNull(row.get(2));
    }

    @Test
    void unknownPeriodUnitIsRejected() {
        Throwable e = assertThrows(Exception.class,
            () -> SharedSpark.row("SELECT NINATURALPERIODTIMESTAMP(0L, '1x', 0)"));
        // The query fails inside Spark with the function's exception as a cause, so the loop walks
        // to the innermost cause to read the operator's own message.
        while (e.getCause() != null) {
            e = e.getCause();
        }
        assertEquals("invalid period 1x", e.getMessage());
    }
}
