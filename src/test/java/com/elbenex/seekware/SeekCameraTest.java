/*
 * Runs the thermal camera SDK classes against the app's home screen and a simulated USB thermal
 * camera. The scene has a 20 C background, a 40 C block with its corner at (40, 60) and a 0 C
 * block whose left edge is x 220. Most tests launch the app streaming and reach the activity's
 * SeekCamera and its capture session's current image by reflection. They then use AppRun.waitUntil
 * to wait until the rendered bitmap or the thermography shows the expected values. Recorder turns
 * callbacks and exceptions into strings, and every test ends with AppRun.close.
 */
package com.elbenex.seekware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.exifinterface.media.ExifInterface;

import com.belreza.action.thermal.AppRun;
import com.belreza.action.thermal.R;
import com.belreza.action.thermal.ui.HomeActivity;
import com.belreza.action.thermal.utils.SharedTools;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import phone.Phone;

/** The SDK's jobs S1-S5 on the camera that the app opened; scene: background 20 C, 40 C and 0 C blocks. */
@RunWith(RobolectricTestRunner.class)
public class SeekCameraTest {

    @After
    public void tearDown() {
        AppRun.close();
    }

    /** Records what the camera reports to its callbacks and its exception listener. */
    static class Recorder implements SeekCamera.StateCallback, SeekCamera.SeekExceptionListener {
        /**
         * Events are kept in arrival order, so tests can compare whole sequences such as "[reboot,
         * closed]".
         */
        final List<String> events = new ArrayList<>();
        public void onInitialized(SeekCamera c) { events.add("initialized"); }
        public void onOpened(SeekCamera c) { events.add("opened"); }
        public void onClosed(SeekCamera c) { events.add("closed"); }
        public void onStarted(SeekCamera c) { events.add("started"); }
        public void onStopped(SeekCamera c) { events.add("stopped"); }
        public void onError(SeekCamera c, Exception e) { events.add("error " + e.getClass().getSimpleName()); }
        public void onReboot(SeekCamera c) { events.add("reboot"); }
        /**
         * Memory access progress is recorded as "REGION percent", for example "NEW_IMAGE 10".
         */
        public void onMemoryAccess(SeekCamera c, SeekCamera.MemoryRegion r, int percent) { events.add(r + " " + percent); }
        public void onSeekIOException(SeekCamera c, SeekIOException e) { events.add("io " + e.getMessage()); }

        List<String> take() {
            // Idling first delivers callbacks the camera has posted, so they are counted in this
            // take.
            Phone.idle();
            List<String> seen = new ArrayList<>(events);
            // Clearing the list makes each take return only the events since the previous one.
            events.clear();
            return seen;
        }
    }

    private static HomeActivity launch(float emissivity) {
        // The scene and the stored emissivity are set before launch;
        // emissivityRaisesAWarmReadingByTheFormula shows the camera comes up with the stored
        // value.
        AppRun.scene("background 20", "rect 40 60 80 60 40", "rect 220 150 50 40 0");
        SharedTools.setParam(RuntimeEnvironment.getApplication(), "com.emissivity.key", emissivity);
        return AppRun.launchStreaming();
    }

    private static SeekCamera camera(HomeActivity activity) {
        // The activity's field holds the open camera and becomes null after the camera is closed
        // by reboot.
        return ReflectionHelpers.getField(activity, "mSeekCamera");
    }

    private static SeekImage image(SeekCamera camera) {
        return ReflectionHelpers.getField(ReflectionHelpers.getField(camera, "captureSession"), "image");
    }

