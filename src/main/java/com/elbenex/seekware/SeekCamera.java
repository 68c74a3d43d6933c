package com.elbenex.seekware;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Size;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.OnLifecycleEvent;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.HashSet;

/**
 * <p>Camera</p>
 * This is the main class to interact with a thermal camera.<br>
 * It allows to control the camera and its different states, the thermal camera and
 * post-processing.
 */
public class SeekCamera implements LifecycleObserver {

    private static final String TAG = SeekCamera.class.getSimpleName();
    private Lifecycle lifecycle;

    /**
     * Create a new instance of a SeekCamera for the given device
     *
     * @param context Application context.
     * @param manager USB manager for USB operations.
     * @param device  The device that will be opened.
     * @param handler The Handler that will be use to dispatch callbacks,
     */
    //USB contructor
    SeekCamera(Context context, UsbManager manager, UsbDevice device, Handler handler) {

        SeekLogger.verbose(TAG, context.getString(R.string.create_seek_usb_camera));
        this.context = context;

        // Check the device's vendor ID
        if (device.getVendorId() != SeekUSB.VENDOR_ID_SEEK) {
            throw new RuntimeException(context.getString(R.string.invalid_device));
        }

        // Create USB connection
        connection = new SeekUSB(this, manager, device);

        // initialize camera object
        initialize(((LifecycleOwner) context).getLifecycle(), handler);
    }

    //SPI constructor
    SeekCamera(Context context, Handler handler) {

        SeekLogger.verbose(TAG, context.getString(R.string.create_seek_spi_camera));
        this.context = context;

        // Create SPI connection
        connection = new SeekSPI(this);

        // initialize camera object
        initialize(((LifecycleOwner) context).getLifecycle(), handler);
    }

    //context used to construct SeekCamera object
    Context context;
    //connection to the camera
    SeekCameraConnection connection;

    //collection of registered callbacks for camera events
    HashSet<StateCallback> stateCallbacks;

    //basic information about the camera
    Characteristics characteristics;

    //handles image generation post processing and data access
    SeekImageProcessing imageProcessing;

    //Handler for callback dispatching
    Handler callbackHandler;

    private void initialize(Lifecycle lifecycle, Handler handler) {
        this.lifecycle = lifecycle;
        this.lifecycle.addObserver(this);

        // Create Image Processing class
        imageProcessing = new SeekImageProcessing(this);

        // Allocate buffers for details
        factorySettings = SeekUtility.allocateByteBuffer(5120);
        operatingCharacteristics = SeekUtility.allocateByteBuffer(64);
        firmwareInfo = SeekUtility.allocateByteBuffer(36);
        // Initialize Callbacks dispatching
        stateCallbacks = new HashSet<>();

        // Set camera state to initialized
        state = State.INITIALIZED;

        colorPalettes = new HashMap<>();
        characteristics = new Characteristics();

        // Setup Memory Access listener
        memoryAccessCallback = new MemoryAccessCallback();
        connection.setMemoryAccessListener(memoryAccessCallback);

        // Get the callback's handler
        if (handler == null)
            callbackHandler = new Handler(Looper.getMainLooper());
        else
            callbackHandler = handler;

        SeekLogger.verbose(TAG, context.getString(R.string.initialized_seek_camera));
        // Post initialized to the callbacks added by the time it runs
        callbackHandler.post(() -> {
            for (StateCallback sc : stateCallbacks) notifyInitialized(sc);
        });
    }

    //reports a failed camera operation to the exception listener
    void reportIOException(int code, String message) {
        SeekIOException exception = new SeekIOException(message, code);
        SeekLogger.error(TAG, exception.getMessage());

        if (exceptionListener != null) {
            exceptionListener.onSeekIOException(this, exception);
        }
    }

    void addStateCallback(StateCallback stateHandler) {
        stateCallbacks.add(stateHandler);
    }


    // Camera data
    ByteBuffer factorySettings;
    ByteBuffer operatingCharacteristics;
    private ByteBuffer firmwareInfo;
    private HashMap<ColorLut, ByteBuffer> colorPalettes;

    private long startTime;
    //state of the camera
    private SeekCamera.State state;

    //capture thread for the camera
    private HandlerThread handlerThread;
    //handler for the capture thread
    Handler threadHandler;
    //class that handles rendering images to a surface
    private SeekCameraCaptureSession captureSession;
    //class that controls the capturing of media from the camera
    FrameStreamer capture;
    //callback for memory access progress
    private MemoryAccessCallback memoryAccessCallback;

    // Parameters
    private ColorLut colorLut = ColorLut.TYRIAN;
    AGCMode agcMode = AGCMode.HISTEQ;
    /**
     * When set, start() also enables the cube data tap mask on the processing pipe, and the frame
     * streamer writes the cube data to a .cube file.
     */
    boolean cubeDataEnabled = false;

    // Texture View matching
    private AspectRatio aspectRatio = AspectRatio.AUTO;

    // I/O Exception Listener
    private SeekExceptionListener exceptionListener;

