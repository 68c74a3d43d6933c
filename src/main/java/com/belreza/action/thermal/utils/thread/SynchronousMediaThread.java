/*
 * Deletes app photo or video files that the system gallery no longer lists, on a background
 * thread, and reports how many were removed. Choosing photos or videos sets the type and starts
 * the thread, so each instance runs one sync. Files named in ThermalApplication's inserting videos
 * are kept because RecordVideoThread lists its file there while inserting it into the gallery.
 */
package com.belreza.action.thermal.utils.thread;

import android.os.Build;

import com.belreza.action.thermal.ThermalApplication;
import com.belreza.action.thermal.utils.FileHelper;
import com.belreza.action.thermal.utils.GalleryTools;

import java.io.File;
import java.util.List;

public class SynchronousMediaThread extends Thread {

    public interface SynchronousMediaListener {
        void onSynchronized(int del);
    }

    public static SynchronousMediaThread load() {
        return new SynchronousMediaThread();
    }

    private SynchronousMediaListener listener;
    private int sync_type = -1;

    private SynchronousMediaThread() {
    }

    public void syncPhotoFiles(SynchronousMediaListener listener) {
        sync_type = 1;
        this.listener = listener;
        start();
    }

    public void syncVideoFiles(SynchronousMediaListener listener) {
        sync_type = 2;
        this.listener = listener;
        start();
    }

    @Override
    public void run() {
        // sync_type is still -1 only if the thread was started without either sync method; the
        // listener then gets 0.
        if (sync_type == -1) onSynchronized(0);
        else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            onSynchronized(0);
            return;
        } else {
            List<String> gallery_files = null;
            File[] local_file_objs = null;
            if (sync_type == 1) {
                gallery_files = GalleryTools.getGalleryImageFiles();
                local_file_objs = FileHelper.getPhotoFiles();
            } else {
                gallery_files = GalleryTools.getGalleryVideoFiles();
                local_file_objs = FileHelper.getVideoFiles();
            }
            if (local_file_objs != null && local_file_objs.length > 0) {
                int del_n = 0;
                for (File file : local_file_objs) {
                    // Files are matched to gallery entries by bare file name.
                    if (gallery_files.contains(file.getName())) continue;
                    if (ThermalApplication.getInsertingVideos().contains(file.getName())) continue;
                    // Counted only when the file was removed.
                    if (file.delete()) del_n++;
                }
                onSynchronized(del_n);
            } else onSynchronized(0);
        }
    }

    private void onSynchronized(int del_n) {
        if (listener != null)
            listener.onSynchronized(del_n);
    }

}
