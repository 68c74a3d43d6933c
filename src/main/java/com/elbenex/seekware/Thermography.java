package com.elbenex.seekware;

import android.content.Context;
import android.graphics.Point;

import androidx.core.math.MathUtils;
import androidx.exifinterface.media.ExifInterface;

import com.elbenex.seekware.SeekUtility.Temperature;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * This class allows for access and metric calculation on the intermediate frames from a
 * {@link SeekCamera}.
 * <p>
 * Each frame, depending on its {@link Type}, consists of a byte buffer with either:
 * <p>
 * 1. 32 bit floats for every pixel
 * 2. 16 bit unsigned temperature values for every pixel
 */
public class Thermography {

    /**
     * Raw 16-bit readings are degrees times 64, offset by 40; fromShort divides by this scale and
     * then subtracts the offset.
     */
    static public final int THERMOGRAPHY_SCALE = 64;
    /**
     * Subtracted after scaling, so a raw 0 reads as -40 and a raw 0xFFFF reads as about 984.
     */
    static public final int THERMOGRAPHY_OFFSET = 40;

    static public String TAG = "Thermography";
    private final SeekCamera camera;
    /**
     * Min temperature
     */
    private Temperature minTemp;
    /**
     * Max temperature
     */
    private Temperature maxTemp;
    /**
     * Spot temperature
     */
    private Temperature spotTemp;
    /**
     * The position of the min temperature
     */
    private Point minPoint;
    /**
     * The position of the max temperature
     */
    private Point maxPoint;
    /**
     * The type of data stored in the {@link Thermography#buffer}
     */
    Type type;
    private ByteBuffer buffer;

    /**
     * Starts with no temperatures or points and with U16 frame data.
     */
    Thermography(SeekCamera camera, boolean allocate) {
        this(camera, allocate, null, null, null, null, null, Type.U16);
    }

    Thermography(final SeekCamera camera, boolean allocate, Temperature spot, Temperature min, Temperature max,
                 Point minPoint, Point maxPoint, Type type) {
        this.camera = camera;
        spotTemp = spot;
        minTemp = min;
        maxTemp = max;
        this.minPoint = minPoint;
        this.maxPoint = maxPoint;
        this.type = type;

        // Without allocation, a camera or characteristics the buffer stays null and the metric
        // methods return null.
        if (!allocate || camera == null || camera.characteristics == null) return;
        final int allocateBytes = camera.characteristics.getFrameBytes(type);
        // Allocate the frame buffer
        buffer = SeekUtility.allocateByteBuffer(allocateBytes);
        // Tells image processing which layout to write, so the buffer size and the data type stay
        // in step.
        camera.imageProcessing.setOutputFormat(type);
    }

    /**
     * Import {@link Thermography} from a stored image
     *
     * @param path    Path of the image file
     * @param exif    EXIF information from the image that will be used to populate the {@link Thermography}
     * @param context An application context
     * @return The {@link Thermography} from the file or null if an error occurred or no {@link ExifInterface#TAG_IMAGE_DESCRIPTION} was present
     */
    public static Thermography fromFile(final String path, ExifInterface exif, final Context context) {
        try {
            String imageDescription = exif.getAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION);
            if (imageDescription != null) {
                SeekLogger.info(TAG, imageDescription);
                // Parse image description
                String[] fields = imageDescription.split(";");
                // Field 0 is skipped; fields 1 to 6 must all be present, or the split indexing
                // throws ArrayIndexOutOfBoundsException, caught below.
                Temperature spot = Temperature.fromShortString(fields[1]);
                Temperature min = Temperature.fromShortString(fields[2]);
                Temperature max = Temperature.fromShortString(fields[3]);
                SeekLogger.info(TAG, "Spot: " + spot);
                SeekLogger.info(TAG, "Min: " + min);
                SeekLogger.info(TAG, "Max: " + max);

                // Points are stored as "x,y" and the dimensions as "width,height"; a malformed
                // number throws NumberFormatException, also caught below.
                final String[] min_xy = fields[4].split(",");
                final String[] max_xy = fields[5].split(",");
                final String[] dim = fields[6].split(",");
                final int width = Integer.parseInt(dim[0]);
                final int height = Integer.parseInt(dim[1]);

                // Create empty camera so that accessors on thermography work
                final SeekCamera camera = new SeekCamera(context, null);
                // Only the frame size is known from the file, so the camera is built with the size
                // alone and no device.
                camera.characteristics = new SeekCamera.Characteristics(width, height);

                // Compute the correct indices for an image which is inverted in code
                final Point min_point = new Point(width - Integer.parseInt(min_xy[0]), height - Integer.parseInt(min_xy[1]));
                final Point max_point = new Point(width - Integer.parseInt(max_xy[0]), height - Integer.parseInt(max_xy[1]));


                // Create Thermography
                Thermography thermography = new Thermography(camera, true, spot, min, max, min_point, max_point, Type.U16);
                // Replaces the buffer allocated by the constructor with the file contents, which
                // are read as U16 data.
                thermography.buffer = SeekUtility.byteBufferFromFile(path, context);


                return thermography;
            }
        } catch (IOException | ArrayIndexOutOfBoundsException | NumberFormatException e) {
            // On an IOException or a malformed description the method falls through and logs the
            // null-description error as well, then returns null.
            e.printStackTrace();
        }

