/*
 * Robolectric shadow of CameraApp: setup keeps a non-empty name and id, start fetches the three
 * components and points video and audio at new file uploads under the app path, and stop closes
 * every open upload.
 */
package com.privarex.camera.stubs;

import android.util.Log;

import com.privarex.camera.CameraApp;
import com.privarex.camera.FactoryManager;
import com.privarex.camera.IAudioStream;
import com.privarex.camera.ICameraDevice;
import com.privarex.camera.IVideoStream;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the native camera library lecamapp: the camera app that looks up the components,
 * takes their streams and signs in to the cloud (a plain stand-in that keeps the pair).
 */
@Implements(value = CameraApp.class, isInAndroidSdk = false)
public class ShadowCameraApp {

    public static final String VERSION = "lecamapp stand-in 1.0";

    private static String userName;
    private static String deviceId;
    private static final List<Long> uploads = new ArrayList<>();

    @Implementation
    protected static void loadComponentLibraries(String[] libraryPaths) {
        // The components are Java classes here: there is nothing to load.
    }

    @Implementation
    protected static String version() {
        return VERSION;
    }

    @Implementation
    protected static synchronized boolean setup(String name, String data) {
        if (name == null || name.isEmpty() || data == null || data.isEmpty()) {
            return false;
        }
        userName = name;
        deviceId = data;
        Log.i("lecamapp", "signed in as " + userName + " on " + deviceId);
        return true;
    }

    @Implementation
    protected static synchronized boolean start() {
        ICameraDevice device = FactoryManager.getComponentInstance(ICameraDevice.IFactory.class);
        IVideoStream video = FactoryManager.getComponentInstance(IVideoStream.IFactory.class);
        IAudioStream audio = FactoryManager.getComponentInstance(IAudioStream.IFactory.class);
        if (device == null || video == null || audio == null) {
            Log.w("lecamapp", "a component is missing");
            return false;
        }
        String appPath = device.getAppPath();
        Log.i("lecamapp", "app path " + appPath + ", config path " + device.getConfigPath()
                + ", mac " + device.getMacAddress() + ", version " + device.getVersion());
        stop();
        try {
            uploads.add(ShadowStreamCallback.open(new File(appPath, "video.h264")));
            uploads.add(ShadowStreamCallback.open(new File(appPath, "audio.pcm")));
        } catch (IOException e) {
            Log.w("lecamapp", "cannot open the uploads: " + e);
            return false;
        }
        video.setStreamCallback(ShadowStreamCallback.create(uploads.get(0)));
        audio.setStreamCallback(ShadowStreamCallback.create(uploads.get(1)));
        return true;
    }

    @Implementation
    protected static synchronized boolean stop() {
        for (long handle : uploads) {
            ShadowStreamCallback.destroyHandle(handle);
        }
        uploads.clear();
        return true;
    }
}
