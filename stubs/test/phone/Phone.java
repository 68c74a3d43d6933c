/*
 * Stand-in for the phone around the app (test scope), on top of Robolectric: what a phone's
 * system does that Robolectric does not. Mounted storage, granted permissions and the answer to
 * the app's permission request; the USB thermal camera plugged in (with the system's answer to
 * the app's USB permission request) and unplugged; accelerometer and magnetometer events; the
 * back and front phone cameras with their preview frames and the AR surface's callbacks; an
 * H.264 encoder in the codec list; the media framework's metadata, first frame and playback info
 * of a recorded video, read by path or through a file descriptor; and the window system's part
 * for a TextureView (its surface texture).
 */
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.MediaCodecInfo;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;

public class Phone {
    public static final int SEEK_VENDOR_ID = 10397;
    public static final String PERMISSION_ACTION = "com.elbenex.seekdemo.USB_PERMISSION";
    public static final String ENCODER_NAME = "OMX.google.h264.encoder";

    private static UsbDevice thermalCamera;
    private static String encoderName;
    private static MediaFormat encoderFormat;

    /** Storage mounted and the given permissions granted, as on a phone that the user set up. */
    public static void setUp(String... permissions) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    /** Answers the activity's pending permission request as the system's dialog does. */
    public static void answerPermissionRequest(Activity activity, String[] permissions, boolean granted) {
        Intent request = shadowOf(activity).peekNextStartedActivityForResult().intent;
        int[] results = new int[permissions.length];
        java.util.Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", permissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
    }

