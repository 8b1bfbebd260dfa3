package com.tencent.mid.api;

/**
 * 获取MID结果的回调接口
 */
public interface MidCallback {

    /**
     * 获取成功
     *
     * @param data MID实体或其JSON
     */
    void onSuccess(Object data);

    /**
     * 获取失败
     *
     * @param code    错误码
     * @param message 错误信息
     */
    void onFail(int code, String message);
}
