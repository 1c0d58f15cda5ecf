/*
 * Runs one MediaCodec encoder on its own thread between two bounded queues. putFrame queues raw
 * frames. The thread copies them into codec input buffers and drains every ready output, wrapping
 * it as an H.264 frame, an AVC config packet or a G.711 A-law frame for the StreamCallback. Once a
 * frame is queued to the codec, its byte array is offered to a second queue so the producer can
 * reuse it via getBuffer. start may be called again after stop, since stop clears the thread
 * field.
 */
package com.privarex.camera.component;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import com.privarex.camera.Packet;
import com.privarex.camera.StreamCallback;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public class MediaEncoder {

    /**
     * timestamp is filled by putFrame, but the codec input is stamped with the encoder thread's
     * own clock when the frame is queued.
     */
    class Frame {
        byte[] data;
        long timestamp;
    }

    class EncoderThread extends Thread {
        @Override
        public void run() {
            MediaCodec encoder = null;
            try {
                encoder = MediaCodec.createEncoderByType(mimeType);
            } catch (IOException e) {
                e.printStackTrace();

                // Without a codec the thread ends at once; putFrame keeps accepting frames until
                // 16 are pending, then returns false.
                return;
            }

            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            encoder.start();
            ByteBuffer[] inputBuffers = encoder.getInputBuffers();
            ByteBuffer[] outputBuffers = encoder.getOutputBuffers();

            Log.v(TAG, "buffers length, input: " + inputBuffers.length + ", output: " + outputBuffers.length);
            // True for the first output buffer and again after an output format change; handed to
            // createH264Frame and cleared once any output buffer is handled.
            boolean isConfig = true;

            try {
                Frame frame = null;
                while (!isInterrupted()) {
                    // Waits at most 40 ms so the interrupt flag is checked even when no frames
                    // arrive. A frame that the codec has not taken yet is tried again first.
                    if (frame == null) {
                        frame = frameQueue.poll(40, TimeUnit.MILLISECONDS);
                    }
                    if (frame != null) {
                        // Waits up to 40,000 µs (40 ms). If the codec has no free input buffer,
                        // its output is drained below before the next try.
                        int inputBufferIndex = encoder.dequeueInputBuffer(40000);
                        if (inputBufferIndex >= 0) {
                            ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
                            inputBuffer.clear();
                            // put throws BufferOverflowException if the frame is larger than the
                            // codec input buffer.
                            inputBuffer.put(frame.data);

                            long timestamp = System.nanoTime() / 1000;
                            encoder.queueInputBuffer(inputBufferIndex, 0, frame.data.length, timestamp, 0);

                            // Hands the raw array back for reuse; when 8 arrays are already
                            // waiting, the offer fails and the array is dropped.
                            encodedQueue.offer(frame.data);

                            frame = null;
                        }
                    }

                    MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                    while (!isInterrupted()) {
                        // A zero timeout returns at once, so this inner loop drains whatever
                        // output is ready and leaves on the first try-again result.
                        int outputBufferIndex = encoder.dequeueOutputBuffer(bufferInfo, 0);
                        if (outputBufferIndex >= 0) {
                            ByteBuffer buffer = outputBuffers[outputBufferIndex];
                            int packetType = 0;
                            Packet packet = null;
                            // presentationTimeUs is in microseconds; dividing by 1000 gives the
                            // millisecond timestamp put in the frame, e.g. 2,500,000 µs becomes
                            // 2500.
                            long timestamp = bufferInfo.presentationTimeUs / 1000;

                            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                                Log.v(TAG, "end of stream!");
                            } else if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                                Log.v(TAG, "stream config data!");
                                // Codec config data goes out as a video config packet for AVC only;
                                // for other types it is dropped.
                                if (isAvc) {
                                    packetType = StreamCallback.PACKET_VIDEO_CONFIG;
                                    packet = Packet.createPacket(buffer, bufferInfo.offset, bufferInfo.size);
                                }
                            } else {
                                int flags = 0;

                                if (isAvc) {
                                    packetType = StreamCallback.PACKET_MEDIA_FRAME;
                                    packet = Packet.createH264Frame(buffer, bufferInfo.offset, bufferInfo.size, timestamp, flags, isConfig);
                                } else if (isG711a) {
                                    packetType = StreamCallback.PACKET_MEDIA_FRAME;
                                    packet = Packet.createG711aFrame(buffer, bufferInfo.offset, bufferInfo.size, timestamp);
                                }
                            }
                            // The codec gets the output buffer back before the packet is
                            // delivered.
                            encoder.releaseOutputBuffer(outputBufferIndex, false);

                            isConfig = false;

                            Log.d(TAG, String.format("onStream, packet=[%s], callback=[%s]", packet, callback));
                            if (packet != null && callback != null) {
                                callback.onStream(packetType, packet);
                                packet.release();
                                packet = null;
                            }
                        } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                            outputBuffers = encoder.getOutputBuffers();
                            // The cached output array is stale after this signal; breaking returns
                            // to the outer loop with the fresh array.
                            break;
                        } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                            encoder.getOutputFormat();
                            isConfig = true;
                            break;
                        } else {
                            break;
                        }
                    }
                }
            } catch (InterruptedException interruptedException) {
                interruptedException.printStackTrace();
            } finally {
                encoder.stop();
                encoder.release();
                encoder = null;
            }
        }
    }

    private static final String TAG = "MediaEncoder";

    private String mimeType;

    private EncoderThread thread;
    private MediaFormat format;
    private StreamCallback callback;

    private boolean isAvc = false;
    private boolean isG711a = false;

    /**
     * Up to 16 raw frames wait for the codec, and up to 8 used arrays wait for reuse.
     */
    private BlockingQueue<Frame> frameQueue = new ArrayBlockingQueue<Frame>(16);
    private BlockingQueue<byte[]> encodedQueue = new ArrayBlockingQueue<byte[]>(8);

    MediaEncoder(String mime) {
        mimeType = mime;

        // With neither flag set, outputs are still drained but produce no packets.
        isAvc = mime == MediaFormat.MIMETYPE_VIDEO_AVC;
        isG711a = mime == "video/g711-alaw";
    }

    public byte[] getBuffer() {
        return encodedQueue.poll();
    }

    /**
     * Non-blocking: returns false at once when 16 frames are already pending.
     */
    public boolean putFrame(byte[] frameData) {
        Frame frame = new Frame();
        frame.data = frameData;
        frame.timestamp = System.nanoTime();

        return frameQueue.offer(frame);
    }

    public void setStreamCallback(StreamCallback cb) {
        this.callback = cb;

        Log.d(TAG, "setStreamCallback" + cb);
    }

    public boolean start(MediaFormat format) {
        Log.d(TAG, "start");

        if (thread != null)
            throw new IllegalStateException("MediaEncoder already started.");

        this.format = format;
        this.thread = new EncoderThread();
        thread.start();

        return true;
    }

    /**
     * Returns without waiting for the thread; the codec is stopped and released on the encoder
     * thread, and frames still queued are discarded.
     */
    public boolean stop() {
        Log.d(TAG, "stop");

        thread.interrupt();
        thread = null;

        frameQueue.clear();
        encodedQueue.clear();

        return true;
    }
}
