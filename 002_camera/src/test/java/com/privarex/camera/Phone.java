/*
 * Sets up the phone's hardware in Robolectric's shadows for the tests and provides frame builders
 * and a polling helper. The encoder's codec copies each input buffer to output unchanged and
 * records the format it was configured with; the microphone source logs every byte it hands out.
 * Tests compare the files the app wrote against those frames and that log.
 */
package com.privarex.camera;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaFormat;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The phone's hardware as Robolectric hosts it: an AVC encoder that passes its input through, a
 * microphone that delivers 640 bytes each 20 ms, and a Wi-Fi MAC.
 */
final class Phone {
    static final String MAC = "02:1a:2b:3c:4d:5e";
    static final int WIDTH = 32;
    static final int HEIGHT = 16;
    /**
     * YUV 4:2:0 size: a full Y plane plus two quarter-size chroma planes; for 32 x 16 that is 512
     * + 128 + 128 = 768 bytes.
     */
    static final int FRAME = WIDTH * HEIGHT * 3 / 2;

    /** Every byte that the microphone delivered. */
    final ByteArrayOutputStream recorded = new ByteArrayOutputStream();
    /** The format that the app configured the encoder with. */
    volatile MediaFormat encoderFormat;

    /**
     * Next byte the microphone emits; it wraps from 127 to -128, so recorded data cycles every 256
     * bytes. Only touched under the lock on recorded.
     */
    private byte sample;

    Phone(Context context) {
        // The encoder advertises planar, semi-planar and surface input at 32 x 16; PrivarexTest
        // checks which color format ends up in the configured format.
        CodecCapabilities caps = CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, WIDTH, HEIGHT))
                .setIsEncoder(true)
                .setColorFormats(new int[] {CodecCapabilities.COLOR_FormatYUV420Planar,
                        CodecCapabilities.COLOR_FormatYUV420SemiPlanar, CodecCapabilities.COLOR_FormatSurface})
                .build();
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("c2.phone.avc.encoder").setIsEncoder(true).setCapabilities(caps).build());
        // Input and output buffers are both FRAME bytes, so one whole frame passes through per
        // buffer and the encoded stream equals the raw frames.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(FRAME, FRAME, new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        out.put(in);
                    }

                    @Override
                    public void onConfigured(MediaFormat format, android.view.Surface surface,
                            android.media.MediaCrypto crypto, int flags) {
                        // Set on the codec's thread and read by the test thread through waitFor,
                        // which is why the field is volatile.
                        encoderFormat = format;
                    }
                }));

        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int size, boolean isBlocking) {
                try {
                    // With the 640-byte reads named above, this pacing yields 32000 bytes a
                    // second, 16 kHz of 16-bit mono.
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and returns 0 bytes, so the caller sees the
                    // interrupt instead of another frame.
                    Thread.currentThread().interrupt();
                    return 0;
                }
                // The lock keeps each read's bytes together in recorded and pairs with recorded(),
                // which the test calls from another thread.
                synchronized (recorded) {
                    for (int i = 0; i < size; ++i, ++sample) {
                        // Writes exactly size bytes at the buffer's position; with fewer
                        // remaining, put throws BufferOverflowException.
                        buffer.put(sample);
                        recorded.write(sample);
                    }
                }
                return size;
            }
        });

        WifiInfo info = ShadowWifiInfo.newInstance();
        // PrivarexTest expects the device component to report this MAC as 021a2b3c4d5e, without
        // colons.
        shadowOf(info).setMacAddress(MAC);
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setConnectionInfo(info);
    }

    byte[] recorded() {
        // Taken under the writer's lock, so the copy never holds part of a read.
        synchronized (recorded) {
            return recorded.toByteArray();
        }
    }

    /** A YV12 frame whose planes tell apart: Y counts up from n, V is 0x80 + n, U is 0x40 + n. */
    static byte[] yv12(int n) {
        byte[] frame = new byte[FRAME];
        // YV12 layout: Y at [0, y), V at [y, y + y/4), U after; at 32 x 16, y = 512, so V spans
        // 512..639 and U 640..767. Y wraps modulo 256, e.g. n = 1, i = 300 gives (byte) 301 = 45.
        int y = WIDTH * HEIGHT;
        for (int i = 0; i < FRAME; ++i) {
            frame[i] = (byte) (i < y ? n + i : i < y + y / 4 ? 0x80 + n : 0x40 + n);
        }
        return frame;
    }

    /** The same frame in I420: Y, then U, then V. */
    static byte[] i420(int n) {
        byte[] frame = yv12(n);
        int y = WIDTH * HEIGHT;
        // Swaps the chroma planes: the first quarter plane becomes U (0x40 + n) and the second V
        // (0x80 + n), leaving Y untouched.
        java.util.Arrays.fill(frame, y, y + y / 4, (byte) (0x40 + n));
        java.util.Arrays.fill(frame, y + y / 4, FRAME, (byte) (0x80 + n));
        return frame;
    }

    /** Polls until done holds, for at most five seconds. */
    static boolean waitFor(BooleanSupplier done) throws InterruptedException {
        // Wall-clock deadline, checked once per 10 ms sleep, so a timeout can overrun by one sleep
        // plus one check; returning false lets callers assert on the result.
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(10);
        }
        return true;
    }
}
