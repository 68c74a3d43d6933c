/*
 * Opens the emissivity and font size dialogs on a launched activity, drags their seek bars with
 * synthetic touches and clicks their buttons. Each dialog mirrors the bar in a "Value: " label and
 * passes the value to its listener only on confirm. tearDown closes the app after every test.
 */
package com.belreza.action.thermal.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belreza.action.thermal.AppRun;
import com.belreza.action.thermal.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingDialogsTest {

    @After
    public void tearDown() {
        AppRun.close();
    }

    /** A finger from the seek bar's left end to the given fraction of it, lifted there. */
    private static void drag(SeekBar bar, float fraction) {
        // The track lies between the two paddings, so x is the fraction of that inner width
        // measured from the left padding. For example, fraction 0.5 on a 500-wide bar with 20
        // padding on each side gives 20 + 0.5 * 460 = 250.
        float left = bar.getPaddingLeft(), x = left + fraction * (bar.getWidth() - left - bar.getPaddingRight());
        long now = SystemClock.uptimeMillis();
        // The finger goes down at the track's left end, then moves to x and lifts there, which the
        // bar takes as a drag to x.
        for (float[] step : new float[][]{{MotionEvent.ACTION_DOWN, left}, {MotionEvent.ACTION_MOVE, x}, {MotionEvent.ACTION_UP, x}}) {
            // The touch is placed at half the bar's height so it falls inside the bar.
            MotionEvent event = MotionEvent.obtain(now, now, (int) step[0], step[1], bar.getHeight() / 2f, 0);
            bar.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    private static String text(android.app.Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void emissivityAndFontSizeDialogsHandOverTheirSeekBarValues() {
        Activity activity = AppRun.launch();
        float[] emissivity = {-1};
        EmissivityDialog emissivityDialog = new EmissivityDialog(activity, R.style.Dialog, 0.8f, e -> emissivity[0] = e);
        emissivityDialog.show();
        // Running the main looper lets the shown dialog lay out, so the bar has the width that
        // drag relies on.
        shadowOf(Looper.getMainLooper()).idle();
        SeekBar bar = emissivityDialog.findViewById(R.id.seekbar_);
        assertEquals(80, bar.getProgress());
        assertEquals("Value: 0.8", text(emissivityDialog, R.id.value_));
        drag(bar, 0.5f);
        int progress = bar.getProgress();
        // A half-way drag lands near 50. Only a range is checked, not an exact value.
        assertTrue(progress > 40 && progress < 60);
        // The label shows progress / 100.0, so a progress of 47 reads "Value: 0.47".
        assertEquals("Value: " + progress / 100.0, text(emissivityDialog, R.id.value_));
        emissivityDialog.findViewById(R.id.cancel_).performClick();
        assertFalse(emissivityDialog.isShowing());
        // Cancel closes the dialog without calling the listener, so the -1 sentinel survives.
        assertEquals(-1f, emissivity[0], 0f);
        emissivityDialog.show();
        emissivityDialog.findViewById(R.id.confirm_).performClick();
        // Confirm hands over progress / 100f, for example 0.5 for a progress of 50.
        assertEquals(progress / 100f, emissivity[0], 0f);
        assertFalse(emissivityDialog.isShowing());

        int[] size = {-1};
        FontSizeDialog fontSizeDialog = new FontSizeDialog(activity, R.style.Dialog).setInitFontSize(29).setOnFontSizeListener(s -> size[0] = s);
        fontSizeDialog.show();
        shadowOf(Looper.getMainLooper()).idle();
        bar = fontSizeDialog.findViewById(R.id.seekbar_);
        assertEquals(30, bar.getProgress()); // the layout's own start, 29 is not applied
        drag(bar, 0f);
        assertEquals(30, bar.getProgress()); // the smallest font
        // When called after show, setInitFontSize does move both the bar and the label.
        fontSizeDialog.setInitFontSize(45);
        assertEquals(45, bar.getProgress());
        assertEquals("Value: 45", text(fontSizeDialog, R.id.value_));
        drag(bar, 0.8f);
        assertEquals("Value: " + bar.getProgress(), text(fontSizeDialog, R.id.value_));
        fontSizeDialog.findViewById(R.id.confirm_).performClick();
        // The listener receives the bar's progress itself, with no scaling.
        assertEquals(bar.getProgress(), size[0]);
        assertFalse(fontSizeDialog.isShowing());
    }
}
