/*
 * Registers with FactoryManager on construction, unregisters on finalization, and lazily creates
 * one VideoStream through getInstance. start, stop and uploadData forward to startUpload,
 * stopUpload and uploadData only when the instance is a VideoStream. Before getInstance has run
 * they do nothing, and stop returns false.
 */
package com.privarex.camera.component;

import com.privarex.camera.FactoryManager;
import com.privarex.camera.IVideoStream;

public class VideoStreamFactory implements IVideoStream.IFactory {

    public IVideoStream mInstance;

    public VideoStreamFactory() {
        FactoryManager.registerFactory(this);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        FactoryManager.unregisterFactory(this);
    }

    @Override
    public IVideoStream getInstance() {
        if (mInstance == null) {
            synchronized (this) {
                if (mInstance == null) {
                    mInstance = new VideoStream();
                }
            }
        }

        return mInstance;
    }

    @Override
    public void start() {
        if (VideoStream.class.isInstance(mInstance)) {
            VideoStream videoStream = (VideoStream)mInstance;
            videoStream.startUpload();
        }
    }

    @Override
    public boolean stop() {
        if (VideoStream.class.isInstance(mInstance)) {
            VideoStream videoStream = (VideoStream)mInstance;
            videoStream.stopUpload();

            return true;
        }
        return false;
    }

    @Override
    public void uploadData(byte[] data){
        // Each raw frame goes through the VideoStream's YV12-to-I420 conversion before reaching
        // the encoder queue.
        if (VideoStream.class.isInstance(mInstance)) {
            VideoStream videoStream = (VideoStream)mInstance;
            videoStream.uploadData(data);
        }
    }
}
