/*
 * Drives the SDK as an app would, inside a Robolectric test: set up the phone's hardware, init,
 * sign in, configure and upload ten YV12 frames, stop, play a tone through the speaker component,
 * then uninit. It asserts nothing; the printout shows the version, config path, MAC, login result,
 * each file's size and packet count from ShadowStreamCallback, and the bytes the speaker played.
 */
package com.privarex.camera.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaFormat;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.privarex.camera.FactoryManager;
import com.privarex.camera.ICameraSpeaker;
import com.privarex.camera.MediaConfig;
import com.privarex.camera.Privarex;
import com.privarex.camera.stubs.ShadowStreamCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The app's part: one upload session through the SDK, then the speaker as the native app plays it.
 * Robolectric hosts it; the phone's hardware is set up first. Prints what came out.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    private static final int WIDTH = 64;
    private static final int HEIGHT = 48;
    /**
     * 64 x 48 YUV 4:2:0: 3072 luma plus two 768-byte chroma planes = 4608 bytes.
     */
    private static final int FRAME = WIDTH * HEIGHT * 3 / 2;

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        setUpPhone(context);
        Privarex privarex = Privarex.getInstance();

        System.out.println("SDK version: " + Privarex.getVersion());
        privarex.init(context);
        System.out.println("config path: " + privarex.getConfigFilePath());
        System.out.println("MAC:         " + privarex.getMacAddress());
        System.out.println("login:       " + privarex.login("demo-user", "camera-0001"));

        // Only the size is set; bit rate, frame rate and I-frame interval keep whatever
        // MediaConfig starts with.
        MediaConfig config = new MediaConfig();
        config.setWidth(WIDTH);
        config.setHeight(HEIGHT);
        privarex.setMediaConfig(config);
        privarex.preUploadData(context);
        // Ten frames 40 ms apart, about 25 a second; each gradient shifts by 4 luma steps per
        // frame.
        for (int n = 0; n < 10; ++n) {
            privarex.uploadData(gradient(n));
            Thread.sleep(40);
        }
        // Gives the encoder and upload threads time to finish before stopping, so the last frames
        // are counted.
        Thread.sleep(200);
        privarex.stopUploadData();

        // The native app plays what the other side says through the speaker.
        ByteArrayOutputStream played = new ByteArrayOutputStream();
        // Registered only now, so the count starts after the upload.
        ShadowAudioTrack.addAudioDataListener((track, bytes, format) -> played.write(bytes, 0, bytes.length));
        ICameraSpeaker speaker = FactoryManager.getComponentInstance(ICameraSpeaker.IFactory.class);
        // 16000 bytes are 8000 samples, half a second at 16 kHz; the null that follows stops
        // playback.
        speaker.playData(ByteBuffer.wrap(tone(16000)));
        speaker.playData(null);
        privarex.uninit();

        System.out.println("written by the native app's stand-in in " + context.getFilesDir() + ":");
        for (String name : new String[] {"video.h264", "audio.pcm"}) {
            File file = new File(context.getFilesDir(), name);
            // ShadowStreamCallback counts packets per file name since that file was last opened.
            System.out.printf("  %-10s %6d bytes, %3d packets%n", name, file.length(), ShadowStreamCallback.packets(name));
        }
        System.out.println("speaker played: " + played.size() + " bytes");
    }

    /** An AVC encoder that passes its input through, a microphone, a Wi-Fi MAC. */
    private static void setUpPhone(Context context) {
        // Registers an AVC encoder offering planar and semi-planar input at 64 x 48, so an encoder
        // lookup for this size finds it.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("c2.phone.avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, WIDTH, HEIGHT))
                        .setIsEncoder(true)
                        .setColorFormats(new int[] {CodecCapabilities.COLOR_FormatYUV420Planar,
                                CodecCapabilities.COLOR_FormatYUV420SemiPlanar})
                        .build())
                .build());
        // Both buffer sizes are one frame and the codec copies in to out, so the output equals the
        // raw frames.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(FRAME, FRAME, (in, out) -> out.put(in)));

        // 640 bytes each 20 ms, as a real microphone delivers them.
        byte[] tone = tone(640);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int size, boolean isBlocking) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return 0;
                }
                // Copies the first size bytes of the chunk; a read asking for more than 640 throws
                // IndexOutOfBoundsException.
                buffer.put(tone, 0, size);
                return size;
            }
        });

        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setMacAddress("02:00:5e:10:20:30");
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setConnectionInfo(info);
    }

    /** A YV12 frame: a gradient that moves with n, grey chroma. */
    private static byte[] gradient(int n) {
        byte[] frame = new byte[FRAME];
        for (int y = 0; y < HEIGHT; ++y) {
            for (int x = 0; x < WIDTH; ++x) {
                // Luma is (x + y + 4n) * 2, cast to byte so it wraps: for n = 9 the largest, (63 +
                // 47 + 36) * 2 = 292, is stored as 36.
                frame[y * WIDTH + x] = (byte) ((x + y + 4 * n) * 2);
            }
        }
        // 128 in both chroma planes is neutral, so the frame is grey and the V and U order does
        // not matter here.
        java.util.Arrays.fill(frame, WIDTH * HEIGHT, FRAME, (byte) 128);
        return frame;
    }

    /** 16-bit little-endian PCM of a 500 Hz tone at 16 kHz, length bytes. */
    private static byte[] tone(int length) {
        ByteBuffer pcm = ByteBuffer.allocate(length).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // Loops while a whole 16-bit sample fits, so an odd length leaves the last byte 0.
        for (int i = 0; pcm.remaining() >= 2; ++i) {
            // 500 Hz at 16 kHz is 32 samples a period, so 640 bytes hold exactly 10 periods and
            // the replayed chunk joins without a jump; amplitude 8000 of 32767.
            pcm.putShort((short) (8000 * Math.sin(2 * Math.PI * 500 * i / 16000)));
        }
        return pcm.array();
    }
}
