package com.elbenex.seekware;

import android.graphics.Bitmap;
import android.graphics.Point;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Class for handling the image and its attributes
 */
public class SeekImage {

  ByteBuffer filteredBuffer;
  ByteBuffer colorBuffer;
  ByteBuffer metadataBuffer;

  private Bitmap colorBitmap;
  int colorsUsed;

  SeekCamera camera;
  Thermography thermography;

  /**
   * This constructor is called upon the instantiation of a capture session
   * @param camera the parent camera object
   */
  SeekImage(SeekCamera camera, boolean useFilteredBuffer, boolean computeThermographyData, boolean useColorBuffer) {
    // Buffers are allocated only for the outputs requested; an unrequested buffer stays null and
    // is passed to the pipeline as null.
    this.camera = camera;
    this.thermography = new Thermography(camera, computeThermographyData);
    if (useFilteredBuffer)
      filteredBuffer = SeekUtility.allocateByteBuffer(camera.characteristics.getShortFrameBytes());
    if (useColorBuffer) {
      colorBuffer = SeekUtility.allocateByteBuffer(camera.characteristics.getFloatFrameBytes());
      colorBitmap = Bitmap.createBitmap(camera.characteristics.width, camera.characteristics.height, Bitmap.Config.ARGB_8888);
    }
    // Seven 4-byte slots: min x, min y, max x, max y, then min, max and center temperatures as
    // floats.
    metadataBuffer = SeekUtility.allocateByteBuffer(7 * 4);
  }

  /* ===============================[ Package-Private Methods ]=============================== */

  void clearBuffers() {
    ((Buffer) metadataBuffer).clear();
    if (filteredBuffer != null) { ((Buffer) filteredBuffer).clear(); }
    if (thermography.getBuffer() != null) { ((Buffer) thermography.getBuffer()).clear(); }
    if (colorBuffer != null) { ((Buffer) colorBuffer).clear(); }
  }

  /**
   * Bytes per pixel for each buffer in pipeline order: padded raw, filtered, thermography, color.
   */
  int[] getBytesPerPixel() {
    return new int[] {
      camera.characteristics.getPaddedShortFrameBytes() / camera.characteristics.getPaddedPixelCount(),
      camera.characteristics.getShortFrameBytes() / camera.characteristics.getPixelCount(),
      camera.characteristics.getFrameBytes(thermography.type) / camera.characteristics.getPixelCount(),
      camera.characteristics.getFloatFrameBytes() / camera.characteristics.getPixelCount(),
    };
  }

  /**
   * Does nothing without the color buffer. A new bitmap is made per frame so earlier frames handed
   * to listeners are not overwritten.
   */
  void updateColorBitmap() {
    if (colorBuffer == null) return;
    ((Buffer) colorBuffer).rewind();
    colorBitmap = Bitmap.createBitmap(camera.characteristics.width,
      camera.characteristics.height, Bitmap.Config.ARGB_8888);
    colorBitmap.copyPixelsFromBuffer(colorBuffer);
    int colorMapUsage = camera.imageProcessing.getAgcHistEqColorsUsed();
    // Linear AGC always counts all 256 colors; other modes take the count from the histogram
    // equalization.
    colorsUsed = (camera.agcMode == SeekCamera.AGCMode.LINEAR) ? 256 : colorMapUsage;
    camera.imageProcessing.getProcessedData();
  }

  void updateThermography() {
    if (thermography.getBuffer() != null) {
      // read the max and min points and values.
      Point min = new Point(metadataBuffer.getInt(0), metadataBuffer.getInt(4)); // 0, 1
      Point max = new Point(metadataBuffer.getInt(8), metadataBuffer.getInt(12)); // 2, 3
      SeekUtility.Temperature minValue = new SeekUtility.Temperature(metadataBuffer.getFloat(16)); // 4
      SeekUtility.Temperature maxValue = new SeekUtility.Temperature(metadataBuffer.getFloat(20)); // 5
      SeekUtility.Temperature center = new SeekUtility.Temperature(metadataBuffer.getFloat(24)); // 6
      thermography.setTemperatures(center, minValue, maxValue, min, max);
    }
  }

  /* ============================[ Public Getters ]========================================== */

  /**
   * Access the bitmap that was processed and returned by the camera.
   *
   * @return the bitmap for the most recent frame.
   */
  public Bitmap getColorBitmap() { return colorBitmap; }

  /**
   * Access the most recent amount of colors used.
   *
   * @return the most recent colors used by the processor.
   */
  public int getColorsUsed() { return colorsUsed; }

  /**
   * Filtered Buffer.
   *
   * @return the filtered buffer
   */
  public ByteBuffer getFilteredBuffer() {
    return filteredBuffer;
  }

  /**
   * Thermography object
   *
   * @return the thermography object
   */
  public Thermography getThermography() { return thermography; }

}
