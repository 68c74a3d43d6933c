/*
 * Checks BitmapUtils' drawing, colour conversion, geometry and thumbnail helpers on small bitmaps
 * built in the test. The drawTemp test reads the live max and min temperature points from a
 * streamed scene, draws them onto a white 240x320 frame turned by 270 degrees, and measures the
 * label pixels. The other tests compare exact pixels or sizes against hand-worked values. solid()
 * and png() build flat-colour inputs, and darkBounds() and assertColour() give tolerant pixel
 * checks.
 */
package com.belreza.action.thermal.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.Size;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.belreza.action.thermal.AppRun;
import com.belreza.action.thermal.bean.XTemperature;
import com.belreza.action.thermal.ui.HomeActivity;
import com.belreza.action.thermal.utils.thread.ThumbnailLoad;
import com.belreza.action.thermal.utils.thread.VideoThumbnailThread;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import phone.Phone;

@RunWith(RobolectricTestRunner.class)
public class BitmapUtilsTest {

    @After
    public void tearDown() {
        AppRun.close();
    }

    @Test
    public void drawTempTurnsThePointsAndKeepsWholeLabelsInsideTheFrame() {
        // Hottest spot in the sensor's top-right corner, coldest in its bottom-left one: turned by
        // 270 they land on the top and the bottom edge of the 240x320 frame.
        AppRun.scene("background 20", "rect 316 0 4 4 60", "rect 0 236 4 4 0");
        HomeActivity activity = AppRun.launchStreaming();
        // The activity's private temperature object still holds the points in sensor coordinates
        // before drawing.
        XTemperature temperature = ReflectionHelpers.getField(activity, "mXTemperature");
        assertEquals(new Point(316, 0), temperature.maxP);
        assertEquals(new Point(0, 236), temperature.minP);
        Bitmap frame = Bitmap.createBitmap(240, 320, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.WHITE);

        Bitmap out = new BitmapUtils(activity).drawTemp(frame, temperature, false, true, true, 270);

        // drawTemp rewrites the points in place. In a 320-wide sensor frame turned by 270, (316,
        // 0) becomes (0, 320 - 316) = (0, 4) and (0, 236) becomes (236, 320).
        assertEquals(new Point(0, 4), temperature.maxP);
        assertEquals(new Point(236, 320), temperature.minP);
        // Sample pixels inside each cursor; both cursors must be drawn, and in different colours.
        int maxCursor = out.getPixel(2, 6);
        int minCursor = out.getPixel(236, 316);
        assertNotEquals(Color.WHITE, maxCursor);
        assertNotEquals(Color.WHITE, minCursor);
        assertNotEquals(maxCursor, minCursor);
        // A 15 px anti-aliased paint gives the expected label width, which is checked with 2 px of
        // slack.
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTextSize(15);
        // The max label would start left of the frame and above it: it is moved right to 0 and
        // below its 24 px cursor (which ends at y 16), and shows whole.
        Rect max = darkBounds(out, 0, 160);
        assertTrue(max.toString(), max.top >= 16 && max.width() >= XHUtils.getTextRect(paint, temperature.maxTs).width() - 2);
        // The min label would pass the right edge: it is moved left, above its cursor (from y 308).
        Rect min = darkBounds(out, 160, 320);
        assertTrue(min.toString(), min.bottom <= 308 && min.width() >= XHUtils.getTextRect(paint, temperature.minTs).width() - 2);
    }

