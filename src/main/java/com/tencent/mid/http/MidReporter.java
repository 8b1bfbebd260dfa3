/*
 * Sends MID requests to the server and saves what it returns. fetchMid is the entry point: it
 * checks arguments and network, then takes a cross-process lock built on a named local socket. It
 * answers types 1 and 3 from local storage when a valid MID exists, applies a per-day request
 * count, then calls requestMidFromServer. requestMidFromServer gzips and encrypts the JSON from a
 * MidRequest, posts it, and routes the returned MIDs to storeMidAndNotify and storeMid. Failure
 * counters, the server sequence and the encryptors persist in the singleton between calls.
 */
package com.tencent.mid.http;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.LocalServerSocket;

import com.cm.game.bai.StringDecoder;
import com.tencent.mid.api.MidCallback;
import com.tencent.mid.api.MidEntity;
import com.tencent.mid.api.MidNotifier;
import com.tencent.mid.storage.MidManager;
import com.tencent.mid.util.Encryptor;
import com.tencent.mid.util.Logger2;
import com.tencent.mid.util.MidConfig;
import com.tencent.mid.util.PrefsHelper;
import com.tencent.mid.util.Util;
import com.tencent.mid.util.ZipUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;

/**
 * 设备标识上报器：<br>
 * 1.每天请求次数超过1000次则拒绝上报。<br>
 * 2.连续失败超过3次后，30分钟内拒绝上报。<br>
 * 3.上报成功则保存服务器返回的MID。
 */
public class MidReporter {

    private static Logger2 logger = Util.getLogger();
    private static MidReporter instance = null;
    /**
     * This is the application context shared by the static store methods; it stays null if the
     * constructor cannot read it.
     */
    private static Context appContext = null;

    /**
     * 类型1请求使用的加密器，只初始化一次
     */
    private Encryptor encryptorPrimary = null;
    /**
     * 其它类型请求使用的加密器，只初始化一次
     */
    private Encryptor encryptorSecondary = null;


    /**
     * 上次上报失败的时间
     */
    private long lastFailureTime = 0;
    /**
     * 连续失败次数
     */
    private int failCount = 0;
    /**
     * 服务器返回的序列号
     */
    private int serverSeq = -1;
    /**
     * 当天请求次数，会缓存到本地
     */
    int dailyRequestCount = -1;
    /**
     * 当天请求次数对应的日期
     */
    String countDay = null;
    /**
     * 用于多进程间同步的本地socket
     */
    LocalServerSocket localServer = null;

    private MidReporter(Context appContext) {
        try {
            // Keeps the application context rather than the one passed in, so the static field
            // does not hold a shorter-lived context. Any exception is logged.
            MidReporter.appContext = appContext.getApplicationContext();
        } catch (Throwable e) {
            logger.error(e);
        }
    }

    /**
     * 提供全局的app context
     *
     * @return APP的context
     */
    static Context getAppContext() {
        return appContext;
    }

    /**
     * 单例方法
     *
     * @param context APP的context
     * @return MidReporter实例
     */
    public synchronized static MidReporter getInstance(Context context) {
        // Synchronized, so concurrent first calls still create a single instance; only the first
        // caller's context is ever used.
        if (instance == null) {
            instance = new MidReporter(context);
        }
        return instance;
    }

    /**
     * 保存MID到指定源
     *
     * @param mid  MID
     * @param type 保存方式，不大于0时不保存
     */
    private static void storeMid(String mid, int type) {

        if (!Util.isMidValid(mid)) {
            return;
        }

        // When MidManager holds no valid device MID yet, the server's type is overridden with 3.
        // For example, a response type of 0, which would otherwise save nothing, becomes 3 and is
        // saved through saveMid.
        if (!Util.isMidValid(MidManager.getInstance(appContext).getMidString())) {
            type = 3;
        }

        logger.debug(StringDecoder.decode("EhgLBREcOw5dbgIaHA0KFzgCTn0JHAYQHFkHDlldE1I=", "ghodeyuk*8") + type);
        if (type > 0) {
            MidEntity entity = new MidEntity();
            entity.setMid(mid);
            entity.setMac(Util.getWifiMacAddress(appContext));
            entity.setImei(Util.getImei(appContext));
            entity.setImsi(Util.getImsi(appContext));
            entity.setTimestamps(System.currentTimeMillis());
            entity.setVersion(3);
            logger.debug(StringDecoder.decode("FA0dEgALVRlPTBIaAUQLHAJLXF0VGwYLC1kYAk4YCgELIQsNHB9TAg==", "ghodeyuk*8") + entity.toString());
            // Type selects the storage targets. 8 writes all, primary and extra sources; 1 writes
            // extra source 4; 2 writes extra sources one and two; 3 only calls saveMid; 4 writes
            // all sources plus saveMid. Any other positive value saves nothing but still records
            // the statistic.
            switch (type) {
                case 8:
                    MidManager.getInstance(appContext).saveMidToAllSources(entity);
                    MidManager.getInstance(appContext).saveMid(entity);
                    MidManager.getInstance(appContext).saveMidToExtraSources(entity);
                    break;
                case 1:
                    MidManager.getInstance(appContext).saveMidToExtraSource4(entity);
                    break;
                case 2:
                    MidManager.getInstance(appContext).saveMidToExtraOneAndTwo(entity);
                    break;
                case 3:
                    MidManager.getInstance(appContext).saveMid(entity);
                    break;
                case 4:
                    MidManager.getInstance(appContext).saveMidToAllSources(entity);
                    MidManager.getInstance(appContext).saveMid(entity);
                    break;
                default:
                    break;
            }

            MidManager.getInstance(appContext).recordStat(-1, -1);
        }
    }

