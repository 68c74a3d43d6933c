package com.elbenex.seekware;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Locale;

class SeekUSB extends SeekCameraConnection {
    final static int VENDOR_ID_SEEK = 10397;
    private static final int CHIP_ID_SIZE = 12;
    private static final int INIT_FRAME_TYPE_INDEX = 20;
    final static String TAG = SeekUSB.class.getSimpleName();
    private static final int USB_SENSOR_ORIENTATION = 180;

    static {
        // Runs once at class initialization, before any native method can be called. If the
        // library is missing, the class fails to load with UnsatisfiedLinkError.
        System.loadLibrary("seekusb");
    }

    private long context;

    /**
     * Instantiate a new USB connection.
     *
     * @param usbManager the system USB manager
     * @param usbDevice  the USB device to connect to
     */
    SeekUSB(SeekCamera seekCamera, UsbManager usbManager, UsbDevice usbDevice) {
        super(seekCamera);
        // The native init result is discarded here.
        init(usbManager, usbDevice);
    }

    @Override
    synchronized native int close();

    /**
     * Release the native resources of this connection.
     */
    @Override
    protected void finalize() {
        // Native cleanup is tied to garbage collection, so its timing is not deterministic.
        // Calling close does not by itself release what deinit releases.
        deinit();
    }

    @Override
    synchronized int flashRead(SeekCamera.MemoryRegion r, int address, byte[] buf) {
        // USB connections never support flash reads and always report CANNOT_PERFORM_REQUEST.
        return SeekIOException.ErrorCode.CANNOT_PERFORM_REQUEST.value();
    }

    /**
     * Write a section of memory.
     *
     * @param r       the memory region to which to write
     * @param address the address at which to write
     * @param data    the data to write in this call
     * @return the result of the native write
     * @see SeekIOException.ErrorCode
     */
    @Override
    public synchronized int flashWrite(SeekCamera.MemoryRegion r, int address, byte[] data) {
        // The region is passed to native code by ordinal, so reordering MemoryRegion constants
        // changes which region is written.
        return flashWrite(r.ordinal(), address, data, this.memoryAccessListener);
    }

    /**
     * Fetches the 12-byte chip ID and assembles its even-indexed bytes,
     * from the last to the first, into a hexadecimal string.
     *
     * @return the 12 character hexadecimal chip id, or question marks on failure
     */
    @Override
    synchronized String getChipId() {
        byte[] chipId = new byte[CHIP_ID_SIZE];
        // Any negative native result counts as failure; zero and positive results are treated as
        // success.
        if (getChipId(chipId) < 0) {
            return "????????????";
        }
        // Only the even indices 10, 8, 6, 4, 2, 0 are used, in that order. For example, bytes
        // 0x01,_,0x02,_,0x03,_,0x04,_,0x05,_,0x06,_ give "060504030201". %02X pads each byte to
        // two digits, so the result is always 12 characters, matching the placeholder on failure.
        return String.format(Locale.US, "%02X", chipId[10]) +
               String.format(Locale.US, "%02X", chipId[8]) +
               String.format(Locale.US, "%02X", chipId[6]) +
               String.format(Locale.US, "%02X", chipId[4]) +
               String.format(Locale.US, "%02X", chipId[2]) +
               String.format(Locale.US, "%02X", chipId[0]);
    }

    @Override
    synchronized native int getFactorySettings(byte[] buffer);

    /**
     * Retrieve information about the firmware of the thermal camera.
     *
     * @param request the specific information to be fetched in this request
     * @param buf     the buffer to place the contents
     * @return the length of the firmware information or an error code
     * @see SeekIOException.ErrorCode
     * @see SeekCameraConnection.FirmwareInfo
     */
    @Override
    synchronized int getFirmwareInfo(SeekCameraConnection.FirmwareInfo request, byte[] buf) {
        return getFirmwareInfo(request.value(), buf);
    }

    @Override
    synchronized native int getFrame(byte[] buf);

    /**
     * Read the operating characteristics of the device.
     *
     * @param buf this is filled with the operating characteristics
     * @return a positive value on success (the length of the operating characteristics)
     * and negative on failure (an error code)
     */
    @Override
    synchronized int getOperatingCharacteristics(byte[] buf) {
        // Operating characteristics are fetched as one kind of firmware info request.
        return getFirmwareInfo(SeekCameraConnection.FirmwareInfo.OPERATING_CHARACTERISTICS, buf);
    }

    @Override
    int getSensorOrientation() {
        // Fixed for every USB device, independent of the connected hardware.
        return USB_SENSOR_ORIENTATION;
    }

    @Override
    SeekCameraConnection.Type getType() {
        return SeekCameraConnection.Type.USB;
    }

    @Override
    synchronized native int open();

    @Override
    synchronized native int reboot(int modeBits);

    @Override
    synchronized int resumeShutter() {
        // Shutter control goes through the generic peripheral command path, using a target and
        // command pair.
        return peripheralControl(PeripheralTarget.SHUTTER.value, PeripheralCommand.RESUME.value);
    }

