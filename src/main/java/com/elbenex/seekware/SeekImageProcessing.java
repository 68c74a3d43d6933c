package com.elbenex.seekware;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.charset.StandardCharsets;
import java.security.InvalidParameterException;

/**
 * Provides access to the native Image Processing engine used to process raw
 * thermal frames from a {@link SeekCamera} instance.
 */
class SeekImageProcessing {
    static {
        // The engine's native methods below resolve against this library, so it must load before
        // any instance exists.
        System.loadLibrary("seekip");
    }

    private final SeekCamera camera;
    /**
     * Native engine handle; meaningful only while initialized is true and passed unchanged to
     * every native call.
     */
    private long handle;
    private boolean initialized = false;

    /**
     * Image Processing features.
     */
    enum Feature {
        // @formatter:off
        COLOR_LUT (7),
        TEMP_UNITS (50030),
        EMISSIVITY(50010),
        IMAGE_SMOOTHING(900),
        IMAGE_SOURCE(901),
        RAW_IMAGE_FRAME_WIDTH(500),
        RAW_IMAGE_FRAME_HEIGHT(501),
        RAW_IMAGE_FRAME_ELEMENT_SIZE_IN_BYTES(502),
        IMAGE_FRAME_WIDTH(503),
        IMAGE_FRAME_HEIGHT(504),
        IMAGE_FRAME_ELEMENT_SIZE_IN_BYTES(505),
        DATA_CORRECTION_BAD_PIXEL(400),
        DATA_CORRECTION_PIXEL_GAIN(401),
        DATA_CORRECTION_LENS_HPF(402),
        DATA_CORRECTION_THERMAL_DRIFT(403),
        DATA_CORRECTION_ATHERMAL_DRIFT(404),
        PROCESSED_DATA(604),
        SELECT_USER_LUT(10000),
        TEMPERATURE_DATA_CORRECTION_MASK(10004),
        TDIODE_ALPHA_FILTERED(10009),
        PEAK_LIMIT_FILTER(103),
        GRADIENT_FILTER(104),
        SCENE_BASED_NUC_FILTER(106),
        FILTERING_LEVEL0_MASK(132),
        MEDIAN_5_FILTER(200),
        MEDIAN_9_FILTER(201),
        DISTORTION_FILTER(210),
        FILTERING_LEVEL1_MASK(232),
        SBNUC_GLOBAL_MOTION(30012),
        SBNUC_FLAT_FIELD_CONTROL(30016),
        GRADIENT_THRESHOLD(30100),
        GRADIENT_CURRENT(30101),
        GRADIENT_COUNT(30104),
        DISTORTION_SCALE(30600),
        DISTORTION_OFFSET_X(30601),
        DISTORTION_OFFSET_Y(30602),
        EXTERNAL_OFFSET_MEASURE(30801),
        EXTERNAL_OFFSET_TRIGGER(30802),
        AGC_HISTEQ_OUT_COLORS_USED(20615),
        AGC_MODE(20007),
        AGC_HISTEQ_PLATEAU_VALUE(20601),
        AGC_HIST_EQ_GAIN_LIMIT(20602),
        HIST_EQ_FRAME_TIME_US(20626),
        USER_LUT0(40000),
        USER_LUT1(40001),
        USER_LUT2(40002),
        USER_LUT3(40003),
        USER_LUT4(40004),
        COLORIZE_LUT_INDEX(40100),
        COLORIZE_LUT_DATA(40101),
        THERMOGRAPHY_OUTPUT_FORMAT(50028),
        TRUE_TEMPERATURE(51010),
        CUBE_DATA_START(60000),
        CUBE_DATA_STOP(60001),
        CUBE_DATA_TAP_MASK(60002);
        // @formatter:on

        private int code;

        Feature(int code) {
            this.code = code;
        }

