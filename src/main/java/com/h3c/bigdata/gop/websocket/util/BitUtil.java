/*
 * A bit-mask test helper: a zero mask always passes, and 0b1011 with mask 0b0011 gives true.
 */
package com.h3c.bigdata.gop.websocket.util;

/**
 * 位运算工具类
 */
public final class BitUtil {

    private BitUtil() {
    }

    /**
     * True when every bit of the mask is set in the value.
     */
    public static boolean bitEquals(long value, long mask) {
        return (value & mask) == mask;
    }
}
