/*
 * Pins down how XHUtils maps a point onto a rotated frame and then onto a resized one. It also
 * checks that the rotation agrees with BitmapUtils.rotateBitmap, by requiring a white 3x3 marker
 * to land under each mapped point.
 */
package com.belreza.action.thermal.utils;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PointMappingTest {

    @Test
    public void aPointFollowsTheFrameRotationAndThenTheCanvasSize() {
        RectF frame = new RectF(0, 0, 320, 240);
        Point p = new Point(10, 20);
        Bitmap image = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.BLACK);
        for (int dx = -1; dx <= 1; dx++) for (int dy = -1; dy <= 1; dy++) image.setPixel(p.x + dx, p.y + dy, Color.WHITE);
        // Each row is angle, x, y for the 320x240 frame: 90 gives (240 - 20, 10), 180 gives (320 -
        // 10, 240 - 20) and 270 gives (20, 320 - 10).
        int[][] expected = {{0, 10, 20}, {90, 220, 10}, {180, 310, 220}, {270, 20, 310}};
        for (int[] e : expected) {
            Point q = XHUtils.adjustPointByAngle(frame, p, e[0]);
            assertEquals(new Point(e[1], e[2]), q);
            // the marker lands on the same spot of the image that BitmapUtils turned by that angle
            assertEquals(Color.WHITE, BitmapUtils.rotateBitmap(image, e[0]).getPixel(q.x, q.y));
        }
        // An angle of 450 maps like 90, while 45, which is not a right angle, leaves the point
        // unchanged.
        assertEquals(new Point(220, 10), XHUtils.adjustPointByAngle(frame, p, 450));
        assertEquals(p, XHUtils.adjustPointByAngle(frame, p, 45));

        // the turned 240x320 frame onto a 270x360 canvas, and onto one of another aspect
        assertEquals(new Point(135, 180), XHUtils.adjustPointBySize(new RectF(0, 0, 240, 320), new RectF(0, 0, 270, 360), new Point(120, 160)));
        // Each axis scales on its own: x doubles from 240 to 480 and y halves from 320 to 160, so
        // (30, 40) becomes (60, 20).
        assertEquals(new Point(60, 20), XHUtils.adjustPointBySize(new RectF(0, 0, 240, 320), new RectF(0, 0, 480, 160), new Point(30, 40)));
    }
}
