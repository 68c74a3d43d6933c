/*
 * Plays a local video file inside a full-width dialog through a JZVideo player view. playVideo
 * calls show(), and the first show() runs onCreate, which sizes the window, inflates the layout
 * and finds the player. playVideo then loads the file and starts playback. A completion event
 * dismisses the dialog, and onRelease frees the player before dismissing.
 */
package com.belreza.action.thermal.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import cn.jzvd.JZUserAction;
import cn.jzvd.JZVideoPlayerStandard;

import com.belreza.action.thermal.R;

import java.io.File;

public class VideoPlayDialog extends Dialog {

    private Context mContext;
    private JZVideoPlayerStandard jzVideoPlayerStandard;

    public VideoPlayDialog(Context context) {
        super(context);
        this.mContext = context;
    }

    public VideoPlayDialog(Context context, int themeResId) {
        super(context, themeResId);
        this.mContext = context;
    }

    protected VideoPlayDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        this.mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initDialogSize();
        setContentView(R.layout.play_video_view_layout);
        initJZVideo();
    }

    public void playVideo(File file){
        // show() must come first: onCreate runs on the first show(), and that is where
        // jzVideoPlayerStandard is assigned, so setUp before it would hit a null field.
        show();
        jzVideoPlayerStandard.setUp(file.getPath(), JZVideoPlayerStandard.SCREEN_WINDOW_NORMAL,file.getName());
        // Clicking the start button starts playback the same way a user tap would, instead of
        // leaving the player idle.
        jzVideoPlayerStandard.startButton.performClick();
    }

    private void initJZVideo() {
        jzVideoPlayerStandard = findViewById(R.id.videoplayer);
        JZVideoPlayerStandard.setVideoImageDisplayType(1);
        // This listener is set through the class, not this instance. Of its events, only automatic
        // completion is acted on, and it closes the dialog.
        JZVideoPlayerStandard.setJzUserAction(new JZUserAction() {
            @Override
            public void onEvent(int type, Object url, int screen, Object... objects) {
                switch (type){
                    case JZUserAction.ON_AUTO_COMPLETE:
                        onDismiss();
                        break;
                    default:
                        break;
                }
            }
        });
    }


    public void onRelease() {
        // The null check and the reset to null mean a second onRelease skips release and only
        // dismisses.
        if(jzVideoPlayerStandard != null) {
            jzVideoPlayerStandard.release();
            jzVideoPlayerStandard = null;
        }
        onDismiss();
    }

    private void onDismiss() {
        dismiss();
    }

    private void initDialogSize() {
        Window window = getWindow();
        WindowManager.LayoutParams windowParams = window.getAttributes();
        // Zero decor padding and a MATCH_PARENT width let the player span the full window width,
        // while the height follows the layout's content.
        window.getDecorView().setPadding(0, 0, 0, 0);
        windowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        windowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(windowParams);
    }
}