        /**
         * Gets the Image Processing feature object associated with an int code.
         * @param code int code
         * @return feature object, or null if no feature has that code
         */
        public static Feature get(int code) {
            for (Feature feature : values()) {
                if (feature.code == code) {
                    return feature;
                }
            }
            return null;
        }

        /**
         * Gets the int code associated with a feature object.
         * @return int code
         */
        public int code() {
            return code;
        }
    }

    SeekImageProcessing(SeekCamera camera) {
        this.camera = camera;
    }

    /**
     * Helper function to get an feature as an int value
     * @param feature Image Processing feature
     * @return value of feature
     */
    private int getFeatureInt(Feature feature) {
        // Reads by absolute index 0, so the result does not depend on the buffer's position after
        // the native call.
        return readFeature(feature, 4).getInt(0);
    }

    /**
     * Reads a feature into a newly allocated buffer.
     * @param feature feature object
     * @param bufferSize size of feature buffer
     * @return feature byte buffer object
     */
    private ByteBuffer readFeature(Feature feature, int bufferSize) {
        ByteBuffer b = SeekUtility.allocateByteBuffer(bufferSize);
        int status = getfeature(handle, feature.code(), b, bufferSize);
        // Read failures throw only after initialization; before that the buffer comes back as
        // allocated, with whatever the native call left in it.
        if (status != 0 && initialized) {
            throw new SeekPipelineException(SeekImageProcessing.class, camera.context.getString(R.string.get_feature_failed), status);
        }
        return b;
    }

    /**
     * Helper function to set an Image Processing feature; throws on failure.
     *
     * @param feature Image Processing feature to set
     * @param value value to set feature to
     * @param bytes length of value in bytes
     */
    private void writeFeature(Feature feature, Object value, int bytes) {
        // Writes made before initialize() or after close() are dropped silently rather than
        // reaching the native engine.
        if (!initialized) {
            return;
        }
        ByteBuffer valueBuffer = SeekUtility.allocateByteBuffer(bytes);
        if (value instanceof Integer) {
            valueBuffer.putInt((int) value);
        } else if (value instanceof Float) {
            valueBuffer.putFloat((float) value);
        } else if (value instanceof Short) {
            valueBuffer.putShort((short) value);
        } else if (value instanceof ByteBuffer) {
            // A caller's ByteBuffer is passed through as it is, not copied, so bytes must not
            // exceed its capacity; a wrong-sized buffer reaches the native call unchecked.
            valueBuffer = (ByteBuffer) value;
        } else {
            throw new InvalidParameterException(camera.context.getString(R.string.unsupported_set_feature));
        }
        ((Buffer) valueBuffer).rewind();
        int status = setfeature(handle, feature.code(), valueBuffer, bytes);
        if (status != 0) {
            throw new SeekPipelineException(SeekImageProcessing.class, camera.context.getString(R.string.set_feature_failed), status);
        }
    }

    int loadCalData(String filepath) {
        return seekLoadCalData(handle, filepath);
    }

    /**
     * Processes a raw format thermal frame.
     * @param input the raw frame buffer
     * @return status of process
     */
    int processImage(ByteBuffer input) {
        IntBuffer processingOptions = SeekUtility.allocateIntBuffer(16);
        // processing option flag passed to the native engine
        processingOptions.put(2);
        IntBuffer processingIds = SeekUtility.allocateIntBuffer(16);
        processingIds.put(camera.characteristics.getProcessingId());
        // The output buffers are null here, so the results are read afterwards through features
        // such as PROCESSED_DATA.
        return processBuffers(processingOptions, processingIds, input, null, null, null, null);
    }

    /**
     * Wrapper function to make native call to process
     * @param processingOptions processing options
     * @param processingIds processing IDs
     * @param rawData raw input data
     * @param output Image Processing output
     * @param thermographyData raw thermography data
     * @param trueTemperatureData true temperature data
     * @param pixelTemperatureData pixel temperature data
     * @return status of process on success, error code on failure
     */
    int processBuffers(IntBuffer processingOptions, IntBuffer processingIds, ByteBuffer rawData, ByteBuffer output, ByteBuffer thermographyData, ByteBuffer trueTemperatureData, ByteBuffer pixelTemperatureData) {
        return process(handle, processingOptions, processingIds, rawData, output, thermographyData, trueTemperatureData, pixelTemperatureData);
    }

