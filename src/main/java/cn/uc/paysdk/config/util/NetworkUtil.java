/*
 * Gives a UUID stored in the app's private SharedPreferences, so later calls return the same
 * value. It also finds the device's first non-loopback IPv4 address.
 */
package cn.uc.paysdk.config.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.UUID;

/**
 * 网络相关标识.
 */
public class NetworkUtil {

    private static final String PREFS_NAME = "cn.uc.paysdk";

    private static final String UUID_KEY = "uuid";

    /**
     * @return 首次调用时生成并保存在应用私有SharedPreferences中的UUID
     */
    public static synchronized String getUuid(Context context) {
        // The method is synchronized, so two first calls in one process cannot each generate and
        // store a different UUID.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String uuid = prefs.getString(UUID_KEY, null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            // commit writes synchronously, so the value is saved before it is returned.
            prefs.edit().putString(UUID_KEY, uuid).commit();
        }
        return uuid;
    }

    /**
     * @return 设备第一个非回环的IPv4地址，没有时为空串
     */
    public static String getIpAddress(Context context) {
        try {
            // Interfaces and addresses are scanned in the order the system lists them, and the
            // first match wins. IPv6 and loopback addresses are skipped.
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            // 取不到时为空串
        }
        // This is also reached when no interface has a non-loopback IPv4 address.
        return "";
    }
}
