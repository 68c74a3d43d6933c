/*
 * Robolectric test of the navigation from the home gallery button to the media menu, and from its
 * entries to the photo and video screens. Started intents are read from the activity shadows. The
 * media activity is built from the captured intent, and its back button is expected to finish it.
 */
package com.belreza.action.thermal.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.belreza.action.thermal.AppRun;
import com.belreza.action.thermal.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaActivityTest {

    @After
    public void tearDown() {
        AppRun.close();
    }

    @Test
    public void galleryButtonOpensTheMediaMenuWhoseEntriesOpenTheirScreens() {
        HomeActivity home = AppRun.launch();
        home.findViewById(R.id.home_gallery).performClick();
        // getNext removes the intent from the queue, so the later checks see only the intents
        // started after this one.
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(MediaActivity.class.getName(), intent.getComponent().getClassName());

        // Built from the captured intent, so the media activity receives exactly what home sent.
        MediaActivity media = Robolectric.buildActivity(MediaActivity.class, intent).setup().get();
        assertEquals(media.getString(R.string.media_activity_title), ((TextView) media.findViewById(R.id.activity_message)).getText().toString());
        media.findViewById(R.id.media_item_photo_layout).performClick();
        assertEquals(PhotoActivity.class.getName(), shadowOf(media).getNextStartedActivity().getComponent().getClassName());
        media.findViewById(R.id.media_item_video_layout).performClick();
        assertEquals(VideoActivity.class.getName(), shadowOf(media).getNextStartedActivity().getComponent().getClassName());
        // Opening either entry leaves the media menu running.
        assertTrue(!media.isFinishing());

        media.findViewById(R.id.activity_back).performClick();
        assertTrue(media.isFinishing());
    }
}
