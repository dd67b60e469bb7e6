/*
 * Formats activity events as type 2 JSON entries whose data field opens with app and device
 * details taken from the record's DeviceInfo. JsonLogFormatter.format calls formatBody first, then
 * appends the class, the acts=action pair and the detail, giving data like
 * ct=...`biz_id=...`...`apn=...`class=...`acts=...`detail=....
 */
package cn.uc.paysdk.log.handler;

import cn.uc.paysdk.log.LogEvent;
import cn.uc.paysdk.log.LogRecord.DeviceInfo;
import cn.uc.paysdk.config.util.AppUtil;
import cn.uc.paysdk.config.util.AppVersion;

public class ActsLogFormatter extends JsonLogFormatter {

    public ActsLogFormatter() {
        // Type 2 is written as the string "2" in the JSON type field.
        super(2);
    }

    @Override
    protected String getKeyName() {
        return "acts";
    }

    @Override
    public String formatBody(LogEvent logEvent, DeviceInfo deviceInfo) {
        StringBuffer sbAllData = new StringBuffer();
        // Pairs are key=value joined by backticks, and string concatenation prints any null getter
        // result as the text null. The apn pair carries the network type in parentheses, for
        // example apn=A(B).
        sbAllData.append("ct=" + logEvent.getTime())
                .append("`").append("biz_id=" + deviceInfo.getBizId())
                .append("`").append("userid=" + deviceInfo.getUserId())
                .append("`").append("gameid=" + deviceInfo.getGameId())
                .append("`").append("gamesdkver=" + deviceInfo.getGameSdkVer())
                .append("`").append("pkgname=" + AppVersion.getPackageName(deviceInfo.getContext()))
                .append("`").append("chid=" + deviceInfo.getChannelId())
                .append("`").append("sdkver=" + deviceInfo.getSdkVersion())
                .append("`").append("imei=" + deviceInfo.getImei())
                .append("`").append("mac=" + deviceInfo.getMac())
                .append("`").append("model=" + deviceInfo.getModel())
                .append("`").append("os=" + deviceInfo.getOs())
                .append("`").append("osver=" + deviceInfo.getOsVersion())
                .append("`").append("phone=" + deviceInfo.getPhone())
                .append("`").append("imsi=" + deviceInfo.getImsi())
                .append("`").append("simoper=" + deviceInfo.getSimOperator())
                .append("`").append("apn=" + deviceInfo.getApn() + "(" + AppUtil.getNetworkType(deviceInfo.getContext()) + ")");

        return sbAllData.toString();
    }
}
