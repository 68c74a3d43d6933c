package com.belreza.action.thermal;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.belreza.action.thermal.bean.XTemperature;
import com.belreza.action.thermal.ui.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

import phone.Phone;

/**
 * The start: Android launches the launcher activity; here Robolectric does, with the phone's part
 * played by the phone stand-in (storage, permissions, the thermal camera plugged in with the scene
 * of -Dseek.scene). Frames flow for -Drun.seconds (default 4), then the screen is written to
 * target/run/home.png and the shown values are printed. With -Dphone.image=<picture file> the user
 * also turns AR on and the phone's back camera sees that picture. Run: see the README.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void run() throws Exception {
        String image = System.getProperty("phone.image");
        Bitmap visible = image == null ? null : BitmapFactory.decodeFile(image);
        Phone.addCameras();
        HomeActivity activity = AppRun.launchStreaming();
        if (visible != null) {
            activity.findViewById(R.id.home_ar).performClick();
            Phone.surface(activity.findViewById(R.id.home_ar_surface_view), true);
        }
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("run.seconds", 4);
        while (System.currentTimeMillis() < end) {
            if (visible != null) Phone.previewImage(visible);
            Phone.waitMain(100);
        }

        View screen = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        File out = new File("target/run/home.png");
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("screenshot: " + out.getAbsolutePath());
        System.out.println("title: " + text(activity, R.id.activity_message));
        int[] labels = {R.id.home_color_temp_1, R.id.home_color_temp_2, R.id.home_color_temp_3, R.id.home_color_temp_4,
                R.id.home_color_temp_5, R.id.home_color_temp_6, R.id.home_color_temp_7, R.id.home_color_temp_8};
        StringBuilder scale = new StringBuilder();
        for (int id : labels) scale.append(text(activity, id)).append(' ');
        System.out.println("scale: " + scale.toString().trim());
        XTemperature temperature = ReflectionHelpers.getField(activity, "mXTemperature");
        System.out.println("max " + temperature.maxTs + " at " + temperature.maxP + ", min " + temperature.minTs
                + " at " + temperature.minP + ", centre " + temperature.centerTs);
    }

    private static String text(HomeActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
