/*
 * Checks the photo button end to end. With no thermal camera it only warns and saves nothing. Once
 * the camera is plugged in and a frame is on screen, one click saves a single JPEG of the whole
 * image layout, adds one matching gallery entry, and the saved picture has real contrast.
 */
package com.belreza.action.thermal.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;

import com.belreza.action.thermal.AppRun;
import com.belreza.action.thermal.R;
import com.belreza.action.thermal.utils.FileHelper;
import com.belreza.action.thermal.utils.GalleryTools;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Collections;

import phone.Phone;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityPhotoTest {

    @After
    public void tearDown() {
        AppRun.close();
    }

    @Test
    public void photoButtonSavesTheImageLayoutToAFileAndTheGallery() {
        AppRun.scene("background 20", "rect 40 40 120 80 45");
        HomeActivity activity = AppRun.launch();
        View button = activity.findViewById(R.id.home_take_photo);

        button.performClick();
        // With no camera yet, there is only the unavailable toast, and the photo folder stays
        // empty.
        assertEquals(activity.getString(R.string.toast_device_unavailable_error_1), ShadowToast.getTextOfLatestToast());
        assertEquals(0, FileHelper.getPhotoFiles().length);

        Phone.plugThermalCamera(activity);
        // Waiting for the first drawable ensures a frame is on screen before the photo is taken.
        AppRun.waitUntil(() -> ((ImageView) activity.findViewById(R.id.thermal_view)).getDrawable() != null, 10000);
        button.performClick();

        assertEquals(activity.getString(R.string.toast_take_photo_success), ShadowToast.getTextOfLatestToast());
        File[] photos = FileHelper.getPhotoFiles();
        assertEquals(1, photos.length);
        // The gallery lists exactly the saved file's name, so one entry was added under that same
        // display name.
        assertEquals(Collections.singletonList(photos[0].getName()), GalleryTools.getGalleryImageFiles());
        View layout = activity.findViewById(R.id.home_image_layout);
        Bitmap saved = BitmapFactory.decodeFile(photos[0].getPath());
        // The photo has the size of home_image_layout, so it captures that whole layout rather
        // than the camera bitmap alone.
        assertEquals(layout.getWidth(), saved.getWidth());
        assertEquals(layout.getHeight(), saved.getHeight());
        int min = 255, max = 0;
        // Every fourth pixel in each direction is sampled. A spread of more than 100 in average
        // grey, from darkest to brightest, shows that the 45 C block stands out from the 20 C
        // background.
        for (int y = 0; y < saved.getHeight(); y += 4) {
            for (int x = 0; x < saved.getWidth(); x += 4) {
                int p = saved.getPixel(x, y);
                int grey = (Color.red(p) + Color.green(p) + Color.blue(p)) / 3;
                min = Math.min(min, grey);
                max = Math.max(max, grey);
            }
        }
        assertTrue("blank photo " + min + ".." + max, max - min > 100);
    }
}
