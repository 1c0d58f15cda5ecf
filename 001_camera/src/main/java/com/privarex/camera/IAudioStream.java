/*
 * Audio source contract with start, stop and a StreamCallback sink; its factory also starts and
 * stops.
 */
package com.privarex.camera;

public interface IAudioStream {
	interface IFactory {
		public IAudioStream getInstance();
		
		public void start();
		public void stop();
	}
	
	public boolean start();
	public boolean stop();
	
	public boolean setStreamCallback(StreamCallback cb);
}
