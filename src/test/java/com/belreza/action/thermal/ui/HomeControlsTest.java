/*
 * Robolectric tests of the home screen controls while a simulated camera streams frames of a scene
 * described through AppRun.scene. Each test launches through AppRun, acts on views with tap,
 * chooseFromMenu or drag, and reads back drawn bitmaps, icon resource ids, labels and saved
 * preferences. Every user action is followed by settle, which runs the main looper 500 ms ahead so
 * posted work and dialogs finish. Results that depend on new frames are awaited with
 * AppRun.waitUntil for up to 10000 ms. tearDown closes AppRun after each test, and tests that
 * relaunch call close themselves before starting again.
 */
package com.belreza.action.thermal.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belreza.action.thermal.AppRun;
import com.belreza.action.thermal.R;
import com.belreza.action.thermal.utils.SharedTools;
import com.belreza.action.thermal.utils.XHUtils;
import com.elbenex.seekware.SeekCamera;
import com.elbenex.seekware.SeekUtility;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.function.IntPredicate;

import phone.Phone;

@RunWith(RobolectricTestRunner.class)
public class HomeControlsTest {
    /**
     * The activity under test. The helpers read views from it, so it must be set before any tap;
     * tests that relaunch replace it.
     */
    private HomeActivity activity;

    @After
    public void tearDown() {
        // Closes what AppRun opened so no activity or stream carries into the next test.
        AppRun.close();
    }

    // ---- what the user does and sees ----

    private void tap(int id) {
        // A click followed by settle, so that popups and posted updates are in place before the
        // next assertion.
        activity.findViewById(id).performClick();
        settle();
    }

