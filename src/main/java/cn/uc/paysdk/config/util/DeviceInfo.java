/*
 * Reads device identifiers from system settings, telephony and Wi-Fi, and orEmpty turns each null
 * result into an empty string. The telephony and orEmpty helpers are package-visible and SimInfo
 * uses them as well.
 */
package cn.uc.paysdk.config.util;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/**
 * 设备标识. 取不到的值(无权限、无SIM卡、无Wi-Fi)为空串.
 */
public class DeviceInfo {

    public static String getDeviceId(Context context) {
        return orEmpty(Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID));
    }

    public static String getImei(Context context) {
        try {
            // Reading the device id needs a phone permission; without it the call throws
            // SecurityException, which becomes an empty string.
            return orEmpty(telephony(context).getDeviceId());
        } catch (SecurityException e) {
            return "";
        }
    }

    public static String getMacAddress(Context context) {
        try {
            WifiManager wifi = (WifiManager) context.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            return orEmpty(wifi.getConnectionInfo().getMacAddress());
        } catch (RuntimeException e) {
            // Catching RuntimeException covers a denied permission and also a missing Wi-Fi
            // service or connection info.
            return "";
        }
    }

    public static String getNetworkOperator(Context context) {
        return orEmpty(telephony(context).getNetworkOperator());
    }

    static TelephonyManager telephony(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    static String orEmpty(String value) {
        return value == null ? "" : value;
    }
}
