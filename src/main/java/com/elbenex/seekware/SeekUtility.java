/*
 * Collects static helpers for an Android app that handles bitmaps, video thumbnails, device
 * orientation, runtime permissions, temperatures and raw byte files. The bitmap helpers build new
 * bitmaps through Matrix transforms, crops and scaling, and the thumbnail code chains them: a
 * video frame is resized by resizeBitmap, and a play icon from getBitmapFromDrawable is drawn over
 * its center by overlayBitmapToCenter. PermissionHandler keeps static state shared by all its
 * instances, a pending flag and the last requested kind, so that one dialog runs at a time and the
 * last requested permission is retried after a grant. OrientationManager snaps sensor readings to
 * 90-degree steps, rotates registered views against them and reapplies that rotation when its
 * activity starts. The buffer helpers read assets or private files into arrays or direct
 * little-endian buffers and write buffers back to files.
 */
package com.elbenex.seekware;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.hardware.SensorManager;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Size;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Objects;

/**
 * Has no fields of its own; the only shared mutable state sits in the static fields of
 * PermissionHandler and OrientationManager.
 */
@SuppressWarnings({"unused"})
public class SeekUtility {

    /**
     * Function for converting enum name to more readable string.
     *
     * @param enumName Enum Name
     * @return String
     */
    public static String enumNameToString(String enumName) {
        // Underscores become spaces, then everything after the first character is lower-cased, so
        // "RED_HOT" gives "Red hot"; an empty name makes substring(0, 1) throw
        // StringIndexOutOfBoundsException.
        String temp = enumName.replace('_', ' ');
        return temp.substring(0, 1) + temp.substring(1).toLowerCase();
    }

    /**
     * Rotates specified bitmap by provided angle
     *
     * @param src   Bitmap to be rotated
     * @param angle Angle by which it needs to be rotated
     * @return Rotated bitmap
     */
    public static Bitmap rotateBitmap(Bitmap src, float angle) {
        Matrix matrix = new Matrix();
        // Rotation about the origin is fine here because createBitmap sizes the result to the
        // rotated bounds, so a 90-degree turn of a 400x300 bitmap yields 300x400.
        matrix.postRotate(angle);
        return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
    }

    /**
     * Flips bitmap horizontally
     *
     * @param src Bitmap to be flipped
     * @return Flipped bitmap
     */
    public static Bitmap flipBitmapHorizontal(Bitmap src) {
        Matrix matrix = new Matrix();
        // Scaling y by -1 about the center mirrors the image top to bottom; the x axis is left
        // unchanged.
        matrix.postScale(1, -1, (float) src.getWidth() / 2, (float) src.getHeight() / 2);
        return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
    }

    /**
     * Flips bitmap vertically
     *
     * @param src Bitmap to be flipped
     * @return Flipped bitmap
     */
    public static Bitmap flipBitmapVertical(Bitmap src) {
        Matrix matrix = new Matrix();
        // Scaling x by -1 about the center mirrors the image left to right; the y axis is left
        // unchanged.
        matrix.postScale(-1, 1, (float) src.getWidth() / 2, (float) src.getHeight() / 2);
        return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
    }

    /**
     * Crops bitmap from center to square shape
     *
     * @param src Bitmap to be cropped
     * @return Cropped square bitmap
     */
    public static Bitmap createSquaredBitmap(Bitmap src) {
        // The side of the square is the shorter edge; for 400x300 the crop starts at x = max(50,
        // 0) = 50, y = max(-50, 0) = 0 and is 300x300, so only the longer axis is trimmed, equally
        // on both sides.
        int dim = Math.min(src.getWidth(), src.getHeight());
        return Bitmap.createBitmap(src,
                Math.max((src.getWidth() - src.getHeight()) / 2, 0),
                Math.max((src.getHeight() - src.getWidth()) / 2, 0),
                dim, dim
        );
    }

    public static float distance(Point p1, Point p2) {
        // Euclidean distance between the two points, for example (0,0) and (3,4) give 5.
        return (float) Math.sqrt(Math.pow((p2.x - p1.x), 2) + Math.pow((p2.y - p1.y), 2));
    }

