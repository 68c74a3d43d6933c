package com.elbenex.seekware;

import java.io.IOException;

/**
 * Exception carrying an error code reported by the Seek SDK.
 */
public class SeekIOException extends IOException {
  static final String TAG = SeekIOException.class.getSimpleName();
  private ErrorCode errorCode;

  /**
   * Enum constants are the raw codes returned by transports and native calls.
   */
  public enum ErrorCode {
    SUCCESS(0),
    DEVICE_COMMUNICATION(-1),
    INVALID_PARAMETER(-2),
    USB_PERMISSIONS(-3),
    NO_DEVICE(-4),
    DEVICE_NOT_FOUND(-5),
    DEVICE_BUSY(-6),
    TIMEOUT(-7),
    OVERFLOW(-8),
    UNKNOWN_REQUEST(-9),
    INTERRUPTED(-10),
    OUT_OF_MEMORY(-11),
    OTHER(-99),
    CANNOT_PERFORM_REQUEST(-103),
    FLASH_ACCESS_FAILURE(-104),
    IMPLEMENTATION_ERROR(-105),
    REQUEST_PENDING(-106),
    INVALID_FIRMWARE_IMAGE(-107),
    INVALID_KEY(-108),
    SENSOR_COMMUNICATION(-109),
    INVALID_CONTEXT(-200),
    OUT_OF_RANGE(-201),
    ;

    private int value;

    ErrorCode(int value) {
      this.value = value;
    }

    /** checks if integer belongs to the enumeration type. */
    public static boolean contains(int value) {
      return get(value) != null;
    }

    /** gets the enumeration value based on the integer input. */
    public static ErrorCode get(int value) {
      for (ErrorCode cc : ErrorCode.values()) {
        if (cc.value() == value) {
          return cc;
        }
      }
      return null;
    }

    public int value() {
      return value;
    }
  }

  /**
   * Constructor for an exception with an error code.
   * @param message the error message.
   * @param code the error code to describe the response.
   */
  SeekIOException(String message, int code) {
    // Unknown codes still build a readable message, but getErrorCode then returns null.
    super(message + " " + describeErrorCode(code));
    errorCode = ErrorCode.get(code);
  }

  private static String describeErrorCode(int value) {
    ErrorCode code = ErrorCode.get(value);
    if (code != null) {
      String err = SeekUtility.enumNameToString(code.name());
      // Known codes are also logged as errors when the exception is constructed.
      SeekLogger.error(TAG, "Error " + value + ": " + err);
      return err;
    } else {
      return "Unknown Error: " + value;
    }
  }

  /**
   * Retrieve the enumerated type of this exception.
   * @return the requested enumerated exception type.
   */
  public ErrorCode getErrorCode() { return errorCode; }

}
