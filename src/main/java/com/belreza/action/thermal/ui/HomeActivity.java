/*
 * Shows live frames from a SeekCamera thermal device, with an optional visible-light camera view
 * beside them, and lets the user take screenshots, record video and change how the image is shown.
 * Thermal frames reach onImageAvailable through a SeekImageReader. Each one becomes a rotated
 * color bitmap and an XTemperature snapshot, which are posted to the UI thread to refresh the
 * image, the eight-step temperature scale and the ThermalCanvasView overlay. mSeekCamera is set
 * only between the onOpened and onClosed state callbacks, so the photo, recording,
 * augmented-reality and settings paths check it for null first. Palette, unit, emissivity and font
 * size are loaded from SharedTools in onData and saved again when the user changes them. An
 * accelerometer listener counter-rotates the toolbar icons to match the device orientation.
 */
package com.belreza.action.thermal.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Message;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.kongzue.dialogx.dialogs.BottomDialog;
import com.kongzue.dialogx.dialogs.BottomMenu;
import com.kongzue.dialogx.interfaces.OnBindView;
import com.kongzue.dialogx.interfaces.OnIconChangeCallBack;
import com.kongzue.dialogx.interfaces.OnMenuItemClickListener;
import com.belreza.action.thermal.R;
import com.belreza.action.thermal.base.BaseActivity;
import com.belreza.action.thermal.bean.XTemperature;
import com.belreza.action.thermal.utils.BitmapUtils;
import com.belreza.action.thermal.utils.CameraHelperDex;
import com.belreza.action.thermal.utils.Config;
import com.belreza.action.thermal.utils.FileHelper;
import com.belreza.action.thermal.utils.GalleryTools;
import com.belreza.action.thermal.utils.SharedTools;
import com.belreza.action.thermal.utils.XHUtils;
import com.belreza.action.thermal.utils.thread.RecordVideoThread;
import com.belreza.action.thermal.utils.thread.YUV2BitmapThread;
import com.belreza.action.thermal.view.ThermalCanvasView;
import com.elbenex.seekware.SeekCamera;
import com.elbenex.seekware.SeekCameraManager;
import com.elbenex.seekware.SeekImage;
import com.elbenex.seekware.SeekImageReader;
import com.elbenex.seekware.SeekUtility;

import java.util.List;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * [热成像、可见光] 功能界面
 *
 */
public class HomeActivity extends BaseActivity implements SeekImageReader.OnImageAvailableListener, EasyPermissions.PermissionCallbacks , CameraHelperDex.CallBack , RecordVideoThread.VideoFrameListener, SensorEventListener , YUV2BitmapThread.OnCameraImageAvailableListener{

    /**
     * Handler codes for onMessage. A START message re-posts itself every 500 ms to refresh the
     * elapsed recording time, and END cancels any pending START and hides the label.
     */
    private static final int WHAT_RECORD_START = 1;
    private static final int WHAT_RECORD_END = 2;

    /**
     * Both sensors come from initSensor and are registered in onStart, but onSensorChanged acts
     * only on accelerometer events.
     */
    private Sensor mAccelerometer, mSensorMagnetic;
    private SensorManager mSensorManager;
    /**
     * Wall-clock milliseconds at the moment recording began; onMessage subtracts it from the
     * current time to get the elapsed duration.
     */
    private long record_video_start_timer =0;


    private ImageView activityBack;
    private TextView activityTitle;
    private TextView activityRecordTime;

    private HorizontalScrollView hScrollView;

    private ImageView btnGallery;
    private ImageView btnTakePhoto;
    private ImageView btnRecordVideo;
    private ImageView btnColorStyle;
    private ImageView btnRotateAngle;
    private ImageView btnTempUnit;
    private ImageView btnEmissivity;
    private ImageView btnFontSize;
    private ImageView btnCenterTemp;
    private ImageView btnMaxminTemp;
    private ImageView btnTemplist;
    private ImageView btnAReality; //增强现实模式

    private LinearLayout colorStyleTempTextLayout; //热成像颜色温度标尺
    private ImageView colorStyleListImageView; //颜色样式
    private TextView colorTempTips1; //颜色温度标注点1
    private TextView colorTempTips2;
    private TextView colorTempTips3;
    private TextView colorTempTips4;
    private TextView colorTempTips5;
    private TextView colorTempTips6;
    private TextView colorTempTips7;
    private TextView colorTempTips8;

    private LinearLayout mImageLayout;
    private ImageView thermalView; // 热成像
    private ThermalCanvasView thermalCanvasView; //热成像检测点、温度
    private ImageView cameraView; //可见光
    private SurfaceView mSurfaceView; //增强现实视频显示View
    /**
     * Replaced by a new snapshot for every thermal frame; it stays null until the first frame
     * arrives, which is why updateTempColorlist checks it.
     */
    private XTemperature mXTemperature;
    /**
     * Latest rotated color frame. The posted UI runnable reads this field when it runs, not when
     * it was posted, so it shows whatever frame is newest at that moment.
     */
    private Bitmap mBitmap;

    /**
     * SDK
     */
    private SeekCamera mSeekCamera;
    /**
     * Loaded from the saved index in initColorLut, replaced by palette clicks, and pushed to the
     * camera in onStarted and in onColorStyleSettings.
     */
    private SeekCamera.ColorLut mColorLut;  //当前颜色样式
    /**
     * Created in initSeekDevice and handed to createSeekCameraCaptureSession in onOpened, so it
     * must exist before the device opens; initSeekDevice builds it before the manager for that
     * reason.
     */
    private SeekImageReader mSeekImageReader;
    /**
     * Built with mSeekCallback, which receives the device lifecycle events that set and clear
     * mSeekCamera.
     */
    private SeekCameraManager mSeekCameraManager;
    /**
     * Created lazily by onPreviewFrame on the first visible-light frame. It is stopped and nulled
     * when AR mode is switched off or the activity stops or is destroyed, and the next preview
     * frame then builds a fresh one.
     */
    private YUV2BitmapThread mYUV2BitmapThread; //可见光

