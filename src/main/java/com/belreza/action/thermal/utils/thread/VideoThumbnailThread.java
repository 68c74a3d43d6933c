/*
 * Creates a thumbnail of the video at the given path at the requested size on this thread, then
 * posts it to the ImageView's UI thread, so callers must start the thread. The post happens even
 * when the helper returns no bitmap.
 */
package com.belreza.action.thermal.utils.thread;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.belreza.action.thermal.utils.BitmapUtils;

public class VideoThumbnailThread extends Thread{
    private ImageView imageView;
    private String path;
    private Bitmap thumbnailBitmap;
    private int dst_width = 0;
    private int dst_height = 0;
    public VideoThumbnailThread(ImageView imageView, String path, int dst_width, int dst_height)
    {
        this.imageView = imageView;
        this.path = path;
        this.dst_width = dst_width;
        this.dst_height = dst_height;
    }

    @Override
    public void run() {
        super.run();
        thumbnailBitmap = BitmapUtils.getVideoThumbnail(path, dst_width, dst_height);
        imageView.post(new Runnable() {
            @Override
            public void run() {
                imageView.setImageBitmap(thumbnailBitmap);
            }
        });
    }
}
