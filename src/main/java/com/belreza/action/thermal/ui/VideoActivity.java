/*
 * Video gallery screen. onData syncs the video files on SynchronousMediaThread behind a wait
 * dialog, then builds a grid from FileHelper's list. Tapping a grid item plays that file in one
 * reused VideoPlayDialog, which is closed on pause and released on destroy. The adapter reports
 * the selected count through onDeleteSize, which drives the delete menu and the select-all icon.
 * The deletion itself is left to the adapter, after which the grid is rebuilt.
 */
package com.belreza.action.thermal.ui;

import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kongzue.dialogx.dialogs.MessageDialog;
import com.kongzue.dialogx.dialogs.TipDialog;
import com.kongzue.dialogx.dialogs.WaitDialog;
import com.kongzue.dialogx.interfaces.OnDialogButtonClickListener;
import com.kongzue.dialogx.style.IOSStyle;
import com.belreza.action.thermal.R;
import com.belreza.action.thermal.base.BaseActivity;
import com.belreza.action.thermal.utils.FileHelper;
import com.belreza.action.thermal.utils.adapter.VideoViewAdapter;
import com.belreza.action.thermal.utils.thread.SynchronousMediaThread;
import com.belreza.action.thermal.view.VideoPlayDialog;

import java.io.File;

public class VideoActivity extends BaseActivity implements VideoViewAdapter.OnDeleteListener {
    private boolean is_select_all = false;
    private TextView activityTitle;
    private TextView activityMenu;
    private View activityAllView;
    private ImageView activitySelectAllIcon;
    private GridView mGridView;
    private VideoViewAdapter mVideoViewAdapter;
    private VideoPlayDialog mVideoPlayDialog;
    private File[] videos;
    private LinearLayout nullVideoLayout;

    @Override
    protected void onView() {
        activityTitle = findViewById(R.id.activity_message);
        activityMenu = findViewById(R.id.activity_menu);
        activityTitle.setText(getString(R.string.video_activity_title));
        mGridView = findViewById(R.id.video_view);
        nullVideoLayout = findViewById(R.id.null_video_layout);
        activityAllView = findViewById(R.id.activity_select_all);
        activitySelectAllIcon = findViewById(R.id.activity_allselect_icon);
    }

    @Override
    protected void onData() {
        super.onData();
        WaitDialog.show(this, R.string.media_sync_wait);
        SynchronousMediaThread.load().syncVideoFiles(new SynchronousMediaThread.SynchronousMediaListener() {
            @Override
            public void onSynchronized(int delete_size) {
                showL("删除视频数：" + delete_size);
                // UI work is posted through mHandler so that it runs on the main thread, whatever
                // thread the callback arrives on.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        WaitDialog.dismiss();
                        initVideoView();
                    }
                });
            }
        });
    }


    @Override
    protected void onPause() {
        super.onPause();
        // The player dialog is closed whenever the screen leaves the foreground.
        if (mVideoPlayDialog != null && mVideoPlayDialog.isShowing()) {
            mVideoPlayDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        // The player is released before super.onDestroy. Clearing the reference means any later
        // playVideo would build a new dialog.
        if (mVideoPlayDialog != null) {
            mVideoPlayDialog.onRelease();
            mVideoPlayDialog = null;
        }
        super.onDestroy();
    }

    private void initVideoView() {
        // The list is read again on every call, so after a deletion the grid matches the files on
        // disk. The new adapter starts with no selection.
        videos = FileHelper.getVideoFiles();
        if (videos != null && videos.length > 0) {
            nullVideoLayout.setVisibility(View.GONE);
            mGridView.setVisibility(View.VISIBLE);
            mVideoViewAdapter = new VideoViewAdapter(this, videos, this);
            mGridView.setAdapter(mVideoViewAdapter);
            mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // The grid position doubles as the index into videos, because the adapter was
                    // built from the same array.
                    playVideo(i);
                }
            });
        } else {
            nullVideoLayout.setVisibility(View.VISIBLE);
            mGridView.setVisibility(View.GONE);
        }
    }

    private void playVideo(int i) {
        // The dialog is created lazily on the first tap and reused after that.
        if (mVideoPlayDialog == null) {
            mVideoPlayDialog = new VideoPlayDialog(this, R.style.Dialog);
        }
        // A tap while a video is already showing is ignored.
        if (!mVideoPlayDialog.isShowing()) {
            mVideoPlayDialog.playVideo(videos[i]);
        }
    }

    public void onClickView(View v) {
        switch (v.getId()) {
            case R.id.activity_back:
                finish();
                break;
            case R.id.activity_menu:
                // The confirm dialog is offered whenever an adapter exists, with no check on the
                // selected count here.
                if (mVideoViewAdapter != null) {
                    MessageDialog.build().setStyle(IOSStyle.style()).setTitle(R.string.media_delete_tip_title).setMessage(R.string.media_delete_tip_message).setOkButton(R.string.emissivity_confirm).setOkButtonClickListener(new OnDialogButtonClickListener<MessageDialog>() {
                        @Override
                        public boolean onClick(MessageDialog baseDialog, View v) {
                            deleteFiles();
                            return false;
                        }
                    }).setCancelButton(R.string.emissivity_cancel).show();
                }
                break;
            case R.id.activity_select_all:
                if (mVideoViewAdapter != null) {
                    mVideoViewAdapter.selectAll(!is_select_all);
                }
                break;
        }
    }


    private void deleteFiles() {
        if (mVideoViewAdapter == null) return;
        // The adapter's deleteFiles removes the files. The success tip is then shown and the grid
        // rebuilt without checking the result.
        mVideoViewAdapter.deleteFiles();
        TipDialog.show(this, R.string.media_delete_tip_succness, WaitDialog.TYPE.SUCCESS);
        initVideoView();
    }

    @Override
    public void onDeleteSize(int size) {
        // Zero or fewer selected hides the delete menu and the select-all control, and resets the
        // flag that the select-all click toggles.
        if (size <= 0) {
            activityMenu.setVisibility(View.GONE);
            activityAllView.setVisibility(View.GONE);
            is_select_all = false;
        } else {
            activityMenu.setVisibility(View.VISIBLE);
            // Reuses the photo screen's menu format string, with the selected count filled in.
            activityMenu.setText(String.format(getString(R.string.photo_activity_menu), size));
            activityAllView.setVisibility(View.VISIBLE);
            // Select-all counts as on only when every video is selected, for example 3 out of 3.
            if (size == videos.length) {
                is_select_all = true;
                activitySelectAllIcon.setImageResource(R.mipmap.ic_selection);
            } else {
                activitySelectAllIcon.setImageResource(R.mipmap.ic_select);
                is_select_all = false;
            }
        }
    }

    @Override
    protected int onLayout() {
        return R.layout.activity_video;
    }
}
