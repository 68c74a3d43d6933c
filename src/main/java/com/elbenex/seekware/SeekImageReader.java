package com.elbenex.seekware;

/**
 * Receives images from a {@link SeekImageSource} without displaying them.
 */
public class SeekImageReader implements SeekImageListener {
    private SeekImageSource source;
    private OnImageAvailableListener outputListener;

    public SeekImageReader() {
        this(null);
    }

    /**
     * With a null source no listener is registered; images arrive only if this reader is
     * registered elsewhere.
     */
    public SeekImageReader(SeekImageSource source) {
        if (source != null) {
            this.source = source;
            source.setListener(this);
        }
    }

    @Override
    public void onImageSent(SeekImage image) {
        // The listener is copied to a local first, so a concurrent setter cannot null it between
        // the check and the call.
        OnImageAvailableListener listener = this.outputListener;
        if (listener != null) {
            listener.onImageAvailable(image);
        }
    }

    public void setOnImageAvailableListener(OnImageAvailableListener listener) {
        this.outputListener = listener;
    }

    /**
     * A listener for when an image is available from the thermal pipeline.
     */
    public interface OnImageAvailableListener {
        void onImageAvailable(SeekImage image);
    }
}
