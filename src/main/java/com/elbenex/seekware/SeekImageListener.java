package com.elbenex.seekware;

/**
 * This interface handles receiving image data.
 */
public interface SeekImageListener {

    /**
     * Handle a received image.
     *
     * @param image Image data to handle/display.
     */
    void onImageSent(SeekImage image);
}
