/*
 * Robolectric shadow of Packet that keeps each packet as a direct ByteBuffer in a static map under
 * an increasing handle, with frame type, timestamp and encode type alongside; bytes lets
 * ShadowStreamCallback read a packet's content.
 */
package com.privarex.camera.stubs;

import com.privarex.camera.Packet;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the native camera library lecamapp: the packets it keeps, each named by a handle.
 */
@Implements(value = Packet.class, isInAndroidSdk = false)
public class ShadowPacket {

    private static final class NativePacket {
        final ByteBuffer data;
        int frameType;
        long ts;
        int encodeType;

        NativePacket(ByteBuffer data) {
            this.data = data;
        }
    }

    private static final Map<Long, NativePacket> packets = new ConcurrentHashMap<>();
    private static final AtomicLong lastHandle = new AtomicLong();

    private static long keep(ByteBuffer data) {
        long handle = lastHandle.incrementAndGet();
        packets.put(handle, new NativePacket(data));
        return handle;
    }

    /** A direct copy of size bytes of buf from offset on. */
    private static long keepCopy(ByteBuffer buf, int offset, int size) {
        ByteBuffer src = buf.duplicate();
        src.limit(offset + size).position(offset);
        ByteBuffer data = ByteBuffer.allocateDirect(size);
        data.put(src).clear();
        return keep(data);
    }

    /** The packet's bytes, from 0 to its capacity; null for 0 or an unknown handle. */
    static ByteBuffer bytes(long handle) {
        NativePacket p = packets.get(handle);
        return p == null ? null : p.data.duplicate().clear();
    }

    // The only caller, MediaEncoder, passes the output buffer's offset and size.
    @Implementation
    protected static long nativeCreatePacket(ByteBuffer buf, int offset, int size) {
        return keepCopy(buf, offset, size);
    }

    /** A PCM frame: 20 ms of 16 kHz mono 16-bit audio. */
    private static final int PCM_FRAME_BYTES = 640;

    // PCM is the only type that the SDK asks for; for any other there is no frame.
    @Implementation
    protected static long nativeCreateFrame(int encodeType) {
        if (encodeType != Packet.ENCODE_PCM) {
            return 0;
        }
        return keep(ByteBuffer.allocateDirect(PCM_FRAME_BYTES));
    }

    @Implementation
    protected static long nativeCreateH264Frame(ByteBuffer buf,
            int offset, int size, long ts, int encodeType, boolean config) {
        long handle = keepCopy(buf, offset, size);
        nativeSetInfo(handle, 0, ts, encodeType);
        return handle;
    }

    @Implementation
    protected static long nativeCreateYv12Frame(byte[] buf, long ts) {
        long handle = keep(ByteBuffer.allocateDirect(buf.length).put(buf).clear());
        nativeSetInfo(handle, 0, ts, 0);
        return handle;
    }

    @Implementation
    protected static ByteBuffer nativeGetByteBuffer(long handle) {
        NativePacket p = packets.get(handle);
        return p == null ? null : p.data;
    }

    @Implementation
    protected static boolean nativeSetInfo(long handle, int frameType, long ts, int encodeType) {
        NativePacket p = packets.get(handle);
        if (p == null) {
            return false;
        }
        p.frameType = frameType;
        p.ts = ts;
        p.encodeType = encodeType;
        return true;
    }

    @Implementation
    protected static void nativeDestroy(long handle) {
        packets.remove(handle);
    }
}