        SeekLogger.error(TAG, "Image Description Null");
        return null;
    }

    /**
     * Convert a raw 16 bit temperature value into something easier to display.
     *
     * @param reading 16 bit raw temperature
     * @return Temperature in degrees
     */
    public static float fromShort(short reading) {
        // Masks to 0..65535 so readings above 32767 are not taken as negative; for example raw
        // 4480 gives 4480/64 - 40 = 30.0.
        final int unsigned = reading & 0xffff;
        float temp = unsigned / (float) THERMOGRAPHY_SCALE;
        return temp - THERMOGRAPHY_OFFSET;
    }

    /**
     * Set all the temperatures in units defined by the characteristics of the {@link Thermography#camera}.
     *
     * @param spot    Spot temperature
     * @param min     Minimum temperature in the whole frame with location
     * @param max     Maximum temperature in the whole frame with location
     * @param minPoint The min point
     * @param maxPoint The max point
     */
    void setTemperatures(Temperature spot, Temperature min, Temperature max, final Point minPoint, final Point maxPoint) {
        // Without a buffer nothing is stored, so the getters keep their earlier values.
        if (buffer == null) return;
        this.spotTemp = spot;
        this.minTemp = min;
        this.maxTemp = max;
        this.minPoint = minPoint;
        this.maxPoint = maxPoint;

        if (camera != null && camera.characteristics != null) {
            final Temperature.Unit unit = camera.characteristics.temperatureUnit;
            // The unit is set on the passed objects themselves, so callers holding them see the
            // change; they must not be null when a camera is set.
            min.setUnit(unit);
            max.setUnit(unit);
            spot.setUnit(unit);
        }
    }


    /**
     * Calculate an average square temperature around a coordinate.
     *
     * @param coordinate The coordinate
     * @param width      The horizontal extent of the area around the coordinate
     * @param height     The vertical extent of the area around the coordinate
     * @return The {@link Metrics} contain the attributes for the area
     */
    public Metrics calcAreaMetrics(final Point coordinate, final int width, final int height) {
        // Returns null when thermography was never allocated, so calcAreaTemperature,
        // calcSpotTemperature and getPointTemperature throw NullPointerException in that case.
        if (buffer == null || buffer.capacity() == 0) {
            if (camera != null) {
                SeekLogger.error(TAG, camera.context.getString(R.string.thermography_disabled));
            }
            return null;
        }

        final int px = coordinate.x;
        final int py = coordinate.y;
        // The window runs from -half to width-1-half around the point; an odd size is centred, for
        // example 5 gives -2..2, and an even size leans right, for example 4 gives -1..2.
        final int half_width = (width - 1) / 2;
        final int half_height = (height - 1) / 2;

        // Sum area
        int count = 0;
        float sum = 0;
        // Starts at the extremes so the first sample always replaces both the min and the max.
        float min = Float.MAX_VALUE;
        float max = -Float.MAX_VALUE;
        for (int w = 0; w < width; w++) {
            for (int h = 0; h < height; h++) {
                int orient_x;
                int orient_y;
                if (camera != null) {
                    // Each sample is clamped to the sensor edges, so edge pixels repeat and the
                    // average is weighted toward the edge rather than the window shrinking.
                    switch (camera.characteristics.getCorrectedOrientation()) {
                        // Invert points for an inverted image, with the axes swapped
                        case 270: {
                            // For 270 and 90 the sensor axes are swapped: the x input maps through
                            // the width to the row coordinate and y through the height to the
                            // column coordinate.
                            orient_y = MathUtils.clamp(camera.characteristics.width - px - half_width + w, 0, camera.characteristics.width - 1);
                            orient_x = MathUtils.clamp(camera.characteristics.height - py - half_height + h, 0, camera.characteristics.height - 1);
                            break;
                        }
                        case 180: {
                            orient_x = MathUtils.clamp(px - half_width + w, 0, camera.characteristics.width - 1);
                            orient_y = MathUtils.clamp(py - half_height + h, 0, camera.characteristics.height - 1);
                            break;
                        }
                        // Invert points for an inverted image
                        case 0: {
                            orient_x = MathUtils.clamp(camera.characteristics.width - px - half_width + w, 0, camera.characteristics.width - 1);
                            orient_y = MathUtils.clamp(camera.characteristics.height - py - half_height + h, 0, camera.characteristics.height - 1);
                            break;
                        }
                        // Axes swapped
                        case 90: {
                            orient_y = MathUtils.clamp(px - half_width + w, 0, camera.characteristics.width - 1);
                            orient_x = MathUtils.clamp(py - half_height + h, 0, camera.characteristics.height - 1);
                            break;
                        }
                        // No correction needed
                        default: {
                            // Any other orientation reads a single pixel width*height times, so
                            // the average, min and max all equal that pixel.
                            orient_x = px;
                            orient_y = py;
                            break;
                        }
                    }
                } else {
                    orient_x = px;
                    orient_y = py;
                }
                final int index = calculateIndex(orient_x, orient_y);

                final float temp;
                if (type == Type.FLOAT) {
                    // A new view is made for every sample, and the index counts pixels, not bytes.
                    temp = buffer.asFloatBuffer().get(index);
                } else {
                    temp = Thermography.fromShort(buffer.asShortBuffer().get(index));
                }

                if (temp < min) min = temp;
                if (temp > max) max = temp;

                sum += temp;
                count++;
            }
        }

        // A width or height of 0 or less skips the loops, so the average is NaN and the min and
        // max stay at the starting extremes.
        final Temperature avg = new Temperature(sum / count);
        final Temperature min_temp = new Temperature(min);
        final Temperature max_temp = new Temperature(max);

        if (camera != null) {
            avg.setUnit(camera.characteristics.temperatureUnit);
            min_temp.setUnit(camera.characteristics.temperatureUnit);
            max_temp.setUnit(camera.characteristics.temperatureUnit);
        }

        return new Metrics(avg, min_temp, max_temp);
    }

    /**
     * Calculate an average temperature around a coordinate.
     *
     * @param coordinate The coordinate
     * @param width      The horizontal extent of the area around the coordinate
     * @param height     The vertical extent of the area around the coordinate
     * @return The average temperature
     */
    public Temperature calcAreaTemperature(final Point coordinate, final int width, final int height) {
        return calcAreaMetrics(coordinate, width, height).average;
    }

    /**
     * Calculate the metrics of a square area around a coordinate.
     *
     * @param coordinate The coordinate
     * @param size       The extent of the area around the coordinate
     * @return The {@link Metrics} for the area
     */
    public Metrics calcSpotMetrics(final Point coordinate, final int size) {
        return calcAreaMetrics(coordinate, size, size);
    }

    /**
     * Calculate an average temperature around a coordinate.
     *
     * @param coordinate The coordinate
     * @param size       The extent of the area around the coordinate
     * @return The average temperature
     */
    public Temperature calcSpotTemperature(final Point coordinate, final int size) {
        return calcSpotMetrics(coordinate, size).average;
    }

    /**
     * Convert an XY coordinate into a pixel index in the frame buffer, matching the current
     * orientation.
     *
     * @param x The x coordinate, range is from 0 to buffer_width-1
     * @param y The y coordinate, range is from 0 to buffer_height-1
     * @return See the description
     */
    public int calculateIndex(int x, int y) {
        // The row stride follows the orientation, so 90 and 270 step by the height and 0 and 180
        // by the width.
        if (camera != null) {
            switch (camera.characteristics.getCorrectedOrientation()) {
                case 0: {
                    return x + (y * camera.characteristics.width);
                }
                case 90: {
                    return x + (y * camera.characteristics.height);
                }
                case 180: {
                    return x + (y * camera.characteristics.width);
                }
                case 270: {
                    return x + (y * camera.characteristics.height);
                }
            }
        }

        // With no camera, or with an orientation other than 0, 90, 180 or 270, every coordinate
        // reads pixel 0.
        return 0;
    }

    /**
     * Return the byte buffer for the current frame.
     *
     * @return See description
     */
    public ByteBuffer getBuffer() {
        return buffer;
    }

    public Point getMaxPoint() {
        return maxPoint;
    }

    /**
     * Get the maximum temperature.
     *
     * @return See description
     */
    public Temperature getMaxTemp() {
        return maxTemp;
    }

    public Point getMinPoint() {
        return minPoint;
    }

    /**
     * Get the minimum temperature.
     *
     * @return See description
     */
    public Temperature getMinTemp() {
        return minTemp;
    }

    /**
     * Calculate the temperature for a coordinate.
     *
     * @param coordinate The coordinate
     * @return The temperature at the coordinate specified
     */
    public Temperature getPointTemperature(final Point coordinate) {
        // A 1x1 window has a half size of 0, so only the clamped pixel itself is sampled.
        return calcSpotTemperature(coordinate, 1);
    }

    /**
     * Get the spot temperature.
     *
     * @return See description
     */
    public Temperature getSpotTemp() {
        return spotTemp;
    }

    /* ===============================================================================================
     * Nested Classes
     * ===============================================================================================
     */

    enum Type {
        FLOAT,
        U16
    }

    public class Metrics {
        SeekUtility.Temperature average;
        SeekUtility.Temperature min;
        SeekUtility.Temperature max;

        Metrics(SeekUtility.Temperature average, SeekUtility.Temperature min, SeekUtility.Temperature max) {
            this.average = average;
            this.min = min;
            this.max = max;
        }

        public SeekUtility.Temperature getAverage() {
            return average;
        }

        public SeekUtility.Temperature getMax() {
            return max;
        }

        public SeekUtility.Temperature getMin() {
            return min;
        }
    }
}
