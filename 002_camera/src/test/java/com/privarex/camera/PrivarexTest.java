/*
 * End-to-end tests of Privarex's session flow under Robolectric with the Shadow classes of the
 * stubs module: init, login, video upload through the encoder, audio capture, stop and uninit.
 * Each test builds a Phone, clears the media config on the shared singleton and calls init; the
 * shadow camera app then writes each stream's packets to video.h264 and audio.pcm in the files
 * directory, which the tests read back and compare with what Phone produced.
 */
package com.privarex.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaFormat;

import com.privarex.camera.factory.Bootstrap;
import com.privarex.camera.factory.FactoryCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The session jobs, through Privarex and Bootstrap, with the native library's stand-in in place.
 */
@RunWith(RobolectricTestRunner.class)
public class PrivarexTest {
    /**
     * A singleton, so state one test sets survives into the next unless setUp or tearDown resets
     * it.
     */
    private final Privarex privarex = Privarex.getInstance();
    private Context context;
    private Phone phone;
    private File video;
    private File audio;

    /** A host callback that records what reaches it. */
    static class Recorder implements FactoryCallback {
        /**
         * Synchronized so appends from streaming threads and reads from the test thread do not
         * race.
         */
        final List<String> calls = Collections.synchronizedList(new ArrayList<>());

        @Override
        public boolean control(String name, String value) {
            // Each method returns List.add's result, which is always true, so every host call
            // reports success; the logged strings are what the assertions compare.
            return calls.add("control " + name + " " + value);
        }

        @Override
        public boolean talk(int action, ByteBuffer pcm) {
            // Logs only pcm.remaining(), so only the length is checked, not the bytes.
            return calls.add("talk " + action + " " + pcm.remaining());
        }

        @Override
        public boolean setLedState(String state) {
            return calls.add("led " + state);
        }

        @Override
        public String getVersion() {
            return "host";
        }
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        phone = new Phone(context);
        // Cleared before init, so a config left by an earlier test does not carry over.
        privarex.setMediaConfig(null);
        video = new File(context.getFilesDir(), "video.h264");
        audio = new File(context.getFilesDir(), "audio.pcm");
        // init also starts the native app, which opens video.h264 and audio.pcm;
        // initPreparesTheDeviceForTheNativeApp checks both exist.
        privarex.init(context);
    }

    @After
    public void tearDown() {
        privarex.uninit();
    }

    private ICameraDevice device() {
        // Looked up on every call, not cached, so assertions see whatever factory is registered at
        // that moment, as after uninit.
        return FactoryManager.getComponentInstance(ICameraDevice.IFactory.class);
    }

    /** Starts an upload with that config and hands back the format that the encoder got. */
    private MediaFormat startUpload(int bitRate, int frameRate, int interval) throws Exception {
        MediaConfig config = new MediaConfig();
        config.setWidth(Phone.WIDTH);
        config.setHeight(Phone.HEIGHT);
        config.setBitRate(bitRate);
        config.setFrameRate(frameRate);
        config.setFrameInterval(interval);
        privarex.setMediaConfig(config);
        // Phone's onConfigured hook records the format; the test polls for it rather than assume
        // it ran before preUploadData returned.
        privarex.preUploadData(context);
        assertTrue(Phone.waitFor(() -> phone.encoderFormat != null));
        return phone.encoderFormat;
    }

    @Test
    public void initPreparesTheDeviceForTheNativeApp() throws Exception {
        String configPath = new File(context.getCacheDir(), ".privarex").getAbsolutePath();
        assertTrue(new File(configPath).isDirectory());
        assertEquals(configPath, device().getConfigPath());
        assertEquals("021a2b3c4d5e", device().getMacAddress());
        assertEquals(context.getFilesDir().getAbsolutePath(), device().getAppPath());
        // After Privarex.init the device reports the SDK version; with a host callback it reports
        // the host's string and after uninit a fixed fallback.
        assertEquals("1.0.0.3", device().getVersion());
        assertTrue(device().setLedState("on"));
        for (String asset : new String[] {"cloud.ini", "ca-bundle-add-privarex.crt"}) {
            byte[] expected = context.getAssets().open(asset).readAllBytes();
            assertArrayEquals(expected, Files.readAllBytes(new File(context.getFilesDir(), asset).toPath()));
        }
        // The native app started and took both streams.
        assertTrue(video.exists() && audio.exists());
    }

