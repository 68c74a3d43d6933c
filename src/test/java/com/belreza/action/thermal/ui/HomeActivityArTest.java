/*
 * Drives the AR mode of HomeActivity through its buttons. With the thermal camera streaming, AR
 * shows the phone camera's image, the switch button swaps the back and front cameras, and hiding
 * AR releases the camera and ends the frame conversion thread. Without the thermal camera, AR only
 * shows a toast. Frames are fed as NV21 buffers, and the shown bitmap is checked for its size and
 * orientation.
 */
package com.belreza.action.thermal.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;

import com.belreza.action.thermal.AppRun;
import com.belreza.action.thermal.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import phone.Phone;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityArTest {

    @After
    public void tearDown() {
        // Closing the activity after every test releases any open camera and clears the scene
        // property, so no test sees another's state.
        AppRun.close();
    }

    /** A 640x480 NV21 frame (the phone's default preview): left half grey Y=180, right half Y=60. */
    private static byte[] halves() {
        // Holds 640*480 luma bytes followed by 640*480/2 interleaved chroma bytes, 460800 in all.
        // Chroma is set to 128, so every pixel is grey.
        byte[] nv21 = new byte[640 * 480 * 3 / 2];
        Arrays.fill(nv21, 640 * 480, nv21.length, (byte) 128);
        for (int y = 0; y < 480; y++) {
            // Columns 0..319 of each row get Y=180, and columns 320..639 get Y=60.
            Arrays.fill(nv21, y * 640, y * 640 + 320, (byte) 180);
            Arrays.fill(nv21, y * 640 + 320, y * 640 + 640, (byte) 60);
        }
        return nv21;
    }

    /** Y=180 -> 191 and Y=60 -> 51 on every channel (BT.601), within rounding. */
    private static boolean grey(int pixel, int level) {
        // A tolerance of 2 per channel absorbs rounding, for example (180-16)*1.164 = 190.9 and
        // (60-16)*1.164 = 51.2.
        return Math.abs(Color.red(pixel) - level) <= 2 && Math.abs(Color.green(pixel) - level) <= 2
                && Math.abs(Color.blue(pixel) - level) <= 2;
    }

    private static Bitmap shown(ImageView view) {
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
    }

    /** The camera sends frames as a real one does, until the shown image has the given top and bottom. */
    private static void streamUntilShown(ImageView view, int top, int bottom) {
        byte[] frame = halves();
        AppRun.waitUntil(() -> {
            // A fresh frame on each poll keeps the stream going while conversion and display catch
            // up. waitUntil fails after 10 s.
            Phone.previewFrame(frame);
            Phone.waitMain(50);
            Bitmap b = shown(view);
            // 480x640 is the 640x480 frame turned a quarter turn. The points (240,100) and
            // (240,540) sample the top half and the bottom half at mid-width.
            return b != null && b.getWidth() == 480 && b.getHeight() == 640
                    && grey(b.getPixel(240, 100), top) && grey(b.getPixel(240, 540), bottom);
        }, 10000);
    }

    @Test
    public void arShowsTheRotatedPhoneCameraSwitchesAndReleasesOnHide() throws Exception {
        Phone.addCameras();
        HomeActivity activity = AppRun.launchStreaming();
        ImageView cameraView = activity.findViewById(R.id.camera_view);
        SurfaceView surface = activity.findViewById(R.id.home_ar_surface_view);
        View switchButton = activity.findViewById(R.id.home_camera_switch);
        ImageView ar = activity.findViewById(R.id.home_ar);

        // Turning AR on shows the phone camera view, its surface and the switch button, and swaps
        // the icon to the focused one. getCreatedFromResId tells which resource the drawable was
        // made from.
        ar.performClick();
        assertEquals(View.VISIBLE, cameraView.getVisibility());
        assertEquals(View.VISIBLE, surface.getVisibility());
        assertEquals(View.VISIBLE, switchButton.getVisibility());
        assertEquals(R.mipmap.ic_ar_focus, shadowOf(ar.getDrawable()).getCreatedFromResId());
        // The camera is found opened and previewing only after the surface is reported as created.
        Phone.surface(surface, true);
        Camera back = Phone.openedCamera();
        assertTrue(shadowOf(back).isPreviewing());
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(ShadowCamera.getLastOpenedCameraId(), info);
        // The first camera opened is the back one.
        assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, info.facing);
        // back camera: turned 90 degrees clockwise, so the left half (bright) is on top
        streamUntilShown(cameraView, 191, 51);

        switchButton.performClick();
        // Switching releases the back camera, and a front one is then opened and previewing.
        assertTrue(shadowOf(back).isReleased());
        Camera front = Phone.openedCamera();
        assertTrue(shadowOf(front).isPreviewing());
        Camera.getCameraInfo(ShadowCamera.getLastOpenedCameraId(), info);
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, info.facing);
        // front camera: turned 270 degrees, so the left half (bright) is at the bottom
        streamUntilShown(cameraView, 51, 191);

        // The conversion thread is captured before AR is hidden, so its end can be checked
        // afterwards.
        Thread conversion = ReflectionHelpers.getField(activity, "mYUV2BitmapThread");
        ar.performClick();
        // Hiding AR and destroying the surface together release the front camera and leave no
        // camera open. The conversion thread must then finish within 5 s.
        Phone.surface(surface, false);
        assertEquals(View.GONE, cameraView.getVisibility());
        assertEquals(View.GONE, surface.getVisibility());
        assertEquals(View.GONE, switchButton.getVisibility());
        assertEquals(R.mipmap.ic_ar_normal, shadowOf(ar.getDrawable()).getCreatedFromResId());
        assertTrue(shadowOf(front).isReleased());
        assertNull(Phone.openedCamera());
        conversion.join(5000);
        assertFalse(conversion.isAlive());
    }

    @Test
    public void arWithoutThermalCameraOnlySaysDeviceUnavailable() {
        // Using launch instead of launchStreaming, with no Phone.addCameras, leaves the thermal
        // camera unplugged.
        HomeActivity activity = AppRun.launch();
        ImageView ar = activity.findViewById(R.id.home_ar);

        ar.performClick();

        // The toast is the only result: every AR view stays gone and the icon stays normal.
        assertEquals(activity.getString(R.string.toast_device_unavailable_error_1), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.camera_view).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.home_ar_surface_view).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.home_camera_switch).getVisibility());
        assertEquals(R.mipmap.ic_ar_normal, shadowOf(ar.getDrawable()).getCreatedFromResId());
    }
}
