/*
 * Hooks the host app supplies to carry out robot control, talk audio, LED changes and version
 * queries.
 */
package com.privarex.camera.factory;

import java.nio.ByteBuffer;

public interface FactoryCallback
{
    public boolean control(String name, String value);
    public boolean talk(int action, ByteBuffer pcm);
    public boolean setLedState(String state);
    public String getVersion();
}
