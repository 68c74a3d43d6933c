/*
 * Photo gallery screen. onData first syncs the photo files on SynchronousMediaThread behind a wait
 * dialog, then builds a grid from FileHelper's list. Tapping a grid item opens a full-screen
 * viewer at that index. In the viewer, horizontal swipes step through photos with wrap-around and
 * a tap toggles the title bar. The adapter reports the selected count through onDeleteSize, which
 * drives the delete menu and the select-all icon. Confirmed deletion removes files through
 * GalleryTools and rebuilds the grid.
 */
package com.belreza.action.thermal.ui;

import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.kongzue.dialogx.dialogs.MessageDialog;
import com.kongzue.dialogx.dialogs.TipDialog;
import com.kongzue.dialogx.dialogs.WaitDialog;
import com.kongzue.dialogx.interfaces.OnDialogButtonClickListener;
import com.kongzue.dialogx.style.IOSStyle;
import com.belreza.action.thermal.R;
import com.belreza.action.thermal.base.BaseActivity;
import com.belreza.action.thermal.utils.FileHelper;
import com.belreza.action.thermal.utils.GalleryTools;
import com.belreza.action.thermal.utils.adapter.PhotoViewAdapter;
import com.belreza.action.thermal.utils.thread.SynchronousMediaThread;

import java.io.File;

public class PhotoActivity extends BaseActivity implements PhotoViewAdapter.OnDeleteListener {
    private boolean is_select_all = false;
    private TextView activityTitle;
    private TextView activityMenu;
    private View activityAllView;
    private ImageView activitySelectAllIcon;
    private GridView mPhotoView;
    private PhotoViewAdapter mPhotoViewAdapter;
    private File[] photos;
    private RelativeLayout photoInfoLayout;
    private ImageView photoInfoImage;
    private RelativeLayout photoInfoTitleLayout;
    private TextView photoInfoTitle;
    /**
     * Touch x positions of the last press and release in the viewer, compared to tell a swipe from
     * a tap.
     */
    private float downX, upX;
    /**
     * Index into photos of the picture shown in the viewer; showPhoto wraps it into range.
     */
    private int photoPosition = 0;
    private LinearLayout nullPhotoLayout;

    @Override
    protected void onView() {
        activityTitle = findViewById(R.id.activity_message);
        activityMenu = findViewById(R.id.activity_menu);
        activityTitle.setText(getString(R.string.photo_activity_title));
        activityAllView = findViewById(R.id.activity_select_all);
        activitySelectAllIcon = findViewById(R.id.activity_allselect_icon);
        mPhotoView = findViewById(R.id.photo_view);
        photoInfoLayout = findViewById(R.id.media_photo_info_layout);
        photoInfoImage = findViewById(R.id.media_photo_info_image);
        photoInfoTitleLayout = findViewById(R.id.media_photo_infot_title_layout);
        nullPhotoLayout = findViewById(R.id.null_photo_layout);
        photoInfoTitle = findViewById(R.id.media_photo_info_title_msg);
    }

