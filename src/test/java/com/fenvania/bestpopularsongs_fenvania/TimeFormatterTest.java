/*
 * Checks that TimeFormatter.format turns milliseconds into minutes and zero-padded seconds below
 * one hour, and into hours with padded minutes and seconds from one hour on.
 */
package com.fenvania.bestpopularsongs_fenvania;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatterTest {

    @Test
    public void minutesAndSecondsUnderAnHourThenHours() {
        assertEquals("0:00", TimeFormatter.format(0));
        // 5999 ms gives 0:05, so the leftover 999 ms are dropped rather than rounded up.
        assertEquals("0:05", TimeFormatter.format(5999));
        assertEquals("1:01", TimeFormatter.format(61000));
        assertEquals("59:59", TimeFormatter.format(3599999));
        assertEquals("1:00:00", TimeFormatter.format(3600000));
        assertEquals("1:02:05", TimeFormatter.format(3725000));
        assertEquals("10:00:00", TimeFormatter.format(36000000));
    }
}
