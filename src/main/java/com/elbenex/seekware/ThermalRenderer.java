package com.elbenex.seekware;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * This class handles configuring the view using OpenGL.
 * It displays provided Bitmap images.
 */
class ThermalRenderer implements GLSurfaceView.Renderer {

    static final String TAG = ThermalRenderer.class.getSimpleName();
    /**
     * Two triangles that share vertices 0 and 2 to form the image quad from four corners.
     */
    private static final short[] INDICES = {0, 1, 2, 0, 2, 3};
    /**
     * One u,v pair per corner, in the same order as the corners built by updateVertexBuffer.
     */
    private static final float[] TEX_COORDS = {0, 0, 0, 1, 1, 1, 1, 0};

    private Context context;

    //
    // SDK render attributes
    //

    private int screenWidth = 1080;
    private int screenHeight = 1920;

    // width/height value of the source image
    private float aspectRatio;
    private SeekCamera.AspectRatio aspectMode = SeekCamera.AspectRatio.AUTO;
    private SeekCamera.Orientation orientation = SeekCamera.Orientation.ORIENTATION_0;

    private Bitmap pendingBitmap;

    // The corrected rotation that should be applied to thermal images.
    private int rotation;

    private final float[] projectionMatrix = new float[16];
    private final float[] viewMatrix = new float[16];
    private final float[] mvpMatrix = new float[16];

    //
    // OpenGL attributes
    //

    // Texture names; only the first one is used for the thermal image.
    private int[] textures = new int[16];
    private FloatBuffer vertexBuffer;
    private FloatBuffer texBuffer;
    private ShortBuffer indexBuffer;
    private int positionHandle;
    private int texCoordHandle;
    private int mvpHandle;
    private int textureHandle;
    private int rotationHandle;
    private int program;
    private boolean orientationSet = false;

    /**
     * Create a new ThermalRenderer.
     * The context is used to load assets from the project.
     */
    ThermalRenderer(Context context) {
        this.context = context;
    }

    /**
     * Returns whether the screen provided to GLSurfaceView is landscape.
     * Note that the screen may be in portrait mode even when the device's
     * orientation is landscape.
     */
    private boolean isLandscape() {
        // A square surface counts as portrait.
        return screenWidth > screenHeight;
    }


    /**
     * Makes GL draw calls to update the texture and display it.
     */
    private void drawFrame() {
        // Select program
        GLES20.glUseProgram(program);

        // Clear
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        // Prepare the triangle coordinate data
        GLES20.glEnableVertexAttribArray(positionHandle);
        GLES20.glVertexAttribPointer(
                positionHandle, 3, GLES20.GL_FLOAT, false,
                0, vertexBuffer);

        GLES20.glEnableVertexAttribArray(texCoordHandle);
        GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, texBuffer);
        GLES20.glUniformMatrix4fv(mvpHandle, 1, false, mvpMatrix, 0);
        // Only a 0 or 180 degree rotation is passed to the shader.
        float shaderRotation = this.rotation >= 180 ? 180f : 0f;
        GLES20.glUniform1f(rotationHandle, shaderRotation);

        // Sampler unit 1 must match the unit used by bindTexture and uploadTexture for
        // textures[0].
        GLES20.glUniform1i(textureHandle, 1);

        GLES20.glDrawElements(GLES20.GL_TRIANGLES, INDICES.length, GLES20.GL_UNSIGNED_SHORT, indexBuffer);

