/*
 * Converts camera preview frames into rotated ARGB bitmaps on a background thread. The camera
 * callback passes a frame to parseYUV, which stores it and the preview size in the single yuv
 * slot, but only while that slot is empty. run polls the slot, converts the frame through
 * YuvTools, rotates it by cameradirection, hands it to the listener and then empties the slot, so
 * frames that arrive during a conversion are dropped.
 */
package com.belreza.action.thermal.utils.thread;

import android.graphics.Bitmap;
import android.hardware.Camera;

import com.image.yuvtools.YuvTools;
import com.belreza.action.thermal.utils.BitmapUtils;
import com.belreza.action.thermal.utils.XHUtils;

import java.nio.ByteBuffer;

public class YUV2BitmapThread extends Thread {

    private volatile byte[] yuv;
    private int cameraWidth=0, cameraHeight=0, pictureFormat=-1;
    private int cameradirection=0;
    private OnCameraImageAvailableListener mOnCameraImageAvailableListener;
    private YuvTools yuvTools;
    private volatile boolean needRun=true;

    public YUV2BitmapThread(OnCameraImageAvailableListener onCameraImageAvailableListener){
        mOnCameraImageAvailableListener=onCameraImageAvailableListener;
        yuvTools=new YuvTools();
    }

    public void parseYUV(byte[] data, Camera camera,int cameradirection){
        // Only one pending frame is held; a non-null slot means the worker has not finished the
        // last one, so this frame is discarded.
        if(yuv!=null)return;
        yuv=data;
        this.cameradirection=cameradirection;
        cameraWidth = camera.getParameters().getPreviewSize().width;
        cameraHeight = camera.getParameters().getPreviewSize().height;
        pictureFormat = camera.getParameters().getPictureFormat();
    };

    public void stopParse(){
        needRun=false;
    }

    @Override
    public void run() {
        XHUtils.showL("可见光线程开始");
        // needRun starts true, so a stopParse call made before the thread starts also stops the
        // loop.
        while (needRun) {// 循环检测
            if(yuv != null && cameraWidth*cameraHeight != 0) {
                // Four bytes per pixel for ARGB_8888, e.g. a 640x480 preview needs 1,228,800
                // bytes.
                byte[] argb = new byte[cameraWidth * cameraHeight * 4];
                yuvTools.NV212ARGB(yuv,argb,cameraWidth,cameraHeight);
                Bitmap bitmap=Bitmap.createBitmap(cameraWidth, cameraHeight, Bitmap.Config.ARGB_8888);
                bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(argb));
                if(bitmap!=null&&mOnCameraImageAvailableListener!=null) {
                    // Directions 0 and 1 each select a rotation; any other value delivers the
                    // bitmap unrotated. The listener runs on this worker thread.
                    switch (cameradirection) {
                        case 0:
                            bitmap=BitmapUtils.rotateBitmap(bitmap, 90);
                            break;
                        case 1:
                            bitmap=BitmapUtils.rotateBitmap(bitmap, 270);
                            break;
                    }
                    mOnCameraImageAvailableListener.onCameraImageAvailable(bitmap);
                }
                // Emptying the slot lets parseYUV accept the next frame.
                yuv=null;
            }
        }
        XHUtils.showL("可见光线程结束");
    }

    private void sleepTime(long sleepTime) {
        try {
            sleep(sleepTime);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public interface OnCameraImageAvailableListener {
        void onCameraImageAvailable(Bitmap bitmap);
    }
}
