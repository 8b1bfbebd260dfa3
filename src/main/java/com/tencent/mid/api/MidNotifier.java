/*
 * A single lazily created instance holds the application context. It opens the library's private
 * SharedPreferences file, which tests read for the per-day request count, and broadcasts a MID as
 * an Intent extra.
 */
package com.tencent.mid.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * 保存库自身的偏好设置（每日请求计数），并在MID写入时广播通知。
 */
public class MidNotifier {

    private static final String ACTION_MID = "com.tencent.mid.action.MID";
    private static final String EXTRA_MID = "mid";
    private static final String PREFS_NAME = "com.tencent.mid";

    private static MidNotifier instance = null;
    private Context appContext = null;

    private MidNotifier(Context context) {
        // It keeps the application context rather than the caller's, so the static instance does
        // not keep an Activity alive.
        appContext = context.getApplicationContext();
    }

    /**
     * Only the first caller's context is used; later contexts are ignored.
     */
    public static synchronized MidNotifier getInstance(Context context) {
        if (instance == null) {
            instance = new MidNotifier(context);
        }
        return instance;
    }

    public SharedPreferences getPreferences() {
        return appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * 广播携带MID的Intent
     */
    public void notifyMid(String mid) {
        Intent intent = new Intent(ACTION_MID);
        intent.putExtra(EXTRA_MID, mid);
        appContext.sendBroadcast(intent);
    }
}