    private BitmapUtils bitmapUtils;


    /**
     * Layout resource for this screen; every id that onView looks up must exist in it.
     */
    @Override
    protected int onLayout() {
        return R.layout.activity_home;
    }

    /**
     * Binds every view field used later. Most of the class dereferences these fields without null
     * checks (thermalCanvasView and colorStyleTempTextLayout are the guarded exceptions), so these
     * lookups must finish before any init or click code runs.
     */
    @Override
    protected void onView() {
        activityBack = findViewById(R.id.activity_back);
        activityBack.setVisibility(View.INVISIBLE);
        activityTitle = findViewById(R.id.activity_message);
        activityTitle.setText(getString(R.string.app_name));
        activityRecordTime = findViewById(R.id.home_record_time);
        hScrollView = findViewById(R.id.home_option_superview);

        btnGallery = findViewById(R.id.home_gallery);
        btnTakePhoto = findViewById(R.id.home_take_photo);
        btnRecordVideo = findViewById(R.id.home_record_video);
        btnColorStyle = findViewById(R.id.home_color_style);
        btnRotateAngle = findViewById(R.id.home_rotate_angle);
        btnTempUnit = findViewById(R.id.home_temp_unit);
        btnFontSize = findViewById(R.id.home_fontsize);
        btnEmissivity = findViewById(R.id.home_emissivity);
        btnCenterTemp = findViewById(R.id.home_temp_center);
        btnMaxminTemp = findViewById(R.id.home_temp_maxmin);
        btnTemplist = findViewById(R.id.home_temp_list);
        btnAReality = findViewById(R.id.home_ar); //增强现实模式

        colorStyleTempTextLayout = findViewById(R.id.home_color_style_temp_layout); //热成像颜色温度标尺
        colorStyleListImageView = findViewById(R.id.home_color_style_list); //颜色样式
        colorTempTips1 = findViewById(R.id.home_color_temp_1); //颜色温度标注点1
        colorTempTips2 = findViewById(R.id.home_color_temp_2);
        colorTempTips3 = findViewById(R.id.home_color_temp_3);
        colorTempTips4 = findViewById(R.id.home_color_temp_4);
        colorTempTips5 = findViewById(R.id.home_color_temp_5);
        colorTempTips6 = findViewById(R.id.home_color_temp_6);
        colorTempTips7 = findViewById(R.id.home_color_temp_7);
        colorTempTips8 = findViewById(R.id.home_color_temp_8);

        mImageLayout = findViewById(R.id.home_image_layout);
        thermalView = findViewById(R.id.thermal_view); //热成像
        thermalCanvasView = findViewById(R.id.thermal_canvas_view); //热成像检测点、温度
        cameraView = findViewById(R.id.camera_view); //可见光
        mSurfaceView = findViewById(R.id.home_ar_surface_view); //增强现实模式
        // The field is declared in the augmented-reality section below; the button is shown only
        // while AR mode is on, and it is rotated with the other icons in layoutView.
        mBtnCameraSwitch = findViewById(R.id.home_camera_switch); //用于 增强现实模式 的可见光前后摄像头切换

    }

    /**
     * Order matters here. initColorLut and initEmissivity must run before initSeekDevice, because
     * onStarted pushes mColorLut and mEmissivity to the device, and mColorLut must be set before
     * the palette dialog binds, since changeColorStyleButtonView reads it.
     */
    @Override
    protected void onData() {
        super.onData();
        bitmapUtils = new BitmapUtils(this);
        //为了核实权限
        checkPermissions();
        //初始化传感器服务
        initSensor();
        //获取当前热成像颜色方案的缓存
        initColorLut();
        //获取当前热成像温度单位方案的缓存
        initTmepUnit();
        //初始化热成像颜色方案标尺热成像的颜色标尺
        initColorlutPopupWindow();
        //获取当前热成像辐射率缓存
        initEmissivity();
        //初始化热成像设置
        initSeekDevice();
        //初始化增强现实模式
        initAReality();
        //初始化温度幕布
        initThermalCanvas();

    }

    /**
     * Pairs with unregisterSensor in onStop, so orientation events arrive only while the screen is
     * visible.
     */
    @Override
    protected void onStart() {
        super.onStart();
        registerSensor();
    }

    /**
     * Releases the sensor listeners, the visible-light conversion thread and any running recording
     * while the screen is hidden. mYUV2BitmapThread is nulled so onPreviewFrame creates a new one
     * if frames arrive again.
     */
    @Override
    protected void onStop() {
        unregisterSensor();

        if (mYUV2BitmapThread != null) {
            mYUV2BitmapThread.stopParse();
            mYUV2BitmapThread = null;
        }

        if (isRecordmode) {
            stopRecordVideo();
        }
        super.onStop();
    }

    /**
     * Repeats the thread shutdown as a second guard; the null checks make this harmless when
     * onStop already cleared them. The recording thread is stopped directly here, without touching
     * isRecordmode or the button icon.
     */
    @Override
    protected void onDestroy() {
        if (mYUV2BitmapThread != null) {
            mYUV2BitmapThread.stopParse();
            mYUV2BitmapThread = null;
        }
        if (mRecordVideoThread != null) {
            mRecordVideoThread.stopRecord();
            mRecordVideoThread = null;
        }

        super.onDestroy();
    }

    /**
     * 初始化增强现实模式
     */
    private void initAReality() {
        //初始化摄像头控制器
        if (mCameraHelperDex == null) {
            // Built only once. The helper draws into mSurfaceView, and registering this activity
            // as its CallBack is how onPreviewFrame and onTakePic get called.
            mCameraHelperDex = new CameraHelperDex(this, mSurfaceView);
            mCameraHelperDex.addCallBack(this);
        }
    }

    //初始化温度幕布
    private void initThermalCanvas() {
        if (thermalCanvasView != null) {
            // Applies the saved font size so overlay labels match the setting before the first
            // frame is drawn.
            thermalCanvasView.setFontSize(SharedTools.getFontSize(this));
        }
    }