    /**
     * Set the image processing and operating modes, then grab init frames
     * until the image processing reports success.
     */
    @Override
    synchronized int run() {
        SeekLogger.debug(TAG, seekCamera.context.getString(R.string.setting_ip_mode));
        // The IP mode is set before the op mode. If it fails, the device is never switched to RUN.
        int result = setIPMode(IpMode.CSATIME);
        if (result < 0) {
            SeekLogger.error(TAG, seekCamera.context.getString(R.string.set_ip_mode_failed));
            return result;
        }
        SeekLogger.debug(TAG, seekCamera.context.getString(R.string.setting_op_mode));
        result = setOpMode(OpMode.RUN);
        if (result < 0) {
            SeekLogger.error(TAG, seekCamera.context.getString(R.string.set_op_mode_failed));
            return result;
        }
        final int length = seekCamera.characteristics.getPaddedShortFrameBytes();
        byte[] outBuf = new byte[length];

        ByteBuffer byteBuf = SeekUtility.allocateByteBuffer(length);
        int i = 0;
        long start = System.currentTimeMillis();
        // Grabs frames until image processing reports SUCCESS. There is no iteration cap or
        // timeout, so a device that never yields a successful init frame keeps this loop, and the
        // monitor of this connection, held indefinitely. Only a negative getFrame result ends the
        // loop early.
        do {
            i++;
            SeekLogger.debug(TAG, "Grabbing init frame " + i);
            long frameStart = System.currentTimeMillis();
            result = getFrame(outBuf);
            // The frame type byte is logged before the result is checked, so on a failed read it
            // shows whatever the buffer held from the previous iteration, or zero on the first.
            SeekLogger.debug(TAG, seekCamera.context.getString(R.string.init_frame) + " " + i + " " + seekCamera.context.getString(R.string.type) + ": " + outBuf[INIT_FRAME_TYPE_INDEX]);
            if (result < 0) {
                SeekLogger.error(TAG, seekCamera.context.getString(R.string.init_frame) + " " + i + " " + seekCamera.context.getString(R.string.failed) + ": " + result);
                return result;
            }
            ((Buffer) byteBuf).clear();
            byteBuf.put(outBuf);
            result = seekCamera.imageProcessing.processImage(byteBuf);
            SeekLogger.debug(TAG, seekCamera.context.getString(R.string.ip_status) + " " + result);
            long end = System.currentTimeMillis();
            SeekLogger.debug(TAG, seekCamera.context.getString(R.string.init_frame) + " " + i + " " + seekCamera.context.getString(R.string.time) + ": " + (end - frameStart));
        } while (result != SeekIOException.ErrorCode.SUCCESS.value());
        long end = System.currentTimeMillis();
        SeekLogger.debug(TAG, "Total Init Frame Time: " + (end - start));
        return SeekIOException.ErrorCode.SUCCESS.value();
    }

    @Override
    synchronized int sleep() {
        return setOpMode(OpMode.SLEEP);
    }

    @Override
    synchronized int suspendShutter() {
        return peripheralControl(PeripheralTarget.SHUTTER.value, PeripheralCommand.SUSPEND.value);
    }

    @Override
    synchronized int triggerShutter() {
        return peripheralControl(PeripheralTarget.SHUTTER.value, PeripheralCommand.TRIGGER.value);
    }

    private native void deinit();

    private native int flashWrite(int r, int address, byte[] data, MemoryAccessListener listener);

    private native int getChipId(byte[] buf);

    private native int getFirmwareInfo(int request, byte[] buf);

    private native int getIpMode(IpMode mode);

    private native int getOpMode(OpMode mode);

    private native long init(UsbManager usbManager, UsbDevice usbDevice);

    private native int peripheralControl(short peripheral, short command);

    private synchronized int setIPMode(IpMode mode) {
        return setIpMode(mode.value());
    }

    private native int setIpMode(short mode);

    private synchronized int setOpMode(OpMode mode) {
        return setOpMode(mode.value());
    }

    private native int setOpMode(short mode);

    /**
     * The short values are passed directly to native code, so each constant must keep its number.
     * Renaming or reordering constants is harmless; changing a value is not.
     */
    enum IpMode {
        CSA((short) 0),
        USA((short) 1),
        D4A((short) 2),
        RAW((short) 3),
        TEST((short) 4),
        CHOP1((short) 5),
        CHOP2((short) 6),
        BWTEST((short) 7),
        CSATIME((short) 8),
        EIGHTK((short) 9);

        private short value;

        IpMode(short value) {
            this.value = value;
        }

        public short value() {
            return value;
        }
    }


    /**
     * SLEEP is 0 and RUN is 1, as sent to native setOpMode.
     */
    enum OpMode {
        SLEEP((short) 0),
        RUN((short) 1);

        private short value;

        OpMode(short value) {
            this.value = value;
        }

        public short value() {
            return value;
        }
    }

    /**
     * The peripheral represents the actual peripheral to be manipulated: either the fixed shutter or the timestamp.
     */
    enum PeripheralTarget {
        TIMESTAMP((short) 250),
        SHUTTER((short) 255);

        private short value;

        PeripheralTarget(short value) {
            this.value = value;
        }

        public short value() {
            return value;
        }
    }

    /**
     * The command represents the possible operations available to the device.
     */
    enum PeripheralCommand {
        TRIGGER((short) 249),
        RESUME((short) 252),
        SUSPEND((short) 253),
        CLOSE((short) 254),
        OPEN((short) 255);

        private short value;

        PeripheralCommand(short value) {
            this.value = value;
        }

        public short value() {
            return value;
        }
    }
}
