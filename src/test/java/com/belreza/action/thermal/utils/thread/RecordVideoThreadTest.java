package com.belreza.action.thermal.utils.thread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import phone.Phone;

@RunWith(RobolectricTestRunner.class)
public class RecordVideoThreadTest {

    @Test
    public void prefersSoftwareEncoderAndPlanarFramesAtAnEvenSize() {
        Phone.setUp();
        Phone.addH264Encoder("OMX.qcom.video.encoder.avc", false, 1 << 20, CodecCapabilities.COLOR_FormatYUV420Planar);
        Phone.addH264Encoder("OMX.google.h264.encoder", true, 1 << 20,
                CodecCapabilities.COLOR_FormatYUV420SemiPlanar, CodecCapabilities.COLOR_FormatYUV420Planar);

        assertNotNull(RecordVideoThread.load(321, 241));

        assertEquals("OMX.google.h264.encoder", Phone.configuredEncoder());
        MediaFormat format = Phone.configuredFormat();
        assertEquals(CodecCapabilities.COLOR_FormatYUV420Planar, format.getInteger(MediaFormat.KEY_COLOR_FORMAT));
        assertEquals(320, format.getInteger(MediaFormat.KEY_WIDTH));
        assertEquals(240, format.getInteger(MediaFormat.KEY_HEIGHT));
    }
}
