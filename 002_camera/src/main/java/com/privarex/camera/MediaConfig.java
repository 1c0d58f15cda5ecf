/*
 * Plain holder for video encoder settings that a caller fills and hands to
 * Privarex.setMediaConfig; VideoStream.startUpload later reads the width, height, bit rate, frame
 * rate and frame interval from it.
 */
package com.privarex.camera;

import android.media.MediaCodecInfo;

public class MediaConfig {
    /**
     * Numeric fields start at 0, which VideoStream.startUpload treats as unset and replaces with
     * its own default, e.g. width 0 becomes 1280.
     */
    private int width;
    private int height;
    private int bitRate;
    private int frameRate;
    private int frameInterval;
    private int colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;

    public void setWidth(int width) {
        this.width = width;
    }

    public int getWidth() {
        return this.width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getHeight() {
        return this.height;
    }

    public void setBitRate(int rate) {
        this.bitRate = rate;
    }

    public int getBitRate() {
        return this.bitRate;
    }

    public void setFrameRate(int rate) {
        this.frameRate = rate;
    }

    public int getFrameRate() {
        return this.frameRate;
    }

    public void setColorFormat(int format) {
        this.colorFormat = format;
    }

    public int getColorFormat() {
        return this.colorFormat;
    }

    public void setFrameInterval(int interval) {
        this.frameInterval = interval;
    }

    public int getFrameInterval() {
        return this.frameInterval;
    }

    public void setYuvType(int type) {
    }
}
