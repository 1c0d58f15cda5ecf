/*
 * Registers itself with FactoryManager on construction and unregisters on finalization.
 * getInstance creates one CameraSpeakerImpl on first use with double-checked locking and returns
 * that same object afterwards.
 */
package com.privarex.camera.component;

import com.privarex.camera.FactoryManager;
import com.privarex.camera.ICameraSpeaker;

public class CameraSpeakerFactory implements ICameraSpeaker.IFactory {

    public volatile CameraSpeakerImpl mInstance;

    public CameraSpeakerFactory() {
        FactoryManager.registerFactory(this);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        FactoryManager.unregisterFactory(this);
    }

    @Override
    public ICameraSpeaker getInstance() {
        if (mInstance == null) {
            synchronized (this) {
                if (mInstance == null) {
                    mInstance = new CameraSpeakerImpl();
                }
            }
        }

        return mInstance;
    }

}