    @Test
    public void initKeepsAnExistingAssetCopy() throws Exception {
        File ini = new File(context.getFilesDir(), "cloud.ini");
        Files.write(ini.toPath(), "mine".getBytes(StandardCharsets.UTF_8));
        // A second init on top of setUp's: an existing cloud.ini is not overwritten, so its
        // content survives re-init.
        privarex.init(context);
        assertEquals("mine", new String(Files.readAllBytes(ini.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void loginReturnsTheSignInResult() {
        assertTrue(privarex.login("user", "device-1"));
        // An empty device id fails, as ShadowCameraApp.setup does for any null or empty argument.
        assertFalse(privarex.login("user", ""));
    }

    @Test
    public void uploadEncodesEachFrameInI420WithTheMediaConfig() throws Exception {
        MediaFormat format = startUpload(64000, 15, 2);
        assertEquals(Phone.WIDTH, format.getInteger(MediaFormat.KEY_WIDTH));
        assertEquals(Phone.HEIGHT, format.getInteger(MediaFormat.KEY_HEIGHT));
        assertEquals(64000, format.getInteger(MediaFormat.KEY_BIT_RATE));
        assertEquals(15, format.getInteger(MediaFormat.KEY_FRAME_RATE));
        assertEquals(2, format.getInteger(MediaFormat.KEY_I_FRAME_INTERVAL));
        // The encoder offers planar and semi-planar YUV420: planar, as the I420 frames are.
        assertEquals(CodecCapabilities.COLOR_FormatYUV420Planar, format.getInteger(MediaFormat.KEY_COLOR_FORMAT));

        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        // Three distinct frames, n = 0..2; since the encoder copies input to output, the file must
        // hold exactly their I420 forms in order, 3 * 768 = 2304 bytes.
        for (int n = 0; n < 3; ++n) {
            privarex.uploadData(Phone.yv12(n));
            expected.write(Phone.i420(n), 0, Phone.FRAME);
        }
        // Waits for every byte before stopping, as encoding and upload run off the test thread.
        assertTrue(Phone.waitFor(() -> video.length() >= 3 * Phone.FRAME));
        privarex.stopUploadData();
        assertArrayEquals(expected.toByteArray(), Files.readAllBytes(video.toPath()));
    }

    @Test
    public void zerosInTheMediaConfigKeepTheStreamDefaults() throws Exception {
        // All three numbers zero: the assertions expect 512 << 10 = 524288 b/s, 25 fps and an
        // I-frame interval of 4 instead, while the size still comes from the config.
        MediaFormat format = startUpload(0, 0, 0);
        privarex.stopUploadData();
        assertEquals(Phone.WIDTH, format.getInteger(MediaFormat.KEY_WIDTH));
        assertEquals(512 << 10, format.getInteger(MediaFormat.KEY_BIT_RATE));
        assertEquals(25, format.getInteger(MediaFormat.KEY_FRAME_RATE));
        assertEquals(4, format.getInteger(MediaFormat.KEY_I_FRAME_INTERVAL));
    }

    @Test
    public void preUploadTwiceWithoutStopThrows() {
        privarex.preUploadData(context);
        // The stop afterwards leaves the singleton idle for the next test.
        assertThrows(IllegalStateException.class, () -> privarex.preUploadData(context));
        privarex.stopUploadData();
    }

    @Test
    public void audioFramesReachTheNativeAppBetweenTheRobotNotices() throws Exception {
        Recorder host = new Recorder();
        // Re-initialises Bootstrap with a fresh Recorder and starts the native side directly, so
        // the only host calls recorded are those the audio stream makes.
        Bootstrap.init(context, host);
        Bootstrap.start(context);
        // Three 640-byte microphone reads, at least 60 ms of capture.
        assertTrue(Phone.waitFor(() -> audio.length() >= 3 * 640));
        Bootstrap.stop();

        // Every microphone byte must reach audio.pcm unchanged and in order.
        assertArrayEquals(phone.recorded(), Files.readAllBytes(audio.toPath()));
        // Starting and stopping the audio stream each send one control notice to the host, and
        // nothing else reaches it.
        assertEquals(Arrays.asList("control Notice AudioStreamStart", "control Notice AudioStreamStop"), host.calls);
    }

    @Test
    public void stopUploadEndsThePackets() throws Exception {
        startUpload(0, 0, 0);
        privarex.uploadData(Phone.yv12(0));
        assertTrue(Phone.waitFor(() -> video.length() > 0 && audio.length() > 0));
        privarex.stopUploadData();
        // Gives packets still in flight time to land before the sizes become the baseline.
        Thread.sleep(100);
        long videoSize = video.length();
        long audioSize = audio.length();

        // A frame uploaded after stop must grow neither file within 100 ms.
        privarex.uploadData(Phone.yv12(1));
        Thread.sleep(100);
        assertEquals(videoSize, video.length());
        assertEquals(audioSize, audio.length());
    }

    @Test
    public void uninitDropsTheHostCallbacks() {
        Recorder host = new Recorder();
        Bootstrap.init(context, host);
        assertEquals("host", device().getVersion());
        // privarex.uninit, not Bootstrap.uninit, also detaches the host callback that
        // Bootstrap.init set.
        privarex.uninit();

        assertEquals("Android_4.4.2", device().getVersion());
        IRobot robot = FactoryManager.getComponentInstance(IRobot.IFactory.class);
        robot.control("Notice", "AfterUninit");
        device().setLedState("off");
        // Calls after uninit still return, but none reaches the old host.
        assertTrue(host.calls.isEmpty());
    }
}
