/*
 * Robot contract, obtained through its IFactory, that takes string control commands by id and talk
 * events carrying a byte buffer.
 */
package com.privarex.camera;

import java.nio.ByteBuffer;

public interface IRobot {
	/**
	 * Event codes passed as the first argument of talk.
	 */
	public static final int TALK_BEGIN = 1;
	public static final int TALK_DATA = 2;
	public static final int TALK_END = 3;
	
	interface IFactory {
		public IRobot getInstance();
	}
	
	public boolean start();
	public boolean stop();
	
	public boolean control(String id, String data);
	public boolean talk(int event, ByteBuffer buf);
}
