/*
 * Speaker contract that plays a file a given number of times or a raw buffer, obtained through its
 * IFactory.
 */
package com.privarex.camera;

import java.nio.ByteBuffer;

public interface ICameraSpeaker {
	interface IFactory {
		public ICameraSpeaker getInstance();
	}
	
	public boolean start();
	public boolean stop();
	
	public boolean playFile(String path, int times);
	public boolean playData(ByteBuffer buf);
}
