/*
 * Checks SystemStatus on its own, without Robolectric. It covers the count of failed requests in a
 * row, which a single success resets to zero. It also covers the text dump, which prints name:
 * value lines in alphabetical order under a dashed title.
 */
package com.telrovik.common.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.Test;

/** The failure counting the request loop relies on and the status dump of the advanced settings. */
public class SystemStatusTest {

    @Test
    public void failuresCountUpUntilASuccess() {
        SystemStatus status = new SystemStatus();
        status.traceRequest(false);
        status.traceRequest(false);
        assertEquals(2, status.getRepeatedFailures());
        status.traceRequest(true);
        assertEquals(0, status.getRepeatedFailures());
    }

    @Test
    public void theDumpListsEveryValueSortedWithTimesAsDates() {
        SystemStatus status = new SystemStatus();
        status.setLoggedIn(true);
        status.reportSeriousError("btl without a sid");
        StringWriter out = new StringWriter();
        status.dump(new PrintWriter(out, true), "System Status");
        String dump = out.toString();
        // applicationStartTime sorts first and prints null because it was never set.
        assertTrue(dump, dump.startsWith("-------System Status -------\napplicationStartTime: null\n"));
        assertTrue(dump, dump.contains("\nloggedIn: true\n"));
        assertTrue(dump, dump.contains("\nrepeatedFailures: 0\n"));
        assertTrue(dump, dump.contains("\nseriousError: btl without a sid\n"));
        // The time the serious error was reported is printed as a two-digit day, three-letter
        // month, two-digit year and a time of hours, minutes and seconds, as the pattern requires.
        assertTrue(dump, dump.matches("(?s).*\nseriousErrorTime: \\d\\d-\\w{3}-\\d\\d \\d\\d:\\d\\d:\\d\\d\n.*"));
    }
}
