/*
 * Unit tests, run under Robolectric, for the SeekUtility helpers and SeekLogger. They cover the
 * queueing of permission requests by request code, the snapping of accelerometer readings to
 * quarter-turn orientations and the rotation of views to match, URI, asset and file readers with
 * thumbnail sizing, and level and tag filtering in the logger. The Phone helper supplies the
 * sensors and sensor events that Robolectric lacks. Static state shared across tests, such as
 * OrientationManager.instance and the logger filters, is checked or restored so that each test
 * leaves it as it found it.
 */
package com.elbenex.seekware;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Size;
import android.view.View;

import androidx.activity.ComponentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import phone.Phone;

@RunWith(RobolectricTestRunner.class)
public class SeekUtilityTest {

    @Test
    public void permissionRequestsUseTheirCodesAndTheOneAskedMeanwhileFollowsTheGrant() {
        Application app = RuntimeEnvironment.getApplication();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> granted = new ArrayList<>();
        // The callback is a dynamic proxy that records the name of each method called on it, so
        // the test can check which grants were reported and in what order.
        SeekUtility.PermissionHandler handler = new SeekUtility.PermissionHandler(activity, (SeekUtility.PermissionHandler.StateCallback)
                Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{SeekUtility.PermissionHandler.StateCallback.class},
                        (proxy, method, args) -> granted.add(method.getName())));

