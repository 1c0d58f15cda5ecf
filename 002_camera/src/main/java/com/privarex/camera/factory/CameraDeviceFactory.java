/*
 * Registers itself with FactoryManager when constructed and lazily builds one shared
 * CameraDeviceImpl.
 */
package com.privarex.camera.factory;

import com.privarex.camera.FactoryManager;
import com.privarex.camera.ICameraDevice;

public class CameraDeviceFactory implements ICameraDevice.IFactory
{
    public CameraDeviceFactory()
    {
        FactoryManager.registerFactory(this);
    }

    protected void finalize() throws Throwable
    {
        super.finalize();
        FactoryManager.unregisterFactory(this);
    }

    private CameraDeviceImpl cameraDevice;

    @Override
    public ICameraDevice getInstance()
    {
        // Double-checked locking: the outer test skips the lock once the device exists, and the
        // inner test keeps two racing threads from each creating a device.
        if (cameraDevice == null) {
            synchronized (this) {
                if (cameraDevice == null) {
                    cameraDevice = new CameraDeviceImpl();
                }
            }
        }

        return cameraDevice;
    }
}
