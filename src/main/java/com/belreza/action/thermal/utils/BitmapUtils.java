/*
 * Draws temperature markers on thermal frames and handles bitmap and frame utilities: NV21 and
 * ARGB conversion, scaling, rotation, stacking, copying, recycling and decoding images from files,
 * assets and videos. An instance loads three cursor images from assets when it is built, and
 * drawTemp then draws them and their labels with one shared Paint. The static helpers keep no
 * state. Several helpers recycle their input bitmap, so callers must not use it again afterwards.
 */
package com.belreza.action.thermal.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.MediaMetadataRetriever;
import android.util.Size;
import android.view.View;

import com.belreza.action.thermal.bean.XTemperature;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class BitmapUtils {
     
    /**
     * Only used to open the cursor images in the assets when the instance is built.
     */
    private Context mContext;
    /**
     * Shared by every draw call; drawTemp changes its text size and colour for labels and sets
     * them back after each label.
     */
    private Paint mPaint;
  
    /**
     * Loaded once in the constructor; drawTemp reads their sizes, so a failed asset load shows up
     * only when a marker is drawn.
     */
    private Bitmap mCenterCursor;
    private Bitmap mMaxCursor;
    private Bitmap mMinCursor;
     
    /**
     * Loading the cursors here means drawTemp can run without any further setup call.
     */
    public BitmapUtils(Context context) {
        mContext = context;
        initPaint();
        loadTempCursor();
    }
 
    private void initPaint() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
    }

    private void loadTempCursor() {
        mCenterCursor = getAssetsBitmap(mContext, "icon/ic_temp_center.png");
        mMaxCursor = getAssetsBitmap(mContext, "icon/ic_temp_max.png");
        mMinCursor = getAssetsBitmap(mContext, "icon/ic_temp_min.png");
    }

    /**
     * Copies the frame into a new ARGB_8888 bitmap and draws the chosen markers and labels on it.
     * The input bitmap is recycled, so the caller must keep only the returned one. The max and min
     * points are rotated by degree and written back into temperature, so passing the same object
     * twice rotates them twice.
     */
    public Bitmap drawTemp(Bitmap bitmap, XTemperature temperature,
                                  boolean showCenterTemp, boolean showMaxTemp, boolean showMinTemp, int degree) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        Bitmap tempBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(tempBitmap);
        canvas.drawBitmap(bitmap, 0, 0, mPaint);
        // The source pixels are already on the canvas, so the source is freed here to release its
        // memory early.
        GCBitmap(bitmap);

        if (showCenterTemp) {
            // Centres the cursor on the frame, e.g. a 240x320 frame and a 20x20 cursor give left
            // 110 and top 150.
            int top = (int) (height / 2.0 - mCenterCursor.getHeight() / 2.0);
            int left = (int) (width / 2.0 - mCenterCursor.getWidth() / 2.0);
            canvas.drawBitmap(mCenterCursor, left, top, mPaint);

            float textSize = mPaint.getTextSize();
            int textColor = mPaint.getColor();
            mPaint.setColor(Color.parseColor("#000000"));
            mPaint.setTextSize(15);
            String string = temperature.centerTs;
            Rect tempRect = XHUtils.getTextRect(mPaint, string);
            // The baseline sits 2 px below the cursor plus the text height, so the label's top
            // begins just under the cursor.
            canvas.drawText(string,
                    width / 2f - tempRect.width() / 2f - 4,
                    top + mCenterCursor.getHeight() + 2 + tempRect.height(), mPaint);
            mPaint.setTextSize(textSize);
            mPaint.setColor(textColor);
        }

        if (showMaxTemp) {
            // The point is turned into the rotated frame before drawing and also stored back into
            // temperature for later readers.
            temperature.maxP = transformationPoint(width, height, temperature.maxP, degree);

            int top = (int) (temperature.maxP.y - mMaxCursor.getHeight() / 2f);
            int left = (int) (temperature.maxP.x - mMaxCursor.getHeight() / 2f);
            canvas.drawBitmap(mMaxCursor, left, top, mPaint);

            float textSize = mPaint.getTextSize();
            int textColor = mPaint.getColor();
            mPaint.setColor(Color.parseColor("#000000"));
            mPaint.setTextSize(15);
            String string = temperature.maxTs;
            Rect tempRect = XHUtils.getTextRect(mPaint, string);
            // Centres the label on the point, then keeps it between 0 and width minus the text
            // width so it stays inside the frame.
            float x = temperature.maxP.x - tempRect.width() / 2f - 4;
            if (x < 0) {
                x = 0;
            } else if (x > width - tempRect.width()) {
                x = width - tempRect.width();
            }
            // Places the baseline above the cursor. If the text would pass the top edge it moves
            // below. Example: y 10, cursor 20, text 12 gives -16, and -16-12 < 0, so the baseline
            // becomes 10+10+4+12 = 36.
            float y2 = temperature.maxP.y - mMaxCursor.getHeight() / 2f - 4 - tempRect.height();
            if (y2 - tempRect.height() < 0) {
                y2 = temperature.maxP.y + mMaxCursor.getHeight() / 2f + 4 + tempRect.height();
            }
            canvas.drawText(string, x, y2, mPaint);
            mPaint.setTextSize(textSize);
            mPaint.setColor(textColor);
        }

        if (showMinTemp) {
            // Uses the same rotation and label placement as the max marker, with the min cursor
            // and text.
            temperature.minP = transformationPoint(width, height, temperature.minP, degree);

            int top = (int) (temperature.minP.y - mMinCursor.getHeight() / 2f);
            int left = (int) (temperature.minP.x - mMinCursor.getHeight() / 2f);
            canvas.drawBitmap(mMinCursor, left, top, mPaint);

            float textSize = mPaint.getTextSize();
            int textColor = mPaint.getColor();
            mPaint.setColor(Color.parseColor("#000000"));
            mPaint.setTextSize(15);
            String string = temperature.minTs;
            Rect tempRect = XHUtils.getTextRect(mPaint, string);
            float x = temperature.minP.x - tempRect.width() / 2f - 4;
            if (x < 0) {
                x = 0;
            } else if (x > width - tempRect.width()) {
                x = width - tempRect.width();
            }
            float y2 = temperature.minP.y - mMinCursor.getHeight() / 2f - 4 - tempRect.height();
            if (y2 - tempRect.height() < 0) {
                y2 = temperature.minP.y + mMinCursor.getHeight() / 2f + 4 + tempRect.height();
            }
            canvas.drawText(string, x, y2, mPaint);
            mPaint.setTextSize(textSize);
            mPaint.setColor(textColor);
        }

        canvas.save();
        canvas.restore();
        return tempBitmap;
    }

    /**
     * Maps a point into the rotated output frame, where width and height are the output bitmap's
     * size. Example: degree 90 and width 240 turn (10,30) into (210,10). Any degree other than 90,
     * 180 or 270 returns the same Point object unchanged.
     */
    private Point transformationPoint(int width, int height, Point point, int degree) {
        if (degree == 90) {
            return new Point(width - point.y, point.x);
        } else if (degree == 180) {
            return new Point(width - point.x, height - point.y);
        } else if (degree == 270) {
            return new Point(point.y, height - point.x);
        }
        return point;
    }

    /**
     * Opens the asset, decodes it and closes it. On an IOException the trace is printed and the
     * decode runs with no stream.
     */
    public static Bitmap getAssetsBitmap(Context context, String fileName) {
        InputStream is = null;
        try {
            is = context.getResources().getAssets().open(fileName);
        } catch (IOException e) {
            e.printStackTrace();
        }
        Bitmap bitmap = BitmapFactory.decodeStream(is);
        try {
            if (is != null) is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }
 
    /**
     * Goes through a JPEG encode at quality 100 and a decode to turn NV21 bytes into a Bitmap. Any
     * exception gives null.
     */
    public static Bitmap byte2Bitmap(byte[] data, int width, int height){
        Bitmap bitmap = null;
       
        try {
            YuvImage image = new YuvImage(data, ImageFormat.NV21, width, height, null);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            image.compressToJpeg(new Rect(0, 0, width, height), 100, stream);
            byte[] rawImage = stream.toByteArray();
            if(rawImage != null && rawImage.length != 0){
               bitmap = BitmapFactory.decodeByteArray(rawImage, 0, rawImage.length);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return bitmap;
    }

    // 将NV21格式数据转换为ARGB位图
    public static Bitmap rawByteArray2RGBABitmap2(byte[] data, int width, int height) {
        // Each pixel reads one luma byte plus a chroma pair shared with its 2x2 block, so data
        // must hold width*height*3/2 bytes.
        int[] pixArray = new int[width * height];

        int y, u, v;
        int yy, vr, ub;
        int r, g, b;

        for (int h = 0; h < height; h++) {
            for (int w = 0; w < width; w++) {
                y = (0xff & data[(h * width) + w]);
                // Luma below 16 is raised to 16 so yy is never negative.
                if (y < 16) {
                    y = 16;
                }
                // The chroma pair starts after the luma plane at row h/2 and even column. Example:
                // width 4, height 4, pixel (h 3, w 3) reads bytes 16+4+2 = 22 and 23.
                v = (0xff & data[((width * height) + (h >> 1) * width) + (w & ~1)]);
                u = (0xff & data[(width * height) + (h >> 1) * width + (w & ~1) + 1]);
                
                yy = y - 16;
                vr = v - 128;
                ub = u - 128;
                
                // Integer conversion with offset luma and centred chroma, e.g. y 235 with neutral
                // chroma gives about 255 on each channel.
                r = Math.round(1.164f * yy + 1.596f * vr);
                g = Math.round(1.164f * yy - 0.813f * vr - 0.391f * ub);
                b = Math.round(1.164f * yy + 2.018f * ub);
                
                r = r < 0 ? 0 : (r > 255 ? 255 : r);
                g = g < 0 ? 0 : (g > 255 ? 255 : g);
                b = b < 0 ? 0 : (b > 255 ? 255 : b);

                // Packs opaque alpha with r in bits 16-23, g in bits 8-15 and b in bits 0-7.
                pixArray[h * width + w] = 0xff000000 + (r << 16) + (g << 8) + b;
            }
        }

        // An empty array, from zero width or height, gives null rather than a bitmap.
        if (pixArray.length > 0) {
            Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bmp.setPixels(pixArray, 0, width, 0, 0, width, height);
            return bmp;
        }
        return null;
    }
    
    /**
     * Returns a bitmap twice as tall with the source in the middle. Example: 100x50 becomes
     * 100x100 with the image on rows 25 to 74 and transparent bands above and below.
     */
    public static Bitmap fillBitmapHx2(Bitmap bmp) {
        Bitmap bitmap = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight() * 2, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawBitmap(bmp, 0, bmp.getHeight() / 2, null);
        canvas.save();
        canvas.restore();
        return bitmap;
    }

    /**
     * Scales btm1 to btm2's size and stacks btm1's pixels above btm2's in one bitmap twice as
     * tall. If either is null or the pixel counts differ, btm2 is returned as it is, or null when
     * btm2 is null.
     */
    public static Bitmap composeBitmap(Bitmap btm1, Bitmap btm2) {
        if (btm1 != null && btm2 != null) {
            btm1 = bitmapScale(btm1, btm2.getWidth(), btm2.getHeight());
            int[] array1 = loadBitmapColor(btm1);
            int[] array2 = loadBitmapColor(btm2);
            if (array1.length == array2.length) {
                // Row-major pixel arrays can be joined end to end because both images have the
                // same width, so btm2's rows follow btm1's last row.
                int[] array3 = new int[array1.length + array2.length];
                System.arraycopy(array1, 0, array3, 0, array1.length);
                System.arraycopy(array2, 0, array3, array1.length, array2.length);
                Bitmap bmp = Bitmap.createBitmap(btm1.getWidth(), btm1.getHeight() * 2, Bitmap.Config.ARGB_8888);
                bmp.setPixels(array3, 0, btm1.getWidth(), 0, 0, btm1.getWidth(), btm1.getHeight() * 2);
                return bmp;
            }
        }

        if (btm2 != null) {
            return btm2;
        }

        return null;
    }
    
    /**
     * Joins the values into one string with a space after each, or returns an empty string for
     * null or empty input.
     */
    private static String showArray(int[] array) {
        StringBuffer strBuffer = new StringBuffer();
        if (array != null && array.length > 0) {
            int len = array.length;
            for (int i = 0; i < len; i++) {
                strBuffer.append(array[i] + " ");
            }
        }
        return strBuffer.toString();
    }
    
    /**
     * Reads all pixels row by row. A null bitmap, zero area or a read failure leaves the result
     * null.
     */
    private static int[] loadBitmapColor(Bitmap btm) {
        int[] pixelArr = null;
        try {
            if (btm != null) {
                int height = btm.getHeight();
                int width = btm.getWidth();
                int wh = width * height;
                if (wh != 0) {
                    pixelArr = new int[wh];
                    btm.getPixels(pixelArr, 0, width, 0, 0, width, height);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pixelArr;
    }
     
    public static Bitmap bitmapScale(Bitmap bitmap, int newWidth, int newHeight) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Matrix matrix = new Matrix();
        // Separate x and y factors, so the aspect ratio is not kept. Example: 320x240 to 160x120
        // gives 0.5 and 0.5.
        matrix.postScale(newWidth / (float)width, newHeight / (float)height);//设置缩放比例
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
    }
     
    public static Bitmap rotateBitmap(Bitmap bm, int orientationDegree){
        // Zero degrees or null returns the input instance itself, not a copy.
        if (0 == orientationDegree || bm == null) return bm; 
        Matrix matrix = new Matrix(); 
        // Rotating about the centre with createBitmap swaps width and height for 90 or 270
        // degrees.
        matrix.setRotate(orientationDegree, bm.getWidth() / 2, bm.getHeight() / 2); 
        return Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true); 
    } 

     
    public static Bitmap loadFileBitmap(File file) { 
        return BitmapFactory.decodeFile(file.toString()); 
    }

     
    /**
     * Takes a frame through MediaMetadataRetriever and scales it to the given size. Any failure,
     * including a missing frame, returns null.
     */
    public static Bitmap getVideoThumbnail(String filePath, int width, int height) {
        Bitmap bitmap = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(filePath);
            bitmap = retriever.getFrameAtTime();
            bitmap = bitmapScale(bitmap, width, height);
        } catch (Exception ex) {
        	ex.printStackTrace();
        	bitmap = null;
        } finally {
            release(retriever);
        }
        return bitmap;
    }
    
    /**
     * Reads the width and height metadata as strings. Missing values return null, and parse or
     * source errors also leave null.
     */
    public static Size getVideoSize(String filePath) {
    	Size videoSize = null;
		MediaMetadataRetriever mmr = new MediaMetadataRetriever();
		try {
			mmr.setDataSource(filePath);
			String height = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
			String width = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
			if(height == null || width == null){
				return null;
			}
			videoSize = new Size(Integer.valueOf(width), Integer.valueOf(height));
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			release(mmr);
		}
    	return videoSize;
    }

    // 释放取帧器（出错或提前返回时也释放）
    private static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes full-resolution luma first, then interleaved V,U bytes from width*height on, using
     * integer BT.601 maths. Example: white gives y ((220*255+128)>>8)+16 = 235 and u 128.
     */
    private static byte[] argbToNv21(int[] data, int width, int height) {
        // Luma needs width*height bytes and chroma half that, e.g. 4x2 gives 12 bytes.
        byte[] yuv = new byte[width * height * 3 / 2];
        int index = 0;
        int indexOfUV = width * height;
        int i = 0;
        for (int j = 0; j < height; j++) {
            for (int k = 0; k < width; k++) {
                int r = ((data[i] & 0xff0000) >> 16);
                int g = ((data[i] & 0xff00) >> 8);
                int b = (data[i] & 0xff);
                int y = ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16;
                int u = ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128;
                int v = ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128;
                yuv[index++] = (byte) ((y < 0) ? 0 : ((y > 255) ? 255 : y));
                // Chroma is sampled only on even rows at even running pixel indices. The bound
                // test keeps both writes inside the array.
                if (j % 2 == 0 && i % 2 == 0 && indexOfUV < yuv.length-1) {
                    yuv[indexOfUV++] = (byte) ((v < 0) ? 0 : ((v > 255) ? 255 : v));
                    yuv[indexOfUV++] = (byte) ((u < 0) ? 0 : ((u > 255) ? 255 : u));
                }
                i++;
            }
        }
        return yuv;
    }

    /**
     * 把位图左上角 width x height 区域转换为NV21格式
     * @param width 转换区域宽度，不能大于位图宽度
     * @param height 转换区域高度，不能大于位图高度
     * @return YUV格式byte数组，位图为空或尺寸不足时返回null
     */
    public static byte[] bitmapToNv21(Bitmap bitmap, int width, int height) {
        if (bitmap == null || bitmap.getWidth() < width || bitmap.getHeight() < height) return null;
        int[] argb = new int[width * height];
        // Stride is the requested width, so only the top-left region is read into a tightly packed
        // array.
        bitmap.getPixels(argb, 0, width, 0, 0, width, height);
        return argbToNv21(argb, width, height);
    }
    
    /**
     * After this, drawing or reading the bitmap fails, so every caller must drop its reference.
     */
    public static void GCBitmap(Bitmap bmp) {
        if(bmp != null && !bmp.isRecycled()){
            bmp.recycle();
            System.gc();
        }
    }
    
    /**
     * 复制位图
     * @param src ：btm象素值进行复制的源位图
     * @param isReleaseSrc 复制完毕后是否GC回收源位图占用的内存，true表示回收
     * @param btmWhenFailed 不为null时同样回收源位图
     * @return 复制得到的位图，源位图为空或已回收时返回null
     */
    public static Bitmap copyBitmap(Bitmap src, boolean isReleaseSrc, Bitmap btmWhenFailed) {
        Bitmap btmRet = null;
        if (src != null && !src.isRecycled()) {
            // 得到setConfig属性为ARGB_8888的bitmap格式，这种格式可以生成透明的位图
            btmRet = src.copy(Bitmap.Config.ARGB_8888, true);
        }
        // Recycling happens even when the copy failed, so with this flag set src is gone whatever
        // is returned.
        if (isReleaseSrc) {
            GCBitmap(src);
        }
        // A non-null btmWhenFailed also recycles src. btmWhenFailed itself is never returned or
        // changed.
        if (btmWhenFailed != null) {
            GCBitmap(src);
        }
        return btmRet;
    }
    
    public static Bitmap copyBitmap(Bitmap src, boolean isReleaseSrc) {
        return copyBitmap(src, isReleaseSrc, null);
    }
    
    public static Bitmap copyBitmap(Bitmap src) {
        return copyBitmap(src, false, null);
    }
    
     
    /**
     * The view must already have a non-zero size, or createBitmap throws. The white fill shows
     * through any transparent parts of the view.
     */
    public static Bitmap createBitmap2(View srcView) {
        Bitmap bmp = Bitmap.createBitmap(srcView.getWidth(), srcView.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        canvas.drawColor(Color.WHITE);
        srcView.draw(canvas);
        return bmp;
    }
    
     
    /**
     * Two passes: the first reads only the bounds, the second decodes subsampled. Example:
     * 4000x3000 asked as 1000x1000 gives ratios 4 and 3, so inSampleSize is 4.
     */
    public static Bitmap decodeBitmap(String pathName, int reqWidth, int reqHeight){
        if(reqHeight * reqWidth <= 0){
            return null;
        }
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(pathName, opt);
        
        int inSampleSizeW = (int) Math.ceil(opt.outWidth / (double) reqWidth);
        int inSampleSizeH = (int) Math.ceil(opt.outHeight / (double) reqHeight);
        
        // Subsampling applies only when both sides are larger than requested. Otherwise the image
        // decodes at full size.
        if (inSampleSizeW > 1 && inSampleSizeH > 1) {  
            if (inSampleSizeW > inSampleSizeH) {
                opt.inSampleSize = inSampleSizeW;
            } else {
                opt.inSampleSize = inSampleSizeH;
            }
        }
        opt.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(pathName, opt);
    }
}