    /**
     * 初始化热成像设置
     */
    private void initSeekDevice() {
        // The listener is attached before the manager is created, so no frame can be delivered to
        // a reader that has nobody to hand it to.
        mSeekImageReader = new SeekImageReader();
        mSeekImageReader.setOnImageAvailableListener(this);
        mSeekCameraManager = new SeekCameraManager(this, null, mSeekCallback);
    }

    //获取当前热成像辐射率缓存
    private void initEmissivity() {
        // getParam returns an Object that is cast to float, with 0.97 used when nothing is stored.
        // A stored value of zero or below also falls back to 0.97, so a saved 0 becomes 0.97.
        mEmissivity = (float) SharedTools.getParam(this, "com.emissivity.key", 0.97f);
        if (mEmissivity <= 0) {
            mEmissivity = 0.97f;
        }
    }

    //获取当前热成像颜色方案的缓存
    private void initColorLut() {
        // Palette clicks in onClickView store the indexes 1 to 6; 0 is the default when nothing is
        // saved. XHUtils.getColorLutByIndex turns the index back into a ColorLut.
        int index = (int) SharedTools.getParam(mContext, "com.color.lut.key", 0);
        mColorLut = XHUtils.getColorLutByIndex(index);
        colorStyleListImageView.setImageResource(XHUtils.getColorStylelistBackground(mColorLut));

    }

    //获取当前热成像温度单位方案的缓存
    private void initTmepUnit() {
        // Only the toolbar icon changes here. handleSeekImageData reads the unit again from
        // SharedTools for each frame, so a new unit shows up on the next frame.
        switch (SharedTools.getTemperatureUnit(this)) {
            case CELSIUS: //摄氏度
                btnTempUnit.setImageResource(R.mipmap.ic_unit_c);
                break;
            case KELVIN: //开尔文
                btnTempUnit.setImageResource(R.mipmap.ic_unit_k);
                break;
            case FAHRENHEIT: //华氏度
                btnTempUnit.setImageResource(R.mipmap.ic_unit_f);
                break;
        }
    }

    /**
     * Splits the span between the frame's max and min into eight equal steps and labels the ruler
     * from the top down. For example, maxT 40 and minT 24 give a step of 2 and labels 40, 38, 36,
     * 34, 32, 30, 28, 26, so minT itself is never printed. Math.round on a float yields an int
     * before the unit string is appended.
     */
    private void updateTempColorlist() {
        if (mXTemperature != null) {
            float size = (mXTemperature.maxT - mXTemperature.minT) / 8;
            String unitStr = mXTemperature.getUnitStr();
            colorTempTips1.setText(Math.round(mXTemperature.maxT - size * 0) + unitStr);
            colorTempTips2.setText(Math.round(mXTemperature.maxT - size * 1) + unitStr);
            colorTempTips3.setText(Math.round(mXTemperature.maxT - size * 2) + unitStr);
            colorTempTips4.setText(Math.round(mXTemperature.maxT - size * 3) + unitStr);
            colorTempTips5.setText(Math.round(mXTemperature.maxT - size * 4) + unitStr);
            colorTempTips6.setText(Math.round(mXTemperature.maxT - size * 5) + unitStr);
            colorTempTips7.setText(Math.round(mXTemperature.maxT - size * 6) + unitStr);
            colorTempTips8.setText(Math.round(mXTemperature.maxT - size * 7) + unitStr);
        }
    }

    /**
     * 更新录制时长, 用handler 来解决数据层与UI层的通信
     */
    @Override
    protected void onMessage(Message msg) {
        switch (msg.what) {
            case WHAT_RECORD_START :
                // The label shows current time minus the start time; for example, 65000 ms after
                // starting it shows getDurationText(65000).
                activityRecordTime.setText(XHUtils.getDurationText(System.currentTimeMillis()-record_video_start_timer));
                // Re-posting itself is what keeps the timer ticking, and the loop lasts until a
                // WHAT_RECORD_END message removes the pending START.
                mHandler.sendEmptyMessageDelayed(WHAT_RECORD_START, 500);

                break;
            case WHAT_RECORD_END :
                // Without removing the pending START, the loop would keep running and rewriting
                // the label even after it is hidden.
                mHandler.removeMessages(WHAT_RECORD_START);
                activityRecordTime.setText("");
                activityRecordTime.setVisibility(View.GONE);
        }
    }
    /**============================= 下面是事件 =============================*/