    /** Bounds of the black label pixels between rows top and bottom. */
    private static Rect darkBounds(Bitmap bitmap, int top, int bottom) {
        // Starts as an empty, inverted rectangle so that the first dark pixel replaces it. If no
        // pixel qualifies, the width comes out negative and the caller's assertion fails with the
        // bounds printed.
        Rect bounds = new Rect(Integer.MAX_VALUE, Integer.MAX_VALUE, -1, -1);
        for (int y = top; y < bottom; y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int p = bitmap.getPixel(x, y);
                // A pixel counts as label ink only when all three channels are below 100.
                if (Color.red(p) < 100 && Color.green(p) < 100 && Color.blue(p) < 100) {
                    bounds.union(new Rect(x, y, x + 1, y + 1));
                }
            }
        }
        return bounds;
    }

    @Test
    public void nv21IsLumaThenVuPairsAndConvertsBackToTheSameColours() {
        Bitmap src = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
        src.eraseColor(Color.RED);
        // Paints the right half blue: i runs from 0 to 3 and sets x to 2 or 3 on rows 0 and 1.
        for (int i = 0; i < 4; i++) src.setPixel(2 + i % 2, i / 2, Color.BLUE);

        byte[] nv21 = BitmapUtils.bitmapToNv21(src, 4, 2);

        // BT.601: red Y 82 U 90 V 240, blue Y 41 U 240 V 110; one V,U pair per 2x2 block.
        assertArrayEquals(new byte[]{82, 82, 41, 41, 82, 82, 41, 41, (byte) 240, 90, 110, (byte) 240}, nv21);
        // The round trip only needs to come within 8 per channel, since each 2x2 block shares one
        // chroma pair.
        Bitmap back = BitmapUtils.rawByteArray2RGBABitmap2(nv21, 4, 2);
        assertColour(Color.RED, back.getPixel(0, 1));
        assertColour(Color.BLUE, back.getPixel(3, 1));
    }

    private static void assertColour(int expected, int actual) {
        String message = Integer.toHexString(expected) + " vs " + Integer.toHexString(actual);
        assertTrue(message, Math.abs(Color.red(expected) - Color.red(actual)) <= 8
                && Math.abs(Color.green(expected) - Color.green(actual)) <= 8
                && Math.abs(Color.blue(expected) - Color.blue(actual)) <= 8);
    }

    @Test
    public void composeFillRotateAndDecodeKeepTheirGeometry() throws IOException {
        Bitmap thermal = solid(100, 50, Color.RED);
        Bitmap visible = solid(50, 25, Color.BLUE);

        Bitmap stacked = BitmapUtils.composeBitmap(visible, thermal);
        // The 50x25 visible image is scaled to the thermal width and placed on top, so the result
        // is 100 wide and 50 + 50 high.
        assertEquals(new Size(100, 100), new Size(stacked.getWidth(), stacked.getHeight()));
        assertEquals(Color.BLUE, stacked.getPixel(50, 25));
        assertEquals(Color.RED, stacked.getPixel(50, 75));
        // Without a visible image, the thermal bitmap itself is returned.
        assertSame(thermal, BitmapUtils.composeBitmap(null, thermal));

        // Pads the 100x50 image to twice its height, centred: rows 0 to 24 are transparent, the
        // image fills rows 25 to 74, and rows from 75 on are transparent again.
        Bitmap tall = BitmapUtils.fillBitmapHx2(thermal);
        assertEquals(100, tall.getHeight());
        assertEquals(0, tall.getPixel(50, 24));
        assertEquals(Color.RED, tall.getPixel(50, 25));
        assertEquals(Color.RED, tall.getPixel(50, 74));
        assertEquals(0, tall.getPixel(50, 75));

        thermal.setPixel(0, 0, Color.BLUE);
        // A 90 degree turn swaps the sides to 50x100 and carries the top-left pixel to the
        // top-right corner, so the turn is clockwise.
        Bitmap turned = BitmapUtils.rotateBitmap(thermal, 90);
        assertEquals(new Size(50, 100), new Size(turned.getWidth(), turned.getHeight()));
        assertEquals(Color.BLUE, turned.getPixel(49, 0));

        String path = png(new File(System.getProperty("java.io.tmpdir"), "decode.png"), 400, 300).getPath();
        // A 400x300 file requested at 100x100 is decoded at a quarter of each side, 100x75; with
        // the second size argument at 400, the file decodes whole.
        Bitmap sampled = BitmapUtils.decodeBitmap(path, 100, 100);
        assertEquals(new Size(100, 75), new Size(sampled.getWidth(), sampled.getHeight()));
        Bitmap full = BitmapUtils.decodeBitmap(path, 100, 400);
        assertEquals(new Size(400, 300), new Size(full.getWidth(), full.getHeight()));
    }

    @Test
    public void thumbnailThreadsPostTheirBitmapsToTheGivenViews() throws IOException {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ImageView photo = new ImageView(activity);
        ImageView video = new ImageView(activity);
        LinearLayout layout = new LinearLayout(activity);
        layout.addView(photo);
        layout.addView(video);
        activity.setContentView(layout);
        File file = png(new File(activity.getCacheDir(), "photo.png"), 40, 30);
        String mp4 = new File(activity.getCacheDir(), "video.mp4").getPath();
        // Registers a 320x240 video at the mp4 path with Phone; the test writes no file there.
        Phone.registerVideo(mp4, 320, 240, 1000);

        ThumbnailLoad.load(file, photo);
        // Runs on its own thread and sets the drawable later, hence the wait for both views below.
        new VideoThumbnailThread(video, mp4, 64, 48).start();

        AppRun.waitUntil(() -> photo.getDrawable() != null && video.getDrawable() != null, 5000);
        // The photo thumbnail keeps the file's 40 px width, while the video thumbnail is made at
        // the requested 64x48.
        assertEquals(40, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
        Bitmap thumbnail = ((BitmapDrawable) video.getDrawable()).getBitmap();
        assertEquals(new Size(64, 48), new Size(thumbnail.getWidth(), thumbnail.getHeight()));
        assertEquals(new Size(320, 240), BitmapUtils.getVideoSize(mp4));
    }

    private static Bitmap solid(int width, int height, int colour) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        return bitmap;
    }

    /**
     * Writes a flat grey bitmap as a lossless PNG and returns the file, for use by the decode and
     * thumbnail tests.
     */
    private static File png(File file, int width, int height) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            solid(width, height, Color.GRAY).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
