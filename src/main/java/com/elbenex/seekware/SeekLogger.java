package com.elbenex.seekware;

import android.util.Log;

/**
 * Logging class which can be used in the place of {@link Log}.
 */
public class SeekLogger {
    public static final int NONE = 0;
    public static final int VERBOSE = 1;
    public static final int DEBUG = 16;
    public static final int INFO = 0x100;
    public static final int WARN = 0x1000;
    public static final int ERROR = 0x10000;
    /**
     * Each level has its own bit, so ALL is 0x11111 and levels combine with OR.
     */
    public static final int ALL = ERROR | WARN | INFO | DEBUG | VERBOSE;
    /**
     * By default every level but VERBOSE is logged.
     */
    private static int filter = ALL & ~VERBOSE;
    private static String tagFilter = "";

    private SeekLogger() {
    }

    private static boolean matchesTag(String tag) {
        // Each filter tag ends with a newline, so only a whole tag matches. An empty filter admits
        // every tag.
        return tagFilter.equals("") || ("\n" + tagFilter).contains("\n" + tag + "\n");
    }

    /**
     * Adds tags to filter.
     *
     * @param tags List of tags to log
     */
    public static void addTagFilters(String... tags) {
        StringBuilder tagBuilder = new StringBuilder();
        for (String str : tags) {
            tagBuilder.append(str).append('\n');
        }
        // Each tag is followed by a newline, and repeated calls accumulate until
        // clearTagFilters().
        tagFilter += tagBuilder.toString();
    }

    /**
     * Clears all tags to filter.
     */
    public static void clearTagFilters() {
        tagFilter = "";
    }

    /**
     * Sends a debug log message.
     *
     * @param tag Tag for logging
     * @param msg Log message
     */
    public static void debug(String tag, String msg) {
        if ((filter & DEBUG) == DEBUG && matchesTag(tag)) {
            Log.d(tag, msg);
        }
    }

    /**
     * Sends an error log message.
     *
     * @param tag Tag for logging
     * @param msg Log message
     */
    public static void error(String tag, String msg) {
        if ((filter & ERROR) == ERROR && matchesTag(tag)) {
            Log.e(tag, msg);
        }
    }

    /**
     * Sends an info log message.
     *
     * @param tag Tag for logging
     * @param msg Log message
     */
    public static void info(String tag, String msg) {
        if ((filter & INFO) == INFO && matchesTag(tag)) {
            Log.i(tag, msg);
        }
    }

    /**
     * Sets the filter on which log levels to write to Logcat
     *
     * @param filter filter on log levels
     */
    public static void setFilter(int filter) {
        SeekLogger.filter = filter;
    }

    /**
     * Sends a verbose log message.
     *
     * @param tag Tag for logging
     * @param msg Log message
     */
    public static void verbose(String tag, String msg) {
        if ((filter & VERBOSE) == VERBOSE && matchesTag(tag)) {
            Log.v(tag, msg);
        }
    }

    /**
     * Sends a warn log message.
     *
     * @param tag Tag for logging
     * @param msg Log message
     */
    public static void warn(String tag, String msg) {
        if ((filter & WARN) == WARN && matchesTag(tag)) {
            Log.w(tag, msg);
        }
    }
}