    public void onClickView(View view) {
        // Handles the toolbar buttons and also the palette checkboxes and icons, which
        // initColorlutPopupWindow wires to this same method.
        switch (view.getId()) {

            case R.id.home_ar:  //增强现实功能
                changeAReality();
                break;
            case R.id.home_camera_switch: //前后摄像头切换
                if (mCameraHelperDex!=null) {
                    mCameraHelperDex.exchangeCamera();
                }
                break;
            case R.id.home_gallery: //查看媒体图片

                startMediaActivity();
                break;
            case R.id.home_take_photo: //拍照截图
                takePhoto();

                break;

            case R.id.home_color_style: //热成像颜色样式设置

                changeColorStyle();
                break;


            case R.id.home_rotate_angle: // 旋转画面 0 90 180 270
                changeRotateAngle();
                break;
            case R.id.home_temp_unit: //温度单位设置
                changeTempUnit();
                break;
            case R.id.home_fontsize: //温度字体大小设置
                changeFontSize();
                break;
            case R.id.home_emissivity: //辐射率设置
                changeEmissivity();
                break;
            case R.id.home_temp_center: //温度中心点是否隐藏
                changeDrawCenterTemp();
                break;
            case R.id.home_temp_maxmin: //最高最低温点是否隐藏
                changeDrawMaxminTemp();
                break;
            case R.id.home_temp_list: //是否显示温度列表
                changeColorStylelist();
                break;
            case R.id.home_record_video: //录屏
                if (isRecordmode) {
                    stopRecordVideo();
                }else{
                    startRecordVideo();
                }
                break;

            // Each palette has an icon and a checkbox that share a case. Each case sets mColorLut,
            // applies it, then saves an index from 1 to 6. These indexes must keep matching what
            // XHUtils.getColorLutByIndex maps back in initColorLut, or a restart would restore the
            // wrong palette.
            case R.id.palette_icon_amber:   //! Amber
            case R.id.palette_check_amber:
                mColorLut = SeekCamera.ColorLut.AMBER;
                onColorStyleSettings();
                SharedTools.setParam(this, "com.color.lut.key",1);
                break;
            case R.id.palette_icon_black:   //! Black Hot
            case R.id.palette_check_black:
                mColorLut = SeekCamera.ColorLut.BLACKHOT;
                onColorStyleSettings();
                SharedTools.setParam(this, "com.color.lut.key",2);
                break;
            case R.id.palette_icon_iron:    //! Hot Iron
            case R.id.palette_check_iron:
                mColorLut = SeekCamera.ColorLut.IRON;
                onColorStyleSettings();
                SharedTools.setParam(this, "com.color.lut.key",3);
                break;
            case R.id.palette_icon_white:   //! Smooth Iron
            case R.id.palette_check_white:
                mColorLut = SeekCamera.ColorLut.WHITEHOT;
                onColorStyleSettings();
                SharedTools.setParam(this, "com.color.lut.key",4);
                break;
            case R.id.palette_icon_spectra: //! Spectra
            case R.id.palette_check_spectra:
                mColorLut = SeekCamera.ColorLut.SPECTRA;
                onColorStyleSettings();
                SharedTools.setParam(this, "com.color.lut.key",5);
                break;
            case R.id.palette_icon_tyrian:  //! Tyrian
            case R.id.palette_check_tyrian:
                mColorLut = SeekCamera.ColorLut.TYRIAN;
                onColorStyleSettings();
                SharedTools.setParam(this, "com.color.lut.key",6);
                break;
        }
    }


    /* 跳转到 手机存储的媒体文件的浏览 */
    private void startMediaActivity() {
        startActivity(MediaActivity.class);
    }




    /**============================= 下面是录屏 =============================*/

    @Override
    public Bitmap onVideoFrame() {
        // RecordVideoThread calls this to fetch each video frame, which is built from mImageLayout
        // through BitmapUtils.createBitmap2, so the recording shows what that container shows.
        return BitmapUtils.createBitmap2(mImageLayout);
    }

    /******* 录制视频 *********/
    //是否在录制视频
    private boolean isRecordmode = false;
    private RecordVideoThread mRecordVideoThread;

    /* 开始录制视频 */
    private boolean startRecordVideo() {
        if (isRecordmode) {
            showL(getString(R.string.toast_need_stop_record_video));
            showToast(getString(R.string.toast_need_stop_record_video));
            return false;
        }
        if (mSeekCamera ==null || mImageLayout==null || (mImageLayout.getWidth()*mImageLayout .getHeight())==0) {
            showToast(R.string.toast_device_unavailable_error_1);
            return false;
        }

        // If a thread object is still held while isRecordmode is false, the method returns false
        // without starting a new recording.
        if(mRecordVideoThread == null){

            mRecordVideoThread = RecordVideoThread.load(mImageLayout.getWidth(),mImageLayout.getHeight());
            if (mRecordVideoThread == null) {
                return false;
            }
            // record(this) makes this activity the frame source. On failure the thread reference
            // is dropped so the next tap can try again from scratch.
            isRecordmode = mRecordVideoThread.record(this);
            if (!isRecordmode) {
                showToast(getString(R.string.toast_record_video_error_1));
                showL(getString(R.string.toast_record_video_error_1));
                mRecordVideoThread = null;
            } else {
                showL(getString(R.string.toast_start_record_video));
                showToast(getString(R.string.toast_start_record_video));
                btnRecordVideo.setImageResource(R.mipmap.ic_stop_record_video);
                // The start time is taken before the first START message is sent, so the first
                // label reads close to zero.
                record_video_start_timer = System.currentTimeMillis();
                activityRecordTime.setVisibility(View.VISIBLE);
                mHandler.sendEmptyMessage(WHAT_RECORD_START);
            }
            return isRecordmode;
        }else{
            return false;
        }


    }
    /* 暂停或停止录制视频 */
    private void stopRecordVideo() {
        // Does nothing unless recording. The state and icon reset only when a thread is held, and
        // the END message is what hides the timer label.
        if (!isRecordmode)return;
        if (mRecordVideoThread != null) {
            mRecordVideoThread.stopRecord();
            mRecordVideoThread = null;
            isRecordmode = false;
            btnRecordVideo.setImageResource(R.mipmap.ic_start_record_video);
            showToast(R.string.toast_end_record_video);
            mHandler.sendEmptyMessage(WHAT_RECORD_END);
        }
    }


    /** ============================== 下面是 增强现实 =============================*/
    private boolean isARmode = false;
    private ImageView mBtnCameraSwitch; //前后摄像头切换
    private CameraHelperDex mCameraHelperDex;

    /**
     * Switches AR mode on or off. Turning it on needs a connected thermal device; otherwise the
     * method returns before flipping the flag, so nothing changes. Turning it off stops the
     * conversion thread, and the visible-light views and camera-switch button then follow the new
     * flag.
     */
    private void changeAReality() {
        if (isARmode) { //关闭时

            if (mYUV2BitmapThread != null) {
                mYUV2BitmapThread.stopParse();
                mYUV2BitmapThread = null;
            }

        } else { //启动时
            if (mSeekCamera == null) {
                showToast(R.string.toast_device_unavailable_error_1);
                return ;
            }

        }

        isARmode = !isARmode;
        cameraView.setVisibility(isARmode ? View.VISIBLE : View.GONE);
        mSurfaceView.setVisibility(isARmode ? View.VISIBLE : View.GONE);
        mBtnCameraSwitch.setVisibility(isARmode ? View.VISIBLE : View.GONE);
        btnAReality.setImageResource(isARmode ? R.mipmap.ic_ar_focus : R.mipmap.ic_ar_normal);
    }