    @Override
    protected void onData() {
        super.onData();
        photoInfoImage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    //当手指按下的时候
                    downX = event.getX();
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    //当手指离开的时候
                    upX = event.getX();
                    // A horizontal move of more than 25 pixels counts as a swipe. For example, a
                    // press at x 300 and release at x 250 moves 50, and since downX is greater
                    // than upX it is a left swipe that advances to the next photo.
                    if (Math.abs(downX - upX) > 25) {// 左右滑动事件 主要是判断位移大小的
                        // 显示图片
                        if (photos == null || photos.length <= 1) {
                            return true;
                        }
                        if (downX > upX) {
                            showL("左滑事件");
                            photoPosition++;
                        } else {
                            showL("右滑事件");
                            photoPosition--;
                        }
                        showPhoto();
                    } else {
                        // A move of 25 pixels or less is treated as a tap and only toggles the
                        // viewer's title bar.
                        showL("点击事件");
                        int visibility = View.GONE;
                        if (photoInfoTitleLayout.getVisibility() != View.VISIBLE) {
                            visibility = View.VISIBLE;
                        }
                        photoInfoTitleLayout.setVisibility(visibility);
                    }
                }
                // Returning true for every event, including ACTION_DOWN, keeps the view receiving
                // the gesture so ACTION_UP arrives here.
                return true;
            }
        });


        // The wait dialog stays up until the sync callback dismisses it.
        WaitDialog.show(this, R.string.media_sync_wait);
        SynchronousMediaThread.load().syncPhotoFiles(new SynchronousMediaThread.SynchronousMediaListener() {
            @Override
            public void onSynchronized(int delete_size) {
                showL("删除图片数：" + delete_size);
                // Posting through mHandler runs the dismissal and grid build on the main thread,
                // whatever thread the callback arrives on.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        WaitDialog.dismiss();
                        initPhotoView();
                    }
                });
            }
        });

    }

    private void initPhotoView() {
        // The file list is read again on every call, so after a sync or a deletion the grid
        // reflects what is on disk.
        photos = FileHelper.getPhotoFiles();
        if (photos != null && photos.length > 0) {
            mPhotoView.setVisibility(View.VISIBLE);
            nullPhotoLayout.setVisibility(View.GONE);
            // A new adapter is built each time, which starts the selection state over.
            mPhotoViewAdapter = new PhotoViewAdapter(this, photos, this);
            mPhotoView.setAdapter(mPhotoViewAdapter);
            mPhotoView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // The grid position is used directly as the index into photos, since the
                    // adapter was built from this same array.
                    photoPosition = i;
                    showPhoto();
                }
            });
        } else {
            mPhotoView.setVisibility(View.GONE);
            nullPhotoLayout.setVisibility(View.VISIBLE);
        }


    }

    private void showPhoto() {
        // Out-of-range indices wrap around. With 5 photos, -1 becomes 4 and 5 becomes 0.
        if (photoPosition < 0) {
            photoPosition = photos.length - 1;
        } else if (photoPosition >= photos.length) {
            photoPosition = 0;
        }
        // The counter is 1-based, so index 2 of 5 reads "3 / 5".
        photoInfoTitle.setText((photoPosition + 1) + " / " + photos.length);
        photoInfoLayout.setVisibility(View.VISIBLE);

        // Glide skips its memory cache for this load, and shows the default image while loading
        // and on error.
        Glide.with(mContext).load(photos[photoPosition]).placeholder(R.mipmap.ic_media_photo_default).skipMemoryCache(true).error(R.mipmap.ic_media_photo_default).into(photoInfoImage);


    }

    public void onClickView(View v) {
        switch (v.getId()) {
            case R.id.activity_back:
                finish();
                break;
            case R.id.activity_menu:
                // The confirm dialog appears only when at least one photo is selected.
                if (mPhotoViewAdapter != null && mPhotoViewAdapter.getDeleteFiles().size() > 0) {
                    MessageDialog.build().setStyle(IOSStyle.style()).setTitle(R.string.media_delete_tip_title).setMessage(R.string.media_delete_tip_message).setOkButton(R.string.emissivity_confirm).setOkButtonClickListener(new OnDialogButtonClickListener<MessageDialog>() {
                        @Override
                        public boolean onClick(MessageDialog baseDialog, View v) {
                            // The delete menu is hidden at once on confirm, before the files are
                            // removed.
                            activityMenu.setVisibility(View.GONE);
                            deleteFiles();
                            return false;
                        }
                    }).setCancelButton(R.string.emissivity_cancel).show();
                }
                break;
            case R.id.activity_select_all:
                if (mPhotoViewAdapter != null) {
                    // This flips the current state: it selects all unless everything is already
                    // selected. onDeleteSize keeps is_select_all in step with the adapter.
                    mPhotoViewAdapter.selectAll(!is_select_all);
                }
                break;
            case R.id.media_photo_info_title_back:
                photoInfoLayout.setVisibility(View.GONE);
                break;

        }
    }

    private void deleteFiles() {
        if (mPhotoViewAdapter == null) return;
        // Files that are missing or not writable are skipped without notice. An exception on one
        // file is printed and the loop moves on to the next.
        for (File f : mPhotoViewAdapter.getDeleteFiles()) {
            try {
                if (f.exists() && f.canWrite()) {
                    GalleryTools.deleteImageFromGallery(f.getPath());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The selection is cleared and the success tip is shown whatever happened to the
        // individual files. The grid is then rebuilt from disk.
        mPhotoViewAdapter.clearDeleteFiles();
        TipDialog.show(this, R.string.media_delete_tip_succness, WaitDialog.TYPE.SUCCESS);
        initPhotoView();
    }

    @Override
    public void onDeleteSize(int size) {

        // Zero or fewer selected hides the delete menu and the select-all control, and resets the
        // select-all flag.
        if (size <= 0) {
            activityMenu.setVisibility(View.GONE);
            activityAllView.setVisibility(View.GONE);
            is_select_all = false;
        } else {
            activityMenu.setVisibility(View.VISIBLE);
            activityMenu.setText(String.format(getString(R.string.photo_activity_menu), size));
            activityAllView.setVisibility(View.VISIBLE);
            // Select-all is on only when the count equals the number of photos; 5 selected out of
            // 5 shows the selected icon, and 4 out of 5 does not.
            if (size == photos.length) {
                is_select_all = true;
                activitySelectAllIcon.setImageResource(R.mipmap.ic_selection);
            } else {
                activitySelectAllIcon.setImageResource(R.mipmap.ic_select);
                is_select_all = false;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the full-screen viewer first. Only when it is hidden does Back leave the
        // screen.
        if (photoInfoLayout.getVisibility() == View.VISIBLE) {
            photoInfoLayout.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected int onLayout() {
        return R.layout.activity_photo;
    }
}
