/*
 * Returns the type name of the active network through ChannelInfo.getActiveNetwork, or an empty
 * string when no network is active.
 */
package cn.uc.paysdk.config.util;

import android.content.Context;
import android.net.NetworkInfo;

import cn.uc.paysdk.config.network.ChannelInfo;

/**
 * 应用运行环境信息.
 */
public class AppUtil {

    /**
     * @return 当前网络的类型名(WIFI, MOBILE)，没有网络时为空串
     */
    public static String getNetworkType(Context context) {
        NetworkInfo networkInfo = ChannelInfo.getActiveNetwork(context);
        return networkInfo == null ? "" : networkInfo.getTypeName();
    }
}
