package com.elbenex.seekware;

/**
 * This handles receiving image data and passing it to a listener.
 */
public abstract class SeekImageSource implements SeekImageListener {
    /**
     * Package-private, so only classes in this package can attach a listener.
     */
    abstract void setListener(SeekImageListener listener);
}
