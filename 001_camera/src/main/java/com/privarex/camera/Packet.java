/*
 * Java wrapper that owns a native packet or frame through a long handle. Each static factory
 * builds the native object and stores its handle. getByteBuffer and setFrameInfo then work on that
 * handle. release frees the object once and zeroes the handle, and finalize also calls release.
 * After release, these methods pass a zero handle to native code.
 */
package com.privarex.camera;

import java.nio.ByteBuffer;

public class Packet {
	
	/**
	 * Encode type codes passed to createFrame, createH264Frame and setFrameInfo.
	 */
	public static final int ENCODE_H264 = 1;
	public static final int ENCODE_PCM = 3;
	public static final int ENCODE_G711A = 6;
	
	public static Packet createPacket(
			ByteBuffer buf, int createFlags, int length) {
		Packet p = new Packet();
		p.mHandle = nativeCreatePacket(buf, createFlags, length);
		return p;
	}
	
	public static Packet createFrame(int encodeType) {
		Packet p = new Packet();
		p.mHandle = nativeCreateFrame(encodeType);
		return p;
	}
	
	public static Packet createH264Frame(ByteBuffer buf, 
			int length, int frameType, long ts, int encodeType, boolean createFlags) {
		Packet p = new Packet();
		p.mHandle = nativeCreateH264Frame(buf, 
				length, frameType, ts, encodeType, createFlags);
		return p;
	}
	
	public static Packet createYv12Frame(byte[] buf, long ts) {
		Packet p = new Packet();
		p.mHandle = nativeCreateYv12Frame(buf, ts);
		return p;
	}
	
	public static Packet createG711aFrame(ByteBuffer buf, int length, int type, long ts) {
		return null;
	}
	
	public long getHandle() { return mHandle; }
	
	public ByteBuffer getByteBuffer() {
		return nativeGetByteBuffer(mHandle);
	}
	
	// Updates the frame info of the native packet.
	public boolean setFrameInfo(int frameType, long ts, int audioEncodeType) {
		return nativeSetInfo(mHandle, frameType, ts, audioEncodeType);
	}
	
	public void release() {
		// The lock stops concurrent release and finalize calls from destroying the same handle
		// twice; zeroing the handle makes later releases do nothing.
		synchronized (this) {
			if (mHandle != 0) {
				nativeDestroy(mHandle);
				mHandle = 0;
			}
		}
	}
	
	/**
	 * Frees the native object if its owner never called release.
	 */
	@Override
	protected void finalize() throws Throwable {
		release();
		super.finalize();
	}
	
	private static native long nativeCreatePacket(
			ByteBuffer buf, int createFlags, int length);
	
	private static native long nativeCreateFrame(int encodeType);
	
	private static native long nativeCreateH264Frame(ByteBuffer buf, 
			int length, int frameType, long ts, int encodeType, boolean createFlags);
	
	private static native long nativeCreateYv12Frame(byte[] buf, long ts);
	
	private static native ByteBuffer nativeGetByteBuffer(long handle); 
	
	private static native boolean nativeSetInfo(
			long handle, int frameType, long ts, int audioEncodeType);
	
	private static native void nativeDestroy(long handle);
	
	/**
	 * Zero means no native object: either none was created or it was already released.
	 */
	private long mHandle = 0;

}
