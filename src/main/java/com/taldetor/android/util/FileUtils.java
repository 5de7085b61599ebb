package com.taldetor.android.util;

import android.os.Environment;

import java.io.File;

/**
 * Files on the external storage (SD card).
 */
public class FileUtils {

    /**
     * The file fileName in the folder dirPath (relative to the external storage root). The folder
     * is created when it does not exist yet.
     */
    public static File getFileFromSdCard(String dirPath, String fileName) {
        File dir = new File(Environment.getExternalStorageDirectory(), dirPath);
        dir.mkdirs();
        return new File(dir, fileName);
    }
}
