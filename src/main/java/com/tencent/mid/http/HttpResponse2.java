/*
 * Holds an HTTP status code and body that never change. The body is parsed only when getJson is
 * called.
 */
package com.tencent.mid.http;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * HTTP应答：状态码及内容
 */
public class HttpResponse2 {

    private final int code;
    private final String content;

    public HttpResponse2(int code, String content) {
        this.code = code;
        this.content = content;
    }

    public int getCode() {
        return code;
    }

    /**
     * @return 内容解析成的JSON
     * @throws JSONException 内容不是JSON对象时
     */
    public JSONObject getJson() throws JSONException {
        // The body is parsed again on every call, and a body that is not a JSON object throws.
        return new JSONObject(content);
    }
}