    /**
     * Saves the server's MID and reports it to callback. If no valid MID is cached, type becomes
     * 4, so a first MID is written to all sources plus the extra ones. The callback fires before
     * saving and only when type is above 0; with a cached MID and a type of 0, nothing is saved or
     * reported.
     */
    private static void storeMidAndNotify(String mid, int type, MidCallback callback) {

        if (!Util.isMidValid(mid)) {
            return;
        }

        if (!Util.isMidValid(MidProvider.getCachedMid(appContext))) {
            type = 4;
        }

        logger.debug(StringDecoder.decode("EhgLBREcOAJOfQkcBhAcWQcOWV0TUg==", "ghodeyuk*8") + type);
        if (type > 0) {
            MidEntity entity = new MidEntity();
            entity.setMid(mid);
            entity.setMac(Util.getWifiMacAddress(appContext));
            entity.setImei(Util.getImei(appContext));
            entity.setImsi(Util.getImsi(appContext));
            entity.setTimestamps(System.currentTimeMillis());
            entity.setVersion(3);

            logger.debug(StringDecoder.decode("FA0dEgALVRlPTBIaAUQLHAJLR1EDSAINATwbH0NMHlI=", "ghodeyuk*8") + entity.toString());
            callback.onSuccess(entity.toString());

            // The same type numbers map to different MidManager methods than in storeMid.
            switch (type) {
                case 1:
                    MidManager.getInstance(appContext).saveMidToSource4(entity);
                    break;
                case 2:
                    MidManager.getInstance(appContext).saveMidToOneAndTwo(entity);
                    break;
                case 3:
                    MidManager.getInstance(appContext).saveMidToAllSources(entity);
                    break;
                case 4:
                    MidManager.getInstance(appContext).saveMidToAllSources(entity);
                    MidManager.getInstance(appContext).saveMidToExtraSources(entity);
                    break;
                default:
                    break;
            }

            // 保存统计信息
            MidManager.getInstance(appContext).recordStat(-1, -1);
        }

    }

