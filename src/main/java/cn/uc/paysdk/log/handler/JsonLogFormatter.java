/*
 * Builds a JSON object with a string type field and a data field holding backtick-separated
 * key=value pairs. Subclasses supply the leading body and the key under which the action is
 * written.
 */
package cn.uc.paysdk.log.handler;

import android.text.TextUtils;

import cn.uc.paysdk.log.LogEvent;
import cn.uc.paysdk.log.LogFormatter;
import cn.uc.paysdk.log.LogRecord;
import cn.uc.paysdk.log.LogRecord.DeviceInfo;

import org.json.JSONObject;

public abstract class JsonLogFormatter implements LogFormatter {

    private final int type;

    public JsonLogFormatter(int type) {
        this.type = type;
    }

    protected abstract String getKeyName();

    @Override
    public String format(LogRecord record, LogEvent logEvent) {
        JSONObject json = new JSONObject();
        try {
            // Any Throwable while building is printed, and the partly filled object is returned,
            // for example with only the type field.
            json.put("type", "" + type);

            StringBuffer sb = new StringBuffer();
            sb.append(formatBody(logEvent, record.getDeviceInfo()));

            String className = logEvent.getClassName() + "_" + logEvent.getModule();
            if(!TextUtils.isEmpty(className)) {
                sb.append("`").append("class=" + className);
            }

            sb.append("`").append(getKeyName()).append("=").append(logEvent.getAction())
                .append("`").append("detail=");

            String detail = logEvent.getDetail();
            // A null detail leaves the data ending in detail= with nothing after it.
            if (detail == null) detail = "";
            sb.append(detail);
            
            json.put("data", sb.toString());
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    protected abstract String formatBody(LogEvent logEvent, DeviceInfo deviceInfo);

}
