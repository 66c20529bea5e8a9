/*
 * Left-pads SIM numbers and takes fixed-width tails of strings.
 */
package com.zw.common.utils;

import org.apache.commons.lang3.StringUtils;

public class StringUtil {
    /**
     * SIM卡号前补0: 2019协议20位, 其他12位
     */
    public static String getSimcard(String number, boolean is2019) {
        return StringUtils.leftPad(number, is2019 ? 20 : 12, '0');
    }

    /**
     * 取最后 length 位, 不足时前补0
     */
    public static String substringLast(String value, int length) {
        // "ABCDEF" with 4 gives "CDEF" and "12" gives "0012"; null stays null.
        return StringUtils.leftPad(StringUtils.right(value, length), length, '0');
    }
}
