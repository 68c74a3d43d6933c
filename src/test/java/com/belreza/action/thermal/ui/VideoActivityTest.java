/*
 * Exercises the video gallery screen with recordings made through the home screen's record button.
 * record() leaves one saved file and stores the layout's aspect ratio. The main test then adds a
 * second gallery file and a local file that has no gallery entry, opens VideoActivity, and checks
 * that the local file is cleaned up. It also checks cell sizes, the first-frame thumbnail,
 * playback in the dialog and bulk deletion. The controller is kept in a field so that tearDown can
 * finish any activity a test leaves alive.
 */
package com.belreza.action.thermal.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.belreza.action.thermal.AppRun;
import com.belreza.action.thermal.R;
import com.belreza.action.thermal.utils.FileHelper;
import com.belreza.action.thermal.utils.GalleryTools;
import com.belreza.action.thermal.view.VideoPlayDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;

import cn.jzvd.JZMediaManager;
import cn.jzvd.JZMediaSystem;
import cn.jzvd.JZVideoPlayer;
import phone.Phone;

@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {
    private ActivityController<VideoActivity> controller;
    /**
     * Width over height of the home image layout; record() sets it and it is used to predict a
     * grid cell's height.
     */
    private float layoutRatio;

    @After
    public void tearDown() {
        // Runs only when a test left the activity alive; the main test destroys the activity
        // itself and clears the field, so no second destroy happens here.
        if (controller != null) controller.pause().stop().destroy();
        AppRun.close();
    }

    /** Records a few frames through the home screen's record button, as a user does. */
    private File record() throws IOException {
        HomeActivity home = AppRun.launchStreaming();
        View layout = home.findViewById(R.id.home_image_layout);
        layoutRatio = layout.getWidth() / (float) layout.getHeight();
        int frameBytes = layout.getWidth() * layout.getHeight() * 3 / 2;
        Phone.addH264Encoder(frameBytes);
        View button = home.findViewById(R.id.home_record_video);
        button.performClick();
        File video = FileHelper.getVideoFiles()[0];
        // Waits for at least five frames to be written before stopping, so the file has content to
        // show and play.
        AppRun.waitUntil(() -> video.length() >= 5 * frameBytes, 5000);
        button.performClick();
        AppRun.waitUntil(() -> GalleryTools.getGalleryVideoFiles().contains(video.getName()), 5000);
        AppRun.close();
        Phone.registerRecordedVideo(video);
        return video;
    }

    /** Taps the grid item; the dialog's player shows (the window system's part) and plays. */
    private MediaPlayer play(GridView grid, int position) {
        grid.performItemClick(grid.getChildAt(position), position, position);
        Phone.surfaceTexture(JZMediaManager.textureView);
        JZVideoPlayer player = ShadowDialog.getLatestDialog().findViewById(R.id.videoplayer);
        // Advances the main looper in 5 ms steps inside the poll, since the player reaches PLAYING
        // only when its posted work runs.
        AppRun.waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5)); // the first frame shows 1 ms after the start
            return player.currentState == JZVideoPlayer.CURRENT_STATE_PLAYING;
        }, 5000);
        // The MediaPlayer behind the shared JZMediaManager instance, returned so callers can
        // inspect its shadow state.
        return ((JZMediaSystem) JZMediaManager.instance().jzMediaInterface).mediaPlayer;
    }

    @Test
    public void syncsShowsPlaysAndDeletesRecordedVideos() throws Exception {
        File video = record();
        // A second recording in the gallery, and a local one whose gallery entry the user deleted.
        File copy = new File(video.getParentFile(), "copy.mp4");
        Files.copy(video.toPath(), copy.toPath());
        GalleryTools.insertVideo2Gallery(copy.getPath());
        Phone.registerRecordedVideo(copy);
        File stale = new File(video.getParentFile(), "stale.mp4");
        Files.copy(video.toPath(), stale.toPath());

        controller = Robolectric.buildActivity(VideoActivity.class).setup();
        VideoActivity activity = controller.get();
        GridView grid = activity.findViewById(R.id.video_view);
        AppRun.waitUntil(() -> grid.getAdapter() != null, 5000);
        Phone.idle();
        // The local file without a gallery entry is deleted when the screen loads, so only the two
        // gallery files are listed.
        assertFalse(stale.exists());
        assertEquals(2, grid.getCount());
        int columns = activity.getResources().getInteger(R.integer.gallery_numColumns);
        // Cell width is the grid's inner width minus the gaps, divided by the column count. For
        // example, a 1000 px grid with no padding, 10 px spacing and 3 columns gives (1000 - 20) /
        // 3 = 326 px.
        int itemWidth = (grid.getWidth() - grid.getPaddingLeft() - grid.getPaddingRight() - grid.getHorizontalSpacing() * (columns - 1)) / columns;
        assertEquals(itemWidth, grid.getChildAt(0).getLayoutParams().width);
        // Height follows the recorded layout's aspect ratio: at a ratio of 0.75, 326 / 0.75 gives
        // 434 px.
        assertEquals((int) (itemWidth / layoutRatio), grid.getChildAt(0).getLayoutParams().height);
        // The cell shows the video's first frame (the stand-in decodes its luma), not the default icon.
        ImageView cell = grid.getChildAt(0).findViewById(R.id.image_);
        AppRun.waitUntil(() -> cell.getDrawable() instanceof BitmapDrawable
                && shadowOf(cell.getDrawable()).getCreatedFromResId() != R.mipmap.ic_media_photo_default, 5000);
        Bitmap picture = ((BitmapDrawable) cell.getDrawable()).getBitmap();
        // Scans the green channel of every pixel; a spread above 100 between the darkest and
        // brightest shows a real picture rather than a flat fill.
        int darkest = 255, brightest = 0;
        for (int y = 0; y < picture.getHeight(); y++) {
            for (int x = 0; x < picture.getWidth(); x++) {
                darkest = Math.min(darkest, Color.green(picture.getPixel(x, y)));
                brightest = Math.max(brightest, Color.green(picture.getPixel(x, y)));
            }
        }
        assertTrue(brightest - darkest > 100);

        MediaPlayer player = play(grid, 0);
        VideoPlayDialog dialog = (VideoPlayDialog) ShadowDialog.getLatestDialog();
        assertEquals(DataSource.toDataSource(((File) grid.getItemAtPosition(0)).getPath()), shadowOf(player).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        // Advancing the looper by the clip's duration lets playback complete, after which the
        // dialog must close itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(player.getDuration()));
        AppRun.waitUntil(() -> !dialog.isShowing(), 5000);

        player = play(grid, 1);
        assertTrue(dialog.isShowing());
        // Pausing the activity must dismiss the dialog while it is playing.
        controller.pause();
        assertFalse(dialog.isShowing());
        controller.resume();

        grid.getChildAt(0).findViewById(R.id.select_).performClick();
        TextView menu = activity.findViewById(R.id.activity_menu);
        // The menu label counts the selected videos.
        assertEquals("Delete (1)", menu.getText().toString());
        activity.findViewById(R.id.activity_select_all).performClick();
        assertEquals("Delete (2)", menu.getText().toString());
        assertEquals(R.mipmap.ic_selection, shadowOf(((ImageView) activity.findViewById(R.id.activity_allselect_icon)).getDrawable()).getCreatedFromResId());
        menu.performClick();
        // Lets the confirmation dialog appear before its positive button is looked up in the
        // window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        activity.getWindow().getDecorView().findViewById(com.kongzue.dialogx.R.id.btn_selectPositive).performClick();
        Phone.idle();
        // Confirming removes both files from the video folder and the gallery, and the empty-list
        // layout is shown.
        assertEquals(0, FileHelper.getVideoFiles().length);
        assertEquals(0, GalleryTools.getGalleryVideoFiles().size());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.null_video_layout).getVisibility());

        controller.pause().stop().destroy();
        controller = null;
        MediaPlayer last = player;
        // The last player used must reach END once the activity is destroyed.
        AppRun.waitUntil(() -> shadowOf(last).getState() == ShadowMediaPlayer.State.END, 5000);
    }

    @Test
    public void gridListsAVideoWithoutASizeInASquareCell() throws Exception {
        Phone.setUp();
        File video = FileHelper.createVideoFile();
        // Three bytes form no readable video, so no width or height can be read from the file.
        Files.write(video.toPath(), new byte[]{1, 2, 3});
        GalleryTools.insertVideo2Gallery(video.getPath());
        controller = Robolectric.buildActivity(VideoActivity.class).setup();
        GridView grid = controller.get().findViewById(R.id.video_view);
        AppRun.waitUntil(() -> grid.getAdapter() != null, 5000);
        Phone.idle();
        assertEquals(1, grid.getChildCount());
        // A video whose size cannot be read gets a cell as tall as it is wide.
        assertEquals(grid.getChildAt(0).getLayoutParams().width, grid.getChildAt(0).getLayoutParams().height);
    }
}
