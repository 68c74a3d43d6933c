/*
 * Mirrors the app's files into the MediaStore image and video collections and removes them again,
 * keyed on the file's name. Every call goes through the application context's ContentResolver, so
 * ThermalApplication must already be created. listNames reads back every display name in a
 * collection, which is what callers compare with the local file list.
 */
package com.belreza.action.thermal.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.belreza.action.thermal.ThermalApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The system gallery (MediaStore) entries of the app's photos and videos, found by file name.
 * From API 29 an entry is a copy under Pictures/ or Movies/; below it the entry points at the
 * local file. Deleting removes the entry and the local file.
 */
public class GalleryTools {
    /**
     * Joined to Pictures or Movies in RELATIVE_PATH, giving for example Pictures/Thermal.
     */
    private static final String FOLDER = "Thermal";

    private static ContentResolver getResolver() {
        return ThermalApplication.getContext().getContentResolver();
    }

    public static void insertImage2Gallery(String path) {
        insert(path, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/jpeg", Environment.DIRECTORY_PICTURES);
    }

    public static void insertVideo2Gallery(String path) {
        insert(path, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "video/mp4", Environment.DIRECTORY_MOVIES);
    }

    public static void deleteImageFromGallery(String path) {
        delete(path, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    }

    public static void deleteVideoFromGallery(String path) {
        delete(path, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
    }

    public static List<String> getGalleryImageFiles() {
        return listNames(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    }

    public static List<String> getGalleryVideoFiles() {
        return listNames(MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
    }

    private static void insert(String path, Uri collection, String mimeType, String directory) {
        File file = new File(path);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        // Before Android 10 no copy is made. The entry points at path, so the local file must stay
        // where it is.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.DATA, path);
            getResolver().insert(collection, values);
            return;
        }
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/" + FOLDER);
        Uri uri = getResolver().insert(collection, values);
        // If the provider refuses the entry, nothing is copied and the method simply returns.
        if (uri == null) return;
        try (InputStream in = new FileInputStream(file); OutputStream out = getResolver().openOutputStream(uri)) {
            byte[] buffer = new byte[8192];
            // read returns -1 at end of file, which ends the loop. The 8 KiB buffer keeps memory
            // bounded for large videos.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static void delete(String path, Uri collection) {
        File file = new File(path);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // Before Android 10 the entry is matched on the absolute path it stored.
            getResolver().delete(collection, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        } else {
            // Each entry is deleted through its own item uri, which every MediaStore accepts; a
            // selection on the collection uri is not honoured by all of them.
            try (Cursor cursor = getResolver().query(collection, new String[]{MediaStore.MediaColumns._ID},
                    MediaStore.MediaColumns.DISPLAY_NAME + "=?", new String[]{file.getName()}, null)) {
                // Matching is by display name only, so every entry with that name in the
                // collection is removed, whatever folder it is in.
                while (cursor != null && cursor.moveToNext()) {
                    getResolver().delete(ContentUris.withAppendedId(collection, cursor.getLong(0)), null, null);
                }
            }
        }
        // The local file is deleted on both branches, even when no gallery entry matched.
        file.delete();
    }

    private static List<String> listNames(Uri collection) {
        List<String> names = new ArrayList<>();
        // There is no selection and no sort order, so every display name in the collection is
        // returned in the provider's order, not only the app's own. A null cursor gives an empty
        // list.
        try (Cursor cursor = getResolver().query(collection, new String[]{MediaStore.MediaColumns.DISPLAY_NAME}, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                names.add(cursor.getString(0));
            }
        }
        return names;
    }
}
