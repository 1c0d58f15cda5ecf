/*
 * Static native entry points for the camera application; the lecamapp library loads when the class
 * initializes, before any call.
 */
package com.privarex.camera;

public class CameraApp {
	
	public static native void loadComponentLibraries(String[] libraryPaths);
	
	public static native boolean start();
	public static native boolean stop();
	
	public static native String version();
	public static native boolean setup(String name, String data);
	
	static {
		System.loadLibrary("lecamapp");
	}

}
