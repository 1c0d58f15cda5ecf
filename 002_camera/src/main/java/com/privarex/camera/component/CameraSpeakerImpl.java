/*
 * Plays 16 kHz mono 16-bit PCM through a streaming AudioTrack built in the constructor. playData
 * with a buffer starts playback if needed and writes the buffer's remaining bytes in chunks.
 * playData with null stops the track. start, stop and playFile only log and return false.
 */
package com.privarex.camera.component;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.privarex.camera.ICameraSpeaker;

import java.nio.ByteBuffer;

class CameraSpeakerImpl implements ICameraSpeaker {

    private AudioTrack audioTrack;
    private byte[] buffer;

    CameraSpeakerImpl() {
        int sampleRate = 16000;
        int channelConfig = AudioFormat.CHANNEL_OUT_MONO;
        int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
        int bufSize  = AudioTrack.getMinBufferSize(sampleRate,
                channelConfig,
                audioFormat);
        // The track's buffer is ten times the minimum size, while the copy buffer is one minimum
        // size, which bounds each write chunk.
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                sampleRate,
                channelConfig,
                audioFormat,
                bufSize*10,
                AudioTrack.MODE_STREAM);
        buffer = new byte[bufSize];
        Log.v("CameraSpeaker", "bufsize: " + bufSize + ", state: " + audioTrack.getState());
    }

    public boolean start() {
        Log.v("CameraSpeaker", "start");

        return false;
    }


    public boolean stop() {
        Log.v("CameraSpeaker", "stop");

        return false;
    }

    public boolean playData(ByteBuffer data) {
        if (data != null) {
            startTrack();

            for (;data.remaining()>0; ) {
                // Chunk length is the smaller of the copy buffer and what is left, e.g. a
                // 1280-byte buffer and 3000 bytes remaining give writes of 1280, 1280 and 440;
                // data's position ends at its limit.
                int len = buffer.length>data.remaining()?data.remaining():buffer.length;
                data.get(buffer, 0, len);
                audioTrack.write(buffer, 0, len);
            }
            return true;
        } else {
            stopTrack();
        }

        return true;
    }

    private void startTrack() {
        synchronized (this) {
            if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
                audioTrack.play();
            }
        }
    }

    private void stopTrack() {
        synchronized (this) {
            audioTrack.stop();
        }
    }

    public boolean playFile(String fileName, int times) {
        Log.v("CameraSpeaker", "play file: " + fileName + ", repeat: " + times);

        return false;
    }

}