    /** ============================== 下面是 SeekUtility SDK 处理 =============================*/


    /**
     * 当热成像帧更新处理这里获取到灰度热成像数据
     * @param seekImage 灰度热成像数据
     */
    @Override
    public void onImageAvailable(SeekImage seekImage) {
        // Each frame from the reader goes straight to handleSeekImageData.
        handleSeekImageData(seekImage);
    }


    /**
     * Last scale factor applied to the overlay canvas. It starts at 0, so the first measured frame
     * always resizes it.
     */
    private float mLastMultiple = 0f;
    /**
     * Applied to every frame and passed to drawTemp, so the overlay points rotate together with
     * the image. The rotate menu changes it, and the value is not saved between launches.
     */
    private int mRotateAngle = 270; //往右旋转270 == 往左旋转90; 针对 热成像
    /**
     * 处理 热成像 灰度图及温度 像素数组
     */
    private void handleSeekImageData(SeekImage image) {

        if (image != null) {
            //记录temperature
            mXTemperature = new XTemperature(image, SharedTools.getTemperatureUnit(this));
            mBitmap = BitmapUtils.rotateBitmap(image.getColorBitmap(), mRotateAngle);

            // The updates are posted to thermalView so they run on the UI thread. The runnable
            // reads mBitmap, which a newer frame may have replaced by the time it runs.
            thermalView.post(()->{
                updateTempColorlist(); //更新温度

                // The canvas is sized from the rotated bitmap, so at 90 or 270 degrees the width
                // and height are swapped compared with the raw frame.
                layoutThermalCanvas(mBitmap.getWidth(), mBitmap.getHeight()); //更新画布
                thermalView.setImageBitmap(mBitmap); //更新画面
                thermalCanvasView.drawTemp(image, mRotateAngle); //更新温度及热点
            });

        }
    }

    /* 按热成像画面的缩放比例调整温度画布的大小 */
    private void layoutThermalCanvas(int width, int height) {
        // Does nothing until thermalView has been measured; an unmeasured view has width times
        // height equal to zero.
        if (thermalView.getWidth() * thermalView.getHeight() != 0) {
            float mutilWidth = (float) thermalView.getWidth() / width;
            float mutilHeight = (float) thermalView.getHeight() / height;

            // Uses the smaller ratio so the canvas fits the view the same way the image does. A
            // 1080x1440 view with a 320x240 bitmap gives ratios 3.375 and 6; 3.375 is used, so the
            // canvas becomes 1080x810.
            float multi = Math.min(mutilWidth, mutilHeight);
            // Layout is requested only when the scale changes, not for every frame; the check is
            // an exact float comparison.
            if (mLastMultiple != multi) {
                mLastMultiple = multi;

                ViewGroup.LayoutParams layoutParams = thermalCanvasView.getLayoutParams();
                if (layoutParams != null) {
                    layoutParams.width = (int) (width * mLastMultiple);
                    layoutParams.height = (int) (height * mLastMultiple);
                    thermalCanvasView.setLayoutParams(layoutParams);
                }
            }
        }
    }

    /** ==================== 下面是 增强现实的 可见光处理 ===========================*/


    /* 当可见光数据回调, 交给转换线程生成 bitmap */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {

        // The first preview frame creates the thread, queues that frame and starts it; later
        // frames go to the running thread. The current camera direction from the helper is passed
        // with every frame.
        if (mYUV2BitmapThread == null) {
            mYUV2BitmapThread = new YUV2BitmapThread(this);
            mYUV2BitmapThread.parseYUV(data,camera,mCameraHelperDex.getCameradirection());
            mYUV2BitmapThread.start();
        }else{
            mYUV2BitmapThread.parseYUV(data,camera,mCameraHelperDex.getCameradirection());
        }
    }

    /* 可见光拍照的数据回调 */
    @Override
    public void onTakePic(byte[] data) {

    }

    /* YUV格式数据转换成bitmap格式,用于显示的 图像数据回调 */
    @Override
    public void onCameraImageAvailable(Bitmap bitmap) {

        // Runs on the UI thread; a null bitmap from the conversion thread is ignored and the
        // previous image stays.
        cameraView.post(()->{
            if (bitmap!=null)
            cameraView.setImageBitmap(bitmap);
        });
    }


    /** ========================== 下面是 温度单位 辐射率 字体大小 温度标尺颜色 温度刻度===================== */
    //温度辐射率
    private float mEmissivity = 0;
    //温度辐射率的dialog
    private BottomDialog mEmissivityDialog;
    //字体大小dialog
    private BottomDialog mFontSizeDialog;
    //颜色色板的dialog
    private BottomDialog mPaletteDialog;
    //六个颜色色板的checkbox对象
    private CheckBox BtnAmber, BtnBlack, BtnHotiron, BtnSmoothiron,BtnSpectra, BtnTyrian;



