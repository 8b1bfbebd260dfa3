/*
 * A single lazily created instance returns fixed request paths for each request type, the server's
 * RSA public key read from manifest meta-data, and the type number.
 */
package com.tencent.mid.util;

import android.content.Context;

/**
 * MID服务器的配置：请求路径（在服务器地址之下）、服务器的RSA公钥
 */
public class MidConfig {

    /**
     * 一天的毫秒数，SyncRecord以此计天
     */
    public static final long TIME_UNIT = 24 * 60 * 60 * 1000L;

    /**
     * 应用在meta-data中给出的服务器RSA公钥（Base64的X.509）
     */
    private static final String META_SECRET = "com.tencent.mid.SERVER_KEY";
    /**
     * getTypeId returns this constant.
     */
    private static final int TYPE_ID = 1;

    private static MidConfig instance = null;
    private Context appContext = null;

    private MidConfig(Context context) {
        appContext = context.getApplicationContext();
    }

    public static synchronized MidConfig getInstance(Context context) {
        if (instance == null) {
            instance = new MidConfig(context);
        }
        return instance;
    }

    /**
     * Each path is meant to be appended after the server address, so it starts with a slash.
     */
    public String getUrl() {
        return "/mid/v2";
    }

    public String getUrlForType1() {
        return "/mid/v1";
    }

    public String getUrlForType3() {
        return "/mid/v3";
    }

    public String getSecret() {
        // The key is read from meta-data on every call and is null when the manifest has no entry.
        return Util.getMetaData(appContext, META_SECRET);
    }

    /**
     * 写在加密密钥之前的类型号
     */
    public int getTypeId() {
        return TYPE_ID;
    }
}
