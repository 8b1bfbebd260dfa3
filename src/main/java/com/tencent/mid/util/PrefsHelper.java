/*
 * A single lazily created instance reads and writes Settings.System through the application's
 * ContentResolver. Values go into one table for the whole device, so every app that reads the same
 * key sees them.
 */
package com.tencent.mid.util;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

/**
 * 读写设备范围的Settings.System表，各应用共享
 */
public class PrefsHelper {

    private static PrefsHelper instance = null;
    private ContentResolver resolver = null;

    private PrefsHelper(Context context) {
        // The resolver is taken from the application context, so the static instance does not keep
        // the caller's context.
        resolver = context.getApplicationContext().getContentResolver();
    }

    public static synchronized PrefsHelper getInstance(Context context) {
        if (instance == null) {
            instance = new PrefsHelper(context);
        }
        return instance;
    }

    public String get(String key) {
        return Settings.System.getString(resolver, key);
    }

    public void put(String key, String value) {
        // Writing Settings.System requires the WRITE_SETTINGS permission. The platform can throw a
        // SecurityException without it, and this method does not catch it.
        Settings.System.putString(resolver, key, value);
    }

    public int getInt(String key, int defValue) {
        // Returns defValue when the key is missing or its value is not a valid integer.
        return Settings.System.getInt(resolver, key, defValue);
    }

    public void putInt(String key, int value) {
        Settings.System.putInt(resolver, key, value);
    }
}
