/*
 * Checks TimeFormatter.format on millisecond counts, from zero up past one hour.
 */
package com.rennonex.asodfiaweradfzsdfs;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatterTest {

    @Test
    public void formatsMinutesAndSecondsThenHours() {
        assertEquals("0:00", TimeFormatter.format(0));
        // 59999 ms gives 0:59, so a part second is dropped, not rounded up.
        assertEquals("0:59", TimeFormatter.format(59999));
        assertEquals("1:05", TimeFormatter.format(65000));
        assertEquals("59:59", TimeFormatter.format(3599000));
        assertEquals("1:02:05", TimeFormatter.format(3725000));
    }
}
