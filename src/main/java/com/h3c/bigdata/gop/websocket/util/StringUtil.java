/*
 * String checks. trim strips only characters up to U+0020, so a text made of other Unicode spaces
 * is not blank.
 */
package com.h3c.bigdata.gop.websocket.util;

/**
 * 字符串工具类
 */
public final class StringUtil {

    private StringUtil() {
    }

    /**
     * null, empty or only white space is blank.
     */
    public static boolean isBlank(String str) {
        return str == null || str.trim().isEmpty();
    }

    public static boolean isNotBlank(String str) {
        return !isBlank(str);
    }
}
