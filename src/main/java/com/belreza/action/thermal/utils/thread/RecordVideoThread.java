/*
 * Records bitmaps pulled from a VideoFrameListener into an H.264 MP4 file. load picks an encoder
 * and a YUV color format, fits the frame size to that encoder's limits, creates the output file,
 * and configures a MediaCodec and a MediaMuxer; record then starts the thread. Each pass of the
 * loop in run asks the listener for a frame, scales it to the record size, converts its ARGB bytes
 * to YUV, queues it to the encoder, and writes encoded output to the muxer once the encoder has
 * reported its output format. stopRecord clears a volatile flag from another thread, after which
 * run sends end of stream, drains the rest, releases codec and muxer, and inserts the file into
 * the gallery.
 */
package com.belreza.action.thermal.utils.thread;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Range;

import com.image.yuvtools.YuvTools;
import com.belreza.action.thermal.ThermalApplication;
import com.belreza.action.thermal.utils.BitmapUtils;
import com.belreza.action.thermal.utils.FileHelper;
import com.belreza.action.thermal.utils.GalleryTools;
import com.belreza.action.thermal.utils.XHUtils;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RecordVideoThread extends Thread {

    private MediaCodecInfo mEncoderInfo = null;
    /**
     * -1 means no supported color format was found; init refuses to go on in that case.
     */
    private int mColorFormat = -1;
    private boolean preferHardwareEncoder = false;//是否优先使用硬编
    private MediaCodec mediaCodec;
    private MediaMuxer mediaMuxer;
    public int mRecordFps = 20;
    private int mRecordWidth, mRecordHeight;
    /**
     * Stays -1 until the first output format change adds the track to the muxer.
     */
    private int video_track = -1;
    /**
     * True until the muxer is started; after the loop it also tells whether the muxer has to be
     * stopped and whether drained samples may be written.
     */
    private boolean needStartMediaMuxer = true;
    /**
     * Volatile because record and stopRecord set it from the caller's thread while run reads it
     * each pass; run also clears it at its end so isRecording turns false even after a failure.
     */
    private volatile boolean needRecord = false;
    private String mRecordVideoFile;
    private VideoFrameListener videoFrameListener;
    private YuvTools yuvTools;

    //创建实体
    private RecordVideoThread(int width, int height) {
        this.mRecordWidth = width;
        this.mRecordHeight = height;
    }

    //加载实体
    public static RecordVideoThread load(int width, int height) {
        // Returns null instead of throwing when the size is not positive or any init step fails,
        // so callers must check the result.
        if (width * height > 0) {
            RecordVideoThread recordVideoThread = new RecordVideoThread(width, height);
            if (recordVideoThread.init())
                return recordVideoThread;
        }
        return null;
    }

    //需要分步进行初始化数据

    //1、通过获取视频编码格式
    //2、初始化视频录制参数
    //3、计算视频存放路径
    //4、初始化编码器参数
    private boolean init() {
        // The steps depend on each other in this order: initVideoSize reads mEncoderInfo, and
        // createMediaCodec needs the color format, the final size and the file path.
        boolean initSuccess = chooseEncoderColorFormat();
        if (!initSuccess) return false;
        if (mColorFormat == -1 || mEncoderInfo == null) return false;
        initSuccess = initVideoSize();
        if (!initSuccess) return false;
        mRecordVideoFile = FileHelper.createVideoFile().toString();
        if (mRecordVideoFile == null || mRecordVideoFile.isEmpty()) return false;
        initSuccess = createMediaCodec();
        if (!initSuccess) return false;
        yuvTools = new YuvTools();
        return true;
    }

    /**
     * start() is called here, so a given instance can record only once; a new recording needs a
     * new load.
     */
    public boolean record(VideoFrameListener videoFrameListener) {
        if (videoFrameListener == null) return false;
        this.videoFrameListener = videoFrameListener;
        needRecord = true;
        needStartMediaMuxer=true;
        start();
        return true;
    }

    public void stopRecord() {
        needRecord = false;
    }

    public boolean isRecording() {
        return needRecord;
    }

    @Override
    public void run() {
        try {
            mediaCodec.start();
            long start_time = System.currentTimeMillis();
            // With the default 20 fps this is 50 ms per frame, used only to pace the loop; the
            // encoder's frame rate was already fixed in createMediaCodec during load.
            long frameIntervalMs = 1000 / mRecordFps;
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // A YUV 4:2:0 frame needs 1.5 bytes per pixel, e.g. 640x480 gives 460800 bytes; the
            // ARGB buffer below needs 4 bytes per pixel, 1228800 for the same size.
            byte[] yuvByteArray = new byte[mRecordWidth * mRecordHeight * 3 / 2];
            ByteBuffer byteBuffer = ByteBuffer.allocate(mRecordWidth * mRecordHeight * 4);
            long frameCount = 0;
            while (needRecord) {
                long start = System.currentTimeMillis();
                //获取外部输入的数据
                Bitmap bitmap = videoFrameListener.onVideoFrame();
                // A missing or recycled frame is skipped before an input buffer is taken, and the
                // loop retries immediately without sleeping.
                if (bitmap == null || bitmap.getByteCount() <= 0 || bitmap.isRecycled()) {
                    continue;
                } else {
                    // Scaling here guarantees the pixel copy below fills exactly the w*h*4 bytes
                    // the buffer and the YUV conversion expect.
                    if (bitmap.getWidth() != mRecordWidth || bitmap.getHeight() != mRecordHeight)
                        bitmap = BitmapUtils.bitmapScale(bitmap, mRecordWidth, mRecordHeight);
                }
                int inputIndex = mediaCodec.dequeueInputBuffer(10000L);//等待编码数据输入
                // No free input buffer within 10 ms; this frame is dropped and the next one asked for.
                if (inputIndex == MediaCodec.INFO_TRY_AGAIN_LATER) continue;
                //bitmap数据转换成Byte字节数组
                byteBuffer.rewind();
                // After the rewind the copy starts at position 0, so each frame overwrites the
                // previous one in the same backing array that produceYUV reads.
                bitmap.copyPixelsToBuffer(byteBuffer);
                //字节数组转换为指定的YUV编码格式数据
                produceYUV(byteBuffer.array(), yuvByteArray);
                //将转换好的数据写入编码器
                ByteBuffer inputBuffer = mediaCodec.getInputBuffer(inputIndex);
                // Clearing resets the encoder's buffer before the whole converted frame is put
                // into it.
                inputBuffer.clear();
                inputBuffer.put(yuvByteArray);
                long presentationTimeUs = 0;
                // Timestamps are wall-clock microseconds since the loop began, so frame spacing
                // follows real capture time, not mRecordFps; the first input frame is at 0.
                if (frameCount == 0) presentationTimeUs = 0;
                else
                    presentationTimeUs = 1000 * (System.currentTimeMillis() - start_time);
                //编码数据写入完毕
                mediaCodec.queueInputBuffer(inputIndex, 0, yuvByteArray.length, presentationTimeUs, 0);
                frameCount++;
                //获取编码器输出
                int outputIndex = mediaCodec.dequeueOutputBuffer(info, 10000L);
                // When no encoded output is ready within 10 ms the pass ends here, skipping the
                // pacing sleep, and the next frame is fetched at once.
                if (outputIndex == MediaCodec.INFO_TRY_AGAIN_LATER) continue;
                // Samples can be written only after the muxer has a track, which needs the
                // encoder's real output format; the muxer is therefore added to and started on the
                // first format change, and that buffer index carries no data.
                if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED && needStartMediaMuxer) {
                    MediaFormat mediaFormat = mediaCodec.getOutputFormat();
                    video_track = mediaMuxer.addTrack(mediaFormat);
                    mediaMuxer.start();
                    needStartMediaMuxer = false;
                    continue;
                }
                // Only real output buffers reach this branch; other negative codes after the first
                // format change are passed over.
                if (outputIndex >= 0) {//可以获取数据
                    ByteBuffer outputBuffer = mediaCodec.getOutputBuffer(outputIndex);
                    //根据偏移值和长度重置一下编码输出内容
                    outputBuffer.position(info.offset);
                    // Position and limit cut the buffer down to the bytes the encoder reported in
                    // info, so only that sample is written.
                    outputBuffer.limit(info.offset + info.size);
                    //写入视频轨道
                    try {
                        // A failed write is logged and that sample is lost; the buffer is still
                        // released below so the encoder does not run out of output buffers.
                        mediaMuxer.writeSampleData(video_track, outputBuffer, info);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    //将单次编码输出数据释放
                    mediaCodec.releaseOutputBuffer(outputIndex, false);
                    //延迟休眠
                    try {
                        // This is the time already spent on the frame; only the remainder of the
                        // budget is slept.
                        long elapsed = System.currentTimeMillis() - start;
                        if (elapsed < frameIntervalMs)
                            this.sleep(frameIntervalMs - elapsed);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            //结束编码：送入结束标志，取出编码器里余下的帧写入文件
            int eosIndex = mediaCodec.dequeueInputBuffer(10000L);
            if (eosIndex >= 0)
                mediaCodec.queueInputBuffer(eosIndex, 0, 0, 1000 * (System.currentTimeMillis() - start_time), MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            // eosIndex does not change in the loop; it ends only by the breaks on a 100 ms timeout
            // or on the end-of-stream flag.
            while (eosIndex >= 0) {
                int outputIndex = mediaCodec.dequeueOutputBuffer(info, 100000L);
                if (outputIndex == MediaCodec.INFO_TRY_AGAIN_LATER) break;
                // Format-change and other status codes carry no buffer to release, so they are
                // just skipped.
                if (outputIndex < 0) continue;
                // Drained samples are written only if the muxer was started and the buffer holds
                // data; the output buffer is released either way.
                if (!needStartMediaMuxer && info.size > 0) {
                    ByteBuffer outputBuffer = mediaCodec.getOutputBuffer(outputIndex);
                    outputBuffer.position(info.offset);
                    outputBuffer.limit(info.offset + info.size);
                    mediaMuxer.writeSampleData(video_track, outputBuffer, info);
                }
                mediaCodec.releaseOutputBuffer(outputIndex, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) break;
            }
        } catch (Exception e) {
            // An encoder or scaling failure ends the recording; what was written is still closed.
            e.printStackTrace();
        }
        // Also set when the loop ended by exception, so isRecording reports false once run is
        // finishing.
        needRecord = false;
        //释放编码和混合器
        try {
            // The muxer is stopped only if it was started by the format change.
            if (mediaMuxer != null && !needStartMediaMuxer) {
                mediaMuxer.stop();
            }
            if (mediaCodec != null) {
                mediaCodec.stop();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Released even when a stop above threw or the muxer never started, so the file and
            // the encoder are let go.
            if (mediaMuxer != null) {
                mediaMuxer.release();
                mediaMuxer = null;
            }
            if (mediaCodec != null) {
                mediaCodec.release();
                mediaCodec = null;
            }
        }
        try {
            // The file name is listed in ThermalApplication's inserting videos while the gallery
            // insert runs; SynchronousMediaThread skips names in that list, so it cannot delete
            // the file meanwhile.
            ThermalApplication.getInsertingVideos().add(new File(mRecordVideoFile).getName());
            GalleryTools.insertVideo2Gallery(mRecordVideoFile);
            ThermalApplication.getInsertingVideos().remove(new File(mRecordVideoFile).getName());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //bitmap颜色组成格式：ARGB
    private void produceYUV(byte[] src, byte[] dst) {
        // The semi-planar formats get the NV12 conversion and the planar ones I420; getColorFormat
        // only returns these five formats and init rejects -1, so every case that reaches here is
        // handled.
        switch (mColorFormat) {
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar:
            case MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar:
                yuvTools.ARGB2NV12(src, dst, mRecordWidth, mRecordHeight);
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar:
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
                yuvTools.ARGB2I420(src, dst, mRecordWidth, mRecordHeight);
                break;
        }
    }

    //创建视频编码相关
    private boolean createMediaCodec() {
        if (mEncoderInfo != null && mColorFormat != -1) {
            // Bit rate equals the pixel count, e.g. 640x480 gives 307200 bits per second, and a
            // key frame is requested every second.
            MediaFormat mediaFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, mRecordWidth, mRecordHeight);
            mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, mColorFormat);
            mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, mRecordWidth * mRecordHeight);
            mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, mRecordFps);
            mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            try {
                mediaCodec = MediaCodec.createByCodecName(mEncoderInfo.getName());
                mediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                // The muxer writes to the path computed in init, so the file is created on disk
                // before recording starts.
                mediaMuxer = new MediaMuxer(mRecordVideoFile, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    //初始化视频分辨率大小
    private boolean initVideoSize() {
        // Example with an encoder whose upper limits are 1920 wide and 1088 high and a 2560x1440
        // request: both exceed, xRatio 0.75 is below yRatio 0.7556, so the size becomes 1920x1080,
        // keeping the aspect ratio.
        if (mRecordWidth * mRecordHeight <= 0) return false;
        if (mEncoderInfo == null) return false;
        MediaCodecInfo.CodecCapabilities codecCapabilities = mEncoderInfo.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC);
        MediaCodecInfo.VideoCapabilities videoCapabilities = codecCapabilities.getVideoCapabilities();
        if (videoCapabilities == null) return false;
        Range<Integer> widthRange = videoCapabilities.getSupportedWidths();
        show("编码器："+mEncoderInfo.getName()+",支持宽度范围："+widthRange);
        Range<Integer> heightRange = videoCapabilities.getSupportedHeights();
        show("编码器："+mEncoderInfo.getName()+",支持高度范围："+heightRange);
        if (mRecordWidth > widthRange.getUpper() && mRecordHeight > heightRange.getUpper()) {
            float xRatio = (widthRange.getUpper() / (mRecordWidth * 1f));
            float yRatio = (heightRange.getUpper() / (mRecordHeight * 1f));
            if (xRatio < yRatio) {
                mRecordWidth = widthRange.getUpper();
                mRecordHeight = (int) (mRecordHeight * xRatio);
            } else {
                mRecordWidth = (int) (mRecordWidth * yRatio);
                mRecordHeight = heightRange.getUpper();
            }
        } else if (mRecordWidth > widthRange.getUpper()) {
            float xRatio = (widthRange.getUpper() / (mRecordWidth * 1f));
            mRecordWidth = widthRange.getUpper();
            mRecordHeight = (int) (mRecordHeight * xRatio);
        } else if (mRecordHeight > heightRange.getUpper()) {
            float yRatio = (heightRange.getUpper() / (mRecordHeight * 1f));
            mRecordWidth = (int) (mRecordWidth * yRatio);
            mRecordHeight = heightRange.getUpper();
        }
        // The same scaling applies upward: with lower limits of 64x64 and a 32x48 request, xRatio
        // 0.5 is below yRatio 0.75, so the size becomes 64x96.
        if (mRecordWidth < widthRange.getLower() && mRecordHeight < heightRange.getLower()) {
            float xRatio = (mRecordWidth * 1f / widthRange.getLower());
            float yRatio = (mRecordHeight * 1f / heightRange.getLower());
            if (xRatio < yRatio) {
                mRecordWidth = widthRange.getLower();
                mRecordHeight = (int) (mRecordHeight / xRatio);
            } else {
                mRecordWidth = (int) (mRecordWidth / yRatio);
                mRecordHeight = heightRange.getLower();
            }
        } else if (mRecordWidth < widthRange.getLower()) {
            float xRatio = (mRecordWidth * 1f / widthRange.getLower());
            mRecordWidth = widthRange.getLower();
            mRecordHeight = (int) (mRecordHeight / xRatio);
        } else if (mRecordHeight < heightRange.getLower()) {
            float yRatio = (mRecordHeight * 1f / heightRange.getLower());
            mRecordWidth = (int) (mRecordWidth / yRatio);
            mRecordHeight = heightRange.getLower();
        }
        // An odd value loses one pixel, e.g. 641 becomes 640; the loop runs at most once per
        // dimension, and the two halved chroma planes need even sizes.
        while (true) {
            if (mRecordWidth % 2 != 0) mRecordWidth -= 1;
            else
                break;
        }
        while (true) {
            if (mRecordHeight % 2 != 0)
                mRecordHeight -= 1;
            else
                break;
        }
        show("确认最终视频大小：w = " + mRecordWidth + ",h = " + mRecordHeight);
        return (mRecordWidth * mRecordHeight) > 0;
    }

    //选择H264编码器及其yuv采样格式
    private boolean chooseEncoderColorFormat() {
        // Lists the regular codecs; an encoder is kept when its supported types, joined into one
        // string, contain the AVC MIME type.
        MediaCodecList mediaCodecList = new MediaCodecList(0);
        MediaCodecInfo[] codecInfos = mediaCodecList.getCodecInfos();
        List<MediaCodecInfo> H264CodecList = null;
        if (codecInfos != null && codecInfos.length > 0) {
            H264CodecList = new ArrayList<>();
            for (MediaCodecInfo mci : codecInfos) {
                String types = Arrays.toString(mci.getSupportedTypes());
                if (mci.isEncoder() && types.indexOf(MediaFormat.MIMETYPE_VIDEO_AVC) != -1)
                    H264CodecList.add(mci);
            }
            if (H264CodecList.size() <= 0) {
                show("系统不支持H264编码器");
                return false;
            }
        } else {
            show("系统不支持视频编码");
            return false;
        }
        List<MediaCodecInfo> softEncoderList = new ArrayList<>();
        List<MediaCodecInfo> hardEncoderList = new ArrayList<>();
        for (MediaCodecInfo mci : H264CodecList) {
            MediaCodecInfo.CodecCapabilities codecCapabilities = mci.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC);
            int[] colorFormats = codecCapabilities.colorFormats;
            show("name = " + mci.getName() + ",支持采样：" + Arrays.toString(colorFormats));
            for (int colorFormat : colorFormats) {
                if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar
                        || colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar
                        || colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar
                        || colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar
                        || colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar
                ) {
                    // Encoders whose names start with OMX.GOOGLE, in any letter case, count as
                    // software; break keeps each encoder in one list only once.
                    if (mci.getName().toUpperCase().startsWith("OMX.GOOGLE"))
                        softEncoderList.add(mci);
                    else hardEncoderList.add(mci);
                    break;
                }
            }
        }
        // preferHardwareEncoder is false by default, so software encoders are tried first unless it is
        // changed.
        if (preferHardwareEncoder && hardEncoderList.size() > 0) {
            mEncoderInfo = hardEncoderList.get(0);
            mColorFormat = getColorFormat(mEncoderInfo);
            if (mColorFormat != -1) {
                show("选择硬编：" + mEncoderInfo.getName() + ",yuv采样：" + mColorFormat);
                return true;
            }
        }
        //优先选择软编
        if (softEncoderList.size() > 0) {
            mEncoderInfo = softEncoderList.get(0);
            mColorFormat = getColorFormat(mEncoderInfo);
            if (mColorFormat != -1) {
                show("选择软编：" + mEncoderInfo.getName() + ",yuv采样：" + mColorFormat);
                return true;
            }
        }
        //其次选择硬编
        if (hardEncoderList.size() > 0) {
            mEncoderInfo = hardEncoderList.get(0);
            mColorFormat = getColorFormat(mEncoderInfo);
            if (mColorFormat != -1) {
                show("选择硬编：" + mEncoderInfo.getName() + ",yuv采样：" + mColorFormat);
                return true;
            }
        }
        show("无法选择硬编或软编");
        return false;
    }

    //获取编码器yuv采样
    private int getColorFormat(MediaCodecInfo mediaCodecInfo) {
        // Stays -1 when the encoder reports no formats or none of the five handled by produceYUV.
        int colorFormat = -1;
        if (mediaCodecInfo != null) {
            MediaCodecInfo.CodecCapabilities codecCapabilities = mediaCodecInfo.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC);
            int[] colorFormats = codecCapabilities.colorFormats;
            show("支持采样：" + Arrays.toString(colorFormats));
            List<Integer> colorFormatList = null;
            if (colorFormats != null && colorFormats.length > 0) {
                colorFormatList = new ArrayList<>();
                for (int format : colorFormats)
                    colorFormatList.add(format);
                // Tried in this order: planar, semi-planar, packed planar, packed semi-planar, TI
                // packed semi-planar; the one chosen decides which conversion produceYUV uses.
                if (colorFormatList.contains(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar)) {
                    return MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
                } else if (colorFormatList.contains(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)) {
                    return MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
                } else if (colorFormatList.contains(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar)) {
                    return MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar;
                } else if (colorFormatList.contains(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar)) {
                    return MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar;
                } else if (colorFormatList.contains(MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar)) {
                    return MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar;
                }
            }
        }
        return colorFormat;
    }

    //数据回调接口
    public interface VideoFrameListener {
        //获取绘制完成的视频帧内容，bitmap格式，可自行更改为其他格式
        public Bitmap onVideoFrame();
    }

    private void show(String message) {
        XHUtils.showL(message);
    }

}
