/*
 * Robolectric shadow of StreamCallback: each handle maps to a FileOutputStream, nativeOnStream
 * appends the packet's bytes read through ShadowPacket and counts it per file name, and
 * destroyHandle closes the stream.
 */
package com.privarex.camera.stubs;

import android.util.Log;

import com.privarex.camera.StreamCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stands in for the native camera library lecamapp: the upload of a stream's packets, here
 * appended to a file of the stream.
 */
@Implements(value = StreamCallback.class, isInAndroidSdk = false)
public class ShadowStreamCallback {

    private static final Map<Long, FileOutputStream> uploads = new HashMap<>();
    private static final Map<Long, String> names = new HashMap<>();
    private static final Map<String, Integer> packets = new HashMap<>();
    private static long lastHandle;

    /** Opens the upload to file; the handle names it. */
    static synchronized long open(File file) throws IOException {
        long handle = ++lastHandle;
        uploads.put(handle, new FileOutputStream(file));
        names.put(handle, file.getName());
        packets.put(file.getName(), 0);
        return handle;
    }

    /** A callback for the upload, made as native code makes it. */
    static StreamCallback create(long handle) {
        return ReflectionHelpers.callStaticMethod(StreamCallback.class, "create",
                ClassParameter.from(long.class, handle));
    }

    /** How many packets the upload to the file of that name took since it was opened. */
    public static synchronized int packets(String fileName) {
        return packets.getOrDefault(fileName, 0);
    }

    @Implementation
    protected static synchronized void nativeOnStream(long handle, int type, long packetHandle) {
        FileOutputStream out = uploads.get(handle);
        ByteBuffer data = ShadowPacket.bytes(packetHandle);
        if (out == null || data == null) {
            return;
        }
        try {
            out.getChannel().write(data);
            packets.merge(names.get(handle), 1, Integer::sum);
        } catch (IOException e) {
            Log.w("lecamapp", "upload failed: " + e);
        }
    }

    @Implementation
    protected static synchronized void destroyHandle(long handle) {
        FileOutputStream out = uploads.remove(handle);
        if (out != null) {
            try {
                out.close();
            } catch (IOException e) {
                Log.w("lecamapp", "close failed: " + e);
            }
        }
    }
}
