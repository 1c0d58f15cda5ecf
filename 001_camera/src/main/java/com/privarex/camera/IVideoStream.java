/*
 * Declares the video stream component: a factory that hands out the instance
 * FactoryManager.getComponentInstance returns and takes start, stop and raw frame uploads, plus
 * the stream's own start, stop, frame size and callback hookup.
 */
package com.privarex.camera;

public interface IVideoStream {
	/**
	 * Pass IVideoStream.IFactory.class to FactoryManager.getComponentInstance to get an
	 * instance.
	 */
	interface IFactory {
		public IVideoStream getInstance();
		
		public void start();
		public boolean stop();
		
		public void uploadData(byte[] data);
	}
	
	/**
	 * Frame size in pixels.
	 */
	public class Size {
		public final int width;
		public final int height;
		
		public Size(int width, int height) {
			this.width = width;
			this.height = height;
		}
	}
	
	public boolean start();
	public boolean stop();
	
	public Size getSize();
	
	public boolean setStreamCallback(StreamCallback cb);
}
