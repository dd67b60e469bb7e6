/*
 * Returns the SIM serial number through DeviceInfo's telephony helper; a null result or a missing
 * permission gives an empty string.
 */
package cn.uc.paysdk.config.util;

import android.content.Context;

/**
 * SIM卡信息.
 */
public class SimInfo {

    /**
     * @return SIM卡序列号，取不到时为空串
     */
    public static String getSimSerial(Context context) {
        try {
            return DeviceInfo.orEmpty(DeviceInfo.telephony(context).getSimSerialNumber());
        } catch (SecurityException e) {
            return "";
        }
    }
}
