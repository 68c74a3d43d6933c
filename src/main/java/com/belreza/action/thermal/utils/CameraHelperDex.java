/*
 * Ties the camera's life to the surface's: surfaceCreated opens a camera with the current facing
 * and starts its preview, and surfaceDestroyed stops and releases it. exchangeCamera flips the
 * facing and, while a camera is open, reopens it at once. mCamera is the state all of these share;
 * it is null whenever nothing is open, including after a failed open.
 */
package com.belreza.action.thermal.utils;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * The phone camera for the AR mode, through the old Camera API on the given SurfaceView: it opens
 * and previews when the surface is created and releases when it is destroyed; each preview frame
 * goes to the CallBack. getCameradirection is the facing: 0 back, 1 front.
 */
public class CameraHelperDex implements SurfaceHolder.Callback, Camera.PreviewCallback {

    public interface CallBack {
        void onPreviewFrame(byte[] data, Camera camera);

        void onTakePic(byte[] data);
    }

    private final SurfaceHolder mHolder;
    private Camera mCamera;
    private int mCameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
    /**
     * Only one callback is held. addCallBack replaces any earlier one, and frames that arrive
     * before one is set are dropped.
     */
    private CallBack mCallBack;

    public CameraHelperDex(Context context, SurfaceView surfaceView) {
        mHolder = surfaceView.getHolder();
        mHolder.addCallback(this);
    }

    public void addCallBack(CallBack callBack) {
        mCallBack = callBack;
    }

    public int getCameradirection() {
        return mCameraFacing;
    }

    /* 前后摄像头切换, 预览中则重新打开 */
    public void exchangeCamera() {
        mCameraFacing = mCameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK
                ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        // With no camera open, only the facing changes, and the next surfaceCreated opens the new
        // side.
        if (mCamera != null) {
            releaseCamera();
            openCamera();
        }
    }

    private void openCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            // Only the first camera with the wanted facing is tried. If none has it, nothing opens
            // and mCamera stays null.
            if (info.facing != mCameraFacing) continue;
            try {
                mCamera = Camera.open(id);
                mCamera.setPreviewDisplay(mHolder);
                mCamera.setPreviewCallback(this);
                mCamera.startPreview();
            } catch (IOException | RuntimeException e) {
                XHUtils.showL("camera open failed: " + e.getMessage());
                // A camera that opened but could not start its preview is released here, which
                // leaves mCamera null.
                releaseCamera();
            }
            return;
        }
    }

    private void releaseCamera() {
        if (mCamera != null) {
            // The preview callback is cleared before stopping, so no frame is handed to this
            // object while the camera is torn down.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        openCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        releaseCamera();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (mCallBack != null) {
            mCallBack.onPreviewFrame(data, camera);
        }
    }
}
