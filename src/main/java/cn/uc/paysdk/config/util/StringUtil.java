/*
 * Treats null and the empty string alike as empty; whitespace counts as content.
 */
package cn.uc.paysdk.config.util;

/**
 * 字符串工具.
 */
public class StringUtil {

    /**
     * @return 为null或空串时返回true
     */
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }
}
