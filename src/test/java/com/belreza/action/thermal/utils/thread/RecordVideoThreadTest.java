/*
 * Tests how RecordVideoThread.load chooses the encoder, colour format and frame size, and the raw
 * frames it writes, using encoders registered through Phone. The recording pulls frames from the
 * supplier passed to record(). A null frame writes nothing, while an exception from the supplier
 * ends the recording and still adds the file to the gallery.
 */
package com.belreza.action.thermal.utils.thread;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaFormat;

import com.belreza.action.thermal.utils.GalleryTools;
import com.image.yuvtools.YuvTools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

import phone.Phone;

@RunWith(RobolectricTestRunner.class)
public class RecordVideoThreadTest {

    @Test
    public void prefersSoftwareEncoderAndPlanarFramesAtAnEvenSize() {
        Phone.setUp();
        // Two encoders are registered; the one added second, with the flag set to true, must be
        // chosen, and the planar format is taken over the semi-planar one.
        Phone.addH264Encoder("OMX.qcom.video.encoder.avc", false, 1 << 20, CodecCapabilities.COLOR_FormatYUV420Planar);
        Phone.addH264Encoder("OMX.google.h264.encoder", true, 1 << 20,
                CodecCapabilities.COLOR_FormatYUV420SemiPlanar, CodecCapabilities.COLOR_FormatYUV420Planar);

        // An odd 321x241 request is brought down to the even size 320x240 in the configured
        // format.
        assertNotNull(RecordVideoThread.load(321, 241));

        assertEquals("OMX.google.h264.encoder", Phone.configuredEncoder());
        MediaFormat format = Phone.configuredFormat();
        assertEquals(CodecCapabilities.COLOR_FormatYUV420Planar, format.getInteger(MediaFormat.KEY_COLOR_FORMAT));
        assertEquals(320, format.getInteger(MediaFormat.KEY_WIDTH));
        assertEquals(240, format.getInteger(MediaFormat.KEY_HEIGHT));
    }

    @Test
    public void semiPlanarFramesAreNv12AfterMissingFramesAndAFailingFrameEndsTheRecording() throws Exception {
        Phone.setUp();
        Phone.addH264Encoder(Phone.ENCODER_NAME, true, 1 << 20, CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        Bitmap red = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        AtomicInteger calls = new AtomicInteger();
        RecordVideoThread recording = RecordVideoThread.load(64, 48);
        // Output path from the private field, read by reflection so the written bytes can be
        // inspected.
        File video = new File((String) ReflectionHelpers.getField(recording, "mRecordVideoFile"));
        // more calls without a frame than the encoder has input buffers
        recording.record(() -> calls.incrementAndGet() <= 12 ? null : red);
        long end = System.currentTimeMillis() + 5000;
        while (video.length() < 2 * 64 * 48 * 3 / 2 && System.currentTimeMillis() < end) Thread.sleep(20);
        recording.stopRecord();
        recording.join(5000);
        byte[] frame = new byte[64 * 48 * 3 / 2];
        try (DataInputStream in = new DataInputStream(new FileInputStream(video))) {
            in.readFully(frame);
        }
        ByteBuffer argb = ByteBuffer.allocate(red.getByteCount());
        red.copyPixelsToBuffer(argb);
        byte[] nv12 = new byte[frame.length];
        new YuvTools().ARGB2NV12(argb.array(), nv12, 64, 48);
        // The file's first frame must be the red bitmap in NV12 order, which shows the twelve null
        // calls wrote nothing before it.
        assertArrayEquals(nv12, frame);

        RecordVideoThread failing = RecordVideoThread.load(64, 48);
        failing.record(() -> {
            throw new IllegalStateException("no frame");
        });
        failing.join(5000);
        // The exception ends the thread and its recording flag reads false, yet the file still
        // appears in the gallery.
        assertFalse(failing.isRecording());
        String name = new File((String) ReflectionHelpers.getField(failing, "mRecordVideoFile")).getName();
        assertTrue(GalleryTools.getGalleryVideoFiles().contains(name));
    }
}
