/*
 * Encodes AVC video from YV12 frames pushed in by the caller. startUpload overlays the nonzero
 * values of the shared MediaConfig onto the defaults, picks an encoder color format, builds the
 * MediaFormat and starts the MediaEncoder. uploadData converts each frame to I420 and queues it,
 * and stopUpload stops the encoder. The IVideoStream start and stop only return true.
 */
package com.privarex.camera.component;

import android.hardware.Camera;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.util.Log;

import com.privarex.camera.Privarex;
import com.privarex.camera.IVideoStream;
import com.privarex.camera.MediaConfig;
import com.privarex.camera.StreamCallback;

/**
 * AVC video stream: YV12 frames are reordered to I420 and fed to a MediaEncoder configured from
 * Privarex's MediaConfig.
 */
public class VideoStream implements IVideoStream {
    private Camera camera;

    private int width = 1280;
    private int height = 720;
    /**
     * 512 << 10 is 524288 bits per second, the KEY_BIT_RATE default.
     */
    private int bitRate = 512 << 10;
    private int frameRate = 25;
    /**
     * Seconds between key frames, passed as KEY_I_FRAME_INTERVAL.
     */
    private int frameInterval = 4;
    private int colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;

    private MediaEncoder encoder = new MediaEncoder(MediaFormat.MIMETYPE_VIDEO_AVC);

    private Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] rawData, Camera c) {
            // Conversion uses the current width and height, so frames must match the size chosen
            // by startUpload.
            byte[] data = swapYV12toI420(rawData, width, height);
            boolean ret = encoder.putFrame(data);
            if (!ret) {
                Log.w("VideoStream", "put frame failed! frame is lost!");
            }

            // Reuses an array the encoder has finished with as the next camera callback buffer;
            // when none is waiting, a new one of width*height*3/2 bytes is allocated, e.g. 1382400
            // for 1280x720.
            byte[] buffer = encoder.getBuffer();
            if (buffer == null) {
                Log.v("VideoStream", "alloc preview frame buffer!");
                buffer = new byte[width * height * 3 / 2];
            }
            camera.addCallbackBuffer(buffer);
        }

    };

    public void startUpload() {
        MediaConfig config = Privarex.getInstance().getMediaConfig();
        if (config != null) {
            width = config.getWidth() != 0 ? config.getWidth() : width;
            height = config.getHeight() != 0 ? config.getHeight() : height;
            bitRate = config.getBitRate() != 0 ? config.getBitRate() : bitRate;
            frameRate = config.getFrameRate() != 0 ? config.getFrameRate() : frameRate;
            frameInterval = config.getFrameInterval() != 0 ? config.getFrameInterval() : frameInterval;
        }

        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, chooseColorFormat());
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, frameInterval);

        encoder.start(format);
    }

    public void uploadData(byte[] data){
        // A false from putFrame means 16 frames are already waiting for the encoder; this frame is
        // dropped with a warning.
        boolean ret = encoder.putFrame(swapYV12toI420(data, width, height));
        if (!ret) {
            Log.w("VideoStream", "put frame failed! frame is lost!");
        }
    }

    public void stopUpload() {
        encoder.stop();
    }

    @Override
    public boolean setStreamCallback(StreamCallback callback) {
        encoder.setStreamCallback(callback);

        return true;
    }

    @Override
    public boolean start() {

        return true;
    }

    @Override
    public boolean stop() {

        return true;
    }

    public byte[] swapYV12toI420(byte[] yv12bytes, int width, int height) {
        Log.d("VideoStream", String.format("YUV date length: %s", yv12bytes.length));
        // The output has the input's length; bytes past width*height*3/2 stay zero, and input
        // shorter than that throws ArrayIndexOutOfBoundsException.
        byte[] i420bytes = new byte[yv12bytes.length];
        for (int i = 0; i < width * height; ++i) {
            i420bytes[i] = yv12bytes[i];
        }

        // YV12 stores V before U while I420 stores U first, so the two chroma planes swap. For
        // 1280x720 the Y plane is 921600 bytes and each chroma plane 230400 bytes: output
        // 921600..1151999 takes input 1152000..1382399, and the next plane takes input
        // 921600..1151999.
        for (int i = width * height; i < width * height + (width / 2 * height / 2); ++i) {
            i420bytes[i] = yv12bytes[i + (width / 2 * height / 2)];
        }

        for (int i = width * height + (width / 2 * height / 2); i < width * height + 2 * (width / 2 * height / 2); ++i) {
            i420bytes[i] = yv12bytes[i - (width / 2 * height / 2)];
        }
        return i420bytes;
    }

    /**
     * Returns the first encoder listing AVC whose name contains name, or any AVC encoder when name
     * is null; otherwise returns defaultCodec.
     */
    private MediaCodecInfo findEncoder(String name, MediaCodecInfo defaultCodec) {
        int count = MediaCodecList.getCodecCount();
        for (int i = 0; i < count; ++i) {
            MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
            if (info.isEncoder()) {
                String[] types = info.getSupportedTypes();
                for (int j = 0; j < types.length; ++j) {
                    if (types[j].equalsIgnoreCase(MediaFormat.MIMETYPE_VIDEO_AVC)) {
                        if (name == null)
                            return info;

                        if (info.getName().contains(name))
                            return info;
                    }
                }
            }
        }

        return defaultCodec;
    }

    /**
     * Keeps the lowest supported id in the YUV420 planar to semi-planar constant range, so that the
     * planar format of the I420 frames comes first, or 0 if none. The device needs an AVC encoder.
     * Profile levels are only logged.
     */
    private int chooseColorFormat() {
        MediaCodecInfo defaultCodec = findEncoder(null, null);
        int matchedFormat = 0;

        MediaCodecInfo.CodecCapabilities capabilities = defaultCodec.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC);
        for (int i = 0; i < capabilities.colorFormats.length; ++i) {
            int cf = capabilities.colorFormats[i];
            String s = String.format("vencoder %s supports color fomart 0x%x(%d)", defaultCodec.getName(), cf, cf);
            Log.i("VideoStream", s);

            // COLOR_FormatYUV420Planar is 19 and COLOR_FormatYUV420SemiPlanar is 21, so supported
            // formats 21 and 19 give 19, only 21 gives 21, and none in 19..21 gives 0.
            if (cf >= MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar
                    && cf <= MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar
                    && (matchedFormat == 0 || cf < matchedFormat)) {
                matchedFormat = cf;
            }
        }

        for (int i = 0; i < capabilities.profileLevels.length; ++i) {
            MediaCodecInfo.CodecProfileLevel pl = capabilities.profileLevels[i];
            String s = String.format("vencoder %s support profile %d, level %d", defaultCodec.getName(), pl.profile, pl.level);
            Log.i("VideoStream", s);
        }

        String s = String.format("vencoder %s choose color format 0x%x(%d)", defaultCodec.getName(), matchedFormat, matchedFormat);
        Log.i("VideoStream", s);

        return matchedFormat;
    }


    /**
     * Reports the defaults until startUpload has applied the config.
     */
    @Override
    public Size getSize() {
        return new Size(width, height);
    }
}