        // Disable vertex array
        GLES20.glDisableVertexAttribArray(positionHandle);
        GLES20.glDisableVertexAttribArray(texCoordHandle);
    }

    /**
     * Initializes textures.
     * The textures are updated on-the-fly using GlHelper.uploadTexture
     * so they do not need to be set here.
     */
    private void initTextures() {
        GlHelper.bindTexture(1, textures[0], GLES20.GL_TEXTURE_2D);
        GlHelper.setTextureParams(true);
    }

    /**
     * Performs necessary initialization to use OpenGL for drawing.
     */
    private void initGl() {
        // Set background color
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);

        // Create the image program
        program = GlHelper.createProgram(context, "image.vert", "simple.frag");

        texBuffer = GlHelper.createFloatBuffer(TEX_COORDS);

        // Initialize all textures
        GLES20.glGenTextures(16, textures, 0);
        GlHelper.checkGlError("Texture bind");

        // Set up indices
        indexBuffer = GlHelper.createShortBuffer(INDICES);

        // Set additional attributes
        positionHandle = GLES20.glGetAttribLocation(program, "vPosition");
        texCoordHandle = GLES20.glGetAttribLocation(program, "a_texCoord");
        mvpHandle = GlHelper.getUniformLocation(program, "uMVPMatrix");
        textureHandle = GlHelper.getUniformLocation(program, "t_texture");
        rotationHandle = GlHelper.getUniformLocation(program, "thermalRotation");
    }

    /**
     * Updates the vertex buffer based on the aspect mode
     * (match width vs auto vs match height) and screen orientation.
     */
    private void updateVertexBuffer() {
        float[] rect = new float[12];
        float w, h;
        // The screen shape and the device orientation are considered together, since the
        // device orientation can be different than the screen orientation.
        int landscapeLayout = 0;


        // First, set the images based on the device orientation and aspect mode.
        // The display width, height, aspect ratio, and aspect mode must all be considered when
        // configuring the matrix to ensure an image is displayed for the provided screen size.
        if ((isLandscape() && (orientation == SeekCamera.Orientation.ORIENTATION_0 || orientation == SeekCamera.Orientation.ORIENTATION_180)) ||
                (!isLandscape() && (orientation == SeekCamera.Orientation.ORIENTATION_90 || orientation == SeekCamera.Orientation.ORIENTATION_270))) {
            // Case: a landscape screen at 0 or 180 degrees, or a portrait screen
            // at 90 or 270 degrees; the image is laid out as landscape.
            landscapeLayout = 1;
        }

        // Width and height are swapped so the fit is computed in the image's own layout rather
        // than the screen's.
        float width = landscapeLayout == 1 ? screenWidth : screenHeight;
        float height = landscapeLayout == 1 ? screenHeight : screenWidth;
        float displayAspectRatio = width / height;

        boolean isWidthMatched;
        switch (aspectMode) {
            case MATCH_WIDTH:
                isWidthMatched = true;
                break;
            case AUTO:
                // AUTO matches width only when the display is wider than the image, so the
                // whole image stays visible.
                isWidthMatched = displayAspectRatio > aspectRatio;
                break;
            default:
                isWidthMatched = false;
                break;
        }

        // Worked example on a 1080x1920 portrait screen at ORIENTATION_0 with a 1.333 image:
        // width=1920, height=1080, ratio 1.778 is above 1.333, so width is matched;
        // halfcenter=960, halfIW=1080*1.333/2=720, top=240, bot=1680.
        float halfcenter = (isWidthMatched) ? width / 2: height / 2;
        float halfIW = isWidthMatched ?
                height * aspectRatio / 2:
                width / aspectRatio / 2;
        float top = halfcenter - halfIW;
        float bot = halfcenter + halfIW;

        // Portrait layout
        if (landscapeLayout != 1) {
            SeekLogger.debug(TAG, "Portrait screen");

            w = screenWidth; h = screenHeight;

            // Four corners, three floats each with z always 0; their order must match the pairs in
            // TEX_COORDS and the indices in INDICES.
            rect[0] = isWidthMatched ? w : bot;
            rect[1] = isWidthMatched ? bot : h;
            rect[2] = 0.0f;

            rect[3] = isWidthMatched ? 0.0f : top;
            rect[4] = isWidthMatched ? bot : h;
            rect[5] = 0.0f;

            rect[6] = isWidthMatched ? 0.0f : top;
            rect[7] = isWidthMatched ? top : 0.0f;
            rect[8] = 0.0f;

            rect[9] = isWidthMatched ? w : bot;
            rect[10] = isWidthMatched ? top : 0.0f;
            rect[11] = 0.0f;
        }

        // Landscape layout
        else {
            SeekLogger.debug(TAG, "Landscape screen");
            w = screenWidth; h = screenHeight;

            rect[0] = isWidthMatched ? top : 0.0f;
            rect[1] = isWidthMatched ? h : bot;
            rect[2] = 0.0f;

            rect[3] = isWidthMatched ? top : 0.0f;
            rect[4] = isWidthMatched ? 0.0f : top;
            rect[5] = 0.0f;

            rect[6] = isWidthMatched ? bot : w;
            rect[7] = isWidthMatched ? 0.0f : top;
            rect[8] = 0.0f;

            rect[9] = isWidthMatched ? bot : w;
            rect[10] = isWidthMatched ? h : bot;
            rect[11] = 0.0f;
        }

        vertexBuffer = GlHelper.createFloatBuffer(rect);
    }

    /**
     * Store the render configuration.
     * @param bitmap The bitmap to render on the next redraw.
     * @param aspectMode The requested scale type for the view.
     * @param characteristics the details of the preview.
     */
    void setSource(Bitmap bitmap, SeekCamera.AspectRatio aspectMode, SeekCamera.Characteristics characteristics) {
        this.aspectMode = aspectMode;
        // Width over height of the source, e.g. 320 by 240 gives 1.333; drives the scaling in
        // updateVertexBuffer.
        this.aspectRatio = (float) characteristics.width / characteristics.height;
        this.pendingBitmap = bitmap;
        this.rotation = characteristics.getCorrectedOrientation();

        // Update the buffers if the orientation has changed
        if (!orientationSet || this.orientation != characteristics.orientation) {
            orientationSet = true;
            this.orientation = characteristics.orientation;
            updateVertexBuffer();
        }
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Upload the latest bitmap, if any
        Bitmap bitmap = pendingBitmap;
        if (bitmap != null) {
            GlHelper.uploadTexture(1, textures[0], bitmap);
        }
        // Redraw objects for new frame
        drawFrame();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // Update the screen view with the latest width and height
        screenWidth = width;
        screenHeight = height;

        // Reset the texture for the new resolution
        initTextures();

        // Recompute vertex buffer for new size
        updateVertexBuffer();

        // Update the OpenGL viewport
        GLES20.glViewport(0, 0, screenWidth, screenHeight);

        // Clear our matrices
        for (int i = 0; i < 16; i++) {
            projectionMatrix[i] = 0.0f;
            viewMatrix[i] = 0.0f;
            mvpMatrix[i] = 0.0f;
        }

        // Setup our screen width and height for normal sprite translation.
        Matrix.orthoM(projectionMatrix, 0, 0f, screenWidth, 0.0f, screenHeight, 0, screenWidth);

        // Set up the camera view and combine it with the projection
        Matrix.setLookAtM(viewMatrix, 0, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1.0f, 0.0f);
        Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, viewMatrix, 0);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        initGl();
    }

}
