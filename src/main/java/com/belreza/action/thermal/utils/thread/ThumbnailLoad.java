/*
 * Loads an image file into a bitmap on a shared cached thread pool and sets it on an ImageView.
 * The pool is created on the first load call.
 */
package com.belreza.action.thermal.utils.thread;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.belreza.action.thermal.utils.BitmapUtils;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThumbnailLoad extends Thread{
    private File mFile;
    private ImageView mImage;
    private static ExecutorService sExecutorService = null;


    public static void load(File file, ImageView image) {
        if (sExecutorService == null)
            sExecutorService = Executors.newCachedThreadPool();
        ThumbnailLoad task = new ThumbnailLoad();
        task.mFile = file;
        task.mImage = image;
        sExecutorService.execute(task);
    }

    @Override
    public void run() {
        super.run();
        if(mFile != null && mFile.exists()) {
            Bitmap bitmap = BitmapUtils.loadFileBitmap(mFile);
            if(mImage != null)
                mImage.post(()->{mImage.setImageBitmap(bitmap);});
        }
    }
}
