/*
 * Answers whether the device has a connected network and, for mobile networks only, which system
 * HTTP proxy to use. isProxyEnabled and getProxyHttpHost both build on getActiveNetwork and the
 * system default proxy settings.
 */
package cn.uc.paysdk.config.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;

import org.apache.http.HttpHost;

/**
 * 网络通道信息: 网络是否可用，以及系统HTTP代理.
 */
public class ChannelInfo {

    /**
     * @return 当前网络，没有时为null
     */
    public static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo gives null when there is no default network, which the methods here
        // treat as no network.
        return connectivity.getActiveNetworkInfo();
    }

    /**
     * @return 当前网络是否已连接
     */
    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo networkInfo = getActiveNetwork(context);
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * @return 系统HTTP代理主机，没有时为null
     */
    public static String getProxyHost(Context context) {
        return Proxy.getDefaultHost();
    }

    /**
     * @return 系统HTTP代理端口，没有时为-1
     */
    public static int getProxyPort(Context context) {
        return Proxy.getDefaultPort();
    }

    /**
     * @return 设置了代理主机且当前为移动网络
     */
    public static boolean isProxyEnabled(Context context) {
        NetworkInfo networkInfo = getActiveNetwork(context);
        // A proxy counts only on a mobile connection: with a proxy host set but on Wi-Fi, or with
        // no network at all, this is false.
        return getProxyHost(context) != null && networkInfo != null
                && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /**
     * @return 代理启用时的代理主机，否则为null
     */
    public static HttpHost getProxyHttpHost(Context context) {
        if (!isProxyEnabled(context)) {
            return null;
        }
        // Example: on a mobile network with a default proxy host and port 80, this gives an
        // HttpHost for that host and port 80.
        return new HttpHost(getProxyHost(context), getProxyPort(context));
    }
}
