/*
 * Media menu screen that sets its title and routes taps: back finishes the screen, and the photo
 * and video entries open PhotoActivity and VideoActivity without closing this one.
 */
package com.belreza.action.thermal.ui;

import android.view.View;
import android.widget.TextView;

import com.belreza.action.thermal.R;
import com.belreza.action.thermal.base.BaseActivity;

public class MediaActivity extends BaseActivity {
    private TextView activityTitle;

    @Override
    protected void onView() {
        activityTitle = findViewById(R.id.activity_message);
        activityTitle.setText(getString(R.string.media_activity_title));
    }

    /**
     * Public and takes a View, so it can act as a click handler. Ids not listed are ignored.
     */
    public void onClickView(View v) {
        switch (v.getId()) {
            case R.id.activity_back:
                finish();
                break;
            case R.id.media_item_photo_layout:
                startActivity(PhotoActivity.class);
                break;
            case R.id.media_item_video_layout:
                startActivity(VideoActivity.class);
                break;

        }
    }

    @Override
    protected int onLayout() {
        return R.layout.activity_media;
    }
}
