/*
 * Lets the user choose a text size with a seek bar whose progress is the size itself.
 * setInitFontSize can be called before or after the dialog is shown, because both it and onCreate
 * run initSeekBarData, which applies the stored size only once the views exist. Confirm passes the
 * current progress to the optional OnFontSizeListener and dismisses, cancel just dismisses, and
 * the setters return this so calls can be chained.
 */
package com.belreza.action.thermal.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belreza.action.thermal.R;

public class FontSizeDialog extends Dialog implements View.OnClickListener{
    private Context mContext;
    private SeekBar mSeekBar;
    private TextView mFontSizeView;
    private OnFontSizeListener mOnFontSizeListener;
    /**
     * 0 means no initial size; values below 30 are never applied to the seek bar.
     */
    private int initFontSize=0;

    public FontSizeDialog(Context context) {
        super(context);
        this.mContext = context;
    }

    public FontSizeDialog(Context context, int themeResId) {
        super(context, themeResId);
        this.mContext = context;
    }

    protected FontSizeDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        this.mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_fontsize_layout);
        mSeekBar =  findViewById(R.id.seekbar_);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (mFontSizeView != null){ // progress 就是字体大小
                    // The label reuses the emissivity_value_string prefix, followed by the size.
                    mFontSizeView.setText(mContext.getString(R.string.emissivity_value_string) + progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        mFontSizeView = findViewById(R.id.value_);
        findViewById(R.id.cancel_).setOnClickListener(this);
        findViewById(R.id.confirm_).setOnClickListener(this);
        // Runs after mFontSizeView has been found, so the label is filled as well as the seek bar.
        initSeekBarData();
    }

    public FontSizeDialog setInitFontSize(int initFontSize){
        this.initFontSize = initFontSize;
        initSeekBarData();
        return this;
    }

    public FontSizeDialog setOnFontSizeListener(OnFontSizeListener onFontSizeListener){
        this.mOnFontSizeListener = onFontSizeListener;
        return this;
    }

    private void initSeekBarData(){
        // With 24 nothing changes and the seek bar keeps its layout default; with 36 both the
        // progress and the label become 36.
        if (mSeekBar != null && initFontSize >= 30){ // 字体最小为30
            mSeekBar.setProgress(initFontSize);
            if (mFontSizeView != null)
                mFontSizeView.setText(mContext.getString(R.string.emissivity_value_string) + initFontSize);
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.cancel_){// 取消
            dismiss();
        }else if (view.getId() == R.id.confirm_){
            // Reports whatever progress the seek bar shows, whether or not an initial size was
            // applied.
            if (mOnFontSizeListener != null) mOnFontSizeListener.onConfirm(mSeekBar.getProgress());
            dismiss();
        }
    }

    public interface OnFontSizeListener {
        void onConfirm(int fontSize);
    }
}