    /**
     * Closes Image Processing engine.
     */
    void close() {
        if (initialized) {
            // The handle is released only once; repeated close() calls do nothing until
            // initialize() runs again.
            deinit(handle);
            initialized = false;
        }
    }

    /**
     * Sets the emissivity value of the scene.
     *
     * @param emissivityValue The new emissivity value.
     * Lower values are more reflective, while higher values are more emissive.
     */
    void setEmissivity(float emissivityValue) {
        writeFeature(Feature.EMISSIVITY, emissivityValue, 4);
    }

    /**
     * Sets the target user-defined LUT to a new user LUT.
     *
     * This function sets any of the 5 user slots to a new LUT.
     *
     * @param index (0-4) Selects the target user LUT.
     * @param userLut User LUT. There is no validation performed
     * on the LUT.
     */
    void setUserLut(int index, ByteBuffer userLut) {
        // Slots map to consecutive codes 40000..40004, so index 2 selects USER_LUT2 (40002). An
        // index outside 0-4 makes Feature.get return null, and writeFeature then throws a
        // NullPointerException once initialized.
        writeFeature(Feature.get(Feature.USER_LUT0.code() + index), userLut, 1024);
    }

    /**
     * Sets the operational mode of AGC to be linear or histogram equalization.
     *
     * @param agcMode Linear or Histogram-EQ mode
     */
    void setAgcMode(SeekCamera.AGCMode agcMode) {
        // The native engine receives the enum ordinal, so reordering AGCMode constants changes
        // what is sent.
        writeFeature(Feature.AGC_MODE, agcMode.ordinal(), 4);
    }

    /**
     * Changes the camera colorization setting to the desired LUT.
     *
     * @param colorizeLut The selected option is set as the active colorize LUT.
     */
    void setColorLut(SeekCamera.ColorLut colorizeLut) {
        writeFeature(Feature.COLOR_LUT, colorizeLut.value(), 4);
    }

    void setOutputFormat(Thermography.Type format) {
        // Also sent by ordinal; the order of Thermography.Type constants is significant.
        writeFeature(Feature.THERMOGRAPHY_OUTPUT_FORMAT, format.ordinal(), 4);
    }

    void setImageSmoothing(boolean enabled) {
        writeFeature(Feature.IMAGE_SMOOTHING, enabled ? 1 : 0, 4);
    }

    void setDistortion(boolean enabled, float scale, float offsetX, float offsetY) {
        writeFeature(Feature.DISTORTION_FILTER, enabled ? 1 : 0, 4);
        writeFeature(Feature.DISTORTION_SCALE, scale, 4);
        writeFeature(Feature.DISTORTION_OFFSET_X, offsetX, 4);
        writeFeature(Feature.DISTORTION_OFFSET_Y, offsetY, 4);
    }

    void setCubeDataTapMask() {
        writeFeature(Feature.CUBE_DATA_TAP_MASK, 0x18d, 4);
    }

    void setCubeDataStart(String textIdentifier) {
        byte[] textBytes = textIdentifier.getBytes(StandardCharsets.UTF_8);
        ByteBuffer textInput = ByteBuffer.allocateDirect(textBytes.length);
        textInput.put(textBytes);
        // The length comes from the UTF-8 bytes, not the string's char count, so multi-byte
        // characters still fit.
        writeFeature(Feature.CUBE_DATA_START, textInput, textInput.capacity());
    }

    void setSbnucFlatFieldControl(boolean enabled) {
        writeFeature(Feature.SBNUC_FLAT_FIELD_CONTROL, enabled ? 1 : 0, 4);
    }

