/*
 * A MidEntity carries a MID together with the MAC, IMEI, IMSI, timestamp and version it was made
 * with, and converts to and from a JSON object with six keys. parse reads what toString writes. A
 * missing key comes back as a null string, a 0 timestamp or a 0 version, so a partial object still
 * gives an entity. Util.getNewerMidEntity compares entities by timestamp, and Util.equal compares
 * them only by getMid.
 */
package com.tencent.mid.api;

import com.tencent.mid.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * MID实体：MID及生成它的设备信息，以JSON形式保存。
 */
public class MidEntity {

    /**
     * parse and toString share these keys, so renaming one makes entities that were already stored
     * unreadable.
     */
    private static final String KEY_MID = "mid";
    private static final String KEY_MAC = "mac";
    private static final String KEY_IMEI = "imei";
    private static final String KEY_IMSI = "imsi";
    private static final String KEY_TIMESTAMPS = "ts";
    private static final String KEY_VERSION = "ver";

    private String mid = null;
    private String mac = null;
    private String imei = null;
    private String imsi = null;
    private long timestamps = 0;
    private int version = 0;

    /**
     * 从toString生成的JSON还原实体
     *
     * @param json 实体的JSON
     * @return 实体；不是这种JSON时为null
     */
    public static MidEntity parse(String json) {
        // An absent stored value gives null rather than an empty entity.
        if (json == null) {
            return null;
        }
        try {
            JSONObject obj = new JSONObject(json);
            MidEntity entity = new MidEntity();
            // optString with a null fallback turns an absent key back into null. toString leaves
            // out null fields, so a null field survives the round trip.
            entity.mid = obj.optString(KEY_MID, null);
            entity.mac = obj.optString(KEY_MAC, null);
            entity.imei = obj.optString(KEY_IMEI, null);
            entity.imsi = obj.optString(KEY_IMSI, null);
            entity.timestamps = obj.optLong(KEY_TIMESTAMPS, 0);
            entity.version = obj.optInt(KEY_VERSION, 0);
            return entity;
        } catch (JSONException e) {
            // Malformed JSON gives null instead of an exception. Util.getMidsByApps relies on this
            // to skip unreadable entries.
            return null;
        }
    }

    public boolean isMidValid() {
        return Util.isMidValid(mid);
    }

    public String getMid() {
        return mid;
    }

    public void setMid(String mid) {
        this.mid = mid;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public void setImsi(String imsi) {
        this.imsi = imsi;
    }

    public long getTimestamps() {
        return timestamps;
    }

    public void setTimestamps(long timestamps) {
        this.timestamps = timestamps;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    @Override
    public String toString() {
        JSONObject obj = new JSONObject();
        try {
            // org.json's put drops the key when the value is null, so null fields are left out of
            // the output and are not written as "null".
            obj.put(KEY_MID, mid);
            obj.put(KEY_MAC, mac);
            obj.put(KEY_IMEI, imei);
            obj.put(KEY_IMSI, imsi);
            obj.put(KEY_TIMESTAMPS, timestamps);
            obj.put(KEY_VERSION, version);
        } catch (JSONException e) {
            // 键均非空，不会发生
        }
        return obj.toString();
    }
}
