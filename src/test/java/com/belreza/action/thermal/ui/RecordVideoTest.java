/*
 * Drives the home screen's record button end to end under Robolectric. A streaming launch supplies
 * frames, and Phone.addH264Encoder registers an encoder sized for one frame of the image layout.
 * Each test then checks the button icon, the toasts, the elapsed-time label and the files that
 * reach FileHelper's video folder and the gallery. A recording can end by a second tap, by
 * unplugging the camera or by closing the app, and each ending must leave one more gallery entry.
 */
package com.belreza.action.thermal.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belreza.action.thermal.AppRun;
import com.belreza.action.thermal.R;
import com.belreza.action.thermal.utils.BitmapUtils;
import com.belreza.action.thermal.utils.FileHelper;
import com.belreza.action.thermal.utils.GalleryTools;
import com.image.yuvtools.YuvTools;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Arrays;

import phone.Phone;

@RunWith(RobolectricTestRunner.class)
public class RecordVideoTest {

    @After
    public void tearDown() {
        AppRun.close();
    }

    /**
     * Resource id the drawable was inflated from, read through the Robolectric shadow, so the
     * start and stop icons can be compared as ids.
     */
    private static int icon(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /**
     * Polls for up to 5000 ms until the gallery lists exactly this many videos, because the entry
     * can appear some time after the stop.
     */
    private static void waitForGallery(int videos) {
        AppRun.waitUntil(() -> GalleryTools.getGalleryVideoFiles().size() == videos, 5000);
    }

    @Test
    public void recordsTheImageLayoutIntoTheGallery() throws Exception {
        AppRun.scene("background 20", "rect 40 60 80 60 40");
        HomeActivity activity = AppRun.launchStreaming();
        View layout = activity.findViewById(R.id.home_image_layout);
        // One I420 frame is a full-size luma plane plus two quarter-size chroma planes, so a
        // 320x240 layout gives 76800 + 2 * 19200 = 115200 bytes.
        int frameBytes = layout.getWidth() * layout.getHeight() * 3 / 2;
        Phone.addH264Encoder(frameBytes);
        ImageView button = activity.findViewById(R.id.home_record_video);
        TextView time = activity.findViewById(R.id.home_record_time);

        button.performClick();
        Phone.idle();
        assertEquals(R.mipmap.ic_stop_record_video, icon(button));
        assertEquals("Recording started", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, time.getVisibility());
        assertEquals("00: 00: 00", time.getText().toString());
        // Real time must pass for the recording clock, and then the main looper is advanced so the
        // label's scheduled update runs; the label must then read between 1 and 9 seconds.
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(time.getText().toString().matches("00: 00: 0[1-9]"));

        button.performClick();
        Phone.idle();
        assertEquals(R.mipmap.ic_start_record_video, icon(button));
        assertEquals("Recording saved", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, time.getVisibility());
        waitForGallery(1);
        File video = FileHelper.getVideoFiles()[0];
        assertEquals(video.getName(), GalleryTools.getGalleryVideoFiles().get(0));
        // The file must hold whole raw frames only, at least three of them.
        assertEquals(0, video.length() % frameBytes);
        assertTrue(video.length() / frameBytes >= 3);
        // Each sample is the layout's picture as I420 (the scene stands still): compare the luma.
        Bitmap picture = BitmapUtils.createBitmap2(layout);
        ByteBuffer argb = ByteBuffer.allocate(picture.getByteCount());
        picture.copyPixelsToBuffer(argb);
        byte[] expected = new byte[frameBytes];
        new YuvTools().ARGB2I420(argb.array(), expected, layout.getWidth(), layout.getHeight());
        byte[] sample = new byte[frameBytes];
        try (RandomAccessFile in = new RandomAccessFile(video, "r")) {
            // Seeking to length minus one frame reads the last complete sample.
            in.seek(video.length() - frameBytes);
            in.readFully(sample);
        }
        int luma = layout.getWidth() * layout.getHeight();
        assertArrayEquals(Arrays.copyOf(expected, luma), Arrays.copyOf(sample, luma));
    }

    @Test
    public void refusesASecondStartAndEndsWhenTheCameraStopsOrTheScreenIsLeft() throws Exception {
        HomeActivity activity = AppRun.launchStreaming();
        Phone.addH264Encoder(1 << 20);
        ImageView button = activity.findViewById(R.id.home_record_video);
        button.performClick();
        // Calling startRecordVideo directly while a recording runs must return false and only show
        // a toast.
        assertFalse((Boolean) ReflectionHelpers.callInstanceMethod(activity, "startRecordVideo"));
        Phone.idle();
        assertEquals("Stop the current recording first", ShadowToast.getTextOfLatestToast());
        Thread.sleep(300);
        // Unplugging the camera on its own must reset the icon and save the file.
        Phone.unplugThermalCamera(activity);
        assertEquals(R.mipmap.ic_start_record_video, icon(button));
        waitForGallery(1);

        Phone.plugThermalCamera(activity);
        // Waits until a thermal frame reaches the view, which shows that streaming has resumed,
        // before recording again.
        AppRun.waitUntil(() -> ((ImageView) activity.findViewById(R.id.thermal_view)).getDrawable() != null, 10000);
        button.performClick();
        Thread.sleep(300);
        // Leaving the screen by closing the app must also stop and save the second recording.
        AppRun.close();
        waitForGallery(2);
    }

    @Test
    public void refusesWithoutCameraOrEncoder() {
        HomeActivity activity = AppRun.launch();
        ImageView button = activity.findViewById(R.id.home_record_video);
        button.performClick();
        Phone.idle();
        assertEquals("Thermal camera unavailable", ShadowToast.getTextOfLatestToast());

        Phone.plugThermalCamera(activity);
        AppRun.waitUntil(() -> ((ImageView) activity.findViewById(R.id.thermal_view)).getDrawable() != null, 10000);
        button.performClick();
        Phone.idle();
        // With the camera plugged in but no encoder registered, the tap adds no toast beyond the
        // first one and leaves the icon, the hidden time label and the empty video folder as they
        // were.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(R.mipmap.ic_start_record_video, icon(button));
        assertEquals(View.GONE, activity.findViewById(R.id.home_record_time).getVisibility());
        assertEquals(0, FileHelper.getVideoFiles().length);
    }
}
