/*
 * Joins a map into a form body in the map's iteration order, URL-encoding each key and value. For
 * example, {a: "x y", b: null} gives a=x+y&b=.
 */
package cn.uc.paysdk.config.util;

import cn.uc.paysdk.crypto.StringEncoder;

import java.util.Map;

/**
 * 表单编码: k=v&amp;k2=v2，UTF-8的URL编码，null值编码为空串.
 */
public class FormEncoder {

    public static String encode(Map<String, String> params) {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // The separator goes before every pair but the first, so no leading or trailing &
            // appears.
            if (form.length() > 0) {
                form.append('&');
            }
            String value = entry.getValue() == null ? "" : entry.getValue();
            form.append(StringEncoder.encode(entry.getKey())).append('=')
                    .append(StringEncoder.encode(value));
        }
        return form.toString();
    }
}
