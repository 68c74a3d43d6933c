package com.belreza.action.thermal.utils;

import android.Manifest;

/**
 * The permissions that the app asks for at start, and the request code of that request.
 */
public class Config {
    public static final int PERMISSIONS_CODE = 1001;

    public static final String[] permissions = {
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };
}
