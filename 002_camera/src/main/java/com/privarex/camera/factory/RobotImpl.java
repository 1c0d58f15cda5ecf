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

    /**
     * Returns true even when no callback is set or the callback reports failure.
     */
    @Override
    public boolean control(String command, String params)
    {
        if (callback != null) {
            callback.control(command, params);
        }

        return true;
    }

    @Override
    public boolean talk(int dataLen, ByteBuffer pcm)
    {
        Log.v("Robot", "action: " + dataLen + ", pcm: " + pcm);

        // dataLen is handed on unchanged as the callback's action argument.
        if (callback != null) {
            callback.talk(dataLen, pcm);
        }

        return true;
    }
}
