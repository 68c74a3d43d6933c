/*
 * Turns raw frames from a FrameStreamer into processed SeekImage data and relays it to listeners.
 * onRawImageReady copies each frame into a reusable buffer and hands it to the camera's image
 * processing. It passes two int tables along with it: bytes per pixel and pixel count per buffer.
 * Processed frames update thermography and the colour bitmap, then go to every listener. Frames
 * the pipeline declines are counted as skipped.
 */
package com.elbenex.seekware;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.Arrays;
import java.util.HashSet;

class SeekCameraCaptureSession implements FrameStreamer.FrameListener {

  /**
   * A HashSet, so a listener passed twice is registered once, and notification order is not fixed.
   */
  private HashSet<SeekImageListener> listeners;
  private SeekCamera camera;
  private ByteBuffer rawBuffer;
  private SeekImage image;
  private boolean useFilteredBuffer;
  private boolean useColorBuffer;
  private boolean computeThermography;

  private IntBuffer imageInfo;
  private IntBuffer configBuffer;
  public static String TAG = "SeekCaptureSession";

  int skippedCount;
  int sentCount;

  /**
   * Capture Session constructor
   *
   * @param camera reference to the SeekCamera object
   * @param listener the listener for the session to relay SeekImage data to the client
   */
  SeekCameraCaptureSession(SeekCamera camera, SeekImageListener... listener) {
    // Defaults: no filtered output, thermography computed, colour output on.
    this(camera, false, true, true, listener);
  }

  SeekCameraCaptureSession(SeekCamera camera, boolean useFilteredBuffer, boolean computeThermographyData, boolean useColorBuffer, SeekImageListener... listener) {
    listeners = new HashSet<>();
    skippedCount = 0;
    sentCount = 0;
    // =============== BUILD CONFIG ===============
    this.camera = camera;
    this.useFilteredBuffer = useFilteredBuffer;
    this.useColorBuffer = useColorBuffer;
    this.computeThermography = computeThermographyData;
    listeners.addAll(Arrays.asList(listener));
    prepareImage();

    // Holds one pixel count per buffer, in the same order as imageInfo's bytes-per-pixel entries.
    // The padded count comes first, for the raw frame, then the plain count for the filtered,
    // thermography and colour buffers.
    configBuffer = SeekUtility.allocateIntBuffer(4 * 4);
    configBuffer.put(camera.characteristics.getPaddedPixelCount());
    int pixelCount = camera.characteristics.getPixelCount();
    configBuffer.put(pixelCount);
    configBuffer.put(pixelCount);
    configBuffer.put(pixelCount);
    rawBuffer = SeekUtility.allocateByteBuffer(camera.characteristics.getPaddedShortFrameBytes());
  }

  /**
   * Rebuilds the image and its per-buffer bytes-per-pixel table and resets the frame counters; imageInfo is
   * reused after clearing rather than reallocated.
   */
  void prepareImage() {
    skippedCount = 0;
    sentCount = 0;
    // The new image allocates only the outputs its three flags enable.
    image = new SeekImage(camera, useFilteredBuffer, computeThermography, useColorBuffer);
    int[] bytesPerPixel = image.getBytesPerPixel();
    if (imageInfo != null) {
      ((Buffer) imageInfo).clear();
    } else {
      imageInfo = SeekUtility.allocateIntBuffer(4 * 4);
    }
    // Each entry is bytes per pixel for one buffer, in the order getBytesPerPixel returns them.
    for (int bytes : bytesPerPixel) {
      imageInfo.put(bytes);
    }
  }

  @Override
  public void onRawImageReady(byte[] raw) {
    image.clearBuffers();
    ((Buffer) rawBuffer).clear();
    // After clear(), remaining() is the full capacity, so exactly getPaddedShortFrameBytes() bytes
    // are copied from the start of raw. A shorter array makes put throw IndexOutOfBoundsException,
    // and extra bytes are ignored.
    int length = rawBuffer.remaining();
    rawBuffer.put(raw, 0, length);

    // Outputs switched off in the SeekImage (filtered, thermography, colour) arrive here as null
    // buffers; the metadata buffer is always allocated.
    int result = camera.imageProcessing.processBuffers(
      imageInfo, configBuffer, rawBuffer, image.filteredBuffer, image.getThermography().getBuffer(), image.colorBuffer, image.metadataBuffer);
    if (result == SeekPipelineException.ErrorCode.DO_NOT_PROCESS.value()) {
      SeekLogger.verbose(TAG, camera.context.getString(R.string.do_not_process));
      skippedCount++;
      return;
    } else if (result == SeekPipelineException.ErrorCode.SUCCESS.value()) {
      image.updateThermography();
      image.updateColorBitmap();
      sentCount++;
      // Each listener gets the same SeekImage object, whose buffers are cleared and refilled on
      // the next frame.
      for (SeekImageListener listener : listeners) {
        listener.onImageSent(image);
      }
    } else {
      // Any other result code is wrapped in an exception only to print its stack trace. It is not
      // rethrown, no listener is called, and neither counter changes.
      try {
        throw new SeekPipelineException(this.getClass(), camera.context.getString(R.string.process_failed), result);
      } catch (SeekPipelineException e) {
        e.printStackTrace();
      }
    }
  }

}
