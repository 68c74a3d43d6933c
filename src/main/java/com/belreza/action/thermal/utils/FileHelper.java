/*
 * Keeps photos as JPEG and videos as MP4, each type in its own folder under the app's external
 * files directory, and creates the folder on first use. New files get a SeekUtility name, plus a
 * numeric suffix when that name is taken. Listings hold only regular files, with the newest first.
 */
package com.belreza.action.thermal.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import com.belreza.action.thermal.ThermalApplication;
import com.elbenex.seekware.SeekUtility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * The app's photo and video folders (in its external files), new unique file names in them and
 * their contents, newest first.
 */
public class FileHelper {

    private static File getFolder(Context context, String type) {
        File dir = context.getExternalFilesDir(type);
        // getExternalFilesDir can return null when shared storage is unavailable. The null is
        // passed on, and listFiles turns it into an empty array.
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /* 时间命名, 同一秒内的重名加序号 */
    private static File newFile(File dir, String extension) {
        String name = SeekUtility.generateFilename();
        File file = new File(dir, name + extension);
        // Example: if name.jpg exists, the loop tries name_1.jpg and then name_2.jpg, and stops at
        // the first free one. Nothing is created on disk here; the caller's write creates the
        // file.
        for (int i = 1; file.exists(); i++) {
            file = new File(dir, name + "_" + i + extension);
        }
        return file;
    }

    private static File[] listFiles(File dir) {
        File[] files = dir == null ? null : dir.listFiles(File::isFile);
        if (files == null) {
            return new File[0];
        }
        // Sorts by lastModified with the newest first. Equal times fall back to the name in
        // descending order, so the order is stable.
        Arrays.sort(files, (a, b) -> a.lastModified() != b.lastModified()
                ? Long.compare(b.lastModified(), a.lastModified()) : b.getName().compareTo(a.getName()));
        return files;
    }

    /**
     * Saves the bitmap as a JPEG in the photo folder.
     *
     * @return the file's path, or null when nothing was saved
     */
    public static String saveBitmap(Context context, Bitmap bitmap) {
        if (bitmap == null) return null;
        File file = newFile(getFolder(context, Environment.DIRECTORY_PICTURES), ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // JPEG quality 100 is the highest the encoder accepts. The file is created when the
            // stream opens.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            return file.getPath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static File createVideoFile() {
        return newFile(getFolder(ThermalApplication.getContext(), Environment.DIRECTORY_MOVIES), ".mp4");
    }

    public static File[] getPhotoFiles() {
        return listFiles(getFolder(ThermalApplication.getContext(), Environment.DIRECTORY_PICTURES));
    }

    public static File[] getVideoFiles() {
        return listFiles(getFolder(ThermalApplication.getContext(), Environment.DIRECTORY_MOVIES));
    }
}
