/*
 * Builds the body of a protocol-2 device report. buildJson in MidRequest has already stamped the
 * version; fillFields then adds phone and Wi-Fi identifiers, a timestamp in seconds, and the
 * current and device MIDs. It finally lets DeviceInfoCollector add its own fields to the same
 * object.
 */
package com.tencent.mid.http;

import android.content.Context;

import com.cm.game.bai.StringDecoder;
import com.tencent.mid.api.MidEntity;
import com.tencent.mid.storage.MidManager;
import com.tencent.mid.util.DeviceInfoCollector;
import com.tencent.mid.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发送设备信息
 */
public class DeviceInfoRequest extends MidRequest {

    protected DeviceInfoRequest(Context appContext) {
        super(appContext);
    }

    private String defaultIfEmpty(String val) {
        // Empty or null identifiers are replaced with one fixed placeholder, so each of these keys
        // is always present in the request.
        return Util.isEmpty(val) ? StringDecoder.decode("Sg==", "ghodeyuk*8") : val;
    }

    /**
     * MID协议号为2
     */
    @Override
    protected int getVersion() {
        return 2;
    }

    /**
     * 填充设备信息
     */
    @Override
    protected void fillFields(JSONObject request) throws JSONException {
        // The timestamp is in seconds, not milliseconds: 1700000000123 ms becomes 1700000000.
        long timestamp = System.currentTimeMillis() / 1000;

        request.put(StringDecoder.decode("CgEL", "ghodeyuk*8"), StringDecoder.decode("Vw==", "ghodeyuk*8"));
        request.put(StringDecoder.decode("DgUKDQ==", "ghodeyuk*8"), defaultIfEmpty(Util.getImei(context)));
        request.put(StringDecoder.decode("DgUcDQ==", "ghodeyuk*8"), defaultIfEmpty(Util.getImsi(context)));
        // WIFI的Mac地址
        request.put(StringDecoder.decode("CgkM", "ghodeyuk*8"), defaultIfEmpty(Util.getWifiMacAddress(context)));
        request.put(StringDecoder.decode("Exs=", "ghodeyuk*8"), timestamp);

        // This uses the same key as the placeholder put first. A valid locally resolved MID
        // overwrites the placeholder; otherwise the placeholder stays.
        MidEntity entity = MidProvider.getMidEntity(context);
        if (entity != null && entity.isMidValid()) {
            request.put(StringDecoder.decode("CgEL", "ghodeyuk*8"), entity.getMid());
        }

        String deviceMid = MidManager.getInstance(context).getMidString();
        if (Util.isMidValid(deviceMid)) {
            request.put(StringDecoder.decode("CgELOwscAg==", "ghodeyuk*8"), deviceMid);
        } else {
            request.put(StringDecoder.decode("CgELOwscAg==", "ghodeyuk*8"), StringDecoder.decode("Vw==", "ghodeyuk*8"));
        }

        // Any failure while collecting extra fields is printed and dropped, so the request still
        // goes out with the fields already set.
        try {
            new DeviceInfoCollector(context).collect(request);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

}
