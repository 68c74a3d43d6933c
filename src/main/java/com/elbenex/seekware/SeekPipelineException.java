package com.elbenex.seekware;

/**
 * An exception thrown for internal pipeline errors.
 */
public class SeekPipelineException extends RuntimeException {
    private ErrorCode errorCode;

    SeekPipelineException(Class source, String message, int status) {
        // For example, status 1104 yields something like "SeekImageProcessing: msg Invalid
        // parameter", and an unlisted status yields "Unknown Error: 9999".
        super(source.getSimpleName() + ": " + message + " " + describeError(status));
        // Null when the status matches no listed code.
        this.errorCode = ErrorCode.get(status);
    }

    private static String describeError(int status) {
        ErrorCode error = ErrorCode.get(status);
        if (error != null) {
            return SeekUtility.enumNameToString(error.name());
        }
        return "Unknown Error: " + status;
    }

    /**
     * Gets the specific error code.
     *
     * @return Error code enum
     */
    public ErrorCode getErrorCode() {
        return errorCode;
    }

    /**
     * Error codes that can be thrown when performing image processing operations.
     */
    public enum ErrorCode {
        // @formatter:off
        SUCCESS(0),
        GENERAL_FAILURE(1100),
        UNIMPLEMENTED(1101),
        DEPRECATED(1102),
        INVALID_CONTEXT(1103),
        INVALID_PARAMETER(1104),
        INVALID_BUFFER_SIZE(1105),
        INVALID_OPERATION(1106),
        UNKNOWN_FEATURE(1107),
        READ_ONLY_FEATURE(1108),
        WRITE_ONLY_FEATURE(1109),
        /**
         * Shares 1109 with WRITE_ONLY_FEATURE. Lookups scan in declaration order, so get(1109)
         * always returns WRITE_ONLY_FEATURE.
         */
        INVALID_RESOURCES(1109),
        FRAME_ALREADY_PROCESSED(1110),
        FRAME_NOT_FULLY_PROCESSED(1111),
        INVALID_ARRAY_LENGTH(1112),
        IPCONFIG_NOT_ENABLED(1113),
        OUT_OF_MEMORY(1200),
        FILE_DOES_NOT_EXIST(1201),
        FILE_ALREADY_EXISTS(1202),
        CANNOT_ACCESS_FILE(1203),
        MEMORY_ALLOCATION(1204),
        GENERAL_ALGORITHM_FAILURE(1300),
        NO_LUT_AVAILABLE(1301),
        DIVIDE_BY_ZERO(1302),
        INITIALIZATION_FAILURE(1400),
        UNKNOWN_FRAME_TYPE(1401),
        DO_NOT_PROCESS(1402),
        INVALID_FRAME(1403),
        INVALID_FACTORY_SETTINGS(1404),
        INVALID_OPERATING_CHARACTERISTICS(1405),
        DATA_NOT_YET_RECEIVED(1406);
        // @formatter:on

        private int code;

        ErrorCode(int code) {
            this.code = code;
        }

        /**
         * Returns whether an int code exists in the framework.
         *
         * @param code Int code to look for
         * @return Boolean status
         */
        public static boolean contains(int code) {
            return get(code) != null;
        }

        public static ErrorCode get(int code) {
            for (ErrorCode error : values()) {
                if (error.value() == code) {
                    return error;
                }
            }
            return null;
        }

        /**
         * Gets the int value of an error code.
         *
         * @return int code
         */
        public int value() {
            return code;
        }
    }
}
