/*
 * Static helpers for the MID library. They check and compare MIDs and entities, and read device
 * identifiers inside catch blocks so that a missing permission or service gives null. They also
 * check network and proxy, format dates, Base64-encode stored values and look up manifest
 * meta-data. They publish and read MID entities in Settings.System, through PrefsHelper, under
 * keys built from a version and a package name.
 */
package com.tencent.mid.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.cm.game.bai.u794;
import com.tencent.mid.api.MidEntity;

import org.apache.http.HttpHost;
import org.json.JSONArray;

import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 公共工具方法
 */
public class Util {

    /**
     * 应用在AndroidManifest.xml的meta-data中给出的MID服务器地址
     */
    private static final String META_HTTP_ADDR = "com.tencent.mid.SERVER_ADDR";

    private static final Charset UTF8 = Charset.forName("UTF-8");
    /**
     * One logger shared by the whole library. It stays silent until setEnabled(true) is called.
     */
    private static final Logger2 logger = new Logger2("MID");

    public static Logger2 getLogger() {
        return logger;
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * Unlike isEmpty, this also rejects a string made only of whitespace.
     */
    public static boolean isStringValid(String s) {
        return s != null && s.trim().length() != 0;
    }

    /**
     * 非空，且不是MidManager.getCurrentMidString的缺省值
     */
    public static boolean isMidValid(String mid) {
        // isEmpty is checked first, so equals is never called on null. The MID is also rejected
        // when it equals the string that u794.֏ returns for these arguments.
        return !isEmpty(mid) && !mid.equals(u794.֏("Vw==", "ghodeyuk*8"));
    }

    public static boolean isMidValid(MidEntity entity) {
        // A null entity counts as invalid, so callers need no separate null check.
        return entity != null && entity.isMidValid();
    }

    /**
     * 两者MID相同，或都为null
     */
    public static boolean equal(MidEntity a, MidEntity b) {
        if (a == null || b == null) {
            // Both null gives true; exactly one null gives false.
            return a == b;
        }
        String mid = a.getMid();
        // The comparison treats null safely. Only the MID is compared; timestamps and device
        // fields are ignored.
        return mid == null ? b.getMid() == null : mid.equals(b.getMid());
    }

    /**
     * 时间戳较大者；null者落选
     */
    public static MidEntity getNewerMidEntity(MidEntity a, MidEntity b) {
        if (a == null) {
            return b;
        }
        if (b == null) {
            return a;
        }
        // On a tie the first argument wins. If both timestamps are 100, a is returned.
        return a.getTimestamps() >= b.getTimestamps() ? a : b;
    }

    public static String getImei(Context ctx) {
        try {
            // getDeviceId throws without phone-state permission. Catching Throwable also covers a
            // missing telephony service, and both cases give null.
            return ((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        } catch (Throwable t) {
            return null;
        }
    }

    public static String getImsi(Context ctx) {
        try {
            return ((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId();
        } catch (Throwable t) {
            return null;
        }
    }

    public static String getWifiMacAddress(Context ctx) {
        try {
            WifiManager wifi = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // A null connection info or a denied permission makes this throw, and the catch turns
            // that into null.
            return wifi.getConnectionInfo().getMacAddress();
        } catch (Throwable t) {
            return null;
        }
    }

    public static boolean checkPermission(Context ctx, String permission) {
        // While handling a call from another process, this also requires that caller to hold the
        // permission.
        return ctx.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isNetworkAvailable(Context ctx) {
        try {
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            // Requires the network to be connected, not just connecting. A failure to get the
            // service counts as offline.
            return info != null && info.isConnected();
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * @param dayOffset 相对今天的天数
     * @return yyyyMMdd
     */
    public static String getDateString(int dayOffset) {
        Calendar calendar = Calendar.getInstance();
        // Adding to DAY_OF_YEAR rolls across month and year ends. The US locale keeps the digits
        // ASCII.
        calendar.add(Calendar.DAY_OF_YEAR, dayOffset);
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(calendar.getTime());
    }

    /**
     * 存储值的可逆编码
     */
    public static String encode(String value) {
        // NO_WRAP keeps the output on one line. Null passes through. The encoding is reversible
        // and gives no secrecy.
        return value == null ? null : Base64.encodeToString(value.getBytes(UTF8), Base64.NO_WRAP);
    }

    public static String decode(String value) {
        // Input that is not valid Base64 makes Base64.decode throw IllegalArgumentException.
        return value == null ? null : new String(Base64.decode(value, Base64.NO_WRAP), UTF8);
    }

    /**
     * @return 系统的HTTP代理，没有时为null
     */
    public static HttpHost getHttpProxy() {
        String host = Proxy.getDefaultHost();
        int port = Proxy.getDefaultPort();
        // Without a system proxy, the port is negative or the host is empty, and either gives
        // null.
        if (isEmpty(host) || port < 0) {
            return null;
        }
        return new HttpHost(host, port);
    }

    /**
     * @return MID服务器地址，取自应用meta-data的META_HTTP_ADDR，没有时为null
     */
    public static String getHttpAddr(Context ctx) {
        return getMetaData(ctx, META_HTTP_ADDR);
    }

    /**
     * @return 应用meta-data中该键的字符串，没有时为null
     */
    static String getMetaData(Context ctx, String key) {
        try {
            // Without GET_META_DATA, metaData would be null.
            ApplicationInfo info = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(),
                    PackageManager.GET_META_DATA);
            Bundle meta = info.metaData;
            // Bundle.getString also gives null when the entry under the key is not a string, such
            // as a numeric meta-data value.
            return meta == null ? null : meta.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * 在设备范围的表中发布本应用的MID实体（新版本）
     */
    public static void insertMid2Provider(Context ctx, String packageName, String value) {
        // For example, package "com.example.app" is written under key "mid.v2.com.example.app".
        PrefsHelper.getInstance(ctx).put(providerKey(packageName, 2), value);
    }

    /**
     * 在设备范围的表中发布本应用的MID实体（旧版本）
     */
    public static void insertMid2OldProvider(Context ctx, String packageName, String value) {
        // This is the same table as insertMid2Provider, but under the "mid.v1." prefix, so the two
        // versions do not overwrite each other.
        PrefsHelper.getInstance(ctx).put(providerKey(packageName, 1), value);
    }

    /**
     * @return 已安装的应用中，该版本条目持有合法MID者：包名到MID实体
     */
    public static Map<String, MidEntity> getMidsByApps(Context ctx, int version) {
        Map<String, MidEntity> mids = new HashMap<String, MidEntity>();
        PrefsHelper prefs = PrefsHelper.getInstance(ctx);
        // There is one settings query for each installed package. Missing, malformed or invalid
        // entries are skipped, because parse returns null or isMidValid rejects them.
        for (PackageInfo pkg : ctx.getPackageManager().getInstalledPackages(0)) {
            MidEntity entity = MidEntity.parse(prefs.get(providerKey(pkg.packageName, version)));
            if (isMidValid(entity)) {
                mids.put(pkg.packageName, entity);
            }
        }
        return mids;
    }

    public static JSONArray queryMids(Context ctx, int version) {
        JSONArray array = new JSONArray();
        for (MidEntity entity : getMidsByApps(ctx, version).values()) {
            // Only the MID strings are kept. Their order follows the HashMap and is unspecified,
            // and two apps holding the same MID give two entries.
            array.put(entity.getMid());
        }
        return array;
    }

    private static String providerKey(String packageName, int version) {
        return "mid.v" + version + "." + packageName;
    }
}