    /**
     * 向服务器端请求MID
     *
     * @param version  版本号
     * @param request  请求信息
     * @param callback 回调接口
     */
    private void requestMidFromServer(int version, MidRequest request, MidCallback callback) {
        logger.debug(StringDecoder.decode("Rw0BEAALVQNeTBdIHQEUDBAYXhRHHBYUAEM=", "ghodeyuk*8") + version);
        HttpSender sender = null;
        try {
            // After four or more consecutive failures within 30 minutes, the request is refused
            // with -10050 and nothing is sent.
            if (isTooManyFailures()) {
                final String msg = StringDecoder.decode("LxwbFEULEBpfXRQcTwIEEBkOThgTBwBECAwWAwYYFwQKBRYcVQhCXQQDTxANHFUFT0wQBx0PSw==", "ghodeyuk*8");
                logger.error(msg);
                if (callback != null) {
                    callback.onFail(-10050, msg);
                }
                return;
            }

            MidConfig config = MidConfig.getInstance(appContext);

            sender = new HttpSender(Util.getHttpAddr(appContext), null);

            // 填充HEAD数据
            JSONObject root = new JSONObject();
            // The request's own fields, plus the version and a positive server sequence once one
            // is known, go under one root key. Two further root keys carry the Util.queryMids
            // results for 1 and 2.
            JSONObject element = request.buildJson(null);
            element.put(StringDecoder.decode("FRwW", "ghodeyuk*8"), version);
            if (serverSeq > 0) {
                element.put(StringDecoder.decode("FA0e", "ghodeyuk*8"), serverSeq);
            }
            root.put(StringDecoder.decode("BgYLFgoQEQ==", "ghodeyuk*8"), element);

            root.put(StringDecoder.decode("CgELOwkQBh8=", "ghodeyuk*8"), Util.queryMids(appContext, 1));
            root.put(StringDecoder.decode("CgELOwkQBh91VgIf", "ghodeyuk*8"), Util.queryMids(appContext, 2));

            final String content = root.toString();
            logger.debug(StringDecoder.decode("DRsACicWERJ5TBVS", "ghodeyuk*8") + content);

            // 用于合并数据的流
            ByteArrayOutputStream mergeBaos = new ByteArrayOutputStream(content.length());

            // 先压缩，再加密
            GZIPOutputStream gz = new GZIPOutputStream(mergeBaos);
            // The GZIP stream must be closed before toByteArray so the trailer is written; zipped
            // then holds the complete compressed body.
            gz.write(content.getBytes(StringDecoder.decode("MjwpSV0=", "ghodeyuk*8")));
            gz.close();

            mergeBaos.flush();
            final byte[] zipped = mergeBaos.toByteArray();
            final Encryptor encryptor = getEncryptor(version);

            // The same buffer is reused for the outgoing frame; zipped already holds its own copy
            // from toByteArray.
            mergeBaos.reset();

            // 合并为可上报数据
            DataOutputStream dos = new DataOutputStream(mergeBaos);

            String url = config.getUrl();

            // Types 1 and 3 go to their own URLs and prefix the body with a header. The header is
            // a short type id, a short length, then the encryptor's key and IV encrypted by
            // ZipUtil under the configured secret.
            if (version == 1 || version == 3) {
                url = version == 1 ? config.getUrlForType1() : config.getUrlForType3();
                // 将密钥和IV加密后一起发给服务器
                ByteArrayOutputStream baos = new ByteArrayOutputStream(64);
                baos.write(encryptor.getKeyBytes());
                baos.write(encryptor.getIvBytes());
                baos.close();
                byte[] keyIvBytes = baos.toByteArray();

                ZipUtil.setKey(config.getSecret());
                byte[] encryptedKeyIv = ZipUtil.encrypt(keyIvBytes);

                // 类型、加密后的密钥长度、加密后的密钥、上报内容
                dos.writeShort(config.getTypeId());
                dos.writeShort(encryptedKeyIv.length);
                dos.write(encryptedKeyIv);
            }

            // The frame is any header followed by encrypt(gzip(json)).
            final byte[] encrypted = encryptor.encrypt(zipped);
            dos.write(encrypted);
            dos.close();
            mergeBaos.close();

            // 发送POST请求
            HttpResponse2 rsp = sender.postData(url, mergeBaos.toByteArray(),
                    StringDecoder.decode("ABIGFA==", "ghodeyuk*8"), version);
            // A non-200 status fails the callback with the HTTP code itself and returns without
            // counting toward the failure limit.
            if (rsp.getCode() != 200) {
                final String msg = StringDecoder.decode("FQ0cFAoXBg4KWwgMCkQMFwMKRlEDUg==", "ghodeyuk*8") + rsp.getCode();
                logger.warn(msg);
                callback.onFail(rsp.getCode(), msg);
                return;
            }

            JSONObject json = rsp.getJson();
            // If either error field is present, both are read; getInt and getString throw when
            // their key is absent, which ends in the catch below with -10030. An error code of 0
            // is only logged, and processing continues.
            if (json.has(StringDecoder.decode("FQ0bOwYWEQ4=", "ghodeyuk*8")) ||
                    json.has(StringDecoder.decode("FQ0bOwgKEg==", "ghodeyuk*8"))) {
                int errc = json.getInt(StringDecoder.decode("FQ0bOwYWEQ4=", "ghodeyuk*8"));
                String errm = json.getString(StringDecoder.decode("FQ0bOwgKEg==", "ghodeyuk*8"));
                String err = StringDecoder.decode("FQ0cFAoXBg4KWwgMCl4=", "ghodeyuk*8") + errc + StringDecoder.decode("SwUcA18=", "ghodeyuk*8") + errm;
                logger.warn(err);

                // 如果code非0，则直接认为上报失败，不再提取后续内容
                if (errc != 0) {
                    callback.onFail(errc, err);
                    return;
                }
            }

            // serverSeq starts at -1 and only changes when the response carries a value; it is
            // kept in memory only.
            if (!json.isNull(StringDecoder.decode("FA0e", "ghodeyuk*8"))) {
                serverSeq = json.getInt(StringDecoder.decode("FA0e", "ghodeyuk*8"));
            }

            // A present MID is saved and reported with the server's type, which defaults to 0 when
            // absent.
            if (!json.isNull(StringDecoder.decode("CgEL", "ghodeyuk*8"))) {
                storeMidAndNotify(json.getString(StringDecoder.decode("CgEL", "ghodeyuk*8")),
                        json.optInt(StringDecoder.decode("FQ0cARE=", "ghodeyuk*8"), 0), callback);
            }

            // A non-negative interval is persisted; the default of -1 for a missing key leaves the
            // stored value unchanged.
            int timeStampInterval = json.optInt(StringDecoder.decode("CwcMMw==", "ghodeyuk*8"), -1);
            if (timeStampInterval >= 0) {
                PrefsHelper.getInstance(appContext).putInt(StringDecoder.decode("Ew0BSggQEUVLVAsHGCcNHBYAa1YDOgoTFxABDmZXBAkDSgcWGgc=", "ghodeyuk*8"), timeStampInterval);
            }
            // 服务器可能同时下发device mid
            storeMid(json.optString(StringDecoder.decode("CgELOwscAg==", "ghodeyuk*8")),
                    json.optInt(StringDecoder.decode("FQ0cAREmGw5d", "ghodeyuk*8"), 0));
            // Only a full pass clears the failure count; the early returns for HTTP or server
            // errors leave it unchanged.
            resetFailures();
        } catch (Throwable e) {
            // Any exception, whether JSON, I/O or encryption, counts as one failure toward
            // isTooManyFailures and fails the callback with -10030.
            recordFailure();

            e.printStackTrace();
            callback.onFail(-10030, e.toString());
            logger.warn(e.toString());
        } finally {
            if (sender != null) {
                try {
                    sender.close();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 重置失败统计信息
     */
    private void resetFailures() {
        lastFailureTime = 0;
        failCount = 0;
    }

    /**
     * 失败一次，更新失败统计信息
     */
    private void recordFailure() {
        failCount++;
        lastFailureTime = System.currentTimeMillis();
    }

    /**
     * 是否连续发生了多次失败
     */
    private boolean isTooManyFailures() {
        // failCount must exceed 3, which means four failures. With the fourth failure at time t,
        // calls before t + 1,800,000 ms are refused; the first call after that resets the counters
        // and goes through.
        if (failCount > 3) {
            if ((System.currentTimeMillis() - lastFailureTime) < 30 * 60 * 1000) {
                return true;
            }
            resetFailures();
        }
        return false;
    }

    /**
     * 尝试获取Local socket, 用于多进程间的同步
     *
     * @return 是否获取成功
     */
    private boolean tryAcquireLocalSocket() {
        // Creating a LocalServerSocket with this fixed name throws IOException while another
        // holder has it, so success here acts as a cross-process lock until releaseLocalSocket.
        final String sn = StringDecoder.decode("BAcCShEcGwhPVhNGGwECVxgCThYUBwwPSxUaCEE=", "ghodeyuk*8");
        try {
            localServer = new LocalServerSocket(sn);

            logger.info(StringDecoder.decode("CBgKCkUKGghBXRNIAigKGhQHeV0VHgoWNhYWAE9MXQ==", "ghodeyuk*8") + localServer);
            return true;
        } catch (IOException e) {
            logger.warn(StringDecoder.decode("FAcMDwANVSVLVQJS", "ghodeyuk*8") + sn + StringDecoder.decode("RwEcRAwXVR5ZXUk=", "ghodeyuk*8"));
            return false;
        } catch (Throwable t) {
            logger.warn(StringDecoder.decode("FAcCARERHAVNGBAaAAoCWQIDQ1QCSAwWABgBDgp0CAsOCDYcBx1PSjQHDA8ADVs=", "ghodeyuk*8"));
            return false;
        }
    }

    /**
     * 释放Local socket
     */
    private void releaseLocalSocket() {
        if (this.localServer == null) {
            return;
        }
        try {
            // localServer is cleared only after a successful close; if close throws, the field
            // keeps the old socket.
            this.localServer.close();
            logger.debug(StringDecoder.decode("BAQAFwBZBgRJUwIcT0QINRoIS1Q0DR0SAAsmBElTAhxV", "ghodeyuk*8") + this.localServer);
            this.localServer = null;
        } catch (Throwable t) {
            // 关闭失败时忽略
        }
    }

    /**
     * 获取对应类型的加密器：<br/>
     * 类型1使用新生成的密钥<br/>
     * 其它类型使用固定密钥
     *
     * @param type 请求类型
     * @return 加密器
     * @see #fetchMid(int, MidRequest, MidCallback)
     */
    Encryptor getEncryptor(int type) {
        // Type 1 uses keys generated once and sent to the server in the frame header. Every other
        // type shares one encryptor with fixed keys. Both encryptors are created lazily and then
        // reused.
        if (type == 1) {
            if (encryptorPrimary == null) {
                encryptorPrimary = new Encryptor();
                encryptorPrimary.generateKeys();
            }
            return encryptorPrimary;
        } else {
            if (encryptorSecondary == null) {
                encryptorSecondary = new Encryptor();
                encryptorSecondary.setKeys(StringDecoder.decode("DA0WSUpXX08LQB8=", "ghodeyuk*8"), StringDecoder.decode("EQ0MSV5TQCsDHkJA", "ghodeyuk*8"));
            }
            return encryptorSecondary;
        }
    }

    /**
     * 获取mid
     *
     * @param type     请求类型
     * @param request  请求信息
     * @param callback 回调接口
     */
    void fetchMid(int type, MidRequest request, MidCallback callback) {

        // A missing request or callback fails with -10000; when the callback itself is missing,
        // only the error is logged.
        if (request == null || callback == null) {
            if (callback != null) {
                callback.onFail(-10000, StringDecoder.decode("FwkMDwANVVYXGAkdAwhFBQlLQlkJDAMBF1lIVgpWEgQD", "ghodeyuk*8"));
            }
            logger.error(StringDecoder.decode("FwkMDwANVVYXGAkdAwhFBQlLQlkJDAMBF1lIVgpWEgQDRBkFVQhIGFpVTwoQFRk=", "ghodeyuk*8"));
            return;
        }

        // No network fails with -10010 before the lock is attempted.
        if (!Util.isNetworkAvailable(appContext)) {
            callback.onFail(-10010, StringDecoder.decode("CQ0bEwoLHktEVxNIDhIEEBkKSFQCRg==", "ghodeyuk*8"));
            return;
        }

        int retryCount = 0;
        // Makes up to 11 attempts 500 ms apart, about 5 seconds in total. After that, or on
        // interrupt, the method continues without holding the lock.
        while (!tryAcquireLocalSocket()) {
            if (retryCount++ >= 10) {
                break;
            }
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                // 保留中断状态，不再等待
                Thread.currentThread().interrupt();
                break;
            }
        }

        // Type 1 is answered from the resolved local MID and type 3 from MidManager.getMid. A
        // valid value skips the network, and the lock is released on each return.
        if (type == 1) {
            MidEntity entity = MidProvider.getMidEntity(appContext);
            if (Util.isMidValid(entity)) {
                callback.onSuccess(entity);
                releaseLocalSocket();
                return;
            }
        }

        if (type == 3) {
            MidEntity entity = MidManager.getInstance(appContext).getMid();
            if (Util.isMidValid(entity)) {
                callback.onSuccess(entity);
                releaseLocalSocket();
                return;
            }
        }

        // The daily count is checked only when a server request is actually needed, so local
        // answers do not count toward it.
        if (!checkDailyLimit()) {
            callback.onFail(-10040, "daily request limit reached");
            releaseLocalSocket();
            return;
        }

        requestMidFromServer(type, request, callback);
        releaseLocalSocket();
    }

    /**
     * 每个设备允许上报每天上报1000次Mid
     *
     * @return true:可以请求标识
     */
    boolean checkDailyLimit() {
        // The count lives in memory per date string; a new day resets it to -1 so that day's
        // stored value is reloaded.
        final String today = Util.getDateString(0);
        if (!today.equals(countDay)) {
            // 跨天后重新读取当天的次数
            countDay = today;
            dailyRequestCount = -1;
        }

        // The post-increment compares the old value. Starting from -1, the first call compares -1
        // and leaves 0, which triggers the reload below; requests are refused once the old value
        // exceeds 1000.
        if ((dailyRequestCount++) > 1000) {
            logger.error(StringDecoder.decode("FA0BAEUaGh5ETEcEBgkMDVU=", "ghodeyuk*8") + dailyRequestCount);
            return false;
        }

        SharedPreferences preferences = MidNotifier.getInstance(appContext).getPreferences();
        if (preferences == null) {
            return true;
        }

        // There is one preference key per day, so each new day starts from 0 and earlier entries
        // stay as they were.
        final String key = StringDecoder.decode("NC0hIDo1PCZjbDg=", "ghodeyuk*8") + today;
        if (dailyRequestCount == 0) {
            dailyRequestCount = preferences.getInt(key, 0);
        }

        preferences.edit().putInt(key, dailyRequestCount).apply();
        return true;
    }

}
