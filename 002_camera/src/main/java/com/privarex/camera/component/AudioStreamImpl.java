/*
 * Records microphone audio as 16 kHz mono 16-bit PCM on a worker thread and hands each read to the
 * StreamCallback as a media-frame packet. start creates that thread when none is running. stop
 * detaches the thread under the object's lock, interrupts it and waits for it to finish. The
 * worker sends "AudioStreamStart" to the robot component before opening the recorder and
 * "AudioStreamStop" after releasing it.
 */
package com.privarex.camera.component;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.privarex.camera.FactoryManager;
import com.privarex.camera.IAudioStream;
import com.privarex.camera.IRobot;
import com.privarex.camera.Packet;
import com.privarex.camera.StreamCallback;

import java.nio.ByteBuffer;

class AudioStreamImpl implements IAudioStream {

    private final Object lock = new Object();

    private int sampleRate = 16000;
    private int audioFormat = AudioFormat.ENCODING_PCM_16BIT;    //Sign16
    /**
     * 640 bytes per read is 320 16-bit samples, i.e. 20 ms at 16000 Hz.
     */
    private int frameSize = 640;

    private volatile Thread thread;

    private StreamCallback callback;

    @Override
    public boolean setStreamCallback(StreamCallback cb) {

        callback = cb;

        return true;
    }

    @Override
    public boolean start() {
        synchronized (this) {
            if (thread == null) {
                thread = createThread();
                thread.start();

                return true;
            }
        }
        // Reached when a thread already exists; the running capture is left untouched and false is
        // returned.
        Log.v("AudioStream", "thread is runing...");

        return false;
    }

    @Override
    public boolean stop() {
        Thread th;
        // Reading and clearing the field in one locked step means only one of several concurrent
        // stop calls joins the thread; the others see null and return false.
        synchronized (this) {
            th = thread;
            thread = null;
        }

        if (th != null) {
            th.interrupt();
            try {
                // Joining means the recorder has been stopped and released before stop returns.
                th.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return true;
        } else {
            Log.v("AudioStream", "thread is not runing...");
        }

        return false;
    }

    private Thread createThread() {
        return new Thread() {
            @Override
            public void run() {
                Log.v("AudioStream", "thread begin___");
                try {
                    runRecordLoop(this);
                } catch (Exception e) {
                    Log.v("AudioStream", "catch an exception");
                    e.printStackTrace();
                }
                Log.v("AudioStream", "thread end___");
            }
        };
    }

    public void runRecordLoop(Thread th) {
        Log.v("AudioStream", "notice to robot");
        IRobot robot = FactoryManager.getComponentInstance(IRobot.IFactory.class);
        robot.control("Notice", "AudioStreamStart");
        Log.v("AudioStream", "notice return");

        int bufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, audioFormat);
        Log.v("AudioStream", "min buffer size:" + bufferSize);
        AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                sampleRate, AudioFormat.CHANNEL_IN_MONO, audioFormat, bufferSize * 10);
        audioRecord.startRecording();
        Log.v("AudioStream", "audio stream starting");

        try {
            while (!th.isInterrupted()) {
                //检测退出循环, 如果设置, 则结束线程, 释放资源.
                Packet packet = Packet.createFrame(Packet.ENCODE_PCM);
                ByteBuffer data = packet.getByteBuffer();
                // Reads up to frameSize bytes straight into the packet's buffer; a result of 0 or
                // a negative error code goes to the wait branch.
                int size = audioRecord.read(data, frameSize);
                if (size > 0) {
                    // frame type 3: audio frame
                    packet.setFrameInfo(3, System.nanoTime() / 1000000, 0);
                    if (callback != null) {
                        callback.onStream(StreamCallback.PACKET_MEDIA_FRAME, packet);
                    }
                } else {
                    // wait must hold the lock's monitor; an interrupt during the 40 ms wait throws
                    // InterruptedException and ends the loop through the catch below.
                    synchronized (lock) {
                        Log.v("AudioStream", "read failed, wait 40ms");
                        lock.wait(40);
                    }
                }
                // The packet is released on every pass, whether or not it was delivered.
                packet.release();
                packet = null;
            }
        } catch (InterruptedException e) {
            Log.v("AudioStream", "catch an exception");
            e.printStackTrace();
        } finally {
            // Runs on interrupt and on any exception, so the recorder is stopped and released
            // before the thread exits.
            Log.v("AudioStream", "stoping audio stream");
            audioRecord.stop();
            audioRecord.release();
            audioRecord = null;
        }
        Log.v("AudioStream", "notice to robot");
        robot.control("Notice", "AudioStreamStop");
        Log.v("AudioStream", "notice return");
    }
}
