/*
 * A single lazily created instance keeps long values in a Properties file at the root of external
 * storage. Every getLong reloads the file and every putLong rewrites the whole file. The
 * synchronized methods order these calls only within one process.
 */
package com.vivo.mobilead.manager;

import android.os.Environment;

import com.vivo.mobilead.util.VADLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The ad SDK's settings, kept in a small file on external storage beside the cache root, so that
 * they outlive the process and the cache's clear.
 */
public class SettingsManager {

    private static final String TAG = "SettingsManager";
    private static final String FILE_NAME = "vivo_ad_settings.properties";
    private static SettingsManager instance;

    public static synchronized SettingsManager getInstance() {
        if (instance == null) {
            instance = new SettingsManager();
        }
        return instance;
    }

    public synchronized long getLong(String key, long defValue) {
        String value = load().getProperty(key);
        // A stored value that is not a number makes Long.parseLong throw, and that exception
        // reaches the caller.
        return value == null ? defValue : Long.parseLong(value);
    }

    public synchronized void putLong(String key, long value) {
        // The file is loaded before the change so that the other keys are written back with it.
        Properties properties = load();
        properties.setProperty(key, String.valueOf(value));
        try {
            OutputStream out = new FileOutputStream(getFile());
            try {
                properties.store(out, null);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            // A failed write is only logged. Later reads return the value from before the change.
            VADLog.e(TAG, "settings: " + e);
        }
    }

    private Properties load() {
        Properties properties = new Properties();
        File file = getFile();
        // When there is no file, the properties are empty and every getLong returns its default.
        if (file.isFile()) {
            try {
                InputStream in = new FileInputStream(file);
                try {
                    properties.load(in);
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                // A failed read is logged, and whatever loaded before the failure is used,
                // possibly nothing.
                VADLog.e(TAG, "settings: " + e);
            }
        }
        return properties;
    }

    private File getFile() {
        return new File(Environment.getExternalStorageDirectory(), FILE_NAME);
    }
}