    /**
     * Exception callback to get asynchronous errors that occurs during
     * control request
     */
    public interface SeekExceptionListener {
        void onSeekIOException(SeekCamera camera, SeekIOException exception);
    }

    // ************************************************
    // region Public configuration
    public AspectRatio getAspectRatio() {
        return this.aspectRatio;
    }

    public void setAspectRatio(AspectRatio ratio) {
        this.aspectRatio = ratio;
    }

    // ************************************************
    // region Getter

    public Characteristics getCharacteristics() {
        return characteristics;
    }

    /**
     * Get camera chip ID
     *
     * @return Get string representation of ID
     */
    public String getChipId() {
        return connection.getChipId();
    }

    /**
     * Get the current color lut use for image generation
     *
     * @return current color lut
     */
    public ColorLut getColorLut() {
        return colorLut;
    }

    /**
     * Get the name of the current color lut use for image generation
     *
     * @return current color lut name
     */
    public String getColorLutName() {
        return SeekUtility.enumNameToString(colorLut.name());
    }


    /**
     * Get the camera color palette that will be use for color image generation
     *
     * @return The camera color palette.
     */
    public ByteBuffer getColorPalette() {
        // Returns null until the camera has been started at least once, since notifyStarted is
        // what fills colorPalettes.
        return colorPalettes.get(colorLut);
    }


    /**
     * Get a color palette for the specified color lut
     *
     * @return The camera color palette.
     */
    public ByteBuffer getColorPalette(ColorLut lut) {
        return colorPalettes.get(lut);
    }

    /**
     * Get current state
     *
     * @return the current state of the camera.
     */
    public State getCurrentState() {
        return state;
    }

    public float getEmissivity() {
        return imageProcessing.getEmissivity();
    }

    /**
     * Get the current image smoothing value
     *
     * @return whether image smoothing is enabled
     */
    public boolean getImageSmoothing() {
        return imageProcessing.isImageSmoothing();
    }

    // endregion ************************************************


    // ************************************************
    // region Setter

    /**
     * Load the desired user lut table into the image processing
     *
     * @param data     Look up table RGBA color data from int for 256 elements.
     * @param slotName Specify Which User slot will be loaded
     * @throws InvalidParameterException if the slot name is not a user slot.
     */
    public void loadUserLutData(byte[] data, ColorLut slotName) {
        String name = SeekUtility.enumNameToString(slotName.name());
        // A slot is accepted only when its formatted enum name contains "User". Other palettes
        // throw.
        if (!name.contains("User")) {
            throw new InvalidParameterException(context.getString(R.string.invalid_user_lut));
        }
        // Get slot index
        int index = slotName.value() - ColorLut.USER0.value();

        // Create data table
        ByteBuffer userLut = SeekUtility.allocateByteBuffer(1024);
        userLut.put(data);
        // The buffer is rewound so the processing code reads from the first entry.
        userLut.rewind();

        // Load user lut a it has been cleared or at creation
        imageProcessing.setUserLut(index, userLut);
    }

    public void setAGCMode(AGCMode mode) {
        agcMode = mode;
        imageProcessing.setAgcMode(mode);
    }

    public void setEmissivity(float value) {
        imageProcessing.setEmissivity(value);
    }

    /**
     * Set the image smoothing value
     */
    public void setImageSmoothing(boolean value) {
        imageProcessing.setImageSmoothing(value);
    }

    /**
     * Set the camera color palette that will be use for color image generation
     *
     * @param lut: color lut to use.
     */
    public void setColorLut(ColorLut lut) {
        colorLut = lut;
        SeekLogger.info(TAG, context.getString(R.string.color_lut) + ": " + getColorLutName());
        imageProcessing.setColorLut(colorLut);
    }

    // endregion ************************************************

    // ************************************************
    // region Memory Management

    /**
     * Reading memory from the camera; not supported.
     *
     * @param region location of memory to read
     * @param offset start offset within the region
     * @param buffer to read from the camera
     */
    public synchronized void memoryRead(MemoryRegion region, int offset, byte[] buffer) throws UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    /**
     * Reading memory from the camera; not supported.
     *
     * @param region location of memory to read
     * @param buffer to read from the camera
     */
    public synchronized void memoryRead(MemoryRegion region, byte[] buffer) throws UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    /**
     * Write bytes from "data" to given location in camera memory.
     *
     * @param region location of memory to write
     * @param offset start offset within the region
     * @param data to be written to memory
     */
    public synchronized void memoryWrite(MemoryRegion region, int offset, byte[] data) {
        // Writes are allowed only while OPENED or STOPPED. Other states post an error instead of
        // throwing.
        if (state == State.STARTED || state == State.CLOSED || state == State.INITIALIZED) {
            postError(new IllegalStateException(context.getString(R.string.memory_write_illegal_state)));
        } else {
            // A negative result is an error code passed through to the exception listener. On
            // success each callback receives one more 100 percent progress report.
            int write_result = connection.flashWrite(region, offset, data);

            if (write_result < 0) {
                reportIOException(write_result, context.getString(R.string.memory_write_failed));
            } else {
                // Report memory access to user
                for (StateCallback sc : stateCallbacks) {
                    callbackHandler.post(() -> notifyMemoryAccess(sc, region));
                }
            }
        }
    }

