/*
 * Shows thermal frames on an OpenGL ES 2.0 surface. Each image its source sends is stored,
 * mirrored horizontally when the camera's lens faces front, handed to the renderer, drawn once on
 * request, and then passed to an optional frame listener.
 */
package com.elbenex.seekware;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

public class SeekImageView extends GLSurfaceView implements SeekImageListener {
    private SeekImageSource input;
    private OnFrameAvailableListener frameListener;
    private ThermalRenderer renderer;
    private Context context;
    private SeekImage lastImage;

    public SeekImageView(Context context, SeekImageSource input) {
        super(context);
        setInput(input);
        this.context = context;
        initRenderer();
    }

    public SeekImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initRenderer();
    }

    public SeekImageView(Context context) {
        super(context);
        this.context = context;
        initRenderer();
    }

    private void initRenderer() {
        // Configure OpenGL context for version 2.
        setEGLContextClientVersion(2);

        // Set the renderer for drawing the GLSurfaceView.
        renderer = new ThermalRenderer(context);
        setRenderer(renderer);
        // Frames are drawn only when requestRender() is called, so each received image gives one
        // draw instead of continuous redrawing.
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    void renderBitmap(Bitmap colorizedBitmap) {
        // Aspect ratio and characteristics come from lastImage's camera, so this must run only
        // after onImageSent has stored an image.
        renderer.setSource(colorizedBitmap, lastImage.camera.getAspectRatio(), lastImage.camera.characteristics);
        requestRender();
    }

    @Override
    public void onImageSent(SeekImage image) {
        // Stored before rendering because renderBitmap reads the camera details from lastImage.
        lastImage = image;
        Bitmap bitmap = image.camera.characteristics.lensFacing == SeekCamera.LensFacing.FRONT ? SeekUtility.flipBitmapHorizontal(image.getColorBitmap()) : image.getColorBitmap();
        renderBitmap(bitmap);
        // Read into a local once, so a listener replaced during the callback does not change which
        // one is checked and called.
        OnFrameAvailableListener listener = this.frameListener;
        if (listener != null) {
            listener.onFrameAvailable(this, image);
        }
    }

    /**
     * Registers this view as the source's single listener; input must be non-null or this throws.
     */
    public void setInput(SeekImageSource input) {
        this.input = input;
        input.setListener(this);
    }

    public void setOnFrameAvailableListener(OnFrameAvailableListener listener) {
        this.frameListener = listener;
    }

    public interface OnFrameAvailableListener {
        void onFrameAvailable(SeekImageView source, SeekImage output);
    }
}
