/*
 * Feeds the two visible-light worker threads synthetic NV21 camera frames and checks the bitmaps
 * they hand to their callbacks. YUV2BitmapThread is fed with parseYUV, started, and stopped with
 * stopParse and then join. CameraThread is fed with inputData and torn down with onDestroy.
 */
package com.belreza.action.thermal.utils.thread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class VisibleLightThreadsTest {

    /** A grey NV21 frame of the phone's default 640x480 preview: left half luma, right half 16. */
    private static byte[] frame(int leftLuma) {
        // NV21 is a 640*480 = 307200-byte luma plane followed by a half-size interleaved chroma
        // plane, 460800 bytes in all.
        byte[] nv21 = new byte[640 * 480 * 3 / 2];
        // Chroma 128 is neutral, so every pixel is grey and its luma alone sets the brightness.
        Arrays.fill(nv21, 640 * 480, nv21.length, (byte) 128);
        for (int y = 0; y < 480; y++) {
            Arrays.fill(nv21, y * 640, y * 640 + 320, (byte) leftLuma);
            Arrays.fill(nv21, y * 640 + 320, y * 640 + 640, (byte) 16);
        }
        return nv21;
    }

    @Test
    public void conversionHoldsOnePendingFrameAndDropsFramesWhileItIsFull() throws Exception {
        LinkedBlockingQueue<Bitmap> shown = new LinkedBlockingQueue<>();
        YUV2BitmapThread thread = new YUV2BitmapThread(shown::add);
        Camera camera = Camera.open(0);

        // This frame is queued before start, so the thread can hold it but not yet convert it.
        thread.parseYUV(frame(235), camera, 0);
        thread.parseYUV(frame(16), camera, 0); // slot full: dropped
        thread.start();
        Bitmap first = shown.poll(5, TimeUnit.SECONDS);
        // The 640x480 frame comes out turned and 480 wide. Row 100 lies in the upper half, which
        // comes from the bright left half of the frame.
        assertEquals(480, first.getWidth());
        assertEquals(Color.WHITE, first.getPixel(240, 100));
        // Nothing more arrives, which shows the second frame was dropped rather than queued.
        assertNull(shown.poll(300, TimeUnit.MILLISECONDS));

        thread.parseYUV(frame(16), camera, 0); // slot emptied after the conversion: taken
        Bitmap second = shown.poll(5, TimeUnit.SECONDS);
        assertEquals(Color.BLACK, second.getPixel(240, 100));

        thread.stopParse();
        thread.join(5000);
        assertFalse(thread.isAlive());

        // Calling stopParse before start must also let run end at once; otherwise join times out
        // and the thread stays alive.
        YUV2BitmapThread stoppedFirst = new YUV2BitmapThread(shown::add);
        stoppedFirst.stopParse();
        stoppedFirst.start();
        stoppedFirst.join(5000);
        assertFalse(stoppedFirst.isAlive());
    }

    @Test
    public void cameraThreadComposesTheVisibleFrameAboveTheThermalImage() throws Exception {
        Bitmap thermal = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        thermal.eraseColor(Color.rgb(200, 40, 40));
        LinkedBlockingQueue<Bitmap> composed = new LinkedBlockingQueue<>();
        CameraThread thread = new CameraThread(null, thermal);
        thread.addCallback(composed::add);

        thread.inputData(thermal, frame(235), Camera.open(0), 0);
        thread.start();
        Bitmap bitmap = composed.poll(5, TimeUnit.SECONDS);
        thread.onDestroy();
        thread.join(5000);

        // The composite has the thermal width and twice its height. The visible frame takes the
        // top 30 rows and the thermal image the bottom 30.
        assertEquals(40, bitmap.getWidth());
        assertEquals(60, bitmap.getHeight());
        // visible part, back camera turned 90: the bright left half on top, the dark one below it
        assertTrue(Color.green(bitmap.getPixel(20, 3)) > 240);
        assertTrue(Color.green(bitmap.getPixel(20, 26)) < 15);
        // Both a middle pixel and the bottom-right pixel of the lower half keep the thermal colour
        // unchanged.
        assertEquals(thermal.getPixel(0, 0), bitmap.getPixel(20, 45));
        assertEquals(thermal.getPixel(0, 0), bitmap.getPixel(39, 59));
    }
}
