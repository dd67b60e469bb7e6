/*
 * Reads the channel value from the app's manifest meta-data under the key channel. It gives an
 * empty string when the value is absent, when the app has no meta-data, or when the package cannot
 * be found.
 */
package cn.uc.paysdk.config.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * 应用的渠道标识，来自application的meta-data "channel".
 */
public class ChannelInfo {

    private static final String CHANNEL_KEY = "channel";

    /**
     * @return 渠道标识，没有时为空串
     */
    public static String read(Context context) {
        try {
            Bundle metaData = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            Object channel = metaData == null ? null : metaData.get(CHANNEL_KEY);
            // metaData.get returns an Object, so toString also covers a numeric value stored in
            // the manifest.
            return channel == null ? "" : channel.toString();
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
