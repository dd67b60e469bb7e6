/*
 * Returns the first signature of the app's own package as a character string. It gives an empty
 * string when the package reports no signatures or cannot be found.
 */
package cn.uc.paysdk.config.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

/**
 * 应用包信息.
 */
public class PackageInfoUtil {

    /**
     * @return 应用的第一个签名，没有时为空串
     */
    public static String getSignature(Context context) {
        try {
            Signature[] signatures = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            if (signatures == null || signatures.length == 0) {
                return "";
            }
            // toCharsString gives the signature bytes as hex text; any later signatures are
            // ignored.
            return signatures[0].toCharsString();
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
