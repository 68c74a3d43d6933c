/*
 * Exposes four native methods, each taking a source and destination byte array plus a width and
 * height; the yuvtools native library loads when the class is first initialised.
 */
package com.image.yuvtools;

public class YuvTools {
    static {
        System.loadLibrary("yuvtools");
    }

    public native void ARGB2I420(byte[] src, byte[] dst, int width, int height);

    public native void ARGB2NV21(byte[] src, byte[] dst, int width, int height);

    public native void ARGB2NV12(byte[] src, byte[] dst, int width, int height);

    public native void NV212ARGB(byte[] src, byte[] dst, int width, int height);
}
