/*
 * Checks the text XHUtils produces for file sizes and for elapsed milliseconds.
 */
package com.belreza.action.thermal.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XHUtilsTextTest {

    @Test
    public void sizeTextsStepUpTheUnitsAndDurationTextReadsMilliseconds() {
        assertEquals("1023B", XHUtils.getPrintSize(1023));
        // Digits are cut rather than rounded: 1536 B is 1.5 KB but reads 1KB, and 1075 MB is
        // 1.0498 GB but reads 1.04GB.
        assertEquals("1KB", XHUtils.getPrintSize(1536));
        assertEquals("5.00MB", XHUtils.getPrintSize(5L << 20));
        assertEquals("1.04GB", XHUtils.getPrintSize(1075L << 20));
        assertEquals("2.50GB", XHUtils.getPrintSize(2560L << 20));
        // The record-time label passes elapsed milliseconds.
        assertEquals("01: 02: 03", XHUtils.getDurationText(3723000));
        // 59999 ms reads as 59 seconds, since the part below a second is dropped.
        assertEquals("00: 00: 59", XHUtils.getDurationText(59999));
    }
}
