package com.belreza.action.thermal;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.widget.ImageView;

import com.belreza.action.thermal.ui.HomeActivity;
import com.belreza.action.thermal.utils.Config;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import phone.Phone;

/**
 * Runs the app as a user does: HomeActivity launched from the launcher intent on a set-up phone,
 * optionally with the thermal camera plugged in and streaming a given scene.
 */
public class AppRun {
    private static ActivityController<HomeActivity> controller;

    /** The scene the stand-in camera sees from its next open, as lines of the scene file. */
    public static void scene(String... lines) {
        try {
            File file = File.createTempFile("scene", ".txt");
            file.deleteOnExit();
            try (FileWriter writer = new FileWriter(file)) {
                writer.write(String.join("\n", lines));
            }
            System.setProperty("seek.scene", file.getPath());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static HomeActivity launch() {
        Application app = RuntimeEnvironment.getApplication();
        Phone.setUp(Config.permissions);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(HomeActivity.class, launcher).setup();
        return controller.get();
    }

    /** Launches with the camera plugged in, and waits for the first frame on screen. */
    public static HomeActivity launchStreaming() {
        HomeActivity activity = launch();
        Phone.plugThermalCamera(activity);
        ImageView thermal = activity.findViewById(R.id.thermal_view);
        waitUntil(() -> thermal.getDrawable() != null, 10000);
        return activity;
    }

    /** Runs the main looper until the condition holds; fails after timeoutMs. */
    public static void waitUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Phone.waitMain(50);
        }
    }

    /** Leaves the app as the system does (stop, destroy), which releases the camera. */
    public static void close() {
        if (controller != null) {
            controller.pause().stop().destroy();
            Phone.idle();
            controller = null;
        }
        System.clearProperty("seek.scene");
    }
}
