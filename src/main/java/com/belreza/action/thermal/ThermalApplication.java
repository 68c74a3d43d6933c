/*
 * The app object: it starts DialogX, keeps the application context for the static helpers, and
 * holds the names of the videos being inserted into the gallery, shared between the recording
 * and the sync threads.
 */
package com.belreza.action.thermal;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.kongzue.dialogx.DialogX;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ThermalApplication extends Application {
    private static ThermalApplication instance;
    private static final List<String> insertingVideos = Collections.synchronizedList(new ArrayList<>());

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        DialogX.init(this);
    }

    public static Context getContext() {
        return instance;
    }

    /**
     * Debug logging follows the build's debuggable flag.
     */
    public static boolean isDebug() {
        return instance != null && (instance.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static List<String> getInsertingVideos() {
        return insertingVideos;
    }
}
