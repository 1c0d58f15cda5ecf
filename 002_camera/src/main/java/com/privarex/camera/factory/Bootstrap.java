/*
 * Static entry point that brings the camera components up and down in a fixed order. init loads
 * the component libraries, builds the factories, hands the app files folder and the callback to
 * the camera device and the robot, then calls CameraApp.start. start and stop switch the video and
 * audio streams, and uninit drops the callbacks and calls CameraApp.stop. The factories live in
 * static fields that all these methods share, so init must run before start, stop or uploadData.
 */
package com.privarex.camera.factory;

import android.content.Context;

import com.privarex.camera.CameraApp;
import com.privarex.camera.FactoryManager;
import com.privarex.camera.ICameraDevice;
import com.privarex.camera.IRobot;
import com.privarex.camera.component.AudioStreamFactory;
import com.privarex.camera.component.CameraSpeakerFactory;
import com.privarex.camera.component.VideoStreamFactory;

public class Bootstrap
{
    /**
     * Null until init runs; start, stop and uploadData dereference these fields.
     */
    private static CameraDeviceFactory cameraDeviceFactory;
    private static VideoStreamFactory videoStreamFactory;
    private static AudioStreamFactory audioStreamFactory;
    private static CameraSpeakerFactory cameraSpeakerFactory;
    private static RobotFactory robotFactory;

    public static String version()
    {
        return CameraApp.version();
    }
    public static void init(Context context, FactoryCallback callback)
    {
        CameraApp.loadComponentLibraries(null);
        
        // The factories are built before the lookups below because each factory's constructor
        // registers it with FactoryManager.
        cameraDeviceFactory = new CameraDeviceFactory();
        videoStreamFactory = new VideoStreamFactory();
        audioStreamFactory = new AudioStreamFactory();
        cameraSpeakerFactory = new CameraSpeakerFactory();
        robotFactory = new RobotFactory();

        String path = context.getFilesDir().getAbsolutePath();
        ((CameraDeviceImpl) FactoryManager.getComponentInstance(ICameraDevice.IFactory.class)).init(path, callback);
        ((RobotImpl) FactoryManager.getComponentInstance(IRobot.IFactory.class)).setCallback(callback);

        CameraApp.start();
    }
    public static boolean start(Context context)
    {
        videoStreamFactory.start();
        audioStreamFactory.start();

        return true;
    }
    
    public static boolean stop()
    {
        videoStreamFactory.stop();
        audioStreamFactory.stop();

        return true;
    }
    public static void uninit()
    {
        ((CameraDeviceImpl) FactoryManager.getComponentInstance(ICameraDevice.IFactory.class)).clear();
        ((RobotImpl) FactoryManager.getComponentInstance(IRobot.IFactory.class)).clear();

        CameraApp.stop();

    }
    public static boolean setup(String name, String value)
    {
       return CameraApp.setup(name, value);
    }

    public static void uploadData(byte[] data)
    {
        videoStreamFactory.uploadData(data);
    }
}