    /**
     * Write bytes from "data" to given location in camera memory.
     *
     * @param region location of memory to write
     * @param data   to be written to memory
     */
    public synchronized void memoryWrite(MemoryRegion region, byte[] data) {
        // This overload writes the whole array from offset 0 of the region.
        memoryWrite(region, 0, data);
    }

    // endregion ************************************************


    // ************************************************
    // region Lifecycle

    /**
     * opens the communication stream between device and camera
     */
    public synchronized void open() {

        // Because isAtLeast compares ordinals, this also rejects STARTED, STOPPED and CLOSED. A
        // closed camera cannot be reopened.
        if (state.isAtLeast(State.OPENED)) {
            postError(new IllegalStateException(context.getString(R.string.open_illegal_state)));
            return;
        }
        SeekLogger.verbose(TAG, context.getString(R.string.opening_seek_camera));

        // Open communication
        int retCode = connection.open();
        if (retCode < 0) {
            reportIOException(retCode, context.getString(R.string.scc_open_failed));
            return;
        }

        // Get sensor orientation
        characteristics.setSensorOrientation(connection.getSensorOrientation());
        // The connection is put to sleep straight after the orientation is read, before the
        // firmware, factory and operating queries.
        connection.sleep();

        // Chip ID is getting on demand through the getter

        // Firmware Version
        byte[] versionArray = new byte[36];
        retCode = connection.getFirmwareInfo(SeekCameraConnection.FirmwareInfo.FIRMWARE_VERSION, versionArray);
        if (retCode < 0) {
            reportIOException(retCode, context.getString(R.string.firmware_info_failed));
            return;
        }
        // The shared buffers are overwritten from position 0 on every open(). The arrays are sized
        // to match their allocations in initialize() (36, 5120 and 64 bytes), so put() cannot
        // overflow.
        firmwareInfo.rewind();
        firmwareInfo.put(versionArray, 0, versionArray.length);


        // Factory Settings
        byte[] factorySettingsArray = new byte[5120];
        retCode = connection.getFactorySettings(factorySettingsArray);
        if (retCode < 0) {
            reportIOException(retCode, context.getString(R.string.factory_settings_failed));
            return;
        }
        factorySettings.rewind();
        factorySettings.put(factorySettingsArray, 0, factorySettingsArray.length);

        // Operating Characteristics
        byte[] opCharArray = new byte[64];
        // A negative return only aborts open() when it is greater than OTHER's code. Codes at or
        // below OTHER are tolerated and leave operatingCharacteristics as it was.
        retCode = connection.getOperatingCharacteristics(opCharArray);
        if (retCode < 0) {
            // Error codes are negative, so "greater than OTHER" selects the codes closer to zero.
            if (retCode > SeekIOException.ErrorCode.OTHER.value()) {
                reportIOException(retCode, context.getString(R.string.op_chars_failed));
                return;
            }
        } else {
            // Filling info
            operatingCharacteristics.rewind();
            operatingCharacteristics.put(opCharArray, 0, opCharArray.length);
        }

        // Connect the image processing pipe
        imageProcessing.initialize();
        characteristics.width = imageProcessing.getImageFrameWidth();
        characteristics.height = imageProcessing.getImageFrameHeight();
        // The padded height takes the raw frame width and the padded width takes the raw height.
        // Callers only multiply the two, so the product is the same either way.
        characteristics.paddedHeight = imageProcessing.getRawImageFrameWidth();
        characteristics.paddedWidth = imageProcessing.getRawImageFrameHeight();

        // Serial number
        byte[] serialNumber = new byte[12];
        // The serial number is the 12 bytes at offset 16 of the factory settings block.
        factorySettings.position(16);
        factorySettings.get(serialNumber);
        characteristics.serialNumber = new String(serialNumber, StandardCharsets.US_ASCII).trim();
        // Trailing NUL padding is stripped; '0' digits are part of the serial.
        characteristics.serialNumber = characteristics.serialNumber.replaceAll("\0+$", "");

        // model number
        factorySettings.rewind();
        // The model number is the 16 bytes at offset 3076. The rewind() before it is redundant
        // once position() is set.
        factorySettings.position(3076);
        byte[] modelNumber = new byte[16];
        factorySettings.get(modelNumber);
        characteristics.modelNumber = new String(modelNumber, StandardCharsets.US_ASCII).trim();
        characteristics.modelNumber = characteristics.modelNumber.replaceAll("\0+$", "");

        // Firmware
        characteristics.firmwareMajor = firmwareInfo.get(0);
        characteristics.firmwareMinor = firmwareInfo.get(1);
        characteristics.firmwareBuild = firmwareInfo.get(2);
        characteristics.firmwareRevision = firmwareInfo.get(3);

        // Output camera info
        SeekLogger.info(TAG, this.toString());

        // Create Frame Streamer class
        capture = new FrameStreamer(this);

        // Set state to opened
        state = State.OPENED;
        SeekLogger.verbose(TAG, context.getString(R.string.opened_seek_camera));

        // Send callback
        for (StateCallback sc : stateCallbacks) {
            callbackHandler.post(() -> notifyOpened(sc));
        }
    }

