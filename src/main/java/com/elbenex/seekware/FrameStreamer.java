/*
 * Runs a capture loop on its own handler thread and hands each frame to one listener on the
 * camera's thread handler. start posts a camera run call, then a capture task that re-posts itself
 * after every frame. Each capture fills a slot of a shared ring of frame buffers and posts a
 * delivery task, which reads the slots in the same order. stop assumes start ran earlier, because
 * it uses the handler and thread that start creates.
 */
package com.elbenex.seekware;

import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;

/**
 * A handler thread takes frames from the camera and gives them to a single listener
 */
class FrameStreamer {
    private static final String TAG = "a";

    private final SeekCamera camera;
    enum BufferMode {NEWEST_ONLY, OLDEST_FIRST_OVERWRITE}

    interface FrameListener {
        void onRawImageReady(byte[] data);
    }

    int errorCount = 0;
    int frameCount = 0;
    private final BufferMode mode;

    // Run loop handlers
    private Handler handler;
    private HandlerThread thread;

    // Callback
    private FrameListener listener;

    // Runtime statistics
    private float fps;
    private long lastFrameTime;
    private final int bufferCount;
    private volatile byte[][] frameBuffers;
    private int readIndex = 0;
    private byte[] currentBuffer;

    FrameStreamer(SeekCamera camera) {
        this(camera, 3, BufferMode.OLDEST_FIRST_OVERWRITE);
    }

    private FrameStreamer(final SeekCamera camera, int bufferCount, BufferMode mode) {
        this.camera = camera;
        // NEWEST_ONLY keeps one slot, so every capture reuses the same buffer.
        this.bufferCount = mode == BufferMode.NEWEST_ONLY ? 1 : bufferCount;
        this.mode = mode;

        // The array is sized by the constructor argument, not by the field set above.
        frameBuffers = new byte[bufferCount][camera.characteristics.getPaddedShortFrameBytes()];
        currentBuffer = frameBuffers[0];
        frameTask = () -> deliverFrame(bufferCount);
    }

    // Post new frame to processor
    private final Runnable frameTask;

    private void captureFrame() {

        // Get a frame from the camera
        if (mode == BufferMode.OLDEST_FIRST_OVERWRITE) {
            // Overwrites the oldest slot in turn; with three slots and frameCount 4, slot 1 is
            // filled.
            currentBuffer = frameBuffers[frameCount % bufferCount];
        }

        final int returnCode = camera.connection.getFrame(currentBuffer);

        // A failed read is counted and reported, but the buffer is still posted for delivery
        // below.
        if (returnCode < 0) {
            SeekLogger.error(TAG, camera.context.getString(R.string.no_image_data) + " " + returnCode);
            errorCount++;
            camera.reportIOException(SeekIOException.ErrorCode.TIMEOUT.value(), camera.context.getString(R.string.get_frame_failed));
        }

        final Handler threadHandler = camera.threadHandler;
        if (threadHandler != null) {
            threadHandler.post(frameTask);
            // frameCount only advances when a delivery is posted, so the deliveries and the
            // capture slots advance together.
            frameCount++;
        }

        long currentTime = System.currentTimeMillis();
        // Calculate fps
        if (lastFrameTime != 0) {
            long diff = currentTime - lastFrameTime;

            if (diff != 0) {
                // Running mean of per-frame rates: with fps 10 over four frames and a 50 ms gap,
                // (40 + 20) / 5 gives 12.
                fps = ((fps * (frameCount - 1)) + 1000f / diff) / (frameCount);
            }
        }
        lastFrameTime = currentTime;
        // Loop image capture task
        final Handler loopHandler = handler;
        // stop sets handler to null, which ends the loop after the current capture.
        if (loopHandler != null)
            loopHandler.post(() -> captureFrame());
    }

    private void deliverFrame(final int bufferCount) {
        final byte[] frameBuffer = frameBuffers[readIndex];
        // Wraps modulo the buffer count, so delivery n reads the slot that capture n wrote.
        readIndex = (readIndex + 1) % bufferCount;
        if (listener != null && frameBuffer != null)
            listener.onRawImageReady(frameBuffer);
    }

    private void runCamera() {
        final int returnCode = camera.connection.run();
        // Only codes below SUCCESS are reported; zero or positive results pass silently.
        if (returnCode < SeekIOException.ErrorCode.SUCCESS.value()) {
            camera.reportIOException(returnCode, camera.context.getString(R.string.scc_run_failed));
        }
    }

    void setListener(FrameListener listener) {
        this.listener = listener;
    }

    void stop() {
        // Pending capture posts are dropped before the thread quits, and the join lets a capture
        // in progress end, so no frame is requested after the connection sleeps.
        handler.removeCallbacksAndMessages(null);
        // quit lets the running message finish, and the join below waits for it.
        thread.quit();
        try {
            thread.join();
        } catch (InterruptedException e) {
            SeekLogger.error(TAG, e.getMessage());
        }
        handler = null;
        thread = null;
        camera.connection.sleep();
    }

    void start() {
        // Create image capture thread
        thread = new HandlerThread(TAG);
        thread.start();
        handler = new Handler(thread.getLooper());
        // Run the camera
        handler.post(() -> runCamera());
        // Setup processing
        if (camera.cubeDataEnabled) {
            // Cube data is written to a generated file name in the public Pictures directory.
            String file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/" + SeekUtility.generateFilename() + ".cube";
            camera.imageProcessing.setCubeDataStart(file);
        }
        // Read back values
        final int dataCorrection = camera.imageProcessing.getTemperatureDataCorrectionMask();
        final int filterLevel0 = camera.imageProcessing.getFilteringLevel0Mask();
        final int filterLevel1 = camera.imageProcessing.getFilteringLevel1Mask();
        // The masks are logged in binary so that each flag bit can be read.
        SeekLogger.info(TAG, camera.context.getString(R.string.data_correction) + ": " + Integer.toBinaryString(dataCorrection) + "\n" + camera.context.getString(R.string.filter_level_0) + ": " + Integer.toBinaryString(filterLevel0) + "\n" + camera.context.getString(R.string.filter_level_1) + ": " + Integer.toBinaryString(filterLevel1));
        // Posted after runCamera on the same looper, so the camera runs before the first frame is
        // requested.
        handler.post(() -> captureFrame());
    }

}
