/*
 * Abstract base for a camera link, whose kind is reported as SPI or USB. Subclasses supply
 * opening, running, sleeping and closing, shutter triggering, frame reads, firmware queries, flash
 * access and reboot, each returning an int status. Defaults here report SUCCESS for shutter
 * suspend and resume, and zero extra bytes and zero orientation.
 */
package com.elbenex.seekware;

abstract class SeekCameraConnection {
  enum FirmwareInfo{
    /**
     * Ids run 0 through 24 in declaration order, so value() equals ordinal().
     */
    FIRMWARE_VERSION((short)0),
    BOOTLOADER_VERSION((short)1),
    IMAGE_INFO((short)2),
    IMAGE0_HEADER((short)3),
    IMAGE1_HEADER((short)4),
    IMAGE2_HEADER((short)5),
    IMAGE0_VALID((short)6),
    IMAGE1_VALID((short)7),
    IMAGE2_VALID((short)8),
    DIAGNOSTIC_RESULTS((short)9),
    BOOTLOADER_DATA((short)10),
    SYSTEM_TIME((short)11),
    ERROR_COUNTS((short)12),
    DEBUG_LOG_LENGTH((short)13),
    DEBUG_LOG((short)14),
    TEST_COUNTER_STATS((short)15),
    HARDWARE_REVISION((short)16),
    USB_MODE((short)17),
    USB_MAX_BULK_PACKET((short)18),
    FPA_REVISION((short)19),
    FIRMWARE_DESCRIPTION((short)20),
    OPERATING_CHARACTERISTICS((short)21),
    FIRMWARE_HW_TEST_DATA((short)22),
    DEVICE_IDENTIFICATION((short)23),
    LAST((short)24);

    private short id;

    FirmwareInfo(short c) {
      this.id = c;
    }

    public short value() {
      return this.id;
    }

  }

  enum Type {
    SPI,
    USB,
  }

  interface MemoryAccessListener {
    /**
     * Reports progress as a percent for the flash region being accessed.
     */
    void onMemoryAccessUpdate(SeekCamera.MemoryRegion region, int percent);
  }

  protected SeekCamera seekCamera;

  /**
   * Null until setMemoryAccessListener is called.
   */
  MemoryAccessListener memoryAccessListener;

  int getExtraBytes() {
    return 0;
  }

  abstract int open();
  abstract int run();
  abstract int sleep();
  abstract int close();
  abstract int triggerShutter();

  /**
   * The default uses SeekIOException's SUCCESS code, so status ints share that enum's values.
   */
  int suspendShutter() {
    return SeekIOException.ErrorCode.SUCCESS.value(); // default to SUCCESS
  }

  int resumeShutter() {
    return SeekIOException.ErrorCode.SUCCESS.value(); // default to SUCCESS
  }

  /**
   * Fills the caller's array with one frame and returns a status code.
   */
  abstract int getFrame(byte[] data);

  abstract int getFirmwareInfo(FirmwareInfo infoType, byte[] info);

  abstract int flashRead(SeekCamera.MemoryRegion rgn, int offset, byte[] buffer);
  abstract int flashWrite(SeekCamera.MemoryRegion rgn, int offset, byte[] buffer);

  abstract int getOperatingCharacteristics(byte[] buffer);

  abstract int getFactorySettings(byte[] data);
  abstract Type getType();

  int getSensorOrientation() { return 0; }

  abstract String getChipId();

  abstract int reboot(int rebootMode);

  SeekCameraConnection(SeekCamera camera) {
    this.seekCamera = camera;
  }

  void setMemoryAccessListener(MemoryAccessListener callback) { memoryAccessListener = callback; }

}
