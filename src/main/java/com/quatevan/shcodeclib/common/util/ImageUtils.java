/*
 * Saves a Bitmap as a full-quality JPEG under a "meyes" folder in external storage and returns the
 * file path. The name is a prefix plus a timestamp, or null if saving fails.
 */
package com.quatevan.shcodeclib.common.util;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressLint("SimpleDateFormat")
public class ImageUtils {

    public static String SaveBitmapToFileCache(Bitmap bitmap, String strFilePath) {

        // Every file goes into this one folder.
        String strPath = Environment.getExternalStorageDirectory().getPath() + "/meyes/";          // Set default dir path

        // Set filepath, with timestamp
        String strFile;
        // A null name uses the "XXX" prefix. The timestamp has one-second resolution, so two saves
        // with the same prefix in one second target the same file.
        if (strFilePath == null) {
            strFile = strPath
                    + "XXX-"
                    + new SimpleDateFormat("yyyyMMdd_HHmmss")
                    .format(new Date()) + ".jpg";
        } else {
            strFile = strPath
                    + strFilePath
                    + "-"
                    + new SimpleDateFormat("yyyyMMdd_HHmmss")
                    .format(new Date()) + ".jpg";
        }

        FileOutputStream fileOutputStream = null;

        try {
            File file = new File(strPath);
            // Creates only the last folder level, and does nothing if the folder exists.
            file.mkdir();
            File fileCacheItem = new File(strFile);
            fileCacheItem.createNewFile();
            fileOutputStream = new FileOutputStream(fileCacheItem);

            // Quality 100 is the highest JPEG setting.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100,
                    fileOutputStream);
        } catch (Exception e) {
            // A failed file setup leaves the stream null, which makes the close below fail
        }

        try {
            fileOutputStream.close();
            return strFile;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

}
