/*
 * Formats warning and error events as type 1 JSON entries. The data string starts with the level
 * name, the event code, the time and device details, mixing DeviceInfo values with fields read
 * straight from android.os.Build. JsonLogFormatter.format then appends the class, msg=action and
 * the detail after this body.
 */
package cn.uc.paysdk.log.handler;

import cn.uc.paysdk.log.LogEvent;
import cn.uc.paysdk.log.LogRecord.DeviceInfo;
import cn.uc.paysdk.config.util.AppUtil;

public class ErrorLogFormatter extends JsonLogFormatter {

    public ErrorLogFormatter() {
        super(1);
    }

    /**
     * Maps level 3 to warning and level 4 to error. Any other level stays visible as unknown
     * followed by its number, so level 2 gives unknown2.
     */
    static String levelName(int level) {
        String msg;
        if (level == 3) {
            msg = "warning";
        } else if (level == 4) {
            msg = "error";
        } else {
            msg = "unknown" + level;
        }
        return msg;
    }

    @Override
    protected String getKeyName() {
        // The parent writes the action under this key, as msg=<action>.
        return "msg";
    }

    @Override
    public String formatBody(LogEvent logEvent,  DeviceInfo deviceInfo) {
        StringBuffer sbAllData = new StringBuffer();
        // The level name goes under the errcode key and the event code under code. Pairs are
        // joined by backticks, and null values print as null.
        sbAllData.append("errcode=" + levelName(logEvent.getLevel()))
                .append("`").append("code=" + logEvent.getCode())
                .append("`").append("errtime=" + logEvent.getTime())
                .append("`").append("model=" + deviceInfo.getModel())
                .append("`").append("os=" + deviceInfo.getOs())
                .append("`").append("osver=" + deviceInfo.getOsVersion())
                .append("`").append("sdkver=" + deviceInfo.getSdkVersion())
                .append("`").append("devname=" + android.os.Build.DEVICE)
                .append("`").append("prdname=" + android.os.Build.PRODUCT)
                .append("`").append("display=" + android.os.Build.DISPLAY)
                .append("`").append("brand=" + android.os.Build.BRAND)
                .append("`").append("gameid=" + deviceInfo.getGameId())
                .append("`").append("gamesdkver=" + deviceInfo.getGameSdkVer())
                .append("`").append("imei=" + deviceInfo.getImei())
                .append("`").append("apn=" + deviceInfo.getApn() + "(" + AppUtil.getNetworkType(deviceInfo.getContext()) + ")")
                .append("`").append("imsi=" + deviceInfo.getImsi())
                .append("`").append("simoper=" + deviceInfo.getSimOperator());

        return sbAllData.toString();
    }
}
