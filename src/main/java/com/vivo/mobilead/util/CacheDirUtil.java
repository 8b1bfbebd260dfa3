package com.vivo.mobilead.util;

import android.os.Environment;

import java.io.File;

/**
 * The ad cache's folders on external storage: the root, and the material folder inside it.
 */
public class CacheDirUtil {

    private static final String ROOT_DIR = "vivo_ad";
    private static final String MATERIAL_DIR = "material";

    public static String getRootDir() {
        return new File(Environment.getExternalStorageDirectory(), ROOT_DIR).getAbsolutePath();
    }

    public static String getCacheDir() {
        return new File(getRootDir(), MATERIAL_DIR).getAbsolutePath();
    }

    /**
     * Creates the root and the material folder when they are missing.
     */
    public static void prepareDirs() {
        new File(getCacheDir()).mkdirs();
    }

    /**
     * Deletes the folder and all it holds.
     */
    public static void deleteDir(File dir) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDir(child);
            }
        }
        dir.delete();
    }
}