        SeekUtility.PermissionHandler.requestCameraPermission(activity);
        ShadowActivity.PermissionsRequest camera = shadowOf(activity).getLastRequestedPermission();
        assertEquals(8192, camera.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, camera.requestedPermissions);
        // The storage request is made while the camera request is still open, so it is held back
        // rather than sent.
        SeekUtility.PermissionHandler.requestStoragePermission(activity);
        // A denied camera answer does not release the held storage request: the last request the
        // activity saw is still the camera one.
        handler.onRequestPermissionsResult(8192, new int[]{PackageManager.PERMISSION_DENIED});
        assertSame(camera, shadowOf(activity).getLastRequestedPermission());

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The grant only counts once the shadow application really holds CAMERA, which is why it
        // is granted just before the result is delivered.
        handler.onRequestPermissionsResult(8192, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.PermissionsRequest storage = shadowOf(activity).getLastRequestedPermission();
        assertEquals(8193, storage.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_MEDIA_LOCATION},
                storage.requestedPermissions);

        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_MEDIA_LOCATION);
        // Two results answer the two storage permissions. No further request follows, because
        // nothing else is waiting.
        handler.onRequestPermissionsResult(8193, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertSame(storage, shadowOf(activity).getLastRequestedPermission());
        assertEquals(Arrays.asList("onCameraPermissionGranted", "onStoragePermissionGranted"), granted);

        // An interrupted request (no results) grants nothing; a refusal is no grant either. Each lets the next request through.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        SeekUtility.PermissionHandler.requestCameraPermission(activity);
        handler.onRequestPermissionsResult(8192, new int[0]);
        SeekUtility.PermissionHandler.requestCameraPermission(activity);
        handler.onRequestPermissionsResult(8192, new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(SeekUtility.PermissionHandler.hasCameraPermission(activity));
        assertEquals(2, granted.size());
    }

    @Test
    public void orientationSnapsToQuarterTurnsAndTurnsTheViewsTheShortWay() throws InterruptedException {
        ActivityController<ComponentActivity> controller = Robolectric.buildActivity(ComponentActivity.class).setup();
        ComponentActivity activity = controller.get();
        Phone.addSensors(activity);
        // The 50 passed here sets the animation time, and the window in which a new reading is
        // ignored is twice that.
        SeekUtility.OrientationManager manager = new SeekUtility.OrientationManager(activity, 50);
        View icon = new View(activity);
        manager.addViews(icon);

        // At 44° the reading is nearer to 0 than to 90, so the orientation stays at 0.
        tilt(activity, 44);
        assertEquals(0, manager.getOrientation());
        tilt(activity, 290);
        assertEquals(270, manager.getOrientation());
        // A device orientation of 270 turns the view to 90. That is a quarter turn from 0, not
        // three quarters the long way round.
        assertEquals(90f, icon.getRotation(), 0.01f);
        manager.redraw(); // as when the activity starts again
        assertEquals(90f, icon.getRotation(), 0.01f);
        tilt(activity, 100); // within twice the animation time of the last change: ignored
        assertEquals(270, manager.getOrientation());
        // The sleep lets real time pass, so the next tilt falls outside the window in which
        // readings are ignored.
        Thread.sleep(150);
        tilt(activity, 350);
        assertEquals(0, manager.getOrientation());
        assertEquals(0f, icon.getRotation(), 0.01f);

        controller.pause().stop().destroy();
        // Destroying the activity clears the static instance and unregisters the sensor listeners.
        // Without this, a later test would see a stale manager.
        assertNull(SeekUtility.OrientationManager.instance);
        assertTrue(shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE)).getListeners().isEmpty());
    }

    /** The device turned clockwise by degrees from upright, as the accelerometer sees gravity. */
    private static void tilt(Context context, int degrees) {
        // Gravity is split between x and y. Upright, 0° gives (0, 9.81). At 290°, sin is about
        // -0.94 and cos about 0.34, giving roughly (9.22, 3.36).
        double angle = Math.toRadians(degrees);
        Phone.sensorEvent(context, Sensor.TYPE_ACCELEROMETER, (float) (-9.81 * Math.sin(angle)), (float) (9.81 * Math.cos(angle)), 0f);
        // Advancing the main looper by 100 ms runs the work and animations that the sensor
        // callback posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void uriHelpersReadFilesAndTheVideoThumbnailFallsBackToThePlayIcon() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        File file = new File(context.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Uri uri = Uri.fromFile(file);
        Uri missing = Uri.fromFile(new File(context.getCacheDir(), "missing.mp4"));

        // A missing file gives null, not an exception.
        assertEquals(400, SeekUtility.bitmapFromUri(uri, context).getWidth());
        assertNull(SeekUtility.bitmapFromUri(missing, context));
        // A file that opens is returned as the same URI; a missing one falls back to the external
        // images content URI.
        assertEquals(uri, SeekUtility.openFileDescriptor(uri, context));
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, SeekUtility.openFileDescriptor(missing, context));
        Bitmap thumbnail = SeekUtility.createImageThumbnail(uri, context, new Size(100, 100));
        // A 400x300 source comes back at exactly the requested 100x100.
        assertEquals(new Size(100, 100), new Size(thumbnail.getWidth(), thumbnail.getHeight()));
        // No frame to be had: the square play icon alone, fitted into a quarter of the size.
        Bitmap video = SeekUtility.createVideoThumbnail(missing, context, new Size(400, 300));
        // A quarter of 400x300 is 100x75, so the square icon is fitted to 75x75.
        assertEquals(new Size(75, 75), new Size(video.getWidth(), video.getHeight()));
    }

    @Test
    public void assetAndFileHelpersReadWholeFiles() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        // The asset lookup for "simple" finds just the one matching asset, "simple.frag".
        assertEquals(Collections.singletonList("simple.frag"), SeekUtility.findFirmwareUpgradeFiles(context, "simple"));
        // The asset is stored compressed in the package.
        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/image.vert")), SeekUtility.byteArrayFromFile("image.vert", context));

        // The file is written by full path but read back by bare name, which resolves against the
        // files directory.
        SeekUtility.saveByteArray(new File(context.getFilesDir(), "frame").getPath(), new byte[]{1, 0, 2, 1});
        ByteBuffer frame = SeekUtility.byteBufferFromFile("frame", context);
        // The buffer reads as little-endian. The bytes 1,0 give 1, and 2,1 give 0x0102; big-endian
        // order would give 0x0100 and 0x0201.
        assertEquals(1, frame.getShort());
        assertEquals(0x0102, frame.getShort());

        // 5 lies exactly between 4 and 6, and the first listed candidate wins.
        assertEquals(4, SeekUtility.closest(5f, 4, 6));
        assertEquals(90, SeekUtility.closest(120f, 0, 90, 180, 270));
        // With no candidates the result is 2 for 2.7, not the rounded 3.
        assertEquals(2, SeekUtility.closest(2.7f));
    }

    @Test
    public void loggerWritesOnlyTheFilteredLevelsAndTags() {
        try {
            // Only ERROR and WARN pass, so the debug line below is dropped, while the warn line is
            // written before any tag filter is set.
            SeekLogger.setFilter(SeekLogger.ERROR | SeekLogger.WARN);
            SeekLogger.debug("Cam", "debug");
            SeekLogger.warn("Cam", "warn");
            // From here on only the Cam and Usb tags pass, so the Gl error is dropped even though
            // its level passes.
            SeekLogger.addTagFilters("Cam", "Usb");
            SeekLogger.error("Usb", "error");
            SeekLogger.error("Gl", "other tag");
            List<String> written = new ArrayList<>();
            for (org.robolectric.shadows.ShadowLog.LogItem item : org.robolectric.shadows.ShadowLog.getLogs()) {
                // ShadowLog holds every log line from the test run, so only these three tags are
                // collected.
                if (Arrays.asList("Cam", "Usb", "Gl").contains(item.tag)) written.add(item.msg);
            }
            assertEquals(Arrays.asList("warn", "error"), written);
        } finally {
            // The filters are static, so they are put back even if an assertion fails; otherwise
            // later tests would run with this test's filters.
            SeekLogger.setFilter(SeekLogger.ALL & ~SeekLogger.VERBOSE);
            SeekLogger.clearTagFilters();
        }
    }
}
