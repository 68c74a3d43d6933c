/*
 * Round-trips settings through SharedTools in a fresh Robolectric application. Each getter first
 * returns its default and then the value that was set, with getParam answering in the type of the
 * default passed.
 */
package com.belreza.action.thermal.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.elbenex.seekware.SeekUtility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SharedToolsTest {

    @Test
    public void savedValuesComeBackInTheDefaultsTypeAndDefaultsWhenUnset() {
        Context context = RuntimeEnvironment.getApplication();
        // The delta of 0 demands that the stored float come back exactly.
        assertEquals(0.97f, (float) SharedTools.getParam(context, "com.emissivity.key", 0.97f), 0f);
        assertEquals(0, (int) SharedTools.getParam(context, "com.color.lut.key", 0));
        assertEquals(30, SharedTools.getFontSize(context));
        assertEquals(SeekUtility.Temperature.Unit.CELSIUS, SharedTools.getTemperatureUnit(context));

        // Each setter must persist, so the same context reads the new values back below.
        SharedTools.setParam(context, "com.emissivity.key", 0.85f);
        SharedTools.setParam(context, "com.color.lut.key", 5);
        SharedTools.setFontSize(context, 42);
        SharedTools.setTemperatureUnit(context, SeekUtility.Temperature.Unit.KELVIN);

        assertEquals(0.85f, (float) SharedTools.getParam(context, "com.emissivity.key", 0.97f), 0f);
        assertEquals(5, (int) SharedTools.getParam(context, "com.color.lut.key", 0));
        assertEquals(42, SharedTools.getFontSize(context));
        assertEquals(SeekUtility.Temperature.Unit.KELVIN, SharedTools.getTemperatureUnit(context));
    }
}
