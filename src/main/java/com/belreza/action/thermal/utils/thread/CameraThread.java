package com.belreza.action.thermal.utils.thread;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;

import com.belreza.action.thermal.utils.BitmapUtils;

/**
 * Loops until onDestroy, turning the latest camera frame plus thermal bitmap into one composed
 * bitmap roughly every 40 ms. The run flags are volatile, and a frame is read together with its
 * size and direction under the thread's lock, so other threads' updates are seen whole.
 */
public class CameraThread extends Thread {

    private Bitmap thermalBitmap = null;
    private byte[] bytes = null;
    private volatile boolean needRun = true;
    private volatile boolean waitRun = false;
    private int cameraWidth = 0;
    private int cameraHeight = 0;
    private int cameradirection = 0;
    private CameraBitmapEvent cameraBitmapEvent;
    private Context mContext = null;

    public CameraThread(Context context, Bitmap thermal) {
        this.mContext = context;
        thermalBitmap = thermal;
    }

    //依次传入热成像bitmap，摄像头数据，摄像头对象，摄像头方向
    public synchronized void inputData(Bitmap thermal, byte[] bytes, Camera camera, int cameradirection) {
        thermalBitmap = thermal;
        this.bytes = bytes;
        this.cameradirection = cameradirection;
        // Preview size is read on every call, so bytes must match the camera's current preview
        // size.
        cameraWidth = camera.getParameters().getPreviewSize().width;
        cameraHeight = camera.getParameters().getPreviewSize().height;
    }

    //添加接受解析完成的bitmap
    public void addCallback(CameraBitmapEvent cameraBitmapEvent) {
        this.cameraBitmapEvent = cameraBitmapEvent;
    }

    @Override
    public void run() {
        super.run();
        while (needRun) {
            // While paused the loop polls every 100 ms instead of exiting, so onStart can resume
            // the same thread.
            if (waitRun) {
                sleepTime(100);
            } else {
                // The same bytes are reprocessed each pass until inputData replaces them; nothing
                // clears them after use.
                byte[] bytes;
                Bitmap thermalBitmap;
                int cameraWidth, cameraHeight, cameradirection;
                // The frame is taken together with the size and direction that inputData gave it.
                synchronized (this) {
                    bytes = this.bytes;
                    thermalBitmap = this.thermalBitmap;
                    cameraWidth = this.cameraWidth;
                    cameraHeight = this.cameraHeight;
                    cameradirection = this.cameradirection;
                }
                if (bytes != null && bytes.length > 0) {
                    Bitmap rgb = BitmapUtils.rawByteArray2RGBABitmap2(bytes, cameraWidth, cameraHeight);
                    Bitmap bitmap = null;
                    if (rgb != null) {
                        // Direction 0 rotates 90 degrees, any other value rotates 270.
                        rgb = BitmapUtils.rotateBitmap(rgb, cameradirection == 0 ? 90 : 270);
                        bitmap = BitmapUtils.composeBitmap(rgb, thermalBitmap);
                    } else bitmap = thermalBitmap;
                    if (cameraBitmapEvent != null)
                        cameraBitmapEvent.onCameraData(bitmap);
                }
                sleepTime(40);
            }
        }
    }

    private void sleepTime(long time) {
        try {
            this.sleep(time);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onStop() {
        waitRun = true;
    }

    public void onStart() {
        waitRun = false;
    }

    public void onDestroy() {
        needRun = false;
    }

    //解析完成的bitmap回调接口
    public interface CameraBitmapEvent {
        void onCameraData(Bitmap bitmap);
    }
}
