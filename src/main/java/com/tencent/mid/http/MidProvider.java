/*
 * Public entry points for getting a MID. Local lookups go through MidManager, while requestMid,
 * fetchMid and getOrRequestMid hand remote work to a MidSyncTask run on TaskExecutor with a type
 * of 1 or 2. When a valid local entity exists, fetchMid answers at once and still starts a type-2
 * task, so its callback can fire twice; without one it starts a type-1 task. getOrRequestMid never
 * waits: it returns whatever is stored now and refreshes in the background.
 */
package com.tencent.mid.http;

import android.content.Context;

import com.cm.game.bai.StringDecoder;
import com.tencent.mid.api.MidCallback;
import com.tencent.mid.api.MidEntity;
import com.tencent.mid.storage.MidManager;
import com.tencent.mid.util.Logger2;
import com.tencent.mid.util.Util;

/**
 * <p>
 * 本类是MID标识提供/获取类，其封装了MID的获取接口，调用者必须显示的指定获取标识的回调接口。<br>
 * 根据本地MID情况，可能无需向服务器请求标识，结果都通过MidCallback返回。<br>
 * <p>
 * 另外，MidProvider提供了应用接口，调用者可以通过类方法获取MID，或验证MID是否有效。
 * </p>
 */
public class MidProvider {

    private static Logger2 logger = Util.getLogger();

    /**
     * 返回MID实体
     *
     * @param ctx 应用的Context
     * @return MID实体
     */
    public static MidEntity getMidEntity(Context ctx) {
        // Delegates entirely to MidManager.resolveMid; the result may be null, which the callers
        // in this class check.
        return MidManager.getInstance(ctx).resolveMid();
    }

    /**
     * 获取MID的回调函数<br>
     * 异步远程请求MID
     * <p>
     * 失败时的返回码：<br>
     * -10000：参数错误<br>
     * -10010：无网络<br>
     * -10030：请求过程中发生异常<br>
     * -10040：当天请求次数超过上限<br>
     * -10050：连续失败次数过多<br>
     *
     * @param ctx      应用的Context
     * @param callback 获取标识结果回调
     */
    public static void requestMid(final Context ctx, MidCallback callback) {

        logger.debug(StringDecoder.decode("FQ0eEQAKASZDXEtIDAUJFRcKSVNa", "ghodeyuk*8") + callback);
        final MidCallback cb = callback;
        // Wraps the caller's callback. A result may arrive as an entity or as its string form; it
        // is turned into a string, parsed with MidEntity.parse, and the caller receives only the
        // MID string. A null result is dropped without calling the caller at all.
        callback = new MidCallback() {
            public void onSuccess(Object data) {
                if (data != null) {
                    MidEntity entity = MidEntity.parse(data.toString());
                    logger.info(StringDecoder.decode("FB0MBwAKBkteV0cPChBFFBwPEA==", "ghodeyuk*8") + entity.getMid());
                    cb.onSuccess(entity.getMid());
                }
            }

            public void onFail(int code, String message) {
                logger.error(StringDecoder.decode("AQkGCAAdVR9FGAANG0QIEBFHCl0VGgAWBhYRDhA=", "ghodeyuk*8") + code + StringDecoder.decode("R0QCFwJD", "ghodeyuk*8")
                        + message);
                cb.onFail(code, message);
            }
        };

        fetchMid(ctx, callback);
    }

    /**
     * 允许日志打印<br/>
     * 前提：Context已经可以取到
     *
     * @param isEnabled 设定是否允许日志输出
     */
    public static void setLogEnabled(boolean isEnabled) {
        Util.getLogger().setEnabled(isEnabled);
    }

    /**
     * @return 是否允许日志输出
     */
    public static boolean isLogEnabled() {
        return Util.getLogger().isEnabled();
    }

    /**
     * 验证给定的MID是否合法
     *
     * @param mid 传入待验证的MID字符串
     * @return 传入的MID字符串如是正确的MID返回为true，否则为false
     */
    public static boolean isValidMid(String mid) {
        return Util.isMidValid(mid);
    }

