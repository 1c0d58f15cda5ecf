/*
 * Java proxy for a native stream sink. Native code builds instances through create with a handle.
 * onStream forwards the packet's handle to that sink, and finalize frees the handle.
 */
package com.privarex.camera;

public class StreamCallback {
	
	/**
	 * Type codes passed to onStream.
	 */
	public static final int PACKET_MEDIA_FRAME = 1;
	public static final int PACKET_VIDEO_CONFIG = 2;

	public void onStream(int type, Packet p) {
		nativeOnStream(mHandle, type, p.getHandle());
	}
	
	// Called from native code.
	@SuppressWarnings("unused")
	private static StreamCallback create(long handle) {
		StreamCallback cb = new StreamCallback();
		cb.mHandle = handle;
		return cb;
	}
	
	@Override
	protected void finalize() throws Throwable {
		destroyHandle(mHandle);
		super.finalize();
	}
	
	private static native void nativeOnStream(
			long handle, int type, long packetHandle);
	private static native void destroyHandle(long handle);
	
	private long mHandle = 0;
	
}
