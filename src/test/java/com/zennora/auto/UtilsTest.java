/*
 * Tests two Utils text formatters as plain JUnit tests, without the Robolectric runner.
 */
package com.zennora.auto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class UtilsTest {
    @Test
    public void minuteIsSingularUpToOneAndPluralOtherwise() {
        // Only "1" gets the singular; null falls back to the plural.
        assertEquals(" minute", Utils.getFormattedString("1"));
        assertEquals(" minutes", Utils.getFormattedString("2"));
        assertEquals(" minutes", Utils.getFormattedString(null));
    }

    @Test
    public void clockTimesReadAsTwelveHourTimes() {
        assertEquals("12:05 AM", Utils.getTimeAmPm("0:5"));
        assertEquals("01:30 PM", Utils.getTimeAmPm("13:30"));
        assertEquals("12:00 PM", Utils.getTimeAmPm("12:00"));
        // Text that is not hour:minute gives null instead of throwing.
        assertNull(Utils.getTimeAmPm(" HH:MM "));
    }
}