    /**
     * The dialog is built once on first use. The slider progress divided by 100 gives the
     * emissivity, so a progress of 95 means 0.95. While dragging, only the message text changes;
     * on release the value is saved and, if the device is connected, sent to it, otherwise
     * onStarted applies it next time.
     */
    private void changeEmissivity() {
        if (mEmissivityDialog == null) {
            mEmissivityDialog = BottomDialog.build();
            mEmissivityDialog.setTitle(R.string.emissivity_title);
            mEmissivityDialog.setMessage(String.format(getString(R.string.emissivity_message), mEmissivity));
            mEmissivityDialog.setCustomView(new OnBindView<BottomDialog>(R.layout.dialog_emissivity_layout) {
                @Override
                public void onBind(final BottomDialog dialog, View v) {
                    SeekBar seekBar = v.findViewById(R.id.emissivity_seekbar);
                    seekBar.setProgress((int) (mEmissivity * 100));
                    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                            mEmissivityDialog.setMessage(String.format(getString(R.string.emissivity_message), seekBar.getProgress() / 100f));
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {

                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            mEmissivity = seekBar.getProgress() / 100f;
                            SharedTools.setParam(mContext, "com.emissivity.key", mEmissivity);
                            if (mSeekCamera != null) {
                                mSeekCamera.setEmissivity(mEmissivity);
                            }
                        }
                    });
                }
            });
        }
        // The message is reset to the saved value on each showing, so it never shows a leftover
        // slider value from an earlier drag.
        if (!mEmissivityDialog.isShow()) {
            mEmissivityDialog.setMessage(String.format(getString(R.string.emissivity_message), mEmissivity));
            mEmissivityDialog.show();
        }
    }

    /**
     * Works like the emissivity dialog, but the slider progress is the font size itself. The new
     * size is saved and sent to the canvas only when the user lets go of the slider.
     */
    private void changeFontSize() {
        if (mFontSizeDialog == null) {
            mFontSizeDialog = BottomDialog.build();
            mFontSizeDialog.setTitle(R.string.dialog_fontsize_title);
            mFontSizeDialog.setMessage(String.format(getString(R.string.dialog_fontsize_message), SharedTools.getFontSize(mContext)));
            mFontSizeDialog.setCustomView(new OnBindView<BottomDialog>(R.layout.dialog_fontsize_layout) {
                @Override
                public void onBind(final BottomDialog dialog, View v) {
                    SeekBar seekBar = v.findViewById(R.id.fontsize_seekbar);
                    seekBar.setProgress(SharedTools.getFontSize(mContext));
                    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                            mFontSizeDialog.setMessage(String.format(getString(R.string.dialog_fontsize_message), i));
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {

                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            SharedTools.setFontSize(HomeActivity.this, seekBar.getProgress());
                            if(thermalCanvasView!=null)
                                thermalCanvasView.setFontSize(seekBar.getProgress());
                        }
                    });
                }
            });
        }
        if (!mFontSizeDialog.isShow()) {
            mFontSizeDialog.setMessage(String.format(getString(R.string.dialog_fontsize_message), SharedTools.getFontSize(mContext)));
            mFontSizeDialog.show();
        }
    }

    private void changeColorStyle() {
        // The dialog exists only once initColorlutPopupWindow has run in onData; before that a tap
        // does nothing.
        if (mPaletteDialog != null) {
            mPaletteDialog.show();
        }
    }

    private void changeRotateAngle(){
        // A new menu is built for each tap. The highlighted icon is the entry whose text equals
        // the current angle, and the chosen text is parsed back into mRotateAngle, so it affects
        // the next frame.
        BottomMenu.show(new String[]{"0", "90", "180", "270"}).setOnIconChangeCallBack(new OnIconChangeCallBack<BottomMenu>() {
            @Override
            public int getIcon(BottomMenu baseDialog, int index, String menuText) {
                if(String.valueOf(mRotateAngle).equals(menuText)){
                    return R.mipmap.ic_public_select_focus;
                }else{
                    return R.mipmap.ic_public_select_normal;
                }
            }
        }).setOnMenuItemClickListener(new OnMenuItemClickListener<BottomMenu>() {
            @Override
            public boolean onClick(BottomMenu dialog, CharSequence text, int which) {
                mRotateAngle = Integer.valueOf(text.toString());
                if (mRotateAngle == 0) {
                    btnRotateAngle.setImageResource(R.mipmap.ic_angle_0);
                } else if (mRotateAngle == 90) {
                    btnRotateAngle.setImageResource(R.mipmap.ic_angle_90);
                } else if (mRotateAngle == 180) {
                    btnRotateAngle.setImageResource(R.mipmap.ic_angle_180);
                } else if (mRotateAngle == 270) {
                    btnRotateAngle.setImageResource(R.mipmap.ic_angle_270);
                }
                return false;
            }
        });
    }

    private void changeTempUnit() {
        // The menu position is used directly as an index into Unit.values(), and the highlight
        // compares that position to the saved unit's ordinal. The labels are therefore right only
        // while their order matches the enum's declaration order.
        BottomMenu.show(new String[]{"\u2103", "\u2109", "K"}).setOnIconChangeCallBack(new OnIconChangeCallBack<BottomMenu>() {
            @Override
            public int getIcon(BottomMenu baseDialog, int index, String menuText) {
                if(index==SharedTools.getTemperatureUnit(mContext).ordinal())
                    return R.mipmap.ic_public_select_focus;
                else
                    return R.mipmap.ic_public_select_normal;

            }
        }).setOnMenuItemClickListener(new OnMenuItemClickListener<BottomMenu>() {
            @Override
            public boolean onClick(BottomMenu dialog, CharSequence text, int which) {
                SharedTools.setTemperatureUnit(mContext, SeekUtility.Temperature.Unit.values()[which]);
                // Refreshes the toolbar icon; the frames pick up the new unit on their own,
                // through handleSeekImageData.
                initTmepUnit();
                return false;
            }
        });
    }
    /* 热成像颜色样式设置 */
    private void initColorlutPopupWindow() {
        // Built once. onBind wires both the checkboxes and the icons to onClickView, so a palette
        // tap goes through the same switch as the toolbar. The checkbox fields stay null until the
        // dialog's view is first bound.
        if(mPaletteDialog==null){
            mPaletteDialog = BottomDialog.build();
            mPaletteDialog.setCustomView(new OnBindView<BottomDialog>(R.layout.view_colorstyle_layout) {
                @Override
                public void onBind(BottomDialog dialog, View v) {
                    BtnAmber = v.findViewById(R.id.palette_check_amber);
                    BtnBlack = v.findViewById(R.id.palette_check_black);
                    BtnHotiron = v.findViewById(R.id.palette_check_iron);
                    BtnSmoothiron = v.findViewById(R.id.palette_check_white);
                    BtnSpectra = v.findViewById(R.id.palette_check_spectra);
                    BtnTyrian = v.findViewById(R.id.palette_check_tyrian);

                    BtnAmber.setOnClickListener(HomeActivity.this::onClickView);
                    BtnBlack.setOnClickListener(HomeActivity.this::onClickView);
                    BtnHotiron.setOnClickListener(HomeActivity.this::onClickView);
                    BtnSmoothiron.setOnClickListener(HomeActivity.this::onClickView);
                    BtnSpectra.setOnClickListener(HomeActivity.this::onClickView);
                    BtnTyrian.setOnClickListener(HomeActivity.this::onClickView);

                    v.findViewById(R.id.palette_icon_amber).setOnClickListener(HomeActivity.this::onClickView);
                    v.findViewById(R.id.palette_icon_black).setOnClickListener(HomeActivity.this::onClickView);
                    v.findViewById(R.id.palette_icon_iron).setOnClickListener(HomeActivity.this::onClickView);
                    v.findViewById(R.id.palette_icon_white).setOnClickListener(HomeActivity.this::onClickView);
                    v.findViewById(R.id.palette_icon_spectra).setOnClickListener(HomeActivity.this::onClickView);
                    v.findViewById(R.id.palette_icon_tyrian).setOnClickListener(HomeActivity.this::onClickView);

                    changeColorStyleButtonView();

                }
            });
        }
    }

    /* 热成像颜色方案标尺热成像的颜色标尺, 当前点击完之后,需要将对应的颜色值显示 */
    private void onColorStyleSettings() {
        // Closes the dialog, applies the palette to the device if connected, and refreshes the
        // ruler image and checkboxes. It is reached only from palette clicks inside the bound
        // dialog, which guarantees the checkbox fields are set.
        if(mPaletteDialog.isShow())
            mPaletteDialog.dismiss();
        if (mSeekCamera != null) {
            mSeekCamera.setColorLut(mColorLut);
        }
        changeColorStyleButtonView();
    }

    /* 热成像颜色方案标尺热成像的颜色标尺 */
    private void changeColorStyleButtonView() {
        // Checks only the box that matches mColorLut, so the six checkboxes behave like a radio
        // group.
        colorStyleListImageView.setImageResource(XHUtils.getColorStylelistBackground(mColorLut));
        BtnAmber.setChecked(mColorLut == SeekCamera.ColorLut.AMBER);
        BtnBlack.setChecked(mColorLut == SeekCamera.ColorLut.BLACKHOT);
        BtnHotiron.setChecked(mColorLut == SeekCamera.ColorLut.IRON);
        BtnSmoothiron.setChecked(mColorLut == SeekCamera.ColorLut.WHITEHOT);
        BtnSpectra.setChecked(mColorLut == SeekCamera.ColorLut.SPECTRA);
        BtnTyrian.setChecked(mColorLut == SeekCamera.ColorLut.TYRIAN);
    }

    private boolean needDrawCenterTemp = false;
    /* 热成像界面,中心温度显示或隐藏 */
    private void changeDrawCenterTemp() {
        // The flag, the button icon and the canvas drawing state are flipped together so they stay
        // in step.
        needDrawCenterTemp = !needDrawCenterTemp;
        btnCenterTemp.setImageResource(needDrawCenterTemp ? R.mipmap.ic_center_focus : R.mipmap.ic_center_normal);

        if (needDrawCenterTemp) {
            thermalCanvasView.openDrawSpot();
        } else {
            thermalCanvasView.closeDrawSpot();
        }
    }

    private boolean needDrawMaxminTemp = false;
    /* 热成像界面,最低温点,最高温点显示或隐藏 */
    private void changeDrawMaxminTemp() {
        // Same toggle pattern as the center point, applied here to the hottest and coldest
        // markers.
        needDrawMaxminTemp = !needDrawMaxminTemp;
        btnMaxminTemp.setImageResource(needDrawMaxminTemp ? R.mipmap.ic_maxmin_focus : R.mipmap.ic_maxmin_normal);

        if (needDrawMaxminTemp) {
            thermalCanvasView.openDrawMinmax();
        } else {
            thermalCanvasView.closeDrawMinmax();
        }
    }

    /* 是否显示温度标尺 */
    private boolean changeColorStylelist() {
        if (colorStyleTempTextLayout == null) return false;
        // A visible ruler becomes GONE, and anything else, including INVISIBLE, becomes VISIBLE.
        // The method returns false only when the layout is missing.
        int visibility = colorStyleTempTextLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE;
        btnTemplist.setImageResource(visibility == View.VISIBLE ? R.mipmap.ic_temp_list_focus : R.mipmap.ic_temp_list_normal);
        colorStyleTempTextLayout.setVisibility(visibility);
        return true;
    }


    /** ============================== 下面是 截屏 ===============================*/
    private void takePhoto(){
        // Needs a connected device. If the container has not been measured the method returns
        // silently, and the toast and gallery insert happen only when saveBitmap returns a
        // non-empty path.
        if (mSeekCamera == null) {
            showToast(R.string.toast_device_unavailable_error_1);
            return;
        }
        if (mImageLayout==null || (mImageLayout.getWidth()*mImageLayout .getHeight())==0) {
            return;
        }

        String filepath = FileHelper.saveBitmap(this, BitmapUtils.createBitmap2(mImageLayout));
        if (filepath!=null&&!filepath.isEmpty()) {
            showToast(R.string.toast_take_photo_success);

            //同步更新到系统相册
            GalleryTools.insertImage2Gallery(filepath );
        }
    }

    /** ============================== 下面是常用事件 ===============================*/

    /* 退出软件 */
    private void exitApp() {
        finish();
    }

    /**
     * On the device lifecycle, onOpened stores the camera and starts a capture session that feeds
     * mSeekImageReader. onStarted applies auto-gain, palette and emissivity, so the saved settings
     * take effect on each start. onStopped ends any recording, and onClosed clears mSeekCamera so
     * the rest of the class treats the device as unavailable.
     */
    private SeekCamera.StateCallback mSeekCallback = new SeekCamera.StateCallback() {
        @Override
        public void onInitialized(SeekCamera seekCamera) {
            showL("onInitialized：" + seekCamera);
        }

        @Override
        public void onOpened(SeekCamera seekCamera) {
            mSeekCamera = seekCamera;
            mSeekCamera.createSeekCameraCaptureSession(mSeekImageReader);

        }

        @Override
        public void onStarted(SeekCamera seekCamera) {
            mSeekCamera.setAGCMode(SeekCamera.AGCMode.LEGACY_HISTEQ); //自动增益模式，直方图均衡
            seekCamera.setColorLut(mColorLut);
            seekCamera.setEmissivity(mEmissivity);
            showL("onStarted：" + seekCamera);
        }

        @Override
        public void onStopped(SeekCamera seekCamera) {
            showL("onStopped：" + seekCamera);
            //关闭录制
            if (isRecordmode) {
                stopRecordVideo();
            }
        }

        @Override
        public void onClosed(SeekCamera seekCamera) {
            showL("onClosed：" + seekCamera);
            mSeekCamera = null;
        }

        @Override
        public void onMemoryAccess(SeekCamera seekCamera, SeekCamera.MemoryRegion memoryRegion, int i) {
            showL("onMemoryAccess：" + memoryRegion);
        }

        @Override
        public void onReboot(SeekCamera seekCamera) {
            showL("onReboot：" + seekCamera);
        }

        @Override
        public void onError(SeekCamera seekCamera, Exception e) {
            showL("onError：" + e.getMessage());
        }
    };

    /** ==================== 下面是传感器的处理 旋转屏幕 ===========================*/

    /* 初始化传感器服务 */
    private void initSensor() {
        // getDefaultSensor returns null on devices without that sensor; registerListener then
        // registers nothing for it.
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        mSensorMagnetic = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }

    /* 监听传感器数据 */
    private void registerSensor() {
        if (mSensorManager != null) {
            mSensorManager.registerListener(this, mSensorMagnetic, SensorManager.SENSOR_DELAY_NORMAL);
            mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    /* 注销传感器数据 */
    private void unregisterSensor() {
        // Each sensor that registerSensor registered is let go; a missing (null) one is passed over
        // by unregisterListener.
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this, mSensorMagnetic);
            mSensorManager.unregisterListener(this, mAccelerometer);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event)   // 重力感应监听
    {
        // Only accelerometer readings are used; magnetic-field events arrive but are ignored.
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            relayout(event.values[0], event.values[1], event.values[2]);
        }
    }


    private int oldRotation = 0;
    /* 监听横竖屏切换,重布局 */
    protected void relayout(float gx, float gy, float gz) {
        // 根据重力加速度在 x、y 轴上的分量判断设备朝向: 0、90、180、270
        if ((gx > -2.5) && (gx <= 2.5) && (gy > 7.5) && (gy <= 10.0)&&oldRotation!=0) {
            oldRotation = 0;
            layoutView();
        } else if ((gx > 7.5) && (gx <= 10.0) && (gy > -2.5) && (gy <= 2.5)&&oldRotation!=270) {
            oldRotation = 270;

            layoutView();
        } else if ((gx > -2.5) && (gx <= 2.5) && (gy > -10.0) && (gy <= -7.5)&&oldRotation!=180) {
            oldRotation = 180;
            layoutView();
        } else if ((gx > -10.0) && (gx <= -7.5) && (gy > -2.5) && (gy < 2.5)&&oldRotation!=90) {
            oldRotation = 90;
            layoutView();

        }

    }

    /**
     * Each icon is rotated by the negative of the device angle so it stays upright on screen, and
     * the canvas is told the angle for its own drawing.
     */
    private void layoutView() {
        XHUtils.showL("角度：" + oldRotation);
        btnGallery.setRotation(-oldRotation);
        btnTakePhoto.setRotation(-oldRotation);
        btnRecordVideo.setRotation(-oldRotation);
        btnColorStyle.setRotation(-oldRotation);
        btnRotateAngle.setRotation(-oldRotation);
        btnTempUnit.setRotation(-oldRotation);
        btnEmissivity.setRotation(-oldRotation);
        btnFontSize.setRotation(-oldRotation);
        btnCenterTemp.setRotation(-oldRotation);
        btnMaxminTemp.setRotation(-oldRotation);
        btnTemplist.setRotation(-oldRotation);
        btnAReality.setRotation(-oldRotation);
        mBtnCameraSwitch.setRotation(-oldRotation);
        if (thermalCanvasView!=null) {
            thermalCanvasView.setDeviceAngle(oldRotation);
        }

    }

    /**============================= 下面是权限的处理 =============================*/

    private void checkPermissions() {
        // Asks only when at least one permission in Config.permissions is missing; the answer
        // comes back through onRequestPermissionsResult.
        if (!EasyPermissions.hasPermissions(this, Config.permissions)) {
            EasyPermissions.requestPermissions(this, getString(R.string.permissions_rationale), Config.PERMISSIONS_CODE, Config.permissions);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the result to EasyPermissions, which in turn calls onPermissionsGranted or
        // onPermissionsDenied on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // If any permission is permanently denied, the settings dialog opens with
        // PERMISSIONS_CODE, so returning from settings lands in onActivityResult, which checks
        // again. Otherwise the request repeats straight away, until everything is granted or
        // something is permanently denied.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {

            new AppSettingsDialog
                    .Builder(this)
                    .setTitle(getString(R.string.permissions_title))
                    .setRationale(getString(R.string.permissions_message))
                    .setPositiveButton(getString(R.string.permissions_settings))
                    .setNegativeButton(getString(R.string.permissions_cancel))
                    .setRequestCode(Config.PERMISSIONS_CODE)
                    .build()
                    .show();


        } else {
            checkPermissions();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Checking again after the settings screen closes either succeeds quietly or starts the
        // request cycle over.
        if (requestCode == Config.PERMISSIONS_CODE) {
            checkPermissions();
        }
    }

    /** ==================== 下面是传感器实现重写 ===========================*/

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

}
