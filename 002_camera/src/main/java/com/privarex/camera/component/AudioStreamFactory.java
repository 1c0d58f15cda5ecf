/*
 * Registers itself with FactoryManager when constructed and unregisters when finalized.
 * getInstance lazily builds one AudioStreamImpl with double-checked locking on the volatile field.
 * start and stop forward to that instance and do nothing until getInstance has run.
 */
package com.privarex.camera.component;

import com.privarex.camera.FactoryManager;
import com.privarex.camera.IAudioStream;

public class AudioStreamFactory implements IAudioStream.IFactory {

    public volatile AudioStreamImpl mInstance;

    public AudioStreamFactory() {
        FactoryManager.registerFactory(this);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        FactoryManager.unregisterFactory(this);
    }

    @Override
    public IAudioStream getInstance() {
        if (mInstance == null) {
            synchronized (this) {
                if (mInstance == null) {
                    mInstance = new AudioStreamImpl();
                }
            }
        }

        return mInstance;
    }

    @Override
    public void start() {
        if (null != mInstance) {
            mInstance.start();
        }
    }

    @Override
    public void stop() {
        if (null != mInstance) {
            mInstance.stop();
        }
    }
}
