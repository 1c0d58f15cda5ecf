/*
 * Robot that hands control commands and talk audio to the FactoryCallback set by Bootstrap, and
 * drops them once clear has run.
 */
package com.privarex.camera.factory;

import android.util.Log;

import com.privarex.camera.IRobot;

import java.nio.ByteBuffer;

class RobotImpl implements IRobot
{
    private FactoryCallback callback;

    public void setCallback(FactoryCallback callback)
    {
        this.callback = callback;
    }

    public void clear()
    {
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

    @Override
    public boolean control(String command, String params)
    {
        if (callback != null) {
            callback.control(command, params);
        }

        // Always reports success; the callback's own result is ignored.
        return true;
    }

    @Override
    public boolean talk(int action, ByteBuffer pcm)
    {
        // Logs each talk call at verbose level before forwarding it, even when no callback is set.
        Log.v("Robot", "action: " + action + ", pcm: " + pcm);

        if (callback != null) {
            callback.talk(action, pcm);
        }

        return true;
    }
}
