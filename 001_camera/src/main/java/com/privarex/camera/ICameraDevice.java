/*
 * Contract for querying and controlling the camera hardware, obtained through its IFactory;
 * lifecycle and LED calls report success as a boolean.
 */
package com.privarex.camera;

public interface ICameraDevice {
	interface IFactory {
		public ICameraDevice getInstance();
	}
	
	public boolean start();
	public boolean stop();
	
	public String getVersion();
	public String getAppPath();
	public String getConfigPath();
	public String getProductDef(String name);
	public String getMacAddress();
	
	public boolean setLedState(String state);
}
