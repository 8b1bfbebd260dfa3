/*
 * A tagged logger that starts disabled. Each call is dropped until setEnabled(true) is called. The
 * flag is volatile, so a change made on one thread is seen by logging on other threads.
 */
package com.tencent.mid.util;

import android.util.Log;

/**
 * 库的日志：开启时写入android.util.Log
 */
public class Logger2 {

    private final String tag;
    private volatile boolean enabled = false;

    public Logger2(String tag) {
        this.tag = tag;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void debug(Object msg) {
        log(Log.DEBUG, msg);
    }

    public void info(Object msg) {
        log(Log.INFO, msg);
    }

    public void warn(Object msg) {
        log(Log.WARN, msg);
    }

    public void error(Object msg) {
        log(Log.ERROR, msg);
    }

    private void log(int priority, Object msg) {
        if (!enabled) {
            return;
        }
        // A Throwable is logged as its full stack trace. Any other value goes through
        // String.valueOf, so null logs as "null".
        String text = msg instanceof Throwable ? Log.getStackTraceString((Throwable) msg) : String.valueOf(msg);
        Log.println(priority, tag, text);
    }
}
