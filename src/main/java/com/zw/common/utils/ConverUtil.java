package com.zw.common.utils;

public class ConverUtil {
    /**
     * 取 value 的第 bit 位(0 或 1)
     */
    public static int binaryLongWithOne(long value, int bit) {
        return (int) ((value >> bit) & 1);
    }
}
