/*
 * Talks to the camera over SPI through the native seekspi library and adjusts image processing
 * around frame reads. triggerShutter does not touch hardware; it only resets a counter, so the
 * next four getFrame calls each turn on scene-based flat-field control and read one frame without
 * retry. Later reads turn that control off and retry. run must load the calibration data before it
 * sets the distortion. Flash reads, reboot and sleep return CANNOT_PERFORM_REQUEST, and flash
 * writes succeed only for NEW_IMAGE.
 */
package com.elbenex.seekware;

/**
 * Camera connection over SPI, backed by a native library.
 */
class SeekSPI extends SeekCameraConnection {
    static {
        System.loadLibrary("seekspi");
    }

    /**
     * Starts at 5, above the threshold of 4, so flat-field control stays off until triggerShutter
     * resets this to 0.
     */
    private int flatFieldFrameCount = 5;
    private int retryCount = 0;

    /**
     * Flash region addresses used when writing to the camera's flash.
     */
    private enum FlashRegion {
        // @formatter:off
        BOOTLOADER(0x0),
        IMAGE1(0x4000),
        IMAGE2(0x6000),
        TABLE1(0x8000);
        // @formatter:on
        private int address;

        FlashRegion(int address) {
            this.address = address;
        }
    }

    SeekSPI(SeekCamera seekCamera) {
        super(seekCamera);
    }

    /* --- NATIVE CALLS --- */

    private native int flashWrite(int flashAddrRegion, int flashWriteOffset, byte[] writeBuffer, MemoryAccessListener writeListener);

    private native int getFirmwareInfo(int info, byte[] output);

    private native int getFrame(byte[] output, short timeout);

    /* --- INTERFACE IMPLEMENTATION --- */

    @Override
    native int close();

    @Override
    int flashRead(SeekCamera.MemoryRegion region, int offset, byte[] buffer) {
        // Cannot read for SPI
        return SeekIOException.ErrorCode.CANNOT_PERFORM_REQUEST.value();
    }

    @Override
    int flashWrite(SeekCamera.MemoryRegion region, int offset, byte[] buffer) {
        switch (region) {
            case NEW_IMAGE:
                // NEW_IMAGE is written at the IMAGE1 address 0x4000, with the connection's
                // memoryAccessListener passed to the native write.
                return flashWrite(FlashRegion.IMAGE1.address, offset, buffer, memoryAccessListener);
        }
        return SeekIOException.ErrorCode.CANNOT_PERFORM_REQUEST.value();
    }

    @Override
    public native String getChipId();

    @Override
    int getExtraBytes() {
        return 16;
    }

    @Override
    native int getFactorySettings(byte[] output);

    @Override
    int getFirmwareInfo(FirmwareInfo info, byte[] output) {
        return getFirmwareInfo(info.value(), output);
    }

    @Override
    int getFrame(byte[] output) {
        int errorCode;
        if (flatFieldFrameCount < 4) {
            flatFieldFrameCount++;
            seekCamera.imageProcessing.setSbnucFlatFieldControl(true);
        } else {
            seekCamera.imageProcessing.setSbnucFlatFieldControl(false);
            // retryCount starts again for each frame: up to five reads here, and one more below when
            // all five ask for a retry.
            retryCount = 0;
            while (retryCount < 5) {
                errorCode = getFrame(output, (short) 3);
                retryCount++;
                // A code at or below the SUCCESS value ends the loop. Only codes above it cause
                // another attempt.
                if (errorCode <= SeekIOException.ErrorCode.SUCCESS.value()) {
                    return errorCode;
                }
            }
        }
        // Reached in the flat-field phase as the single read, or after five reads that all asked
        // for a retry.
        errorCode = getFrame(output, (short) 3);
        retryCount++;
        return errorCode;
    }

    @Override
    native int getOperatingCharacteristics(byte[] output);

    @Override
    Type getType() {
        return Type.SPI;
    }

    @Override
    native int open();

    @Override
    int reboot(int reason) {
        // Cannot reboot SPI
        return SeekIOException.ErrorCode.CANNOT_PERFORM_REQUEST.value();
    }

    @Override
    int run() {
        // Passing false turns thermal drift correction off and athermal drift correction on.
        seekCamera.imageProcessing.setDataCorrectionDrift(false);
        // The chip id string is passed as the calibration file path. On failure this returns early
        // and the distortion settings are never written.
        int errorCode = seekCamera.imageProcessing.loadCalData(getChipId());
        if (errorCode != SeekIOException.ErrorCode.SUCCESS.value()) {
            return errorCode;
        }
        // Distortion is disabled, but the scale and the offsets are still written to the engine.
        seekCamera.imageProcessing.setDistortion(false, 0.85f, 0.5f, 0.5f);
        return SeekIOException.ErrorCode.SUCCESS.value();
    }

    @Override
    int sleep() {
        // Cannot sleep SPI
        return SeekIOException.ErrorCode.CANNOT_PERFORM_REQUEST.value();
    }

    @Override
    int triggerShutter() {
        flatFieldFrameCount = 0;
        return SeekIOException.ErrorCode.SUCCESS.value();
    }
}
