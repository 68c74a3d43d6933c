/*
 * Robolectric tests of the photo list screen. Photos come either from the home camera button or
 * from savePhotos, which saves plain grey bitmaps and adds each to the gallery. At start the
 * screen syncs the local photo files against their MediaStore entries and then shows a grid or an
 * empty layout; waitSynced waits for that. The tests drive the viewer with swipes and item clicks,
 * tick cells, use select-all, and confirm deletion through the dialog found by findText. tearDown
 * closes AppRun after each test.
 */
package com.belreza.action.thermal.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.belreza.action.thermal.AppRun;
import com.belreza.action.thermal.R;
import com.belreza.action.thermal.utils.FileHelper;
import com.belreza.action.thermal.utils.GalleryTools;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import phone.Phone;

@RunWith(RobolectricTestRunner.class)
public class PhotoActivityTest {

    @After
    public void tearDown() {
        AppRun.close();
    }

    @Test
    public void photosTakenInTheAppAreListedViewedAndDeleted() {
        HomeActivity home = AppRun.launchStreaming();
        home.findViewById(R.id.home_take_photo).performClick();
        home.findViewById(R.id.home_take_photo).performClick();
        AppRun.close();
        File[] taken = FileHelper.getPhotoFiles();
        // Two clicks on the photo button give two photo files.
        assertEquals(2, taken.length);

        // Only created, so the wait message can be checked before the sync runs. The rest of the
        // lifecycle is driven by hand below.
        ActivityController<PhotoActivity> controller = Robolectric.buildActivity(PhotoActivity.class).create();
        PhotoActivity activity = controller.get();
        assertNotNull(findText(activity, activity.getString(R.string.media_sync_wait)));
        controller.start().postCreate(null).resume().visible();
        GridView grid = waitSynced(activity);
        assertNull(findText(activity, activity.getString(R.string.media_sync_wait)));
        assertEquals(2, grid.getAdapter().getCount());

        // Clicking position 0 opens the viewer on the first photo, so the counter reads 1 of 2.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        View viewer = activity.findViewById(R.id.media_photo_info_layout);
        ImageView image = activity.findViewById(R.id.media_photo_info_image);
        View titleBar = activity.findViewById(R.id.media_photo_infot_title_layout);
        assertEquals(View.VISIBLE, viewer.getVisibility());
        assertEquals("1 / 2", text(activity, R.id.media_photo_info_title_msg));
        Bitmap photo = BitmapFactory.decodeFile(taken[0].getPath());
        // Waits until the shown bitmap has the photo's aspect ratio. The cross product |w * ph - h
        // * pw| must stay below pw + ph, which allows about one pixel of rounding. For example, a
        // 40x30 photo shown at 81x60 gives |2430 - 2400| = 30 < 70.
        AppRun.waitUntil(() -> shown(image) != null && Math.abs(shown(image).getWidth() * photo.getHeight()
                - shown(image).getHeight() * photo.getWidth()) < photo.getWidth() + photo.getHeight(), 10000);
        // A swipe from right to left moves to the next photo.
        swipe(image, 300, 200);
        assertEquals("2 / 2", text(activity, R.id.media_photo_info_title_msg));
        // A 10-pixel move counts as a tap. It hides the title bar, and the next one shows it
        // again.
        swipe(image, 200, 210);
        assertEquals(View.GONE, titleBar.getVisibility());
        swipe(image, 200, 210);
        assertEquals(View.VISIBLE, titleBar.getVisibility());
        // Back first closes the viewer without finishing the activity.
        activity.onBackPressed();
        assertEquals(View.GONE, viewer.getVisibility());
        assertFalse(activity.isFinishing());

        // Ticking a cell shows the delete menu with the count and the select-all button.
        tick(grid, 0);
        assertEquals("Delete (1)", text(activity, R.id.activity_menu));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.activity_select_all).getVisibility());
        activity.findViewById(R.id.activity_menu).performClick();
        settle();
        // The confirm button lives in a DialogX dialog, so it is found by its text in the window.
        findText(activity, activity.getString(R.string.emissivity_confirm)).performClick();
        settle();

        assertFalse(taken[0].exists());
        assertTrue(taken[1].exists());
        // The gallery keeps only the entry of the photo that was not deleted.
        assertEquals(Collections.singletonList(taken[1].getName()), GalleryTools.getGalleryImageFiles());
        assertNotNull(findText(activity, activity.getString(R.string.media_delete_tip_succness)));
        assertEquals(1, grid.getAdapter().getCount());
        // With nothing selected after the delete, the menu is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.activity_menu).getVisibility());
        // With the viewer closed, back finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void syncRemovesOnlyLocalPhotosWhoseGalleryEntryIsGone() {
        File[] photos = savePhotos(0, 128, 255);
        // The gallery entry of the middle photo is removed while its file stays.
        removeFromGallery(photos[1]);
        GridView grid = waitSynced(Robolectric.buildActivity(PhotoActivity.class).setup().get());
        assertEquals(2, grid.getAdapter().getCount());
        // The sync deletes only the file whose gallery entry is gone.
        assertEquals(Arrays.asList(true, false, true), Arrays.asList(photos[0].exists(), photos[1].exists(), photos[2].exists()));

        removeFromGallery(photos[0]);
        removeFromGallery(photos[2]);
        PhotoActivity activity = Robolectric.buildActivity(PhotoActivity.class).setup().get();
        waitSynced(activity);
        assertEquals(0, FileHelper.getPhotoFiles().length);
        // With no photos left the empty layout replaces the grid.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.null_photo_layout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.photo_view).getVisibility());
    }

    @Test
    public void gridListsEveryPhotoInSquareCellsWhenTheNewestCannotBeDecoded() throws Exception {
        File[] photos = savePhotos(0, 128);
        // The newest file is overwritten with three bytes that cannot be decoded as an image.
        Files.write(photos[0].toPath(), new byte[]{1, 2, 3});
        GridView grid = waitSynced(Robolectric.buildActivity(PhotoActivity.class).setup().get());
        // Both photos still get a cell.
        assertEquals(2, grid.getChildCount());
        ViewGroup.LayoutParams cell = grid.getChildAt(1).getLayoutParams();
        // Cell 1, whose photo decodes, is square.
        assertEquals(cell.width, cell.height);
    }

    @Test
    public void viewerSwipesWrapAroundAndShowThatPhoto() {
        File[] photos = savePhotos(0, 128, 255);
        PhotoActivity activity = Robolectric.buildActivity(PhotoActivity.class).setup().get();
        GridView grid = waitSynced(activity);
        ImageView image = activity.findViewById(R.id.media_photo_info_image);

        // Clicking the last cell opens the viewer at 3 of 3.
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        assertViewerShows(activity, image, "3 / 3", photos[2]);
        // Swiping forward from the last photo wraps to the first.
        swipe(image, 300, 200);
        assertViewerShows(activity, image, "1 / 3", photos[0]);
        // Swiping backward from the first photo wraps to the last, and the next backward swipe
        // gives the middle one.
        swipe(image, 200, 300);
        assertViewerShows(activity, image, "3 / 3", photos[2]);
        swipe(image, 200, 300);
        assertViewerShows(activity, image, "2 / 3", photos[1]);
    }

    @Test
    public void selectAllIconShowsOnlyWhenEveryPhotoIsTicked() {
        File[] photos = savePhotos(0, 128, 255);
        PhotoActivity activity = Robolectric.buildActivity(PhotoActivity.class).setup().get();
        GridView grid = waitSynced(activity);
        View selectAll = activity.findViewById(R.id.activity_select_all);
        ImageView icon = activity.findViewById(R.id.activity_allselect_icon);

        // With one of three ticked the select-all icon is the unfilled one.
        tick(grid, 1);
        assertEquals("Delete (1)", text(activity, R.id.activity_menu));
        assertEquals(R.mipmap.ic_select, shadowOf(icon.getDrawable()).getCreatedFromResId());
        // Select-all ticks every cell and switches its icon to the filled one.
        selectAll.performClick();
        settle();
        assertEquals("Delete (3)", text(activity, R.id.activity_menu));
        assertEquals(R.mipmap.ic_selection, shadowOf(icon.getDrawable()).getCreatedFromResId());
        for (int i = 0; i < 3; i++) {
            ImageView tickBox = grid.getChildAt(i).findViewById(R.id.photo_view_item_select);
            assertEquals(R.mipmap.ic_selection, shadowOf(tickBox.getDrawable()).getCreatedFromResId());
        }
        // Unticking one cell turns the select-all icon back.
        tick(grid, 2);
        assertEquals("Delete (2)", text(activity, R.id.activity_menu));
        assertEquals(R.mipmap.ic_select, shadowOf(icon.getDrawable()).getCreatedFromResId());
        // The first click ticks all and the second unticks all. With nothing ticked, the menu and
        // the select-all button are hidden.
        selectAll.performClick();
        selectAll.performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.activity_menu).getVisibility());
        assertEquals(View.GONE, selectAll.getVisibility());

        // Ticking one cell shows select-all again, so everything can be selected and deleted.
        tick(grid, 0);
        selectAll.performClick();
        activity.findViewById(R.id.activity_menu).performClick();
        settle();
        findText(activity, activity.getString(R.string.emissivity_confirm)).performClick();
        settle();
        assertEquals(0, FileHelper.getPhotoFiles().length);
        assertEquals(Collections.emptyList(), GalleryTools.getGalleryImageFiles());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.null_photo_layout).getVisibility());
    }

    /** Photos the app saved from plain grey bitmaps, each added to the gallery; newest first. */
    private static File[] savePhotos(int... greys) {
        // Called first, before any photo is saved.
        Phone.setUp();
        for (int grey : greys) {
            // 40x30 bitmaps filled with one grey, so any pixel tells which photo is shown.
            Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.rgb(grey, grey, grey));
            GalleryTools.insertImage2Gallery(FileHelper.saveBitmap(RuntimeEnvironment.getApplication(), bitmap));
        }
        return FileHelper.getPhotoFiles();
    }

    /** What the user does in the system gallery app: deletes the photo's entry there. */
    private static void removeFromGallery(File photo) {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Finds the gallery entry by its display name, which is the file name, and deletes it by
        // id. The assertion fails if no entry matches.
        try (Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.DISPLAY_NAME + "=?", new String[]{photo.getName()}, null)) {
            assertTrue(cursor.moveToNext());
            resolver.delete(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0)), null, null);
        }
    }

    /** Waits until the sync has ended (grid or empty layout shown), then lays the grid out. */
    private static GridView waitSynced(PhotoActivity activity) {
        GridView grid = activity.findViewById(R.id.photo_view);
        // The sync has ended once either the grid has an adapter or the empty layout is visible.
        AppRun.waitUntil(() -> grid.getAdapter() != null || activity.findViewById(R.id.null_photo_layout).getVisibility() == View.VISIBLE, 10000);
        // The settle afterwards lays the grid out so its children can be read.
        settle();
        return grid;
    }

    private static void assertViewerShows(PhotoActivity activity, ImageView image, String counter, File photo) {
        assertEquals(counter, text(activity, R.id.media_photo_info_title_msg));
        // The red channel at the centre of the 40x30 file, (20, 15).
        int expected = Color.red(BitmapFactory.decodeFile(photo.getPath()).getPixel(20, 15));
        // Waits until the viewer shows a bitmap that is not square, as the 4:3 photos never are.
        // Its centre red must be within 8 of the file's, which leaves room for scaling and
        // compression.
        AppRun.waitUntil(() -> shown(image) != null && shown(image).getWidth() != shown(image).getHeight()
                && Math.abs(Color.red(shown(image).getPixel(shown(image).getWidth() / 2, shown(image).getHeight() / 2)) - expected) < 8, 10000);
    }

    /** The bitmap the viewer shows, or null while none is set. */
    private static Bitmap shown(ImageView image) {
        // Returns null when no BitmapDrawable is set yet, so the waits can poll before an image
        // arrives.
        return image.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) image.getDrawable()).getBitmap() : null;
    }

    private static void swipe(View view, float fromX, float toX) {
        // A DOWN at fromX and an UP at toX 50 ms later, both at y = 100, with no MOVE events in
        // between.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, toX, 100, 0));
    }

    private static void tick(GridView grid, int position) {
        // A GridView's children are only its visible cells, so the position is offset by the first
        // visible position.
        grid.getChildAt(position - grid.getFirstVisiblePosition()).findViewById(R.id.photo_view_item_select).performClick();
    }

    private static void settle() {
        // Runs the main looper 500 ms ahead so posted work and dialogs finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static String text(PhotoActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The view in the activity's window (DialogX dialogs included) whose text is the given one. */
    private static View findText(PhotoActivity activity, String text) {
        // Starts from the decor view, so dialogs attached to the activity window are searched too.
        return findText(activity.getWindow().getDecorView(), text);
    }

    /**
     * Depth-first search in child order. It returns the first TextView whose text equals the given
     * one, or null when none does.
     */
    private static View findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