    /** The image on screen: sensor pixel (x, y) shows at (y, 319 - x), rotated by 270. */
    private static Bitmap shown(HomeActivity activity) {
        return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.thermal_view)).getDrawable()).getBitmap();
    }

    private static int brightness(Bitmap shown, int x, int y) {
        // Sensor pixel (x, y) is read at (y, 319 - x), so the hot block's (50, 70) is read at (70,
        // 269). The RGB sum runs from 0 to 765.
        int c = shown.getPixel(y, 319 - x);
        return Color.red(c) + Color.green(c) + Color.blue(c);
    }

    @Test
    public void managerOpensOnGrantOrGrantedAttachAndReleasesOnDetachAndDestroy() {
        AppRun.scene("background 20");
        HomeActivity activity = AppRun.launch();
        SeekCameraManager manager = ReflectionHelpers.getField(activity, "mSeekCameraManager");
        // No device counts before the camera is plugged in.
        assertEquals(0, manager.getUSBDeviceCount());

        UsbDevice device = Phone.plugThermalCamera(activity);
        assertEquals(1, manager.getUSBDeviceCount());
        SeekCamera first = manager.receiver.camera;
        // Plugging in alone takes the camera through opening to STARTED within 10 seconds.
        AppRun.waitUntil(() -> first.getCurrentState() == SeekCamera.State.STARTED, 10000);

        Phone.unplugThermalCamera(activity);
        // By the time unplug returns, the camera is CLOSED and the receiver has dropped it.
        assertEquals(SeekCamera.State.CLOSED, first.getCurrentState());
        assertNull(manager.receiver.camera);
        assertEquals(0, manager.getUSBDeviceCount());

        // The system's attach broadcast (it names the device alone) for a device that already has the user's grant.
        UsbManager usb = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
        // true marks the device as granted, so the bare attach broadcast opens it without asking
        // the user.
        shadowOf(usb).addOrUpdateUsbDevice(device, true);
        activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        Phone.idle();
        SeekCamera second = manager.receiver.camera;
        assertNotNull(second);
        // The wait also requires the activity to hold the new camera, not the closed first one.
        AppRun.waitUntil(() -> camera(activity) == second && second.getCurrentState() == SeekCamera.State.STARTED, 10000);

        AppRun.close();
        // Closing the app closes the camera and clears the receiver's reference.
        assertEquals(SeekCamera.State.CLOSED, second.getCurrentState());
        assertNull(manager.receiver.camera);
    }

    @Test
    public void settingsPalettesUserLutAgcSmoothingAndCharacteristics() {
        HomeActivity activity = launch(1.0f);
        SeekCamera camera = camera(activity);

        SeekCamera.Characteristics info = camera.getCharacteristics();
        assertEquals("STANDIN00001", info.getSerialNumber());
        assertEquals("STANDIN-THERMAL", info.getModelNumber());
        assertEquals("1.0.0.0", info.getFirmwareVersion());
        assertEquals(320, info.getWidth());
        assertEquals(240, info.getHeight());
        assertEquals("010203040506", camera.getChipId());

        Set<ByteBuffer> palettes = new HashSet<>();
        for (SeekCamera.ColorLut lut : SeekCamera.ColorLut.values()) {
            // Each palette is 1024 bytes, which is 256 entries of 4 bytes, including the user
            // slots.
            assertEquals(lut.name(), 1024, camera.getColorPalette(lut).capacity());
            // ByteBuffer equality compares contents, so the set counts distinct built-in palettes,
            // the ones valued below USER0.
            if (lut.value() < SeekCamera.ColorLut.USER0.value()) palettes.add(camera.getColorPalette(lut));
        }
        assertEquals(12, palettes.size());
        ByteBuffer white = camera.getColorPalette(SeekCamera.ColorLut.WHITEHOT);
        ByteBuffer black = camera.getColorPalette(SeekCamera.ColorLut.BLACKHOT);
        // Byte 0 is the first channel of the first entry and byte 1020 that of the last entry.
        // White-hot rises from 0 to 255 and black-hot falls from 255 to 0.
        assertTrue(white.get(0) == 0 && white.get(1020) == (byte) 255 && black.get(0) == (byte) 255 && black.get(1020) == 0);

        camera.setColorLut(SeekCamera.ColorLut.WHITEHOT);
        AppRun.waitUntil(() -> {
            Bitmap b = shown(activity);
            // With white-hot the hot block is brighter than the background, which is brighter than
            // the cold block; black-hot reverses the order.
            return brightness(b, 50, 70) > brightness(b, 5, 5) && brightness(b, 5, 5) > brightness(b, 230, 160);
        }, 10000);
        camera.setColorLut(SeekCamera.ColorLut.BLACKHOT);
        AppRun.waitUntil(() -> {
            Bitmap b = shown(activity);
            return brightness(b, 50, 70) < brightness(b, 5, 5) && brightness(b, 5, 5) < brightness(b, 230, 160);
        }, 10000);

        // Green to magenta (the same on hosts that swap red and blue): coldest green, hottest magenta.
        camera.loadUserLutData(SeekCamera.ColorLut.createUserLut(Color.GREEN, Color.MAGENTA), SeekCamera.ColorLut.USER2);
        camera.setColorLut(SeekCamera.ColorLut.USER2);
        AppRun.waitUntil(() -> {
            Bitmap b = shown(activity);
            // Pixel (70, 269) is sensor (50, 70) in the hot block, and (160, 89) is sensor (230,
            // 160) in the cold block.
            return b.getPixel(70, 319 - 50) == Color.MAGENTA && b.getPixel(160, 319 - 230) == Color.GREEN;
        }, 10000);

        // Linear AGC puts 20 C half way between 0 and 40 C; histogram equalisation spreads the
        // background (most pixels) near the top.
        camera.setColorLut(SeekCamera.ColorLut.WHITEHOT);
        camera.setAGCMode(SeekCamera.AGCMode.LINEAR);
        // Linear AGC maps 20 C to grey near 128 per channel, so the sum is 384 ± 6, and the image
        // uses all 256 colours.
        AppRun.waitUntil(() -> Math.abs(brightness(shown(activity), 5, 5) - 3 * 128) <= 6 && image(camera).getColorsUsed() == 256, 10000);
        camera.setAGCMode(SeekCamera.AGCMode.HISTEQ);
        // After equalisation only 3 colours are used, one per scene temperature, and the
        // background exceeds 200 per channel.
        AppRun.waitUntil(() -> brightness(shown(activity), 5, 5) > 3 * 200 && image(camera).getColorsUsed() == 3, 10000);

        // Smoothing averages 3x3: the block's corner pixel sees 4 of 40 C and 5 of 20 C.
        assertFalse(camera.getImageSmoothing());
        camera.setImageSmoothing(true);
        assertTrue(camera.getImageSmoothing());
        // The smoothed corner reading is 260 / 9 ≈ 28.89 C, within 0.05.
        AppRun.waitUntil(() -> Math.abs(image(camera).getThermography().getPointTemperature(new Point(40, 60)).getValue()
                - (4 * 40 + 5 * 20) / 9f) < 0.05f, 10000);

        try {
            // A built-in slot such as IRON refuses user data with InvalidParameterException;
            // reaching the next line fails the test.
            camera.loadUserLutData(new byte[1024], SeekCamera.ColorLut.IRON);
            throw new AssertionError("a palette slot took user data");
        } catch (java.security.InvalidParameterException expected) {
        }
    }

    /** A new session with the given outputs on the app's camera, and its first frame. */
    private static SeekImage firstFrame(SeekCamera camera, boolean thermography, boolean grayscale, boolean color) {
        // The running session is stopped before a session with other outputs is created.
        camera.stop();
        AtomicReference<SeekImage> frame = new AtomicReference<>();
        // The consumer keeps the latest frame, and the wait ends at the first one.
        camera.createSeekCameraCaptureSession(thermography, grayscale, color, frame::set);
        AppRun.waitUntil(() -> frame.get() != null, 10000);
        return frame.get();
    }

    @Test
    public void captureSessionDeliversTheOutputsItIsAskedFor() {
        SeekCamera camera = camera(launch(1.0f));
        SeekImage thermal = firstFrame(camera, true, false, false);
        // A thermography-only session reads 40 C and 0 C but carries no colour bitmap and no
        // filtered buffer.
        assertEquals(40f, thermal.getThermography().getMaxTemp().getValue(), 0.01);
        assertEquals(0f, thermal.getThermography().getPointTemperature(new Point(230, 160)).getValue(), 0.01);
        assertNull(thermal.getColorBitmap());
        assertNull(thermal.getFilteredBuffer());

        SeekImage picture = firstFrame(camera, false, true, true);
        // Without thermography output the maximum temperature is null, while the grayscale and
        // colour outputs are present.
        assertNull(picture.getThermography().getMaxTemp());
        assertNotNull(picture.getFilteredBuffer());
        assertEquals(320, picture.getColorBitmap().getWidth());
    }

    @Test
    public void aCallbackGivenToTheManagerIsToldOnceThatTheCameraIsInitialized() {
        // The host activity is only created, so the manager exists before start and resume, as it
        // would in a caller's onCreate.
        ActivityController<AppCompatActivity> host = Robolectric.buildActivity(AppCompatActivity.class).create();
        Recorder recorder = new Recorder();
        new SeekCameraManager(host.get(), null, recorder);
        host.start().resume();
        Phone.plugThermalCamera(host.get());
        AppRun.waitUntil(() -> recorder.events.contains("opened"), 10000);
        // Exactly these two events arrive in this order, so initialization is reported once.
        assertEquals("[initialized, opened]", recorder.take().toString());
        host.pause().stop().destroy();
    }

    @Test
    public void aManagerBuiltOnAResumedScreenOfAnAndroid14AppOpensTheCamera() {
        ActivityController<AppCompatActivity> host = Robolectric.buildActivity(AppCompatActivity.class).setup();
        host.get().getApplicationInfo().targetSdkVersion = 34;
        // With this property, Robolectric checks the export flag when receivers are registered.
        // The finally block clears it and puts back target SDK 29 on the shared application info.
        System.setProperty("robolectric.validateReceiverExportFlags", "true");
        try {
            Recorder recorder = new Recorder();
            SeekCameraManager manager = new SeekCameraManager(host.get(), null, recorder);
            // Android 12+ and 14+ refuse a pending intent the system fills in unless mutable and explicit.
            PendingIntent answer = manager.receiver.permissionIntent;
            // The permission answer must be a mutable pending intent that names a package.
            assertTrue((shadowOf(answer).getFlags() & PendingIntent.FLAG_MUTABLE) != 0 && shadowOf(answer).getSavedIntent().getPackage() != null);
            Phone.plugThermalCamera(host.get());
            AppRun.waitUntil(() -> recorder.events.contains("opened"), 10000);
            host.pause().stop().destroy();
        } finally {
            System.clearProperty("robolectric.validateReceiverExportFlags");
            host.get().getApplicationInfo().targetSdkVersion = 29;
        }
    }

    @Test
    public void emissivityRaisesAWarmReadingByTheFormula() {
        HomeActivity activity = launch(0.9f);
        // The emissivity comes from the stored preference.
        assertEquals(0.9f, camera(activity).getEmissivity(), 1e-6);
        double t = 40 + 273.15, reflected = 20 + 273.15;
        // The correction is ((T^4 - (1 - e) * Tr^4) / e)^(1/4) in kelvin. For 40 C with 20 C
        // reflected and e = 0.9 it gives about 42.0 C, checked to 1/64 C.
        double expected = Math.pow((Math.pow(t, 4) - 0.1 * Math.pow(reflected, 4)) / 0.9, 0.25) - 273.15;
        assertEquals(expected, image(camera(activity)).getThermography().getMaxTemp().getValue(), 1 / 64.0);
        assertTrue(expected > 41.9);
    }

    @Test
    public void thermographyMeasuresPointsSpotsAndAreasOnTheFrame() {
        HomeActivity activity = launch(1.0f);
        Thermography thermography = image(camera(activity)).getThermography();

        // Single points read the hot block at 40 C and the cold block at 0 C.
        assertEquals(40f, thermography.getPointTemperature(new Point(50, 70)).getValue(), 0.01);
        assertEquals(0f, thermography.getPointTemperature(new Point(230, 160)).getValue(), 0.01);
        // A 5-pixel spot centred at (160, 120) sees only background.
        assertEquals(20f, thermography.calcSpotTemperature(new Point(160, 120), 5).getValue(), 0.01);
        // A 3x3 spot on the block's corner: 4 pixels of 40 C, 5 of 20 C.
        Thermography.Metrics corner = thermography.calcSpotMetrics(new Point(40, 60), 3);
        assertEquals((4 * 40 + 5 * 20) / 9f, corner.getAverage().getValue(), 0.01);
        assertEquals(20f, corner.getMin().getValue(), 0.01);
        assertEquals(40f, corner.getMax().getValue(), 0.01);
        // An area wider than high, across the cold block's left edge (x 220): 2 of 5 columns cold.
        assertEquals((2 * 0 + 3 * 20) / 5f, thermography.calcAreaTemperature(new Point(219, 160), 5, 3).getValue(), 0.01);
        // Clamped at the frame's edge: the corner pixel repeats.
        assertEquals(20f, thermography.calcSpotTemperature(new Point(0, 0), 9).getValue(), 0.01);
    }

    @Test
    public void fromFileReadsTheExifDescriptionAndTheRawFrame() throws Exception {
        HomeActivity activity = AppRun.launch();
        // A 4x3 frame at 20 C with 10 C at (1, 1) and 40 C at (3, 2), on the 16-bit scale.
        ByteBuffer raw = ByteBuffer.allocate(4 * 3 * 2).order(ByteOrder.LITTLE_ENDIAN);
        // Raw values are (T + 40) * 64, so 20 C is stored as 3840.
        for (int i = 0; i < 12; i++) raw.putShort((short) ((20 + 40) * 64));
        // The byte offset is 2 * (x + y * 4): pixel (1, 1) is at byte 10 and pixel (3, 2) at byte
        // 22.
        raw.putShort(2 * (1 + 4), (short) ((10 + 40) * 64));
        raw.putShort(2 * (3 + 2 * 4), (short) ((40 + 40) * 64));
        try (FileOutputStream out = activity.openFileOutput("frame.raw", Context.MODE_PRIVATE)) {
            out.write(raw.array());
        }
        File photo = new File(activity.getFilesDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A blank 4x3 JPEG is written only to carry the EXIF description.
            Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // A photo without a description gives null.
        assertNull(Thermography.fromFile("frame.raw", new ExifInterface(photo.getPath()), activity));
        ExifInterface exif = new ExifInterface(photo.getPath());
        // One description has fewer point fields and the other has a non-numeric coordinate; each
        // gives null.
        for (String bad : new String[]{"seek;25.5;10;40;1,1", "seek;25.5;10;40;x,1;3,2;4,3"}) {
            exif.setAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION, bad);
            assertNull(bad, Thermography.fromFile("frame.raw", exif, activity));
        }
        exif.setAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION, "seek;25.5;10;40;1,1;3,2;4,3");
        // saveAttributes writes the tag into the file, so a fresh ExifInterface reads it.
        exif.saveAttributes();

        Thermography thermography = Thermography.fromFile("frame.raw", new ExifInterface(photo.getPath()), activity);
        assertEquals(25.5f, thermography.getSpotTemp().getValue(), 0);
        assertEquals(10f, thermography.getMinTemp().getValue(), 0);
        assertEquals(40f, thermography.getMaxTemp().getValue(), 0);
        // The SDK's convention for an image inverted in code: points are stored as (w - x, h - y)
        // and the readers at corrected orientation 0 mirror them back the same way.
        assertEquals(new Point(3, 2), thermography.getMinPoint());
        assertEquals(new Point(1, 1), thermography.getMaxPoint());
        // Reading (3, 2) mirrors to (4 - 3, 3 - 2) = (1, 1), the 10 C pixel.
        assertEquals(10f, thermography.getPointTemperature(thermography.getMinPoint()).getValue(), 0.01);
        assertEquals(40f, thermography.getPointTemperature(thermography.getMaxPoint()).getValue(), 0.01);
    }

    @Test
    public void shutterMemoryWriteFirmwareAndReboot() {
        HomeActivity activity = launch(1.0f);
        SeekCamera camera = camera(activity);
        Recorder recorder = new Recorder();
        camera.addStateCallback(recorder);
        camera.setSeekExceptionListener(recorder);
        SeekCameraCaptureSession session = ReflectionHelpers.getField(camera, "captureSession");

        camera.suspendShutter();
        camera.resumeShutter();
        // skippedCount is read after suspend and resume, so only the triggered shutter can raise
        // it.
        int shutters = session.skippedCount;
        camera.triggerShutter();
        AppRun.waitUntil(() -> session.skippedCount > shutters, 10000);
        // Shutter handling produces no callbacks or exceptions.
        assertEquals(new ArrayList<String>(), recorder.take());

        camera.stop();
        assertEquals("[stopped]", recorder.take().toString());
        // Writing 4096 bytes while stopped reports progress 11 times, from 10 up to 100.
        camera.memoryWrite(SeekCamera.MemoryRegion.NEW_IMAGE, new byte[4096]);
        List<String> progress = recorder.take();
        assertEquals("NEW_IMAGE 10", progress.get(0));
        assertEquals("NEW_IMAGE 100", progress.get(progress.size() - 1));
        assertEquals(11, progress.size());

        // A missing firmware file only logs an error under "SeekCamera"; no callback fires and the
        // state stays STOPPED.
        camera.upgradeFirmware("missing-firmware.bin", true);
        assertEquals(new ArrayList<String>(), recorder.take());
        assertTrue(ShadowLog.getLogsForTag("SeekCamera").stream().anyMatch(log -> log.type == Log.ERROR));
        assertEquals(SeekCamera.State.STOPPED, camera.getCurrentState());

        camera.reboot(5);
        // Reboot reports itself and then the close, and the activity drops its camera.
        assertEquals("[reboot, closed]", recorder.take().toString());
        assertEquals(SeekCamera.State.CLOSED, camera.getCurrentState());
        assertNull(camera(activity));
    }

    @Test
    public void stopWaitsForTheCaptureInProgress() {
        SeekCamera camera = camera(launch(1.0f));
        CountDownLatch capturing = new CountDownLatch(1);
        // A failed read is reported on the capture thread, to a listener that takes its time.
        camera.setSeekExceptionListener((c, e) -> {
            capturing.countDown();
            try {
                Thread.sleep(300);
            } catch (InterruptedException ignored) {
            }
        });
        // Putting the connection to sleep makes the next read fail, which calls the listener.
        camera.connection.sleep();
        AppRun.waitUntil(() -> capturing.getCount() == 0, 10000);
        // The thread is captured while the listener is still sleeping in it.
        Thread capture = ReflectionHelpers.getField(camera.capture, "thread");
        camera.stop();
        // stop must wait for the capture thread to end; if it returned early, the thread would
        // still be sleeping and alive.
        assertFalse(capture.isAlive());
    }

    @Test
    public void illegalStateChangesPostErrorsAndARefusedWriteIsReported() {
        HomeActivity activity = launch(1.0f);
        SeekCamera camera = camera(activity);
        Recorder recorder = new Recorder();
        camera.addStateCallback(recorder);
        camera.setSeekExceptionListener(recorder);

        // open, close, memoryWrite and reboot are each refused in STARTED with a posted
        // IllegalStateException, and the state stays unchanged.
        camera.open();
        camera.close();
        camera.memoryWrite(SeekCamera.MemoryRegion.NEW_IMAGE, new byte[8]);
        camera.reboot(5);
        assertEquals(4, recorder.take().stream().filter("error IllegalStateException"::equals).count());
        assertEquals(SeekCamera.State.STARTED, camera.getCurrentState());

        camera.stop();
        recorder.take();
        // A null buffer is reported through the exception listener as an IO exception carrying the
        // app's failure string and "Invalid parameter".
        camera.memoryWrite(SeekCamera.MemoryRegion.NEW_IMAGE, null);
        assertEquals("[io " + activity.getString(R.string.memory_write_failed) + " Invalid parameter]", recorder.take().toString());

        // Unplugging closes the camera, so start, stop, open and memoryWrite are all refused.
        Phone.unplugThermalCamera(activity);
        recorder.take();
        camera.start();
        camera.stop();
        camera.open();
        camera.memoryWrite(SeekCamera.MemoryRegion.IMAGE0, new byte[8]);
        assertEquals(4, recorder.take().stream().filter("error IllegalStateException"::equals).count());
        assertEquals(SeekCamera.State.CLOSED, camera.getCurrentState());

        // A new camera is INITIALIZED, where memoryWrite, start and close are refused.
        SeekCamera fresh = new SeekCamera(activity, null);
        fresh.addStateCallback(recorder);
        fresh.memoryWrite(SeekCamera.MemoryRegion.NEW_IMAGE, new byte[8]);
        fresh.start();
        fresh.close();
        assertEquals(3, recorder.take().stream().filter("error IllegalStateException"::equals).count());
        assertEquals(SeekCamera.State.INITIALIZED, fresh.getCurrentState());
    }
}