    /**
     * 获得MID标识，必要时在子线程中获取
     *
     * @param ctx 应用的Context
     * @return 当前MID字符串
     */
    public static String getOrRequestMid(Context ctx) {
        if (ctx == null) {
            logger.error(StringDecoder.decode("BAcBEAABAVYXVhIEA0QMF1UMT0wqAQtMTA==", "ghodeyuk*8"));
            return null;
        }

        // This value is returned even when it is invalid or null.
        String mid = MidManager.getInstance(ctx).getCurrentMidString();
        if (!Util.isMidValid(mid)) {
            //MID为空或无效时，应该重新获取MID
            MidCallback callback = new MidCallback() {
                public void onSuccess(Object data) {
                    if (data != null) {
                        MidEntity entity = MidEntity.parse(data.toString());
                        logger.info(StringDecoder.decode("FB0MBwAKBkteV0cPChBFFBwPEA==", "ghodeyuk*8") + entity.getMid());
                    }
                }

                public void onFail(int code, String message) {
                    logger.error(StringDecoder.decode("AQkGCAAdVR9FGAANG0QIEBFHCl0VGgAWBhYRDhA=", "ghodeyuk*8") + code + StringDecoder.decode("R0QCFwJD", "ghodeyuk*8")
                            + message);
                }
            };
            // The task's result only reaches the logging callback above, so the value returned
            // below is still the one read before the refresh.
            logger.info(StringDecoder.decode("AA0bKQwdVUYUGBUNHhEACgFLRF0QSAINAVkQBV5RExFB", "ghodeyuk*8"));
            TaskExecutor.getInstance().execute(new MidSyncTask(ctx, 1, callback));
        }
        return mid;
    }

    /**
     * 同步获取标识：如果有MID，则同步返回缓存值；否则，由于不能阻塞主线程，尝试重新获取。<br/>
     * **委托类MidSyncTask的回调函数，内部一直持有本回调
     *
     * @param ctx      应用的Context
     * @param callback 获取标识回调
     */
    public static void fetchMid(Context ctx, MidCallback callback) {
        // 1.检查是否允许请求
        if (!canRequestMid(ctx, callback)) {
            return;
        }

        // 2.看本地是否已经有MID缓存，有就直接返回，并在后台请求。
        MidEntity entity = MidProvider.getMidEntity(ctx);
        // The caller is answered immediately with the cached entity's string. A type-2 task is
        // still queued with the same callback, so onSuccess can run a second time later.
        if (entity != null && entity.isMidValid()) {
            logger.debug(StringDecoder.decode("FQ0eEQAKASZDXCIGGw0RAFVGFBgADRtECRYWCkYYCgELRAAXAQJeQV0=", "ghodeyuk*8") + entity.toString());
            callback.onSuccess(entity.toString());
            TaskExecutor.getInstance().execute(new MidSyncTask(ctx, 2, callback));
            return;
        }

        // 3.异步获取MID
        logger.debug(StringDecoder.decode("FQ0eEQAKASZDXCIGGw0RAFVGFBgVDR4RAAoBS0RdEEgCDQFZEAVeURMRQQ==", "ghodeyuk*8"));
        // With no valid local entity, a type-1 task fetches one asynchronously and reports through
        // callback.
        TaskExecutor.getInstance().execute(new MidSyncTask(ctx, 1, callback));
    }

    /**
     * 获取内存中的缓存MID值
     *
     * @param ctx 应用的Context
     * @return 缓存MID字符串
     */
    public static String getCachedMid(Context ctx) {
        if (ctx == null) {
            logger.error(StringDecoder.decode("BAcBEAABAVYXVhIEA0QMF1UMT0wqAQtMTA==", "ghodeyuk*8"));
            return null;
        }
        // Reads what MidManager currently holds without any network request; unlike
        // getOrRequestMid, no refresh is started.
        return MidManager.getInstance(ctx).getCurrentMidString();
    }

    private static boolean canRequestMid(Context ctx, MidCallback callback) {
        return true;
    }
}