    /**
     * Resizes bitmap to passed bounds
     *
     * The image will keep it's ratio!
     * If resizing image with different ratio you might get image which is smaller then provided bounds
     *
     * @param src       Bitmap to be resized
     * @param newWidth  New width
     * @param newHeight New height
     * @return Resized bitmap with provided bounds
     */
    public static Bitmap resizeBitmap(Bitmap src, int newWidth, int newHeight) {
        // A zero or negative bound skips the ratio logic and both values go to createScaledBitmap
        // unchanged.
        if (newHeight <= 0 || newWidth <= 0) {
            return Bitmap.createScaledBitmap(src, newWidth, newHeight, true);
        }

        // Validate height and width to keep the ratio
        float ratio = ((float) src.getWidth() / src.getHeight());
        // If the target box is wider than the source ratio, height is the limiting side and width
        // is recomputed; otherwise width limits and height is recomputed. Example: a 400x200
        // source (ratio 2) into 100x100 takes the else branch, giving 100x50.
        if ((float) newWidth / newHeight > ratio) {
            newWidth = (int) (newHeight * ratio);
        } else {
            newHeight = (int) (newWidth / ratio);
        }

        // Resize
        return Bitmap.createScaledBitmap(src, newWidth, newHeight, true);
    }

    @NonNull
    public static String generateFilename() {

        // Pattern gives year, month, day, underscore, then hour, minute, second; Locale.US keeps
        // the digits ASCII whatever the device locale.
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
        String currentDateTime = dateFormatter.format(new Date());

        // Two calls in the same second return the same name, since the resolution is one second.
        return "IR_" + currentDateTime;
    }

    // Wraps runtime permission checks and requests for one activity; the requests are static and
    // shared, while the result handling needs an instance holding the activity and callback.
    public static class PermissionHandler {

        private static final String TAG = "PermissionHandler";

        /**
         * Last permission kind a request method was called for, even when no dialog was shown;
         * onRequestPermissionsResult re-requests it after a fully granted result. Example: while a
         * camera request is pending, a storage request only sets this to STORAGE; once camera is
         * granted the storage dialog is shown.
         */
        private static Permission pendingPermission = Permission.STORAGE;

        /**
         * Static flag allowing only one system permission dialog at a time across all handlers. It
         * is cleared by a denied or interrupted result, and by a fully granted result with a known
         * request code.
         */
        private static boolean requestPending = false;

        private final Activity activity;

        /**
         * May be null; each grant callback is guarded by a null check.
         */
        private StateCallback callback;

        public PermissionHandler(Activity activity, StateCallback callback) {
            this.activity = activity;
            this.callback = callback;
        }

        /**
         * Returns true while any request is pending, whether or not the camera permission itself
         * is granted.
         */
        public static boolean hasCameraPermission(Activity activity) {
            return hasPermission(activity, Permission.CAMERA) || requestPending;
        }

        public static boolean hasLocationPermission(Activity activity) {
            return hasPermission(activity, Permission.LOCATION) || requestPending;
        }