    /**
     * Reads the raw colorize LUT data.
     * @return Byte buffer to manipulate LUT colors
     */
    ByteBuffer getColorizeLutData() {
        return readFeature(Feature.COLORIZE_LUT_DATA, 1024);
    }

    /**
     * Disables or enables thermal drift correction.
     *
     * NOTE: Both thermal drift and athermal drift cannot be enabled at the same
     * time.
     *
     * @param enable Set to true to enable thermal drift correction.
     */
    void setDataCorrectionDrift(boolean enable) {
        writeFeature(Feature.DATA_CORRECTION_THERMAL_DRIFT, enable ? 1 : 0, 4);
        // The two drift corrections are always written as opposites, so exactly one is on after
        // this call.
        writeFeature(Feature.DATA_CORRECTION_ATHERMAL_DRIFT, !enable ? 1 : 0, 4);
    }

    int getTemperatureDataCorrectionMask() {
        return getFeatureInt(Feature.TEMPERATURE_DATA_CORRECTION_MASK);
    }

    float getEmissivity() {
        // Relative getFloat reads from the buffer's current position, unlike getFeatureInt, which
        // reads at index 0.
        return readFeature(Feature.EMISSIVITY, 4).getFloat();
    }

    int getFilteringLevel0Mask() {
        return getFeatureInt(Feature.FILTERING_LEVEL0_MASK);
    }

    int getFilteringLevel1Mask() {
        return getFeatureInt(Feature.FILTERING_LEVEL1_MASK);
    }

    int getFilteringMask() {
        // Reads the same level-0 mask as getFilteringLevel0Mask.
        return getFeatureInt(Feature.FILTERING_LEVEL0_MASK);
    }

    int getImageFrameHeight() {
        return getFeatureInt(Feature.IMAGE_FRAME_HEIGHT);
    }

    int getAgcHistEqColorsUsed() {
        return getFeatureInt(Feature.AGC_HISTEQ_OUT_COLORS_USED);
    }

    boolean isImageSmoothing() {
        return getFeatureInt(Feature.IMAGE_SMOOTHING) == 1 ;
    }

    ByteBuffer getProcessedData() {
        // The buffer size comes from the camera characteristics, so it has to match what the
        // engine writes for this camera.
        return readFeature(Feature.PROCESSED_DATA, this.camera.characteristics.getProcessedDataSize());
    }

    int getRawImageFrameHeight() {
        return getFeatureInt(Feature.RAW_IMAGE_FRAME_HEIGHT);
    }

    int getRawImageFrameWidth() {
        return getFeatureInt(Feature.RAW_IMAGE_FRAME_WIDTH);
    }

    int getImageFrameWidth() {
        return getFeatureInt(Feature.IMAGE_FRAME_WIDTH);
    }

    void initialize() {
        if (!initialized) {
            // Eight bytes receive the 64-bit native handle written by init.
            ByteBuffer handleOut = SeekUtility.allocateByteBuffer(8);
            int status = init(camera.factorySettings, camera.operatingCharacteristics, handleOut);
            if (status != 0) {
                throw new SeekPipelineException(SeekImageProcessing.class, "Image Processing Init Failed", status);
            }
            // The handle is stored and the flag set only after a zero status, so a failed init
            // leaves the object uninitialized and retryable.
            handle = handleOut.getLong();
            initialized = true;
        }
    }

    static native int init(ByteBuffer factorySettings, ByteBuffer operatingCharacteristics, ByteBuffer handle);

    public static native int seekLoadCalData(long handle, String filepath);

    static native int process(long handle, IntBuffer processingOptions, IntBuffer processingIds, ByteBuffer rawData, ByteBuffer outputImage, ByteBuffer thermographyData, ByteBuffer trueTemperatureData, ByteBuffer pixelTemperatureData);

    static native int setfeature(long handle, int feature, ByteBuffer value, int bytes);

    static native int getfeature(long handle, int feature, ByteBuffer value, int bytes);

    static native int deinit(long handle);
}