    /** Plugs the thermal camera in, and grants the app's USB permission request for it. */
    public static UsbDevice plugThermalCamera(Context context) {
        IUsbSerialReader reader = (IUsbSerialReader) Proxy.newProxyInstance(IUsbSerialReader.class.getClassLoader(),
                new Class<?>[]{IUsbSerialReader.class}, (proxy, method, args) -> "getSerial".equals(method.getName()) ? "STANDIN00001" : null);
        Object builder = ReflectionHelpers.callConstructor(
                ReflectionHelpers.loadClass(UsbDevice.class.getClassLoader(), "android.hardware.usb.UsbDevice$Builder"),
                ClassParameter.from(String.class, "/dev/bus/usb/001/002"), ClassParameter.from(int.class, SEEK_VENDOR_ID),
                ClassParameter.from(int.class, 16), ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0),
                ClassParameter.from(int.class, 0), ClassParameter.from(String.class, "Thermal"),
                ClassParameter.from(String.class, "Thermal Camera"), ClassParameter.from(String.class, "1.0"),
                ClassParameter.from(UsbConfiguration[].class, new UsbConfiguration[0]),
                ClassParameter.from(String.class, "STANDIN00001"), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false));
        thermalCamera = ReflectionHelpers.callInstanceMethod(builder, "build", ClassParameter.from(IUsbSerialReader.class, reader));
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(thermalCamera, true);
        grantUsbPermission(context);
        return thermalCamera;
    }

    /** The system's answer to the app's pending USB permission request, if it made one. */
    public static void grantUsbPermission(Context context) {
        PendingIntent answer = PendingIntent.getBroadcast(context, 4096, new Intent(PERMISSION_ACTION).setPackage(context.getPackageName()),
                PendingIntent.FLAG_NO_CREATE);
        if (answer == null || thermalCamera == null) return;
        try {
            answer.send(context, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, thermalCamera)
                    .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        } catch (PendingIntent.CanceledException e) {
            throw new IllegalStateException(e);
        }
        idle();
    }

    public static void unplugThermalCamera(Context context) {
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).removeUsbDevice(thermalCamera);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, thermalCamera));
        thermalCamera = null;
        idle();
    }

    /** Lets the main looper run what is due, waiting up to ms for work that threads post to it. */
    public static void waitMain(long ms) {
        ((ShadowPausedLooper) Shadow.extract(Looper.getMainLooper())).poll(ms);
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The accelerometer and the magnetometer, present before the app asks for them. */
    public static void addSensors(Context context) {
        SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
    }

    public static void sensorEvent(Context context, int type, float... values) {
        SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sm.getDefaultSensor(type)).setValues(values).setTimestamp(System.nanoTime()).build());
    }

    /** The phone's back (id 0) and front (id 1) cameras. */
    public static void addCameras() {
        for (int facing = 0; facing < 2; facing++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            info.orientation = facing == 0 ? 90 : 270;
            ShadowCamera.addCameraInfo(facing, info);
        }
    }

    /** The camera that the app opened last, or null when it released it. */
    public static Camera openedCamera() {
        Camera camera = ShadowPhoneCamera.lastOpened;
        return camera == null || shadowOf(camera).isReleased() ? null : camera;
    }

    /** One NV21 preview frame from the opened camera, as its driver delivers it. */
    public static void previewFrame(byte[] nv21) {
        shadowOf(openedCamera()).invokePreviewCallback(nv21);
    }

    /** One preview frame showing the image, scaled to the opened camera's preview size (NV21, BT.601). */
    public static void previewImage(Bitmap image) {
        Camera.Size size = openedCamera().getParameters().getPreviewSize();
        int w = size.width, h = size.height;
        int[] argb = new int[w * h];
        Bitmap.createScaledBitmap(image, w, h, true).getPixels(argb, 0, w, 0, 0, w, h);
        byte[] nv21 = new byte[w * h * 3 / 2];
        for (int i = 0; i < w * h; i++) {
            int r = Color.red(argb[i]), g = Color.green(argb[i]), b = Color.blue(argb[i]);
            nv21[i] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
            if ((i / w) % 2 == 0 && (i % w) % 2 == 0) { // V,U of each 2x2 block from its top-left pixel
                int k = w * h + (i / w / 2) * w + i % w;
                nv21[k] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                nv21[k + 1] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
            }
        }
        previewFrame(nv21);
    }

    /** What the window system does when a SurfaceView is shown (created) or hidden (destroyed). */
    public static void surface(SurfaceView view, boolean created) {
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            if (created) callback.surfaceCreated(holder);
            else callback.surfaceDestroyed(holder);
        }
    }

    /** What the window system does when a TextureView is shown: its surface texture becomes available. */
    public static void surfaceTexture(TextureView view) {
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), view.getWidth(), view.getHeight());
    }

    /** A software H.264 encoder taking planar and semi-planar YUV frames of up to maxFrameBytes. */
    public static void addH264Encoder(int maxFrameBytes) {
        addH264Encoder(ENCODER_NAME, true, maxFrameBytes, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
    }

    /** An H.264 encoder (up to 1920x1080) in the codec list, taking frames of up to maxFrameBytes. */
    public static void addH264Encoder(String name, boolean software, int maxFrameBytes, int... colorFormats) {
        MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
        level.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline;
        level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel41;
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(true)
                .setIsSoftwareOnly(software)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
                        .setIsEncoder(true).setProfileLevels(new MediaCodecInfo.CodecProfileLevel[]{level})
                        .setColorFormats(colorFormats).build())
                .build());
        ShadowMediaCodec.addEncoder(name, new ShadowMediaCodec.CodecConfig(maxFrameBytes, maxFrameBytes, new ShadowMediaCodec.CodecConfig.Codec() {
            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
                out.put(in);
            }

            @Override
            public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                encoderName = name;
                encoderFormat = format;
            }
        }));
    }

    /** The encoder that was configured last, and the format it was configured with. */
    public static String configuredEncoder() {
        return encoderName;
    }

    public static MediaFormat configuredFormat() {
        return encoderFormat;
    }

    /**
     * Registers a video that the encoder above recorded as the media framework reads it from the
     * file: the size and frame rate the recorder configured, the length from its frame count, and
     * its first frame decoded from the file (the luma of the first YUV frame, as grey).
     */
    public static void registerRecordedVideo(File file) throws IOException {
        int width = encoderFormat.getInteger(MediaFormat.KEY_WIDTH);
        int height = encoderFormat.getInteger(MediaFormat.KEY_HEIGHT);
        long frames = file.length() / (width * height * 3 / 2);
        byte[] luma = new byte[width * height];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(luma);
        }
        int[] pixels = new int[luma.length];
        for (int i = 0; i < luma.length; i++) pixels[i] = Color.rgb(luma[i] & 0xff, luma[i] & 0xff, luma[i] & 0xff);
        registerVideo(file.getPath(), Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888),
                (int) (frames * 1000 / encoderFormat.getInteger(MediaFormat.KEY_FRAME_RATE)));
    }

    /** A video of the size and length whose frames are blank. */
    public static void registerVideo(String path, int width, int height, int durationMs) {
        registerVideo(path, Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888), durationMs);
    }

    /**
     * What the media framework reads from a video file, by its path or through a file descriptor
     * opened on it: its size, length and frame, and for playback its length and the first video
     * frame rendered right after the start.
     */
    private static void registerVideo(String path, Bitmap frame, int durationMs) {
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            try {
                return Files.readSymbolicLink(Paths.get("/proc/self/fd/" + ReflectionHelpers.getField(fd, "fd"))).toString();
            } catch (IOException e) {
                return fd.toString();
            }
        });
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, String.valueOf(frame.getWidth()));
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, String.valueOf(frame.getHeight()));
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
        ShadowMediaMetadataRetriever.addFrame(path, 0, frame);
        // Any frame, as the thumbnail helpers ask: Robolectric's getFrameAtTime() looks up time 1,
        // getFrameAtTime(-1, option) time -1.
        ShadowMediaMetadataRetriever.addFrame(path, 1, frame);
        ShadowMediaMetadataRetriever.addFrame(path, -1, frame);
        ShadowMediaPlayer.MediaInfo playback = new ShadowMediaPlayer.MediaInfo(durationMs, 0);
        playback.scheduleInfoAtOffset(1, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), playback);
    }
}
