/*
 * A process-wide singleton that prepares the SDK and then forwards the streaming lifecycle to
 * Bootstrap. init derives a config path under the cache directory, records the Wi-Fi MAC address,
 * copies two asset files into the files directory and registers a FactoryCallback. login,
 * preUploadData, uploadData, stopUploadData and uninit each map to one Bootstrap call. The
 * MediaConfig kept here is read by VideoStream when upload starts, so it has to be set before then
 * to take effect.
 */
package com.privarex.camera;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.privarex.camera.factory.Bootstrap;
import com.privarex.camera.factory.FactoryCallback;
import com.privarex.camera.utils.CopyFileFromAssets;
import com.privarex.camera.utils.FileUtils;

import java.io.File;
import java.nio.ByteBuffer;

public final class Privarex {
    private String configFilePath;
    private String macAddress;
    private MediaConfig mediaConfig;

    private static Privarex instance;

    private Privarex() {

    }

    public static Privarex getInstance() {
        // Created lazily on the first call; later calls return the same object.
        if (instance == null)
            instance = new Privarex();
        return instance;
    }

    public void init(final Context context) {
        // The config path is a hidden ".privarex" entry under the app cache dir; its directories
        // are created below.
        File cacheFile = new File(context.getCacheDir(), ".privarex");
        configFilePath = cacheFile.getAbsolutePath();

        WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // If the Wi-Fi service or the connection info is unavailable, macAddress stays null.
        if (manager != null) {
            WifiInfo info = manager.getConnectionInfo();
            if (info != null) {
                // macAddress 数据格式，中间没有分隔符
                macAddress = info.getMacAddress().replace(":", "");
            }
        }

        FileUtils.checkDirs(getConfigFilePath());
        String dst = context.getFilesDir().getAbsolutePath();
        CopyFileFromAssets.copy(context, "cloud.ini", dst, "cloud.ini");
        CopyFileFromAssets.copy(context, "ca-bundle-add-privarex.crt", dst, "ca-bundle-add-privarex.crt");

        // The callback reports the app's versionName to Bootstrap and answers true to control,
        // talk and LED requests without acting on them.
        Bootstrap.init(context, new FactoryCallback() {
            @Override
            public String getVersion() {
                try {
                    String pkName = context.getPackageName();
                    return context.getPackageManager().getPackageInfo(pkName, PackageManager.GET_CONFIGURATIONS).versionName;
                } catch (Exception e) {

                }
                // Fallback value returned when the package lookup throws.
                return "Android_4.4.2";
            }

            @Override
            public boolean control(String action, String message) {
                return true;
            }

            @Override
            public boolean talk(int action, ByteBuffer data) {
                return true;
            }

            @Override
            public boolean setLedState(String status) {
                return true;
            }
        });
    }

    public void uninit() {
        Bootstrap.uninit();
    }

    public boolean login(String userName, String deviceID) {
        return Bootstrap.setup(userName, deviceID);
    }

    public void preUploadData(Context context) {
        Bootstrap.start(context);
    }

    public void uploadData(byte[] data) {
        Bootstrap.uploadData(data);
    }

    public void stopUploadData() {
        Bootstrap.stop();
    }

    public void setMediaConfig(MediaConfig config) {
        this.mediaConfig = config;
    }

    public MediaConfig getMediaConfig() {
        return mediaConfig;
    }

    public String getConfigFilePath() {
        return configFilePath;
    }

    public String getMacAddress() {
        return macAddress;
    }

    /**
     * Fixed SDK version string, separate from the app version passed to Bootstrap.
     */
    public static String getVersion() {
        return "1.0.0.3";
    }
}
