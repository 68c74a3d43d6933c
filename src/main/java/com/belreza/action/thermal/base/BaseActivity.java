/*
 * Shared base for the app's screens. onCreate hides the title bar, keeps the screen on, sets the
 * layout id that a subclass returns from onLayout, then calls onView and onData in that order, so
 * subclasses look up their views before loading data. Messages sent to mHandler are forwarded to
 * onMessage, which subclasses may override. The helpers cover logging through XHUtils, toasts that
 * always run on the UI thread, starting activities with optional extras and an optional finish,
 * one reused wait dialog, a plain alert dialog and a jump to the home screen.
 */
package com.belreza.action.thermal.base;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.belreza.action.thermal.R;
import com.belreza.action.thermal.utils.XHUtils;

public abstract class BaseActivity extends AppCompatActivity {


    protected Context mContext;//上下文
    /**
     * A Handler built with no arguments binds to the looper of the thread that creates the
     * activity, which is the main thread. Every message it receives is handed to onMessage, which
     * does nothing unless a subclass overrides it.
     */
    protected Handler mHandler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            BaseActivity.this.onMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        // Window features must be requested before any content is set, so this has to stay ahead
        // of setContentView.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(onLayout());
        // onView runs before onData, so view fields a subclass sets in onView are ready when its
        // onData uses them.
        onView();
        onData();
    }

    protected void onMessage(Message msg) {
    }

    protected abstract int onLayout();

    protected abstract void onView();

    protected void onData() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * 打印日志消息
     *
     * @param msg
     */
    protected void showL(String msg) {
        XHUtils.showL(msg);
    }

    /**
     * 打印日志消息
     *
     * @param msg
     */
    protected void showL(String tag, String msg) {
        XHUtils.showL(tag, msg);
    }

    /**
     * 获得字符串 by R.string.xx
     *
     * @param id
     * @return
     */
    public String getResString(int id) {
        return getResources().getString(id);
    }

    /**
     * 显示toast
     *
     * @param message
     */
    public void showToast(String message) {
        // runOnUiThread runs at once on the UI thread and posts otherwise, so these toast helpers
        // can be called from worker threads.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(BaseActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 显示toast by ResId
     *
     * @param resId
     */
    public void showToast(int resId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(BaseActivity.this, getResString(resId), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 显示toast by ResId
     *
     * @param resId
     */
    public void showLongToast(int resId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(BaseActivity.this, getResString(resId), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * 带参数启动Activity
     *
     * @param cls
     * @param bundle
     */
    public void startActivity(Class<?> cls, Bundle bundle) {
        Intent intent = new Intent();
        intent.setClass(this, cls);
        // A null bundle just starts the activity without extras.
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        startActivity(intent);
    }

    /**
     * 带参数启动Activity
     *
     * @param cls
     * @param bundle
     */
    public void startActivity(Class<?> cls, Bundle bundle, boolean isFinish) {
        Intent intent = new Intent();
        intent.setClass(this, cls);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        startActivity(intent);
        // Finishing after the start removes this screen from the back stack, so Back will not
        // return to it.
        if (isFinish) {
            finish();
        }
    }

    /**
     * 无参数启动Activity
     *
     * @param cls
     */
    public void startActivity(Class<?> cls) {
        Intent intent = new Intent();
        intent.setClass(this, cls);
        startActivity(intent);
    }

    /**
     * 无参数启动Activity
     *
     * @param cls
     */
    public void startActivity(Class<?> cls, boolean isFinish) {
        Intent intent = new Intent();
        intent.setClass(this, cls);
        startActivity(intent);
        if (isFinish) {
            finish();
        }
    }

    /**
     * 等待对话框
     */
    private Dialog waitDialog;

    public void showWaitMsg(String msg) {
        // The dialog is built only once and then reused. Later calls only change its message text.
        if (null == waitDialog) {
            waitDialog = new Dialog(this, R.style.image_dialog);
            waitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            View view = View.inflate(this, R.layout.activity_base_dialog_wait, null);
            waitDialog.setContentView(view);
            waitDialog.setCancelable(false);
            waitDialog.setCanceledOnTouchOutside(false);
        }
        // While the dialog is already showing, a new message is not applied; the old text stays
        // until it is hidden and shown again.
        if (null != waitDialog && !waitDialog.isShowing()) {
            TextView wait_msg = waitDialog.findViewById(R.id.msg);
            wait_msg.setText(msg);
            waitDialog.show();
        }
    }

    public void hideWait() {
        // Does nothing when the dialog was never created or is already hidden.
        if (null != waitDialog && waitDialog.isShowing()) {
            waitDialog.dismiss();
        }
    }

    /**
     * bitmap转drawable
     *
     * @param bitmap
     * @return
     */
    public Drawable bitmap2Drawable(Bitmap bitmap) {
        return new BitmapDrawable(this.getResources(), bitmap);
    }

    public void showNormalDialog(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);    //设置对话框的标题
        builder.setMessage(message);  //设置对话框的内容
        //设置对话框的按钮
        builder.setPositiveButton(getString(R.string.emissivity_confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();    //关闭对话框
            }
        });
        builder.show();   //显示对话框
    }


    /**
     * 回到桌面
     */
    protected void goHome() {
        // ACTION_MAIN with CATEGORY_HOME brings up the launcher. This activity is not finished,
        // only sent to the background.
        Intent home = new Intent();
        home.setAction(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        startActivity(home);
        Log.i("thermal_", "go home");
    }
}
