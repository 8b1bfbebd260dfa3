/*
 * Adds build details (model, manufacturer, OS release, SDK level) and this app's package name and
 * version name to a request JSON that the caller supplies.
 */
package com.tencent.mid.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 收集设备及应用信息，填入请求
 */
public class DeviceInfoCollector {

    private Context context = null;

    public DeviceInfoCollector(Context context) {
        this.context = context;
    }

    public void collect(JSONObject request) throws JSONException, PackageManager.NameNotFoundException {
        request.put("model", Build.MODEL);
        request.put("manufacturer", Build.MANUFACTURER);
        request.put("os_version", Build.VERSION.RELEASE);
        request.put("sdk", Build.VERSION.SDK_INT);
        String packageName = context.getPackageName();
        request.put("package", packageName);
        // A NameNotFoundException thrown here propagates after the earlier puts have already gone
        // in, which leaves the request partly filled.
        request.put("app_version", context.getPackageManager().getPackageInfo(packageName, 0).versionName);
    }
}
