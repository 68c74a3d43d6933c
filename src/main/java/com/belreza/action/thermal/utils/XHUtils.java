/*
 * Static helpers for the thermal app's UI. They cover debug-only logging, text and view measuring,
 * mapping between a camera colour palette, a list index and its preview image, and the screen
 * width. The rest turn a byte count or a duration in milliseconds into display text, and move a
 * point between frames by rotating or scaling it. No method keeps state, so calls need no order.
 */
package com.belreza.action.thermal.utils;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import com.belreza.action.thermal.R;
import com.belreza.action.thermal.ThermalApplication;
import com.elbenex.seekware.SeekCamera;

public class XHUtils {
    /**
     * Logs at info level only when the app reports debug mode, under a fixed tag, with an arrow
     * appended so entries stand out in the log.
     */
    public static void showL(String s) {
        if (ThermalApplication.isDebug()) {
            Log.i("xiao_", s + "-------------------->");
        }
    }

    public static void showL(String tag, String s) {
        if (ThermalApplication.isDebug()) {
            Log.i(tag, s + "-------------------->");
        }
    }

    /**
     * Bounds are relative to the text origin on the baseline, so top is usually negative; a null
     * string throws on s.length().
     */
    public static Rect getTextRect(Paint paint, String s) {
        Rect rect = new Rect();
        paint.getTextBounds(s, 0, s.length(), rect);
        return rect;
    }

    /**
     * 子view测量自己的宽高
     */
    public static void measureWidthAndHeight(View subView){
        // UNSPECIFIED with size 0 puts no limit on the view, so it reports its natural size,
        // readable afterwards through getMeasuredWidth and getMeasuredHeight.
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int heightMeasureSpec =  View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        subView.measure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Defaults to the tyrian image, so a palette not listed here, or null, still gets a picture;
     * == is used, so null throws nothing.
     */
    public static int getColorStylelistBackground(SeekCamera.ColorLut colorLut) {
        int background = R.mipmap.ic_lut_tyrian;
        if (colorLut == SeekCamera.ColorLut.AMBER) {
            background = R.mipmap.ic_lut_amber;
        } else if (colorLut == SeekCamera.ColorLut.BLACKHOT) {
            background = R.mipmap.ic_lut_black;
        } else if (colorLut == SeekCamera.ColorLut.IRON) {
            background = R.mipmap.ic_lut_hotiron;
        } else if (colorLut == SeekCamera.ColorLut.WHITEHOT) {
            background = R.mipmap.ic_lut_white;
        } else if (colorLut == SeekCamera.ColorLut.SPECTRA) {
            background = R.mipmap.ic_lut_spectra;
        } else if (colorLut == SeekCamera.ColorLut.TYRIAN) {
            background = R.mipmap.ic_lut_tyrian;
        }
        return background;
    }

    /**
     * Index 1 to 6 maps to a palette; 0, 6, negatives and anything above 6 all give TYRIAN.
     */
    public static SeekCamera.ColorLut getColorLutByIndex(int index) {
        SeekCamera.ColorLut color = SeekCamera.ColorLut.TYRIAN;
        switch (index) {
            case 1:
                color = SeekCamera.ColorLut.AMBER;
                break;
            case 2:
                color = SeekCamera.ColorLut.BLACKHOT;
                break;
            case 3:
                color = SeekCamera.ColorLut.IRON;
                break;
            case 4:
                color = SeekCamera.ColorLut.WHITEHOT;
                break;
            case 5:
                color = SeekCamera.ColorLut.SPECTRA;
                break;
            case 6:
                color = SeekCamera.ColorLut.TYRIAN;
                break;
        }
        return color;
    }

    /**
     * Each step divides with integer truncation, so 1023 gives "1023B" and 1536 gives "1KB", not
     * 1.5KB.
     */
    public static String getPrintSize(long size) {
        if (size < 1024) {
            return String.valueOf(size) + "B";
        } else {
            size = size / 1024;
        }
        if (size < 1024) {
            return String.valueOf(size) + "KB";
        } else {
            // Hundredths of a MB, from the KB.
            size = size * 100 / 1024;
        }
        // The limit is in hundredths of a MB, so 102400 means 1024 MB.
        if (size < 1024 * 100) {
            // The MB branch keeps two decimals, e.g. 1536 KB gives 150, then "1.50MB".
            return String.valueOf((size / 100)) + "." + (size % 100 < 10 ? "0" : "") + String.valueOf((size % 100))
                    + "MB";
        } else {
            // The GB branch keeps two decimals: 1075 MB gives 104, then "1.04GB".
            size = size / 1024;
            return String.valueOf((size / 100)) + "." + (size % 100 < 10 ? "0" : "") + String.valueOf((size % 100))
                    + "GB";
        }
    }

    public static int getDisplayWidth(Context context) {
        final DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.widthPixels;
    }

    /**
     * 根据角度调整坐标位置
     */
    public static Point adjustPointByAngle(RectF sourceRect,Point point,int resetAngle) {
        // The angle is reduced mod 360, but only 0, 90, 180 and 270 are handled; -90 or 45 returns
        // the same Point object unchanged. For 90 with a 200x100 rect, (10,20) becomes (80,10), in
        // a frame 100 wide.
        Point dp = point;
        resetAngle = resetAngle % 360;
        if (resetAngle == 0) {
            dp = point;
        } else if (resetAngle == 90) {
            dp = new Point((int) (sourceRect.height() - point.y), point.x);
        } else if (resetAngle == 180) {
            dp = new Point((int) (sourceRect.width() - point.x), (int) (sourceRect.height() - point.y));
        } else if (resetAngle == 270) {
            dp = new Point(point.y, (int) (sourceRect.width() - point.x));
        }
        return dp;
    }

    /**
     * 根据布局大小调整坐标位置
     *
     * @param sourceRect   原来的布局大小
     * @param targetRect   最终布局大小
     */
    public static Point adjustPointBySize(RectF sourceRect,RectF targetRect,Point point) {
        // Float math truncated toward zero: with a source 200 wide, a target 400 wide and x = 50,
        // the result is 100.
        int x = (int)(point.x / sourceRect.width() * targetRect.width());
        int y = (int)(point.y / sourceRect.height() * targetRect.height());
        return new Point(x, y);
    }

    /**
     * 计算时间
     */
    public static String getDurationText(long millis) {
        // Hours wrap at 24, e.g. 3723000 gives "01: 02: 03".
        long hour = (millis) % (24 * 60 * 60 * 1000) / (60 * 60 * 1000);
        // Minutes and seconds each stay in 0 to 59 because of the modulo before the division.
        long minute = (millis) % (60 * 60 * 1000) / (60 * 1000);
        long second = (millis) % (60 * 1000) / 1000;
        // Values of 10 or more are appended as plain numbers, so only single digits get a leading
        // zero.
        return (hour < 10 ? "0" + hour : hour) + ": " + (minute < 10 ? "0" + minute : minute) + ": " +
                (second < 10 ? "0" + second : second);
    }

}
