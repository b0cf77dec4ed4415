/*
 * Checks how request durations are formatted for the statistics report.
 */
package com.telrovik.android.utils;

import static org.junit.Assert.assertEquals;

import java.util.TimeZone;

import org.junit.Test;

/** The request times the sign-out reports to the gateway. */
public class HttpStatisticsTest {

    @Test
    public void durationsReadTheSameInEveryTimeZoneAndPastAnHour() {
        TimeZone zone = TimeZone.getDefault();
        // The default zone is switched to one offset by half an hour and restored in finally, so
        // the format must not depend on the zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            HttpStatistics statistics = new HttpStatistics();
            statistics.Push(new RequestPerformanceInfo("short", 61005, false));
            statistics.Push(new RequestPerformanceInfo("long", 3661005, false));
            statistics.EvaluateStatistics();
            // 61005 ms is 1 min, 1 s and 5 ms, giving 01:01:5; 3661005 ms is 61 min, 1 s and 5 ms,
            // giving 61:01:5, so minutes do not wrap at the hour.
            assertEquals("01:01:5", statistics.GetFormattedMin());
            assertEquals("61:01:5", statistics.GetFormattedMax());
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
