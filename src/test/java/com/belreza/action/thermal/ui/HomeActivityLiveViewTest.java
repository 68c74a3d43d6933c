/*
 * Checks what HomeActivity shows while the thermal camera streams a known scene: the max, min and
 * centre readings with their points, the eight scale labels, the rotated false-colour image and
 * the size of the overlay canvas. It also checks that unplugging closes the camera and makes the
 * photo, record and AR buttons report it unavailable. Settings are written through SharedTools
 * before launch, so the activity reads them when it starts.
 */
package com.belreza.action.thermal.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belreza.action.thermal.AppRun;
import com.belreza.action.thermal.R;
import com.belreza.action.thermal.bean.XTemperature;
import com.belreza.action.thermal.utils.SharedTools;
import com.elbenex.seekware.SeekCamera;
import com.elbenex.seekware.SeekUtility;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import phone.Phone;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityLiveViewTest {

    @After
    public void tearDown() {
        AppRun.close();
    }

    /** Background 20 C, a 40 C block at (40,60) 80x60, a 0 C block at (220,150) 50x40; emissivity 1, white-hot. */
    static HomeActivity launchOnScene(SeekUtility.Temperature.Unit unit) {
        AppRun.scene("background 20", "rect 40 60 80 60 40", "rect 220 150 50 40 0");
        // Written as a Float and an Integer, so that the activity's typed reads of these keys
        // match the stored types.
        SharedTools.setParam(RuntimeEnvironment.getApplication(), "com.emissivity.key", 1.0f);
        SharedTools.setParam(RuntimeEnvironment.getApplication(), "com.color.lut.key", 4);
        SharedTools.setTemperatureUnit(RuntimeEnvironment.getApplication(), unit);
        return AppRun.launchStreaming();
    }

    private static String text(HomeActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void liveViewShowsTheSceneRotatedWithScaleAndSizedCanvas() {
        HomeActivity activity = launchOnScene(SeekUtility.Temperature.Unit.FAHRENHEIT);
        Phone.waitMain(300);

        XTemperature shown = ReflectionHelpers.getField(activity, "mXTemperature");
        // These are the scene's values in Fahrenheit: 40 C -> 40*9/5+32 = 104, 0 C -> 32, and the
        // 20 C background at the centre -> 68.
        assertEquals("104.0°F", shown.maxTs);
        assertEquals("32.0°F", shown.minTs);
        assertEquals("68.0°F", shown.centerTs);
        // Each extreme is reported at the top-left corner of its block.
        assertEquals(new Point(40, 60), shown.maxP);
        assertEquals(new Point(220, 150), shown.minP);
        int[] labels = {R.id.home_color_temp_1, R.id.home_color_temp_2, R.id.home_color_temp_3, R.id.home_color_temp_4,
                R.id.home_color_temp_5, R.id.home_color_temp_6, R.id.home_color_temp_7, R.id.home_color_temp_8};
        for (int i = 0; i < 8; i++) {
            // Labels step down by (104-32)/8 = 9 from the maximum: 104, 95, ... 41. The last label
            // is therefore one step above the minimum.
            assertEquals((104 - 9 * i) + "°F", text(activity, labels[i]));
        }

        // Rotated by 270: sensor (x, y) shows at (y, 319 - x) in a 240x320 image.
        ImageView thermal = activity.findViewById(R.id.thermal_view);
        Bitmap image = ((BitmapDrawable) thermal.getDrawable()).getBitmap();
        assertEquals(240, image.getWidth());
        assertEquals(320, image.getHeight());
        // Sensor point (40,60), inside the hot block, lands at (60,279) and is white. Sensor point
        // (220,150) lands at (150,99) and is black.
        assertEquals(Color.WHITE, image.getPixel(60, 319 - 40));
        assertEquals(Color.BLACK, image.getPixel(150, 319 - 220));
        // A background pixel is neither black nor white, which shows that 20 C falls between the
        // two ends of the palette.
        assertTrue(Color.red(image.getPixel(5, 5)) > 0 && Color.red(image.getPixel(5, 5)) < 255);

        View canvas = activity.findViewById(R.id.thermal_canvas_view);
        // The canvas is sized to fit the image inside the view, truncated to int. For example, a
        // 480x800 view gives scale min(2, 2.5) = 2 and a 480x640 canvas.
        float scale = Math.min(thermal.getWidth() / 240f, thermal.getHeight() / 320f);
        assertEquals((int) (240 * scale), canvas.getLayoutParams().width);
        assertEquals((int) (320 * scale), canvas.getLayoutParams().height);
    }

    @Test
    public void unplugClosesTheCameraAndPhotoRecordAndArSayUnavailable() {
        HomeActivity activity = launchOnScene(SeekUtility.Temperature.Unit.CELSIUS);
        SeekCamera camera = ReflectionHelpers.getField(activity, "mSeekCamera");

        // Unplugging must close the camera and also drop the activity's reference to it.
        Phone.unplugThermalCamera(activity);

        assertEquals(SeekCamera.State.CLOSED, camera.getCurrentState());
        assertNull(ReflectionHelpers.getField(activity, "mSeekCamera"));
        String unavailable = activity.getString(R.string.toast_device_unavailable_error_1);
        for (int button : new int[]{R.id.home_take_photo, R.id.home_record_video, R.id.home_ar}) {
            // Toasts are reset before each click, so the assertion sees that button's own toast.
            // idle runs any work the click posted.
            ShadowToast.reset();
            activity.findViewById(button).performClick();
            Phone.idle();
            assertEquals(unavailable, ShadowToast.getTextOfLatestToast());
        }
        // AR stays off, so the phone camera view is never shown.
        assertEquals(View.GONE, activity.findViewById(R.id.camera_view).getVisibility());
    }
}