        /**
         * All four enum values return inside the switch; the final return false only satisfies the
         * compiler. A null permission throws NullPointerException at the switch.
         */
        public static boolean hasPermission(Activity activity, Permission permission) {
            switch (permission) {
                case CAMERA:
                    return ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
                case STORAGE:
                    // Storage counts as granted only when both read and write are granted, and
                    // from Android Q on also media location.
                    boolean hasPermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                            && ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        hasPermission = hasPermission && ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_MEDIA_LOCATION) == PackageManager.PERMISSION_GRANTED;
                    }
                    return hasPermission;
                case LOCATION:
                    // Location needs both coarse and fine; either one alone reports false.
                    return ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                            && ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                case AUDIO:
                    return ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
            }
            return false;
        }

        /**
         * Like the other has-checks, reports true while any request is pending.
         */
        public static boolean hasRecordAudioPermission(Activity activity) {
            return hasPermission(activity, Permission.AUDIO) || requestPending;
        }

        public static boolean hasStoragePermission(Activity activity) {
            return hasPermission(activity, Permission.STORAGE) || requestPending;
        }

        /**
         * pendingPermission is recorded before the checks, so a call that is blocked by a pending
         * request is still retried after the next grant.
         */
        public static void requestCameraPermission(Activity activity) {
            pendingPermission = Permission.CAMERA;
            if (!hasPermission(activity, Permission.CAMERA) && !requestPending) {
                requestPending = true;
                SeekLogger.info(TAG, activity.getString(R.string.requesting_camera_permission));
                // Request code 8192 is the value matched in onRequestPermissionsResult to call
                // onCameraPermissionGranted.
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, 8192);
            }
        }

        public static void requestLocationPermission(Activity activity) {
            pendingPermission = Permission.LOCATION;
            if (!hasPermission(activity, Permission.LOCATION) && !requestPending) {
                requestPending = true;
                SeekLogger.info(TAG, activity.getString(R.string.requesting_location_permissions));
                // Both location permissions are asked for together under code 8194, matching the
                // check in hasPermission that needs both.
                ActivityCompat.requestPermissions(activity, new String[]{
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION},
                        8194);
            }
        }

        public static void requestRecordAudioPermission(Activity activity) {
            pendingPermission = Permission.AUDIO;
            if (!hasPermission(activity, Permission.AUDIO) && !requestPending) {
                requestPending = true;
                SeekLogger.info(TAG, activity.getString(R.string.requesting_audio_permission));
                // Code 8195 routes the grant to onRecordAudioPermissionGranted.
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO}, 8195);
            }
        }

        public static void requestStoragePermission(Activity activity) {
            pendingPermission = Permission.STORAGE;
            if (!hasPermission(activity, Permission.STORAGE) && !requestPending) {
                requestPending = true;
                SeekLogger.info(TAG, activity.getString(R.string.requesting_storage_permission));
                // On Q and later the request adds media location, and the array is chosen by SDK
                // level; code 8193 routes the grant to onStoragePermissionGranted.
                ActivityCompat.requestPermissions(activity,
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ?
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_MEDIA_LOCATION} :
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        8193
                );
            }
        }

        /**
         * Must be forwarded from the activity's own result handler; the activity's permission list
         * is not passed in, only the request code and results.
         */
        public void onRequestPermissionsResult(int requestCode, int[] grantResults) {

            // An interrupted request delivers an empty results array: nothing was granted.
            if (grantResults.length == 0) {
                requestPending = false;
                return;
            }
            // If any entry is not granted, the method clears requestPending and returns before
            // pendingPermission is re-requested.
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    SeekLogger.error(TAG, activity.getString(R.string.permission_denied) + " " + requestCode);
                    requestPending = false;
                    return;
                }
            }

            // Each known code calls its callback and then clears requestPending; an unknown code
            // is only logged and leaves requestPending set.
            switch (requestCode) {
                case 8192:
                    if (callback != null) {
                        callback.onCameraPermissionGranted();
                    }
                    requestPending = false;
                    break;

                case 8193:
                    if (callback != null) {
                        callback.onStoragePermissionGranted();
                    }
                    requestPending = false;
                    break;

                case 8194:
                    if (callback != null) {
                        callback.onLocationPermissionGranted();
                    }
                    requestPending = false;
                    break;

                case 8195:
                    if (callback != null) {
                        callback.onRecordAudioPermissionGranted();
                    }
                    requestPending = false;
                    break;

                // Because requestPending stays true here, the re-request below shows no dialog.
                default:
                    SeekLogger.error(TAG, activity.getString(R.string.unknown_request_code) + " " + requestCode);
                    break;
            }

            // Each request method returns early when the permission is already granted or a
            // request is pending, so this only opens a dialog for a permission not yet granted.
            switch (pendingPermission) {
                case CAMERA:
                    requestCameraPermission(activity);
                    break;
                case STORAGE:
                    requestStoragePermission(activity);
                    break;
                case AUDIO:
                    requestRecordAudioPermission(activity);
                    break;
                case LOCATION:
                    requestLocationPermission(activity);
                    break;
            }
        }

        public enum Permission {
            CAMERA, STORAGE, LOCATION, AUDIO
        }

        /**
         * One method per known request code; called on the handler's callback only after every
         * entry in the results was granted.
         */
        public interface StateCallback {
            void onCameraPermissionGranted();

            void onStoragePermissionGranted();

            void onLocationPermissionGranted();

            void onRecordAudioPermissionGranted();
        }
    }

    // Holds a value together with its unit; value and unit are package-visible and changed in
    // place by setUnit.
    public static class Temperature {
        float        value;
        Unit unit;
        public Temperature(float value, Unit unit) {
            this.value = value;
            this.unit = unit;

        }

        /**
         * A value given without a unit is taken as Celsius.
         */
        public Temperature(float value) {
            this(value, Unit.CELSIUS);
        }

        /**
         * Creates new temperature object from short string
         *
         * @param shortString Short string to be converted to temperature
         * @return Converted temperature object
         * <p>
         * Must be in Celsius!
         */
        public static Temperature fromShortString(@NonNull String shortString) {

            // Float.parseFloat throws NumberFormatException for text that is not a number, so
            // "36.6" gives 36.6 Celsius but "36.6°C" throws here.
            float temperatureVal = Float.parseFloat(shortString);

            return new Temperature(temperatureVal);
        }

        /**
         * Creates new temperature object from string
         *
         * @param string String to be converted to temperature
         * @return Converted temperature object
         */
        public static Temperature fromString(@NonNull String string) {

            // Splitting "25°C" yields ["25", "C"]; "25°" yields one element because trailing empty
            // strings are dropped, so it returns null below.
            String[] values = string.split("°");

            if (values.length != 2) {
                return null;
            }

            // A missing number such as "°C" leaves an empty first part and parseFloat throws
            // NumberFormatException rather than returning null.
            float temperatureVal = Float.parseFloat(values[0]);

            Unit unit;
            switch (values[1]) {
                case "C":
                    unit = Unit.CELSIUS;
                    break;
                case "K":
                    unit = Unit.KELVIN;
                    break;
                case "F":
                    unit = Unit.FAHRENHEIT;
                    break;
                // Only the single letters C, K and F are accepted; any other suffix, including
                // lower case, gives null.
                default:
                    return null;
            }

            return new Temperature(temperatureVal, unit);
        }

        @NonNull
        public Unit getUnit() {
            return unit;
        }

        public float getValue() {
            return value;
        }

        /**
         * convert must run before the assignment, since it reads the old unit to choose the
         * formula.
         */
        public void setUnit(@NonNull Unit newUnit) {

            convert(newUnit);

            unit = newUnit;
        }

        private void convert(@NonNull Unit newUnit) {
            // Each case uses 273 as the Kelvin offset and 1.8 or 0.5555556 as the scale factors.
            // Converting to the same unit matches no inner case and leaves value unchanged.
            switch (unit) {
                case CELSIUS:
                    switch (newUnit) {
                        case KELVIN:
                            value = value + 273;
                            break;
                        case FAHRENHEIT:
                            // Example: 100 Celsius becomes 1.8 * 100 + 32 = 212 Fahrenheit.
                            value = 1.8f * value + 32;
                            break;
                    }
                    break;
                case KELVIN:
                    switch (newUnit) {
                        case CELSIUS:
                            value = value - 273;
                            break;
                        case FAHRENHEIT:
                            value = 1.8f * (value - 273) + 32;
                            break;
                    }
                    break;
                case FAHRENHEIT:
                    switch (newUnit) {
                        case CELSIUS:
                            // Example: 212 Fahrenheit becomes 0.5555556 * 180, about 100 Celsius;
                            // float rounding can leave a small error.
                            value = 0.5555556f * (value - 32);
                            break;
                        case KELVIN:
                            // Example: 32 Fahrenheit gives 0 + 273 = 273 Kelvin.
                            value = 0.5555556f * (value - 32) + 273;
                            break;
                    }
                    break;
            }
        }

        /**
         * Returns value of the temperature as a string
         */
        @NonNull
        public String toShortString() {
            // Rounds to a whole number without the unit, so 36.6 gives "37".
            return String.format(Locale.US, "%.0f", value);
        }

        /**
         * Represents temperature object to string
         * @return Converted temperature object
         */
        @NonNull
        @Override
        public String toString() {
            // The default branch cannot be reached with the three current enum values; a blank
            // char would be printed if a value were added.
            char unitChar;
            switch (unit) {
                case FAHRENHEIT:
                    unitChar = 'F';
                    break;
                case CELSIUS:
                    unitChar = 'C';
                    break;
                case KELVIN:
                    unitChar = 'K';
                    break;
                default:
                    unitChar = ' ';
            }

            // Output such as "212°F" uses the same degree sign and letters that fromString parses,
            // though the value is rounded to a whole number.
            return String.format(Locale.US, "%.0f", value) + "°" + unitChar;
        }

        public enum Unit {
            CELSIUS, FAHRENHEIT, KELVIN
        }
    }

    /**
     * Class which tracks current phone orientation and applies rotation correction to registered views.<br><br>
     * <p>
     * Also it requires passed activity to be a LifecycleOwner in order to get notified on lifecycle events.
     * This notification is used in order to reapply rotation correction when the activity starts.<br><br>
     * <p>
     * After device orientation changes, rotation of views will be changed depending on new device orientation,
     * unless less than animationMillis * 2 milliseconds have passed since {@link OrientationManager#lastChangeMillis}, in which case
     * another orientation change won't be triggered<br><br>
     * <p>
     * After orientation change, rotation correction will be time-animated over animationMillis milliseconds
     *
     * @see <a href="https://developer.android.com/guide/components/activities/activity-lifecycle">Activity lifecycle documentation</a>
     */
    public static class OrientationManager implements LifecycleObserver {
        /**
         * Set by each constructor and cleared in release only if it still points at that manager.
         */
        public static OrientationManager instance;
        public static String TAG = OrientationManager.class.getSimpleName();
        private OrientationEventListener listener;
        // current device orientation
        private int orientation = 0;
        /**
         * Last sensor reading in degrees before snapping; kept even when no view rotation follows.
         */
        private int rawOrientation = 0;

        // registered views who need rotation correction
        private HashSet<View> views = new HashSet<>();

        // time in milliseconds of the last orientation change
        private long lastChangeMillis = 0;

        /**
         * The activity must implement LifecycleOwner, otherwise the cast below throws
         * ClassCastException after the listener has already been created and possibly enabled.
         */
        public OrientationManager(Activity activity, final int animationMillis) {
            super();
            listener = new OrientationEventListener(activity, SensorManager.SENSOR_DELAY_NORMAL) {

                @Override
                public void onOrientationChanged(int newOrientation) {
                    if (newOrientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
                        return;  // Flip FACE up or face down short cut this event!
                    }
                    rawOrientation = newOrientation;
                    // Snaps to the nearest multiple of 90: 50 gives 95 / 90 * 90 = 90, and 320
                    // gives 365 / 90 * 90 = 360, then % 360 = 0.
                    newOrientation = ((newOrientation + 45) / 90 * 90) % 360;
                    // A change needs a step of at least 90 degrees and more than twice the
                    // animation time since the last change, so readings during an animation are
                    // ignored.
                    if ((Math.abs(newOrientation - orientation)) % 360 >= 90 &&
                            System.currentTimeMillis() - lastChangeMillis > animationMillis * 2) {
                        SeekLogger.debug(TAG, "Orientation changed from " + orientation + " to " + newOrientation);
                        // The two wrap cases make the step between 0 and 270 a quarter turn: 0 to
                        // 270 becomes 360 - 270 = 90, and 270 to 0 becomes 270 - 360 = -90,
                        // instead of a three-quarter turn.
                        if (orientation == 0 && newOrientation == 270) {
                            orientation = 360;
                        } else if (orientation == 270 && newOrientation == 0) {
                            newOrientation = 360;
                        }
                        // Views turn opposite to the device: going from 0 to 90 rotates them by
                        // -90 degrees.
                        int rotation = orientation - newOrientation;
                        for (View v : views
                        ) {
                            // rotationBy is relative, so each view's animation adds to whatever
                            // rotation it already has.
                            v.animate().rotationBy(rotation).setDuration(animationMillis).setInterpolator(new LinearInterpolator()).start();
                        }

                        // Brings the temporary 360 back to 0, keeping orientation within 0, 90,
                        // 180 and 270.
                        orientation = newOrientation % 360;
                        lastChangeMillis = System.currentTimeMillis();
                    }

                }
            };

            // On devices that cannot detect orientation the listener stays disabled and the views
            // are never rotated.
            if (listener.canDetectOrientation()) {
                listener.enable();
            }

            // Add lifecycle observer
            ((LifecycleOwner) activity).getLifecycle().addObserver(this);

            // The static instance always points to the most recently constructed manager, until
            // its activity is destroyed.
            instance = this;
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        public void release() {
            // Runs on the activity's ON_DESTROY so the sensor listener stops with it.
            listener.disable();
            if (instance == this) {
                instance = null;
            }
        }

        /**
         * Adds view(s) to a list in order to apply rotation correction to them
         *
         * @param views Views to be added
         */
        public void addViews(View... views) {
            // The HashSet ignores a view that is added twice; views stay held until the manager is
            // dropped.
            this.views.addAll(Arrays.asList(views));
        }

        /**
         * One of 0, 90, 180 or 270, the snapped value from the last accepted change.
         */
        public int getOrientation() {
            return orientation;
        }

        public int getRawOrientation() {
            return rawOrientation;
        }

        /**
         * Applies rotation correction to passed views
         */
        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        public void redraw() {
            // Called on ON_START through the lifecycle observer; example: orientation 90 gives a
            // rotation of 270.
            for (View v : views
            ) {
                // Sets an absolute rotation against the stored orientation, as the sensor handler
                // turns the views. This replaces whatever rotation they had before the activity
                // started.
                v.setRotation((360 - orientation) % 360);
            }
        }
    }

    // Reads and decodes the full image before scaling, so it belongs off the main thread; returns
    // null when the descriptor cannot be opened or an IOException occurs.
    @WorkerThread
    public static Bitmap createImageThumbnail(@NonNull Uri uri, @NonNull Context context, Size size) {
        try {
            ParcelFileDescriptor parcelFileDescriptor = context.getContentResolver().openFileDescriptor(uri, "r");
            if (parcelFileDescriptor == null) {
                return null;
            }
            FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();

            Bitmap image = BitmapFactory.decodeFileDescriptor(fileDescriptor);

            // The descriptor is closed only after decoding, which reads from it.
            parcelFileDescriptor.close();

            // ThumbnailUtils scales and center-crops to exactly the requested width and height.
            return ThumbnailUtils.extractThumbnail(image, size.getWidth(), size.getHeight());
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    // Never returns null: without a frame it returns the play icon alone.
    @NonNull
    @WorkerThread
    public static Bitmap createVideoThumbnail(@NonNull Uri uri, @NonNull Context context, Size size) {
        Bitmap bitmap = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Android Q the content resolver builds the thumbnail at the requested size.
                bitmap = context.getContentResolver().loadThumbnail(uri, size, null);
            } else {
                MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                mediaMetadataRetriever.setDataSource(context, uri);
                // Before Q a frame is taken with no time argument and then fitted into the size
                // with resizeBitmap, keeping its ratio.
                bitmap = mediaMetadataRetriever.getFrameAtTime();
                // The retriever is released only after the frame has been read.
                mediaMetadataRetriever.release();
                if (bitmap != null) {
                    bitmap = SeekUtility.resizeBitmap(bitmap, size.getWidth(), size.getHeight());
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        Bitmap playButton = SeekUtility.getBitmapFromDrawable(context, R.drawable.ic_play);
        // The icon is fitted into a quarter of the target bounds, keeping its ratio; for 400x300
        // the box is 100x75.
        playButton = SeekUtility.resizeBitmap(playButton, size.getWidth() / 4, size.getHeight() / 4);
        if (bitmap == null) return playButton;
        // The icon is drawn centered on the frame, producing a new bitmap.
        return SeekUtility.overlayBitmapToCenter(bitmap, playButton);
    }

    // Turns a drawable resource into a bitmap, rendering vector drawables at their intrinsic size.
    @NonNull
    public static Bitmap getBitmapFromDrawable(Context context, @DrawableRes int resourceVectorDrawable) throws IllegalArgumentException {
        Drawable                  vectorDrawable;
        vectorDrawable = AppCompatResources.getDrawable(context, resourceVectorDrawable);

        Bitmap bitmap;
        // A bitmap drawable hands back its own bitmap without drawing.
        if (vectorDrawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) vectorDrawable).getBitmap();
        } else if (vectorDrawable instanceof VectorDrawableCompat || vectorDrawable instanceof VectorDrawable) {
            // Vector drawables are rendered into an ARGB_8888 bitmap of their intrinsic size,
            // bounds set to the whole canvas so the image fills it.
            bitmap = Bitmap.createBitmap(vectorDrawable.getIntrinsicWidth(), vectorDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            vectorDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            vectorDrawable.draw(canvas);
        } else {
            // Any other drawable type, and a null result from getDrawable since null fails both
            // instanceof checks, ends in IllegalArgumentException.
            throw new IllegalArgumentException(context.getString(R.string.unsupported_drawable));
        }

        return bitmap;
    }

    // Decodes the full image from the content URI without scaling; null when the descriptor cannot
    // be opened, an IOException occurs or BitmapFactory cannot decode the data.
    @WorkerThread
    public static Bitmap bitmapFromUri(@NonNull Uri uri, @NonNull Context context) {
        try {
            ParcelFileDescriptor parcelFileDescriptor = context.getContentResolver().openFileDescriptor(uri, "r");
            if (parcelFileDescriptor != null) {
                FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();

                Bitmap image = BitmapFactory.decodeFileDescriptor(fileDescriptor);

                parcelFileDescriptor.close();
                return image;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    // Reports the device's natural orientation, not the current one, by comparing the current
    // display rotation with the current configuration.
    public static int getDeviceDefaultOrientation(@NonNull Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        Configuration config = context.getResources().getConfiguration();

        // If no window manager is returned, rotation 0 is assumed.
        int rotation = 0;
        if (windowManager != null) {
            rotation = windowManager.getDefaultDisplay().getRotation();
        }

        // Landscape while unrotated, or portrait while turned 90 or 270 degrees, means the natural
        // orientation is landscape; every other combination gives portrait.
        return ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) &&
                config.orientation == Configuration.ORIENTATION_LANDSCAPE)
                || ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) &&
                config.orientation == Configuration.ORIENTATION_PORTRAIT)
                ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
    }

    // Probes whether the URI can be opened for reading; the descriptor is closed straight away and
    // only the URI is returned.
    @NonNull
    public static Uri openFileDescriptor(@NonNull Uri fileUri, Context context) {
        try {
            ParcelFileDescriptor parcelFileDescriptor = context.getContentResolver().openFileDescriptor(fileUri, "r");
            if (parcelFileDescriptor == null) {
                // On a null descriptor or an IOException the MediaStore external images URI is
                // returned instead of the input.
                return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            }
            parcelFileDescriptor.close();
            return fileUri;
        } catch (IOException e) {
            e.printStackTrace();
            return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        }
    }

    // Returns a new bitmap the size of the first one; the inputs are only read.
    @NonNull
    public static Bitmap overlayBitmapToCenter(Bitmap bitmap1, Bitmap bitmap2) {
        int bitmap1Width = bitmap1.getWidth();
        int bitmap1Height = bitmap1.getHeight();
        int bitmap2Width = bitmap2.getWidth();
        int bitmap2Height = bitmap2.getHeight();

        // Uses the first bitmap's config so the copy keeps its pixel format.
        Bitmap overlayBitmap = Bitmap.createBitmap(bitmap1Width, bitmap1Height, bitmap1.getConfig());
        Canvas canvas = new Canvas(overlayBitmap);
        canvas.drawBitmap(bitmap1, new Matrix(), null);
        // Offsets center the second bitmap: a 100x75 icon on 400x300 is drawn at (150, 112.5); a
        // larger second bitmap gets negative offsets and is clipped at the edges.
        canvas.drawBitmap(bitmap2, (float) (bitmap1Width * 0.5 - bitmap2Width * 0.5), (float) (bitmap1Height * 0.5 - bitmap2Height * 0.5), null);

        return overlayBitmap;
    }

    // Lists only the asset root and keeps names starting with the given prefix; an IOException is
    // printed and yields the names collected so far.
    @NonNull
    public static ArrayList<String> findFirmwareUpgradeFiles(@NonNull Context context, String manifestStartsWith) {
        ArrayList<String> validFiles = new ArrayList<>();

        AssetManager assetManager = context.getAssets();
        if (assetManager == null) return validFiles;

        try {
            // requireNonNull turns a null listing into NullPointerException, which the IOException
            // handler does not catch.
            for (String path : Objects.requireNonNull(assetManager.list(""))) {
                if (path.startsWith(manifestStartsWith))
                    validFiles.add(path);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return validFiles;
    }

    // Reads an asset fully into an array; IOException from open or read reaches the caller.
    public static byte[] byteArrayFromFile(String filePath, @NonNull Context context) throws IOException {
        AssetManager assetManager = context.getAssets();
        InputStream istream = assetManager.open(filePath);
        // The array is sized from available() and filled by a single read call.
        int size = istream.available();
        byte[] buffer = new byte[size];
        istream.read(buffer);
        istream.close();
        return buffer;
    }

    // Capacity is in ints, a quarter of the byte count rounded down, so 10 bytes give 2 ints.
    static IntBuffer allocateIntBuffer(int bytes) {
        IntBuffer dBuf = ByteBuffer
                .allocateDirect(bytes)
                .order(ByteOrder.LITTLE_ENDIAN)
                .asIntBuffer();
        // clear leaves position 0 and limit at capacity, so the whole buffer is ready for writing.
        dBuf.clear();
        return dBuf;
    }

    // Direct and little-endian, so multi-byte reads and writes use little-endian order.
    public static ByteBuffer allocateByteBuffer(int bytes) {
        ByteBuffer dBuf = ByteBuffer
                .allocateDirect(bytes)
                .order(ByteOrder.LITTLE_ENDIAN);
        dBuf.clear();
        return dBuf;
    }

    // Writes to an absolute path, replacing any existing file; failures are printed and not
    // reported to the caller.
    public static void saveByteArray(String filePath, byte[] array) {
        File file = new File(filePath);
        FileOutputStream fos = null;

        try {
            fos = new FileOutputStream(file);
            fos.write(array);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The stream is closed in finally whether or not the write succeeded.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // Reads a file from the app's private files directory into a new direct little-endian buffer;
    // IOException reaches the caller.
    public static ByteBuffer byteBufferFromFile(String filePath, @NonNull Context context) throws IOException {
        FileInputStream istream = context.openFileInput(filePath);
        int size = istream.available();
        byte[] buffer = new byte[size];
        istream.read(buffer);
        istream.close();
        // The buffer is sized to the bytes counted, matching the array that was read.
        ByteBuffer bbuffer = allocateByteBuffer(size);
        bbuffer.put(buffer);
        // Rewinding after put sets position back to 0 so the caller reads from the first byte.
        bbuffer.rewind();
        return bbuffer;
    }

    // Returns the candidate nearest to value. Example: 7.4 against 5, 8, 10 gives distances 2.4,
    // 0.6, 2.6 and returns 8.
    public static int closest(float value, int... candidates) {
        // With no candidates the value is truncated toward zero, so 7.4 gives 7 and -2.7 gives -2.
        if (candidates.length == 0) {
            return (int) value;
        }
        int result = (int) value;
        float distance = Float.MAX_VALUE;
        for (int item: candidates) {
            float currentDistance = Math.abs(value - item);
            // Strict less-than keeps the first of equally near candidates, so 6.5 against 6, 7
            // returns 6.
            if (currentDistance < distance) {
                distance = currentDistance;
                result = item;
            }
        }
        return result;
    }

    // Writes the buffer's bytes from 0 to its limit into a private app file named filepath plus
    // ".raw"; errors are printed and swallowed.
    public static void saveByteBufferAsPrivateRaw(ByteBuffer buffer, String filepath, Context context) {
        SeekLogger.info("SaveByteBufferAsPrivateRaw", "Saving byte buffer...");
        // Rewinding moves the caller's buffer position to 0, a visible side effect; the duplicate
        // then starts there too.
        buffer.rewind();
        // The duplicate shares the content but has its own position, so the channel write does not
        // advance the caller's buffer.
        ByteBuffer duplicate = buffer.duplicate();
        FileOutputStream fos = null;
        try {
            // MODE_PRIVATE replaces an existing file of the same name instead of appending.
            fos = context.openFileOutput(filepath + ".raw", Context.MODE_PRIVATE);
            FileChannel outChannel = fos.getChannel();
            outChannel.write(duplicate);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
