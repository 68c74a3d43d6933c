/*
 * Lets the user pick an emissivity between 0 and 1 with a seek bar whose integer progress holds
 * the value times 100. The starting value comes from the constructor or from setEmissivity, and
 * the label shows progress/100 as it changes. Confirm converts the progress back to a float, hands
 * it to the EmissivityEvenet callback and dismisses.
 */
package com.belreza.action.thermal.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belreza.action.thermal.R;

public class EmissivityDialog extends Dialog {
    private Context context;
    private TextView value;
    private TextView cancel;
    private TextView confirm;
    private SeekBar seekBar;
    /**
     * Only the four-argument constructor sets this, and the confirm button calls it.
     */
    private EmissivityEvenet listener;
    private float emissivity;
    private double mProgress;

    public EmissivityDialog(Context context) {
        super(context);
        this.context = context;
    }

    public EmissivityDialog(Context context, int themeResId,float emissivity, EmissivityEvenet listener) {
        super(context, themeResId);
        this.context = context;
        this.emissivity = emissivity;
        this.listener = listener;
    }

    protected EmissivityDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        this.context = context;
    }

    /**
     * Ignored before onCreate has found the seek bar and for values outside (0, 1]; digits past
     * two decimals are truncated, e.g. 0.987 gives progress 98.
     */
    public void setEmissivity(float emissivity) {
        if (seekBar != null&&emissivity>0&&emissivity<=1) {
            this.emissivity = emissivity;
            seekBar.setProgress((int)(emissivity * 100));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_emissivity_layout);
        seekBar =  findViewById(R.id.seekbar_);
        // Set before the listener is attached, so this initial progress does not write the label;
        // the label is filled explicitly below instead.
        seekBar.setProgress((int) (emissivity * 100));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                mProgress = progress / 100.0;
                // value is still null for any callback fired before it is looked up below.
                if (value != null) value.setText(context.getString(R.string.emissivity_value_string) + mProgress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        value = findViewById(R.id.value_);
        value.setText(context.getString(R.string.emissivity_value_string) + emissivity);
        cancel = findViewById(R.id.cancel_);
        confirm = findViewById(R.id.confirm_);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EmissivityDialog.this.dismiss();
            }
        });
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Progress 98 is returned as 0.98f; the dialog's emissivity field is not read
                // here.
                float emiss = seekBar.getProgress() / 100f;
                listener.onConfirm(emiss);
                EmissivityDialog.this.dismiss();
            }
        });
    }

    public interface EmissivityEvenet {
        void onConfirm(float emiss);
    }

    private String getString(int id) {
        return context.getResources().getString(id);
    }
}
