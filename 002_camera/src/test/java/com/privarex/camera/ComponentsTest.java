/*
 * Robolectric tests of the components that Bootstrap registers, each fetched through
 * FactoryManager: the speaker's playback into AudioTrack, the robot and device forwarding to the
 * host callback, the audio stream's start and stop guards, and factory lookup. Each test builds a
 * Phone, initialises Bootstrap with a Recorder, and calls Bootstrap.uninit afterwards.
 */
package com.privarex.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioTrack;

import com.privarex.camera.PrivarexTest.Recorder;
import com.privarex.camera.factory.Bootstrap;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * The components that the native app looks up and calls, as Bootstrap registers them.
 */
@RunWith(RobolectricTestRunner.class)
public class ComponentsTest {
    private final Recorder host = new Recorder();

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        // Built only for its side effects: the constructor installs the encoder, microphone source
        // and Wi-Fi MAC in Robolectric's shadows, so they are in place when Bootstrap.init runs.
        new Phone(context);
        Bootstrap.init(context, host);
    }

    @After
    public void tearDown() {
        Bootstrap.uninit();
    }

    @Test
    public void speakerPlaysEveryByteAndNullStopsIt() {
        ByteArrayOutputStream played = new ByteArrayOutputStream();
        AudioTrack[] track = new AudioTrack[1];
        // The listener captures every byte written to any AudioTrack and keeps the track, so the
        // test can read its play state afterwards.
        ShadowAudioTrack.addAudioDataListener((t, bytes, format) -> {
            track[0] = t;
            played.write(bytes, 0, bytes.length);
        });
        // A repeating pattern of i * 7 truncated to a byte (0, 7, 14, ... and i = 37 gives 259,
        // stored as 3), so a dropped or reordered chunk changes the compared array.
        byte[] pcm = new byte[10000];
        for (int i = 0; i < pcm.length; ++i) {
            pcm[i] = (byte) (i * 7);
        }
        ICameraSpeaker speaker = FactoryManager.getComponentInstance(ICameraSpeaker.IFactory.class);

        assertTrue(speaker.playData(ByteBuffer.wrap(pcm)));
        assertArrayEquals(pcm, played.toByteArray());
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, track[0].getPlayState());
        // A null buffer is the stop signal; the next assertion checks that it stopped the same
        // track that played.
        speaker.playData(null);
        assertEquals(AudioTrack.PLAYSTATE_STOPPED, track[0].getPlayState());
    }

    @Test
    public void robotAndDeviceReachTheHostCallback() {
        IRobot robot = FactoryManager.getComponentInstance(IRobot.IFactory.class);
        ICameraDevice device = FactoryManager.getComponentInstance(ICameraDevice.IFactory.class);
        assertTrue(robot.control("ptz", "left"));
        assertTrue(robot.talk(IRobot.TALK_DATA, ByteBuffer.allocate(320)));
        assertTrue(device.setLedState("blink"));
        // The Recorder logs talk with the buffer's remaining bytes, so 320 allocated bytes show up
        // as "talk 2 320"; the 2 is IRobot.TALK_DATA as this assertion expects it.
        assertEquals(Arrays.asList("control ptz left", "talk 2 320", "led blink"), host.calls);
    }

    @Test
    public void audioStreamStartsOnceAndStopsOnce() {
        IAudioStream audio = FactoryManager.getComponentInstance(IAudioStream.IFactory.class);
        assertTrue(audio.start());
        // A second start on a running stream returns false, and so does a second stop, so calls
        // must alternate.
        assertFalse(audio.start());
        assertTrue(audio.stop());
        assertFalse(audio.stop());
    }

    @Test
    public void componentInstanceComesFromTheRegisteredFactory() {
        IVideoStream.IFactory factory = (IVideoStream.IFactory) FactoryManager.findFactory(IVideoStream.IFactory.class);
        assertSame(factory.getInstance(), FactoryManager.getComponentInstance(IVideoStream.IFactory.class));
        // A factory interface that nothing registered yields null, not an exception.
        assertNull(FactoryManager.getComponentInstance(IUnregistered.IFactory.class));
    }

    /** A component that nothing registers. */
    interface IUnregistered {
        interface IFactory {
            IUnregistered getInstance();
        }
    }
}