    private static void settle() {
        // Advances the paused main looper's clock by 500 ms, running every task that falls due in
        // that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /**
     * Builds one event at the current uptime with no meta state and dispatches it. The event is
     * recycled afterwards because obtain takes it from a shared pool.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** The DialogX menu item showing the text. */
    private static View menuItem(View view, String text) {
        // Depth-first search of the view tree. On a match it returns the text view's parent, which
        // is the whole menu row, so the row's icon can be found from it. Returns null when no row
        // has the text.
        if (view.getId() == R.id.txt_dialogx_menu_text && text.equals(((TextView) view).getText().toString())) {
            return (View) view.getParent();
        }
        // The instanceof check sits in the loop condition, so a leaf view ends the loop at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = menuItem(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private int marker(String text) {
        // Gives the resource id of the icon beside the row with the text, which tells whether that
        // row is marked selected. It throws if no such row is open.
        return resId(menuItem(activity.getWindow().getDecorView(), text).findViewById(R.id.img_dialogx_menu_icon));
    }

    /** A finger on the menu item: the touch goes through the window to the item's list. */
    private void chooseFromMenu(String text) {
        // Touches the decor view, not the row, at the row's centre in window coordinates. The
        // event takes the normal dispatch path to the list. For example, a 200x60 row at (0,300)
        // is touched at (100,330).
        View decor = activity.getWindow().getDecorView(), item = menuItem(decor, text);
        int[] at = new int[2];
        item.getLocationInWindow(at);
        touch(decor, MotionEvent.ACTION_DOWN, at[0] + item.getWidth() / 2f, at[1] + item.getHeight() / 2f);
        touch(decor, MotionEvent.ACTION_UP, at[0] + item.getWidth() / 2f, at[1] + item.getHeight() / 2f);
        settle();
    }

    private static int resId(View image) {
        return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
    }

    /** MOVE: a finger put on the seek bar's left end and moved to the fraction of it; UP: lifted there. */
    private static SeekBar drag(SeekBar bar, float fraction, int action) {
        // The track lies inside the padding: fraction 0 is the left padding and 1 is width minus
        // right padding. For example, width 300 with padding 20 on each side puts 0.5 at 20 + 0.5
        // * 260 = 150.
        float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        // A MOVE is preceded by a DOWN at the left end so the bar starts tracking. An UP is sent
        // alone and relies on an earlier MOVE call having left the finger down.
        if (action == MotionEvent.ACTION_MOVE) touch(bar, MotionEvent.ACTION_DOWN, bar.getPaddingLeft(), bar.getHeight() / 2f);
        touch(bar, action, x, bar.getHeight() / 2f);
        settle();
        return bar;
    }

    private Bitmap shown(int id) {
        // Assumes the view holds a BitmapDrawable; any other drawable throws a ClassCastException.
        return ((BitmapDrawable) ((ImageView) activity.findViewById(id)).getDrawable()).getBitmap();
    }

    private String label(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int count(Bitmap b, IntPredicate pixel) {
        int n = 0;
        // Visits every pixel and counts those the predicate accepts, so a bitmap with nothing
        // drawn gives 0.
        for (int y = 0; y < b.getHeight(); y++) for (int x = 0; x < b.getWidth(); x++) if (pixel.test(b.getPixel(x, y))) n++;
        return n;
    }

    /** Widest row and tallest column of the overlay's translucent label boxes. */
    private static int[] labelBox(Bitmap b) {
        // Counts pixels exactly equal to 0x66000000 per row and per column. The largest row count
        // is the widest box's width and the largest column count the tallest box's height. A level
        // label gives width > height, and a turned one the reverse. With no box pixels it returns
        // {0, 0}.
        int[] rows = new int[b.getHeight()], columns = new int[b.getWidth()];
        for (int y = 0; y < b.getHeight(); y++) {
            for (int x = 0; x < b.getWidth(); x++) {
                if (b.getPixel(x, y) == 0x66000000) { rows[y]++; columns[x]++; }
            }
        }
        return new int[]{java.util.Arrays.stream(rows).max().getAsInt(), java.util.Arrays.stream(columns).max().getAsInt()};
    }

    private Bitmap nextOverlay() {
        // Compares by reference. The wait ends when the canvas view shows a different Bitmap
        // object, meaning a new overlay was drawn, or when 10000 ms have passed.
        Bitmap old = shown(R.id.thermal_canvas_view);
        AppRun.waitUntil(() -> shown(R.id.thermal_canvas_view) != old, 10000);
        return shown(R.id.thermal_canvas_view);
    }

    private static void saveEmissivity(float value) {
        // Called before launch so the activity reads the value at start.
        SharedTools.setParam(RuntimeEnvironment.getApplication(), "com.emissivity.key", value);
    }

    // ---- one test per job ----

    @Test
    public void paletteChoiceTicksOnlyItsBoxRecoloursFramesAndIsSaved() {
        AppRun.scene("background 20", "rect 40 40 100 100 40");
        activity = AppRun.launchStreaming();
        tap(R.id.home_color_style);
        // Boxes in menu order. The saved index is the position plus one, so amber is 1 and iron is
        // 3.
        int[] ids = {R.id.palette_check_amber, R.id.palette_check_black, R.id.palette_check_iron,
                R.id.palette_check_white, R.id.palette_check_spectra, R.id.palette_check_tyrian};
        CheckBox[] boxes = new CheckBox[ids.length];
        for (int i = 0; i < ids.length; i++) boxes[i] = activity.findViewById(ids[i]);
        // Nothing is saved yet, so the default palette, tyrian, is ticked.
        assertEquals("tyrian", ticked(boxes));
        Bitmap before = shown(R.id.thermal_view);

        tap(R.id.palette_icon_iron);
        // Choosing a palette closes the popup, so its views are no longer in the window.
        assertNull(activity.findViewById(R.id.palette_icon_iron)); // closed
        assertEquals("iron", ticked(boxes));
        assertEquals(R.mipmap.ic_lut_hotiron, resId(activity.findViewById(R.id.home_color_style_list)));
        assertEquals(3, SharedTools.getParam(activity, "com.color.lut.key", 0));
        // the hot block's colour in the next frames
        AppRun.waitUntil(() -> shown(R.id.thermal_view).getPixel(90, 230) != before.getPixel(90, 230), 10000);

        tap(R.id.home_color_style);
        // Tapping the check box chooses its palette just as tapping the icon does.
        tap(R.id.palette_check_amber);
        assertNull(activity.findViewById(R.id.palette_icon_amber));
        assertEquals("amber", ticked(boxes));
        assertEquals(1, SharedTools.getParam(activity, "com.color.lut.key", 0));
    }

    /**
     * Joins the names of the ticked boxes with their prefix cut off. One tick gives its name,
     * several give the names run together, and none gives "", so one equality check also proves
     * that no other box is ticked.
     */
    private static String ticked(CheckBox[] boxes) {
        StringBuilder names = new StringBuilder();
        for (CheckBox box : boxes) if (box.isChecked()) names.append(box.getResources().getResourceEntryName(box.getId()).replace("palette_check_", ""));
        return names.toString();
    }

    @Test
    public void rotationMenuMarksTheAngleSetsItsIconAndTurnsTheNextFrames() {
        AppRun.scene("background 20", "rect 0 0 80 60 40");
        activity = AppRun.launchStreaming();
        tap(R.id.home_rotate_angle);
        // With nothing saved, 270 is the marked angle.
        assertEquals(R.mipmap.ic_public_select_focus, marker("270"));
        assertEquals(R.mipmap.ic_public_select_normal, marker("0"));
        chooseFromMenu("0");
        assertEquals(R.mipmap.ic_angle_0, resId(activity.findViewById(R.id.home_rotate_angle)));
        // At 0 degrees the frames come in landscape, 320 wide and 240 high.
        AppRun.waitUntil(() -> shown(R.id.thermal_view).getWidth() == 320, 10000);
        Bitmap upright = shown(R.id.thermal_view);
        assertEquals(240, upright.getHeight());
        // The hot block covers the top left, so the bottom right corner shows background.
        int hot = upright.getPixel(5, 5), cold = upright.getPixel(315, 235);
        assertNotEquals(hot, cold);

        tap(R.id.home_rotate_angle);
        assertEquals(R.mipmap.ic_public_select_focus, marker("0"));
        chooseFromMenu("90");
        assertEquals(R.mipmap.ic_angle_90, resId(activity.findViewById(R.id.home_rotate_angle)));
        // At 90 degrees width and height swap to 240 by 320.
        AppRun.waitUntil(() -> shown(R.id.thermal_view).getWidth() == 240, 10000);
        Bitmap turned = shown(R.id.thermal_view);
        assertEquals(320, turned.getHeight());
        assertEquals(hot, turned.getPixel(235, 5)); // clockwise: the top left corner goes top right
        // A clockwise turn moves the old bottom left, which is background, to the top left. It
        // must match the cold corner.
        assertEquals(cold, turned.getPixel(5, 5));
    }

    @Test
    public void unitMenuMarksTheSavedUnitAndConvertsLabelsAndOverlay() {
        // Emissivity 1 is saved so the readings below are fixed numbers.
        saveEmissivity(1f);
        AppRun.scene("background 20", "rect 120 80 80 80 40");
        activity = AppRun.launchStreaming();
        // The centre spot is turned on so the overlay has a label box whose width can be measured.
        tap(R.id.home_temp_center);
        int celsiusWidth = labelBox(nextOverlay())[0];
        tap(R.id.home_temp_unit);
        // With nothing saved, Celsius is the marked unit.
        assertEquals(R.mipmap.ic_public_select_focus, marker("\u2103"));
        assertEquals(R.mipmap.ic_public_select_normal, marker("\u2109"));
        chooseFromMenu("\u2109");
        assertEquals(SeekUtility.Temperature.Unit.FAHRENHEIT, SharedTools.getTemperatureUnit(activity));
        assertEquals(R.mipmap.ic_unit_f, resId(activity.findViewById(R.id.home_temp_unit)));
        // 40 °C is 40 * 9 / 5 + 32 = 104 °F.
        AppRun.waitUntil(() -> label(R.id.home_color_temp_1).equals("104\u00b0F"), 10000);
        assertTrue(label(R.id.home_color_temp_8).endsWith("\u00b0F"));
        assertTrue(labelBox(nextOverlay())[0] > celsiusWidth); // "104.0\u00b0F" is longer than "40.0\u00b0C"

        tap(R.id.home_temp_unit);
        assertEquals(R.mipmap.ic_public_select_focus, marker("\u2109"));
        chooseFromMenu("K");
        assertEquals(R.mipmap.ic_unit_k, resId(activity.findViewById(R.id.home_temp_unit)));
        // 40 °C plus 273.15 is 313.15, shown as 313 K.
        AppRun.waitUntil(() -> label(R.id.home_color_temp_1).equals("313K"), 10000);
    }

    @Test
    public void emissivityDragShowsTheValueReleaseSavesAndAppliesItAlsoAtTheNextStart() {
        AppRun.scene("background 20", "rect 120 80 80 80 40");
        activity = AppRun.launchStreaming();
        // With the starting emissivity of 0.97 the hot block reads 41 °C.
        AppRun.waitUntil(() -> label(R.id.home_color_temp_1).equals("41\u00b0C"), 10000); // 0.97 at start
        tap(R.id.home_emissivity);
        TextView message = activity.findViewById(R.id.txt_dialog_tip);
        SeekBar bar = activity.findViewById(R.id.emissivity_seekbar);
        assertEquals("Emissivity: 0.97", message.getText().toString());
        // Progress is emissivity times 100, so 0.97 is 97.
        assertEquals(97, bar.getProgress());

        // Progress divided by 100 is the emissivity the dialog should show while dragging.
        float chosen = drag(bar, 0.5f, MotionEvent.ACTION_MOVE).getProgress() / 100f;
        assertEquals(String.format("Emissivity: %.2f", chosen), message.getText().toString());
        // The -1 default comes back, so the key is still absent while the finger is down.
        assertEquals(-1f, (float) SharedTools.getParam(activity, "com.emissivity.key", -1f), 0f); // not saved yet
        drag(bar, 0.5f, MotionEvent.ACTION_UP);
        assertEquals(chosen, (float) SharedTools.getParam(activity, "com.emissivity.key", 0f), 0f);
        // A lower emissivity raises the reading above 50 °C.
        AppRun.waitUntil(() -> Integer.parseInt(label(R.id.home_color_temp_1).replace("\u00b0C", "")) > 50, 10000);
        String hot = label(R.id.home_color_temp_1);

        AppRun.close();
        AppRun.scene("background 20", "rect 120 80 80 80 40");
        activity = AppRun.launchStreaming();
        // After a restart the saved emissivity gives the same reading again.
        AppRun.waitUntil(() -> label(R.id.home_color_temp_1).equals(hot), 10000);

        // The bar's left end is the lowest emissivity the camera takes.
        tap(R.id.home_emissivity);
        drag(drag(activity.findViewById(R.id.emissivity_seekbar), 0f, MotionEvent.ACTION_MOVE), 0f, MotionEvent.ACTION_UP);
        assertEquals(0.01f, (float) SharedTools.getParam(activity, "com.emissivity.key", 0f), 0f);
        // Reads the private camera field by reflection to check the value reached the camera, not
        // only the preferences.
        assertEquals(0.01f, ((SeekCamera) ReflectionHelpers.getField(activity, "mSeekCamera")).getEmissivity(), 0f);
        // Waits for one more overlay to be drawn after the change.
        nextOverlay();
    }

    @Test
    public void fontSizeReleaseSetsTheOverlayTextSizeSavedAndRestored() {
        AppRun.scene("background 20", "rect 120 80 80 80 40");
        activity = AppRun.launchStreaming();
        tap(R.id.home_temp_center);
        int small = labelBox(nextOverlay())[0];
        tap(R.id.home_fontsize);
        TextView message = activity.findViewById(R.id.txt_dialog_tip);
        SeekBar bar = activity.findViewById(R.id.fontsize_seekbar);
        // With nothing saved the font size starts at 30.
        assertEquals("Font size: 30", message.getText().toString());
        assertEquals(30, bar.getProgress());

        int size = drag(bar, 0.9f, MotionEvent.ACTION_MOVE).getProgress();
        assertEquals("Font size: " + size, message.getText().toString());
        drag(bar, 0.9f, MotionEvent.ACTION_UP);
        assertEquals(size, SharedTools.getFontSize(activity));
        int big = labelBox(nextOverlay())[0];
        // Near the right end of the bar the label box comes out more than twice as wide as at size
        // 30.
        assertTrue(big > 2 * small);

        AppRun.close();
        AppRun.scene("background 20", "rect 120 80 80 80 40");
        activity = AppRun.launchStreaming();
        tap(R.id.home_temp_center);
        // After a restart the box width matches within one pixel, the allowance for rounding.
        assertEquals(big, labelBox(nextOverlay())[0], 1.0); // the same size, within a pixel of rounding

        // The bar's left end is the smallest font.
        tap(R.id.home_fontsize);
        drag(drag(activity.findViewById(R.id.fontsize_seekbar), 0f, MotionEvent.ACTION_MOVE), 0f, MotionEvent.ACTION_UP);
        assertEquals(30, SharedTools.getFontSize(activity));
    }

    @Test
    public void overlayButtonsSwitchTheirMarkersAndTheScaleButtonHidesTheScale() {
        AppRun.scene("background 20", "rect 120 80 80 80 40", "rect 10 10 20 20 5");
        activity = AppRun.launchStreaming();
        IntPredicate drawn = p -> Color.alpha(p) != 0, white = p -> p == Color.WHITE, green = p -> p == Color.GREEN;
        // Before any overlay button is on, the overlay has no pixel with non-zero alpha.
        assertEquals(0, count(nextOverlay(), drawn));

        tap(R.id.home_temp_center);
        assertEquals(R.mipmap.ic_center_focus, resId(activity.findViewById(R.id.home_temp_center)));
        Bitmap spot = nextOverlay();
        // The centre spot draws in white and the extremes in green, so the colour counts tell
        // which markers are on.
        assertTrue(count(spot, white) > 0);
        assertEquals(0, count(spot, green));
        tap(R.id.home_temp_maxmin);
        assertEquals(R.mipmap.ic_maxmin_focus, resId(activity.findViewById(R.id.home_temp_maxmin)));
        assertTrue(count(nextOverlay(), green) > 0);
        tap(R.id.home_temp_center);
        Bitmap extremes = nextOverlay();
        // Turning the centre spot off leaves the extremes drawn.
        assertEquals(0, count(extremes, white));
        assertTrue(count(extremes, green) > 0);
        tap(R.id.home_temp_maxmin);
        assertEquals(R.mipmap.ic_center_normal, resId(activity.findViewById(R.id.home_temp_center)));
        assertEquals(R.mipmap.ic_maxmin_normal, resId(activity.findViewById(R.id.home_temp_maxmin)));
        // With both buttons off the overlay is empty again.
        assertEquals(0, count(nextOverlay(), drawn));

        View scale = activity.findViewById(R.id.home_color_style_temp_layout);
        tap(R.id.home_temp_list);
        // The scale starts shown; the first tap hides it and switches its icon to normal.
        assertEquals(View.GONE, scale.getVisibility());
        assertEquals(R.mipmap.ic_temp_list_normal, resId(activity.findViewById(R.id.home_temp_list)));
        tap(R.id.home_temp_list);
        assertEquals(View.VISIBLE, scale.getVisibility());
        assertEquals(R.mipmap.ic_temp_list_focus, resId(activity.findViewById(R.id.home_temp_list)));
    }

    @Test
    public void accelerometerTurnsIconsAndLabelsAndTheMagnetometerDoesNot() {
        // Sensors are added before launch so the activity finds them when it starts.
        Phone.addSensors(RuntimeEnvironment.getApplication());
        AppRun.scene("background 20", "rect 120 80 80 80 40");
        activity = AppRun.launchStreaming();
        tap(R.id.home_temp_center);
        int[] upright = labelBox(nextOverlay());
        // Level text gives a label box wider than it is tall.
        assertTrue(upright[0] > upright[1]);

        // Gravity along x turns the device angle to 270. The icons get a rotation of -270, the
        // negative of the angle.
        Phone.sensorEvent(activity, Sensor.TYPE_ACCELEROMETER, 9.8f, 0f, 0f);
        for (int id : new int[]{R.id.home_gallery, R.id.home_temp_unit, R.id.home_temp_center, R.id.home_ar}) {
            assertEquals(-270f, activity.findViewById(id).getRotation(), 0f);
        }
        int[] turned = labelBox(nextOverlay());
        // After the turn the label box is taller than it is wide.
        assertTrue(turned[1] > turned[0]);
        Phone.sensorEvent(activity, Sensor.TYPE_MAGNETIC_FIELD, 0f, 9.8f, 0f);
        // A magnetometer event leaves the rotation unchanged.
        assertEquals(-270f, activity.findViewById(R.id.home_gallery).getRotation(), 0f);
    }

    // ---- the rules the jobs rest on ----

    @Test
    public void eachPaletteIsSavedAsTheIndexThatRestoresIt() {
        // Launches without a stream, since only saved indexes and icons are checked.
        activity = AppRun.launch();
        int[] icons = {R.id.palette_icon_amber, R.id.palette_icon_black, R.id.palette_icon_iron,
                R.id.palette_icon_white, R.id.palette_icon_spectra, R.id.palette_icon_tyrian};
        for (int i = 0; i < icons.length; i++) {
            tap(R.id.home_color_style);
            tap(icons[i]);
            int saved = (int) SharedTools.getParam(activity, "com.color.lut.key", 0);
            assertEquals(i + 1, saved);
            // The icon shown after choosing must equal the one XHUtils derives from the saved
            // index, so saving and restoring agree.
            assertEquals(resId(activity.findViewById(R.id.home_color_style_list)),
                    XHUtils.getColorStylelistBackground(XHUtils.getColorLutByIndex(saved)));
        }
        // Indexes outside 1 to 6, such as 0 and 7, fall back to tyrian.
        assertEquals(SeekCamera.ColorLut.TYRIAN, XHUtils.getColorLutByIndex(0));
        assertEquals(SeekCamera.ColorLut.TYRIAN, XHUtils.getColorLutByIndex(7));
    }

    @Test
    public void accelerometerTurnsOnlyInsideTheAngleWindows() {
        Phone.addSensors(RuntimeEnvironment.getApplication());
        activity = AppRun.launch();
        // gx, gy, then the device angle expected after the event
        float[][] steps = {{9, 0, 270}, {2.5f, 10, 0}, {-7.5f, 0, 90}, {-2.5f, 9, 90}, {0, 7.5f, 90},
                {0, -7.5f, 180}, {7.5f, 0, 180}, {10, 2.5f, 270}, {5, 5, 270}, {0, 10.5f, 270}, {-10, 0, 270}};
        for (float[] step : steps) {
            Phone.sensorEvent(activity, Sensor.TYPE_ACCELEROMETER, step[0], step[1], 0f);
            assertEquals("after " + step[0] + "," + step[1], -step[2], activity.findViewById(R.id.home_gallery).getRotation(), 0f);
        }
    }

    @Test
    public void withoutAMagnetometerTheAccelerometerIsLetGoWhenTheScreenStops() {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // Only an accelerometer is added, so the device has no magnetometer.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        activity = AppRun.launch();
        // The activity is registered as the accelerometer listener at start and is unregistered
        // when AppRun closes it.
        assertTrue(shadowOf(sensors).hasListener(activity));
        AppRun.close();
        assertFalse(shadowOf(sensors).hasListener(activity));
    }

    @Test
    public void scaleShowsEightStepsDownFromTheMaximum() {
        saveEmissivity(1f);
        AppRun.scene("background 20", "rect 120 80 80 80 40");
        activity = AppRun.launchStreaming();
        // From 40 °C the scale steps down by 2.5. For example, 37.5 rounds half up to 38 and 22.5
        // to 23.
        String[] expected = {"40", "38", "35", "33", "30", "28", "25", "23"}; // step 2.5, rounded half up
        int[] ids = {R.id.home_color_temp_1, R.id.home_color_temp_2, R.id.home_color_temp_3, R.id.home_color_temp_4,
                R.id.home_color_temp_5, R.id.home_color_temp_6, R.id.home_color_temp_7, R.id.home_color_temp_8};
        for (int i = 0; i < ids.length; i++) assertEquals(expected[i] + "\u00b0C", label(ids[i]));
    }

    @Test
    public void nonPositiveSavedEmissivityFallsBackTo097() {
        // A saved 0 is not a usable emissivity, so the dialog shows the 0.97 fallback.
        saveEmissivity(0f);
        activity = AppRun.launch();
        tap(R.id.home_emissivity);
        assertEquals("Emissivity: 0.97", ((TextView) activity.findViewById(R.id.txt_dialog_tip)).getText().toString());
        assertEquals(97, ((SeekBar) activity.findViewById(R.id.emissivity_seekbar)).getProgress());
    }
}
