/*
 * Reads the app's own package name and version code from the package manager; any failure while
 * reading the version code gives 0 instead of an exception.
 */
package cn.uc.paysdk.config.util;

import android.content.Context;

/**
 * 应用版本信息.
 */
public class AppVersion {

    /**
     * @return 应用的versionCode，取不到时为0
     */
    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }
}
