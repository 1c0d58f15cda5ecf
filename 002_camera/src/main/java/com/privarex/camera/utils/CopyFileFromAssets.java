/*
 * Copies one asset from the app's assets into a file on disk, but only once, because an existing
 * target file is left as it is. Failures are printed and swallowed, so the caller gets no result,
 * and an interrupted copy is closed and deleted.
 */
package com.privarex.camera.utils;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class CopyFileFromAssets
{
    public static void copy(Context context, String srcAssetName, String dstFileFolder, String dstFileName)
    {
        InputStream inputStream = null;
        FileOutputStream outputStream = null;
        
        String dstFilePath = dstFileFolder + "/" + dstFileName;
        
        File dstFolder = new File(dstFileFolder);
        
        // mkdir makes only the last folder level, so the parent of dstFileFolder must already
        // exist or the open below fails.
        if (!dstFolder.exists())
            dstFolder.mkdir();
        
        try
        {
            File dstFile = new File(dstFilePath);
            // The existing file is neither checked nor overwritten, so a changed asset is not
            // picked up.
            if (dstFile.exists())
            {
                // file exist
            }
            else
            {
                AssetManager assets = context.getResources().getAssets();
                inputStream = assets.open(srcAssetName);
                outputStream = new FileOutputStream(dstFilePath);

                // Copies in 7 KB chunks; the loop ends when read returns -1 at the end of the
                // stream.
                byte[] buffer = new byte[1024 * 7];
                int count = 0;
                while ((count = inputStream.read(buffer)) > 0)
                {
                    outputStream.write(buffer, 0, count);
                }
                
                outputStream.close();

                inputStream.close();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            try
            {
                if (outputStream != null)
                    outputStream.close();
                if (inputStream != null)
                    inputStream.close();
            }
            catch (Exception closeException)
            {
                closeException.printStackTrace();
            }
            // A partly written copy is removed, so that a later call copies the asset again.
            new File(dstFilePath).delete();
        }
    }
}
