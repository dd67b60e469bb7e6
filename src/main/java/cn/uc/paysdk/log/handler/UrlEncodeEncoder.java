/*
 * Encodes non-empty strings with StringEncoder and returns null or empty input unchanged;
 * buildMessage never passes such values here anyway.
 */
package cn.uc.paysdk.log.handler;

import android.text.TextUtils;

import cn.uc.paysdk.log.LogEncoder;
import cn.uc.paysdk.crypto.StringEncoder;

/**
 * 编码器，它使用StringEncoder对非空字符串进行编码
 */
public class UrlEncodeEncoder implements LogEncoder {

    @Override
    public String encode(String raw) {
        return TextUtils.isEmpty(raw) ? raw : StringEncoder.encode(raw);
    }
}
