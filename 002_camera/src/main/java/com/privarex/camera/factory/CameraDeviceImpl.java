/*
 * Camera device that forwards version and LED requests to the callback set by init, and reads the
 * config path and MAC address from Privarex.
 */
package com.privarex.camera.factory;

import com.privarex.camera.Privarex;
import com.privarex.camera.ICameraDevice;

class CameraDeviceImpl implements ICameraDevice
{
    private FactoryCallback callback;

    private String appPath;

    /**
     * Bootstrap.init calls this with the app files folder; appPath stays null until then.
     */
    public void init(String path, FactoryCallback callback)
    {
        this.appPath = path;
        this.callback = callback;
    }

    public void clear()
    {
        // After clear, getVersion falls back to the fixed string and setLedState only returns
        // true.
        callback = null;
    }

    public boolean start()
    {
        return true;
    }

    public boolean stop()
    {
        return true;
    }

    public String getAppPath()
    {
        return appPath;
    }

    @Override
    public String getVersion()
    {
        if (callback != null)
            return callback.getVersion();

        return "Android_4.4.2";

    }

    @Override
    public boolean setLedState(String state)
    {
        if (callback != null)
            callback.setLedState(state);
        // Returns true whatever the callback reports, and also when no callback is set.
        return true;
    }

    @Override
    public String getConfigPath()
    {
        return Privarex.getInstance().getConfigFilePath();
    }

    /**
     * Always null, whatever name holds.
     */
    @Override
    public String getProductDef(String name)
    {
        return null;
    }
    
    @Override
    public String getMacAddress()
    {
        return Privarex.getInstance().getMacAddress();
    }
}
