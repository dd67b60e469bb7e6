/*
 * URL-encodes a string as UTF-8, so a space becomes + and non-ASCII characters become %XX byte
 * sequences.
 */
package cn.uc.paysdk.crypto;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 字符串编码器: UTF-8的URL编码.
 */
public class StringEncoder {

    public static String encode(String raw) {
        try {
            return URLEncoder.encode(raw, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported, so this checked exception is rewrapped as unchecked.
            throw new IllegalStateException(e);
        }
    }
}