    //closes connection to device and camera.
    public synchronized void close() {

        // Closing twice is a no-op. Closing is refused while STARTED or before open(), so stop()
        // must come first.
        if (state == State.CLOSED) {
            // nothing to do
            return;
        }

        if (state != State.STOPPED && state != State.OPENED) {
            postError(new IllegalStateException(context.getString(R.string.close_illegal_state)));
            return;
        }

        SeekLogger.verbose(TAG, context.getString(R.string.closing_seek_camera));

        // Release Image processing wrapper
        imageProcessing.close();

        // Close Seek Camera Connection
        connection.close();

        // Remove self from lifecycle
        ((LifecycleOwner) context).getLifecycle().removeObserver(this);

        // Set camera state to closed
        state = State.CLOSED;

        SeekLogger.verbose(TAG, context.getString(R.string.closed_seek_camera));
        // Send callback
        for (StateCallback sc : stateCallbacks) {
            callbackHandler.post(() -> notifyClosed(sc));
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    void onLifecycleStop() {
        SeekLogger.verbose(TAG, "OnLifecycleStop");
        // Leaving the foreground stops only a running capture. An OPENED camera stays open.
        if (state == State.STARTED) {
            stop();
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    private void onLifecycleStart() {
        // The annotation already fires on ON_START; this guard additionally requires the lifecycle
        // to have reached STARTED.
        if (!lifecycle.getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            return;
        }
        SeekLogger.verbose(TAG, "OnLifecycleStart");

        // Resuming is automatic only when a capture session exists and the camera was opened or
        // stopped.
        if (captureSession != null && (state == State.OPENED || state == State.STOPPED)) {
            start();
        }
    }

    // endregion ************************************************
    // region Camera state

    public enum State {
        INITIALIZED, OPENED, STARTED, STOPPED, CLOSED;

        /**
         * Get whether the current state is at least equal the given state
         *
         * @param target state to compare
         * @return boolean representing if the current state is equal or greater
         */
        public boolean isAtLeast(State target) {
            // The comparison relies on the declaration order of the constants; reordering them
            // changes every isAtLeast check.
            return this.ordinal() >= target.ordinal();
        }
    }

    public synchronized void start() {

        // A capture session must be created first; createSeekCameraCaptureSession does this and
        // then calls start().
        if (captureSession == null) {
            SeekLogger.error(TAG, context.getString(R.string.start_illegal_state_sccs));
            postError(new IllegalStateException(context.getString(R.string.start_illegal_state_sccs)));
            return;
        }
        // Do nothing if already started
        if (state == State.STARTED) {
            return;
        }

        long begin = System.currentTimeMillis();

        // Starting from INITIALIZED or CLOSED is rejected. A STARTED camera already returned
        // silently above.
        if (state != State.OPENED && state != State.STOPPED) {
            postError(new IllegalStateException(context.getString(R.string.start_illegal_state)));
            return;
        }
        SeekLogger.verbose(TAG, context.getString(R.string.starting_seek_camera));

        // Configure image processing
        imageProcessing.initialize();
        imageProcessing.setAgcMode(agcMode);
        if (cubeDataEnabled) {
            imageProcessing.setCubeDataTapMask();
        }

        // Set Frame Streamer output surface
        if (captureSession != null) {
            capture.setListener(captureSession);
        }

        // Configure the Thread and start capturing
        if (handlerThread == null) {
            handlerThread = new HandlerThread(TAG + "Thread");
            handlerThread.start();
            threadHandler = new Handler(handlerThread.getLooper());
        }
        capture.start();

        // Set camera state to started
        state = State.STARTED;
        startTime = System.currentTimeMillis();
        SeekLogger.verbose(TAG, context.getString(R.string.started_seek_camera));
        SeekLogger.info(TAG, "Start Duration: " + (startTime - begin));

        // Send callback
        for (StateCallback sc : stateCallbacks) {
            callbackHandler.post(() -> notifyStarted(sc));
        }
    }

    public synchronized void stop() {
        if (state != State.STARTED) {
            postError(new IllegalStateException(context.getString(R.string.stop_illegal_state)));
            return;
        }

        long begin = System.currentTimeMillis();
        SeekLogger.verbose(TAG, context.getString(R.string.stopping_seek_camera));

        long uptime = begin - startTime;
        SeekLogger.info(TAG, context.getString(R.string.uptime) + ": " + uptime);

        if (capture != null) {

            // Stop streaming frames
            capture.stop();

            // Output failure/success ratio of frame processing
            SeekLogger.info(TAG, context.getString(R.string.successful_frames) + ": " + capture.frameCount);
            SeekLogger.info(TAG, context.getString(R.string.failed_frames) + ": " + capture.errorCount);
        }

        if (captureSession != null) {
            // Display Frame stats
            SeekLogger.info(TAG, context.getString(R.string.processed_frames) + ": " + captureSession.sentCount);
            SeekLogger.info(TAG, context.getString(R.string.shutters) + ": " + captureSession.skippedCount);
        }

        if (handlerThread != null) {
            // Kill thread handler
            threadHandler = null;
            handlerThread.quit();
            try {
                handlerThread.join();
            } catch (InterruptedException e) {
                SeekLogger.error(TAG, e.getMessage());
            }
            handlerThread = null;
        }

        // Release Image processing wrapper
        imageProcessing.close();

        // Set camera state to stopped
        state = State.STOPPED;
        SeekLogger.verbose(TAG, context.getString(R.string.stopped_seek_camera));

        // Send callback
        for (StateCallback sc : stateCallbacks) {
            callbackHandler.post(() -> notifyStopped(sc));
        }

        long end = System.currentTimeMillis();
        SeekLogger.info(TAG, "Stop Duration: " + (end - begin));
    }

    //signals the device to resume the shutter to register with the camera
    public void resumeShutter() {
        int retCode = connection.resumeShutter();
        if (retCode < 0) {
            reportIOException(retCode, context.getString(R.string.resume_shutter_failed));
        }
    }

    //signals the device to suspend the shutter to register with the camera
    public void suspendShutter() {
        int retCode = connection.suspendShutter();
        if (retCode < 0) {
            reportIOException(retCode, context.getString(R.string.suspend_shutter_failed));
        }
    }

    //signals the device to trigger the shutter to register with the camera
    public void triggerShutter() {
        int retCode = connection.triggerShutter();
        if (retCode < 0) {
            reportIOException(retCode, context.getString(R.string.trigger_shutter_failed));
        }
    }

    // endregion ************************************************
    // region Camera initialization

    public interface StateCallback {
        /**
         * Callback for when the camera is initialized.
         *
         * @param camera the camera that was initialized
         */
        void onInitialized(SeekCamera camera);

        /**
         * Callback for when the camera is opened.
         *
         * @param camera the camera that was opened
         */
        void onOpened(SeekCamera camera);

        /**
         * Callback for when the camera is closed.
         *
         * @param camera the camera that was closed
         */
        void onClosed(SeekCamera camera);

        /**
         * Callback for when the camera is started.
         *
         * @param camera the camera that was started
         */
        void onStarted(SeekCamera camera);

        /**
         * Callback for when the camera is stopped.
         *
         * @param camera the camera that was stopped
         */
        void onStopped(SeekCamera camera);

        /**
         * Callback for when an error occurs.
         *
         * @param camera the camera that threw the error
         * @param e      the exception
         */
        void onError(SeekCamera camera, Exception e);

        /**
         * Callback for when the camera is going to reset.
         *
         * @param camera the camera that is being reset
         */
        void onReboot(SeekCamera camera);

        /**
         * Callback for memory access progress.
         *
         * @param camera   the camera whose memory is accessed
         * @param location what memory location was accessed
         * @param percent  how far along the camera is complete accessing the specified memory
         */
        void onMemoryAccess(SeekCamera camera, MemoryRegion location, int percent);
    }

    /**
     * Object related to the Memory Access callback
     */
    class MemoryAccessCallback implements SeekCameraConnection.MemoryAccessListener {

        private void dispatchMemoryAccess(StateCallback callback, MemoryRegion region, int percent) {
            callback.onMemoryAccess(SeekCamera.this, region, percent);
        }

        /**
         * Progress from the connection is re-posted once per registered callback on the callback
         * handler.
         */
        @Override
        public void onMemoryAccessUpdate(MemoryRegion target, int percent) {
            // Dispatch the progress on the callback handler
            for (StateCallback sc : stateCallbacks) {
                callbackHandler.post(() -> dispatchMemoryAccess(sc, target, percent));
            }
        }
    }

    public void createSeekCameraCaptureSession(boolean thermography, boolean grayscale, boolean color, SeekImageListener... listeners) {
        SeekLogger.verbose(TAG, context.getString(R.string.create_seek_camera_capture_session));
        captureSession = new SeekCameraCaptureSession(this, grayscale, thermography, color, listeners);
        start();
    }

    public void createSeekCameraCaptureSession(SeekImageListener... listeners) {
        SeekLogger.verbose(TAG, context.getString(R.string.create_seek_camera_capture_session));
        captureSession = new SeekCameraCaptureSession(this, listeners);
        start();
    }

    //set the listener notified of asynchronous I/O errors
    public void setSeekExceptionListener(SeekExceptionListener listener) {
        exceptionListener = listener;
    }

    // endregion ************************************************
    // region Firmware Management

    public void upgradeFirmware(String path, boolean reboot) {
        // The default reboot timeout is 150 seconds.
        upgradeFirmware(path, reboot, 150);
    }

    /**
     * Runs on the callback handler through upgradeFirmware(). A read failure or an empty file is
     * only logged and nothing is written.
     */
    private void loadFirmware(String path, boolean reboot, int timeoutSeconds) {

        byte[] firmware;
        try {
            firmware = SeekUtility.byteArrayFromFile(path, context);
        } catch (IOException e) {
            SeekLogger.error(TAG, e.getMessage());
            return;
        }
        if (firmware.length == 0) {
            SeekLogger.error(TAG, context.getString(R.string.firmware_find_failed));
            return;
        }

        // The image is written to NEW_IMAGE before the optional reboot. If the write fails on
        // state, the reboot below is still attempted.
        memoryWrite(MemoryRegion.NEW_IMAGE, firmware);

        if (reboot) {
            reboot(timeoutSeconds);
        }
    }

    /**
     * The reboot flag decides whether the camera reboots after the write.
     */
    public void upgradeFirmware(String filename, boolean reboot, int timeoutSeconds) {
        callbackHandler.post(() -> loadFirmware(filename, reboot, timeoutSeconds));
    }

    public synchronized void reboot(int timeoutSeconds) {
        if (state == State.STARTED || state == State.CLOSED || state == State.INITIALIZED) {
            postError(new IllegalStateException(context.getString(R.string.reboot_illegal_state)));
        } else {

            // Reboot callbacks are posted before the reboot call runs, so they fire even if the
            // reboot fails.
            for (StateCallback sc : stateCallbacks) {
                callbackHandler.post(() -> notifyReboot(sc));
            }
            int retCode = connection.reboot(timeoutSeconds);
            if (retCode < 0) {
                reportIOException(retCode, context.getString(R.string.firmware_reboot_failed));
            } else {
                //close the connection to the device
                close();
            }
        }
    }

    private void notifyClosed(StateCallback sc) {
        sc.onClosed(SeekCamera.this);
    }


    /**
     * Runs on the callback handler and delivers the error to every registered callback.
     */
    private void notifyError(Exception e) {
        // Send callback
        for (StateCallback sc : stateCallbacks) {
            sc.onError(SeekCamera.this, e);
        }
    }

    /**
     * Errors are posted rather than thrown, so callers of the lifecycle methods return normally
     * after a rejected transition.
     */
    private synchronized void postError(Exception e) {
        // Send callback
        callbackHandler.post(() -> notifyError(e));
    }

    private void notifyStopped(StateCallback sc) {
        sc.onStopped(SeekCamera.this);
    }

    /**
     * Every start rebuilds the palettes by cycling imageProcessing through every LUT. The user's
     * LUT is restored afterwards, which also logs it.
     */
    private void notifyStarted(StateCallback sc) {
        sc.onStarted(SeekCamera.this);

        // Pre-generate the color palette for each lut
        for (ColorLut lut : ColorLut.values()) {
            imageProcessing.setColorLut(lut);
            ByteBuffer palette = imageProcessing.getColorizeLutData();
            palette.rewind();
            colorPalettes.put(lut, palette);
        }
        setColorLut(colorLut);

        // captureSession is assumed non-null here because start() refuses to run without one.
        captureSession.prepareImage();
    }

    private void notifyOpened(StateCallback sc) {
        sc.onOpened(SeekCamera.this);
    }

    private void notifyInitialized(StateCallback sc) {
        sc.onInitialized(SeekCamera.this);
    }

    private void notifyReboot(StateCallback sc) {
        sc.onReboot(SeekCamera.this);
    }

    /**
     * Explicit writes report only completion, with a fixed 100 percent.
     */
    private void notifyMemoryAccess(StateCallback sc, MemoryRegion target) {
        sc.onMemoryAccess(SeekCamera.this, target, 100);
    }

    public enum AspectRatio {
        MATCH_WIDTH, MATCH_HEIGHT, AUTO
    }

    public enum Orientation {
        ORIENTATION_0(0),
        ORIENTATION_90(90),
        ORIENTATION_180(180),
        ORIENTATION_270(270);

        private final int degrees;

        Orientation(int degrees) {
            this.degrees = degrees;
        }

        /**
         * Adding 720 keeps the left side of the modulo non-negative for degrees and sensor
         * orientation in 0..360. For example, 270 and 270 give 180.
         */
        int correctDegrees(int sensorOrientation) {
            // Offset by two full turns so the remainder stays non-negative
            return (720 - degrees - sensorOrientation) % 360;
        }

        public Orientation next() {
            int len = Orientation.values().length;
            int currentOrdinal = this.ordinal();
            // Wraps around, so ORIENTATION_270.next() is ORIENTATION_0.
            return Orientation.values()[(currentOrdinal + 1) % len];
        }

        public Orientation previous() {
            int len = Orientation.values().length;
            int currentOrdinal = this.ordinal();
            // Adding len before the modulo keeps the index non-negative, so
            // ORIENTATION_0.previous() is ORIENTATION_270.
            return Orientation.values()[(currentOrdinal + len - 1) % len];
        }

        public int value() {
            return degrees;
        }
    }

    //direction the camera faces relative to the phone screen
    public enum LensFacing {
        FRONT, BACK
    }

    public enum ColorLut {
        WHITEHOT(100),
        BLACKHOT(101),
        SPECTRA(102),
        PRISM(103),
        TYRIAN(104),
        IRON(105),
        AMBER(106),
        HI(107),
        HILO(108),
        IRON2(109),
        GREEN(110),
        RECON(111),
        USER0(10000),
        USER1(10001),
        USER2(10002),
        USER3(10003),
        USER4(10004);

        private final int code;

        ColorLut(int code) {
            this.code = code;
        }

        private static class ColorPoint {
            int color;
            int index;

            private ColorPoint(int color, int index) {
                this.color = color;
                this.index = index;
            }

            @Override
            public String toString() {
                return String.format("%08x", color) + ", " + index;
            }
        }

        /**
         * Weights are |255 - point.index - index|. For the lower point at 0 and the upper at 255,
         * index 0 gives weights 255 and 0, which is the lower color.
         */
        private static int blendColor(ColorPoint lower, ColorPoint upper, int index) {

            // Weight of each end color: 255 minus the index's distance from that point
            int lower_factor = Math.abs(255 - lower.index - index);
            int upper_factor = Math.abs(255 - upper.index - index);

            // Fully opaque output color
            int alpha = 255;
            int red = (int) (Color.red(lower.color) * lower_factor / 255.0F + Color.red(upper.color) * upper_factor / 255.0F);
            int green = (int) (Color.green(lower.color) * lower_factor / 255.0F + Color.green(upper.color) * upper_factor / 255.0F);
            int blue = (int) (Color.blue(lower.color) * lower_factor / 255.0F + Color.blue(upper.color) * upper_factor / 255.0F);
            return Color.argb(alpha, red, green, blue);
        }

        /**
         * The arguments are ARGB colors for the two ends of the ramp. The output is 256 RGBA
         * entries with alpha fixed at 255.
         */
        public static byte[] createUserLut(int minColor, int maxColor) {
            ColorPoint min = new ColorPoint(minColor, 0);
            ColorPoint max = new ColorPoint(maxColor, 255);

            byte[] userlut = new byte[1024];

            // Fill all points
            for (int offset = 0; offset < 1024; offset += 4) {
                int index = offset / 4;
                int color = ColorLut.blendColor(min, max, index);

                ColorPoint colorPoint = new ColorPoint(color, index);
                // Logs one line per entry, 256 lines in total.
                SeekLogger.verbose(TAG, "Color Point: " + colorPoint.toString());

                // Copy the color in the lut
                userlut[offset] = (byte) Color.red(color);
                userlut[offset + 1] = (byte) Color.green(color);
                userlut[offset + 2] = (byte) Color.blue(color);
                userlut[offset + 3] = (byte) 255;
            }

            return userlut;
        }

        public int value() {
            return code;
        }

    }

    public enum MemoryRegion {
        NEW_IMAGE,
        IMAGE0,
        IMAGE1
    }

    public enum AGCMode {
        @Deprecated
        LEGACY_HISTEQ,
        LINEAR,
        HISTEQ
    }

    @Override
    public String toString() {
        return context.getString(R.string.model_number) + ": " + characteristics.getModelNumber() + "\n" +
                context.getString(R.string.serial_number) + ": " + characteristics.getSerialNumber() + "\n" +
                context.getString(R.string.firmware_version) + ": " + characteristics.getFirmwareVersion() + "\n" +
                context.getString(R.string.resolution) + ": " + characteristics.getWidth() + "x" + characteristics.getHeight();
    }

    public static class Characteristics {
        /*
         * Orientation and rotation
         */
        Orientation orientation = Orientation.ORIENTATION_0;
        int sensorOrientation = 0;

        /*
         * Camera attributes
         */
        LensFacing lensFacing = LensFacing.BACK;

        SeekUtility.Temperature.Unit temperatureUnit = SeekUtility.Temperature.Unit.CELSIUS;

        private String serialNumber = "";

        private String modelNumber = "";

        private byte firmwareMajor = -1;
        private byte firmwareMinor = -1;
        private byte firmwareBuild = -1;
        private byte firmwareRevision = -1;

        int width;
        int height;

        int paddedHeight;
        int paddedWidth;

        /**
         * Fields keep their defaults until open() fills them from the device.
         */
        Characteristics() {
        }

        public Characteristics(int width, int height) {
            this.width = width;
            this.height = height;
        }

        int getFloatFrameBytes() {
            return height * width * 4;
        }

        int getFrameBytes(Thermography.Type type) {
            // Float frames use 4 bytes per pixel and other types use 2. For example, 320x240 float
            // data is 307200 bytes.
            int bpp = (type == Thermography.Type.FLOAT) ? 4 : 2; // 4 bytes per pixel for float data, else 2
            return height * width * bpp;
        }

        /*
         *
         * Getters and Setters
         *
         */

        void setSensorOrientation(int orientation) {
            sensorOrientation = orientation;
        }

        int getShortFrameBytes() {
            return height * width * 2;
        }

        int getPixelCount() {
            return height * width;
        }

        /**
         * Translate a screen point to a processed/sensor image point
         *
         * @param screenPoint screen point to convert into image space
         * @param screenSize  size of the current target surface
         * @return screen point to convert into image space
         */
        public Point convertScreenToSensorPoint(Point screenPoint, Size screenSize) {

            // return value
            float x;
            float y;

            // Cases are keyed on the corrected orientation in degrees; any other value yields the
            // point (-1, -1).
            switch (getCorrectedOrientation()) {

                case 180:
                    // At 180 degrees the screen axes are swapped relative to the sensor: screen y
                    // maps to sensor x, reversed, and screen x maps to sensor y.
                    x = width - 1
                            - ((float) screenPoint.y / screenSize.getHeight())
                            * width;
                    y = ((float) screenPoint.x / screenSize.getWidth())
                            * height;
                    break;

                case 90:
                    x = ((float) screenPoint.x / screenSize.getWidth())
                            * height;
                    y = width - 1
                            - ((float) screenPoint.y / screenSize.getHeight())
                            * width;
                    break;

                case 270:
                    x = height - 1
                            - ((float) screenPoint.x / screenSize.getWidth())
                            * height;
                    y = ((float) screenPoint.y / screenSize.getHeight())
                            * width;
                    break;

                case 0:
                    // At 0 degrees the axes are also swapped, with sensor y reversed from screen
                    // x.
                    x = ((float) screenPoint.y / screenSize.getHeight())
                            * width;
                    y = height - 1
                            - ((float) screenPoint.x / screenSize.getWidth())
                            * height;
                    break;

                default:
                    x = -1.0F;
                    y = -1.0F;
                    break;
            }

            // Casting to int truncates toward zero rather than rounding.
            return new Point((int) x, (int) y);
        }

        /**
         * Translate a processed/sensor image point to a screen point
         *
         * @param sensorPoint sensor space point to convert into screen space
         * @return the point in screen space
         */
        public Point convertSensorToScreenPoint(Point sensorPoint, Size screenSize) {

            // return value
            float x;
            float y;

            switch (getCorrectedOrientation()) {

                case 180:
                    x = ((float) sensorPoint.y *
                            screenSize.getWidth() /
                            height);

                    y = ((float) sensorPoint.x *
                            screenSize.getHeight() /
                            width);
                    break;

                case 90:
                    x = ((float) sensorPoint.x *
                            screenSize.getWidth() /
                            height);

                    y = ((float) sensorPoint.y *
                            screenSize.getHeight() /
                            width);
                    break;

                case 270:
                    x = (float) (height - 1
                            - sensorPoint.x) * screenSize.getWidth() /
                            height;

                    y = (float) (width - 1
                            - sensorPoint.y) * screenSize.getHeight() /
                            width;
                    break;

                case 0:
                    // Screen x comes from sensor y reversed, and screen y from sensor x reversed.
                    x = (float) (height - 1
                            - sensorPoint.y) * screenSize.getWidth() /
                            height;

                    y = (float) (width - 1
                            - sensorPoint.x) * screenSize.getHeight() /
                            width;
                    break;

                // Orientations outside 0, 90, 180 and 270 return (-1, -1).
                default:
                    x = -1.0F;
                    y = -1.0F;
                    break;
            }

            return new Point((int) x, (int) y);
        }

        public int getHeight() {
            return height;
        }

        public int getWidth() {
            return width;
        }

        public int getSensorOrientation() {
            return sensorOrientation;
        }

        int getPaddedShortFrameBytes() {
            return paddedWidth * paddedHeight * 2;
        }

        int getPaddedPixelCount() {
            return paddedWidth * paddedHeight;
        }

        int getProcessingId() {
            return getPaddedPixelCount();
        }

        int getProcessedDataSize() {
            return getShortFrameBytes();
        }

        public void setOrientation(Orientation orientation) {
            this.orientation = orientation;
        }

        public Orientation getOrientation() {
            return orientation;
        }

        /**
         * Returns the difference between sensor and current display orientation
         *
         * @return orientation in degree: 0, 90, 180 or 270 degrees
         */
        public int getCorrectedOrientation() {
            // For example, ORIENTATION_90 on a sensor mounted at 90 gives (720 - 90 - 90) % 360 =
            // 180. Both inputs must stay within 0..360 for the result to be non-negative.
            return orientation.correctDegrees(sensorOrientation);
        }

        public LensFacing getLensFacing() {
            return lensFacing;
        }

        public void setLensFacing(LensFacing lensFacing) {
            this.lensFacing = lensFacing;
        }

        public SeekUtility.Temperature.Unit getTemperatureUnit() {
            return temperatureUnit;
        }

        public void setTemperatureUnit(SeekUtility.Temperature.Unit temperatureUnit) {
            this.temperatureUnit = temperatureUnit;
        }

        /**
         * @return the serial number of the connected camera.
         */
        public String getSerialNumber() {
            return serialNumber;
        }

        /**
         * @return the model number of the connected camera.
         */
        public String getModelNumber() {
            return modelNumber;
        }

        /**
         * @return the firmware version of the connected camera.
         */
        public String getFirmwareVersion() {
            return (firmwareMajor & 0xFF) + "." +
                    (firmwareMinor & 0xFF) + "." +
                    (firmwareBuild & 0xFF) + "." +
                    (firmwareRevision & 0xFF);
        }
    }
}
