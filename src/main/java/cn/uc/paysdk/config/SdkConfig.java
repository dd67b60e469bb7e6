/*
 * Keeps SDK-wide state in public static fields, which init fills from a configuration Bundle and
 * from device, network and package lookups. Other code reads these fields directly, so init must
 * run before anything uses appContext, the device identifiers or the RSA key strings. init returns
 * null on success and an SDKError when the key pair cannot be loaded. quietLog gates the debug log
 * lines.
 */
package cn.uc.paysdk.config;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import cn.uc.paysdk.config.util.AppVersion;
import cn.uc.paysdk.config.util.ChannelInfo;
import cn.uc.paysdk.config.util.DeviceInfo;
import cn.uc.paysdk.config.util.HashUtil;
import cn.uc.paysdk.config.util.NetworkUtil;
import cn.uc.paysdk.config.util.PackageInfoUtil;
import cn.uc.paysdk.config.util.SecureKeyLoader;
import cn.uc.paysdk.config.util.SimInfo;
import cn.uc.paysdk.face.commons.SDKError;

/**
 * SDK基础变量.
 */
public class SdkConfig {

    /**
     * Log tag.
     */
    private static final String LOG_TAG = "CommonVars";

    public static final String SDK_VERSION = "3.5.0";

    public static final String PLATFORM_CODE = "JY";

    /**
     * 静默log.
     */
    public static boolean quietLog = true;

    public static String sdkVersion = SDK_VERSION;

    public static String gameSdkVer = "";

    public static String bizId = PLATFORM_CODE;

    /**
     * App's context, set when uc paysdk initialize.
     */
    public static Context appContext = null;

    /** 是否调试模式. default:false */
    public static boolean debugMode = false;

    public static String osName = "Android";

    public static String ipAddress = "";

    public static String channelId = "";

    public static String deviceId;

    public static String imei;

    public static String macAddress;

    public static String uuid;

    public static String signatureMd5;

    /** version code */
    public static String versionCode;

    /** SIM卡网络类型 */
    public static String networkOperator;

    public static String channelInfo;

    public static String simSerial;

    public static String rsaPrivateKey = "";

    public static String rsaPublicKey = "";

    public static String packageName = "";

    public static String gameId = "";

    public static String userId = "";

    /**
     * Sets appContext first because every device lookup below reads it, and configs must not be
     * null. Fields are overwritten in place, so a second call replaces the earlier values. Returns
     * null when the keys load, otherwise an SDKError with code 0.
     */
    public static SDKError init(Context context, Bundle configs) {
        /* 变量赋值 */
        appContext = context;

        /* 获取配置信息 */
        debugMode = configs.getBoolean("debug_mode", false);

        /*
         * 开始初始化设备信息
         */
        if (!quietLog) {
            Log.d(LOG_TAG, "开始初始化设备信息...");
        }

        // Bundle.getString without a default yields null for missing keys, so these fields can
        // become null even though they start as empty strings.
        gameSdkVer = configs.getString("game_sdk_ver");
        channelId = configs.getString("channel_id");
        gameId = configs.getString("game_id");
        userId = configs.getString("user_id");
        // Falls back to PLATFORM_CODE when biz_id is absent; an empty Bundle gives bizId "JY".
        bizId = configs.getString("biz_id", PLATFORM_CODE);
        packageName = configs.getString("original_packname");
        // An absent or empty original_packname falls back to the running app's own package name.
        if (TextUtils.isEmpty(packageName)) {
            packageName = appContext.getPackageName();
        }
        deviceId = DeviceInfo.getDeviceId(appContext);
        imei = DeviceInfo.getImei(appContext);
        macAddress = DeviceInfo.getMacAddress(appContext);
        uuid = NetworkUtil.getUuid(appContext);
        // Stores the MD5 digest of the app's package signature, as returned by the helpers.
        signatureMd5 = HashUtil.md5(PackageInfoUtil.getSignature(appContext));
        networkOperator = DeviceInfo.getNetworkOperator(appContext);
        channelInfo = ChannelInfo.read(appContext);
        ipAddress = NetworkUtil.getIpAddress(appContext);
        // The numeric version code is kept as a decimal string, so 35 becomes "35".
        versionCode = Integer.toString(AppVersion.getVersionCode(appContext));
        simSerial = SimInfo.getSimSerial(appContext);
        try {
            // SecureKeyLoader reports each key through this callback, which writes the static key
            // fields; a key that is never reported keeps its previous value. A false result and
            // any thrown exception both end init with the same error, so the final log line is
            // skipped.
            boolean loaded = SecureKeyLoader.load(appContext, new SecureKeyLoader.Callback() {
                @Override
                public void onPublicKey(String publicKey) {
                    rsaPublicKey = publicKey;
                }

                @Override
                public void onPrivateKey(String privateKey) {
                    rsaPrivateKey = privateKey;
                }
            });
            if (!loaded) {
                return new SDKError("加载密钥失败!", 0);
            }
        } catch (Exception e) {
            return new SDKError("加载密钥失败!", 0);
        }

        if (!quietLog) {
            Log.d(LOG_TAG, "设备信息初始化完毕.");
        }

        // null signals success; callers test for a non-null SDKError.
        return null;
    }

}
