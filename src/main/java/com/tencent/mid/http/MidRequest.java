/*
 * Base for MID request bodies. buildJson puts the subclass's protocol version under a fixed key,
 * then lets the subclass add its fields through fillFields.
 */
package com.tencent.mid.http;

import android.content.Context;

import com.cm.game.bai.StringDecoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 封装Http的请求信息，构建可以Post到服务器的JSON。
 *
 */
public abstract class MidRequest {

    /**
     * 协议版本号
     *
     * @return 版本号
     */
    protected abstract int getVersion();

    /**
     * 填充必要的字段
     *
     * @param reqRoot JSON结构
     * @throws JSONException
     */
    protected abstract void fillFields(JSONObject reqRoot) throws JSONException;

    /**
     * Application的Context
     */
    protected Context context = null;

    /**
     * 保存Application的Context
     *
     * @param context APP的context
     */
    protected MidRequest(Context context) {
        // context must be non-null; only its application context is kept for subclasses.
        this.context = context.getApplicationContext();
    }

    /**
     * 将请求信息变为JSON
     *
     * @return 描述本身的JSON类
     * @throws JSONException
     */
    public JSONObject buildJson(JSONObject request) throws JSONException {
        // A null argument gets a fresh object; otherwise fields are added to, and may replace,
        // those in the caller's object.
        if (request == null) {
            request = new JSONObject();
        }
        request.put(StringDecoder.decode("Ahw=", "ghodeyuk*8"), getVersion());
        fillFields(request);
        return request;
    }

}
