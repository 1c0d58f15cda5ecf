/*
 * Holds one helper that creates a directory tree on demand; any existing path, even a plain file,
 * is left as it is.
 */
package com.privarex.camera.utils;

import java.io.File;

public class FileUtils
{
    /**
     * Creates the directory at path, missing parents included, when it does not exist yet.
     */
    public static void checkDirs(String path)
    {
        File dir = new File(path);
        if (!dir.exists())
            dir.mkdirs();
    }
}
