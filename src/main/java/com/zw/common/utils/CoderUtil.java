/*
 * Converts between bytes and hex, BCD, GBK and ASCII text for the protocol codec; the BCD readers
 * advance the buffer's reader index, while getHexString does not.
 */
package com.zw.common.utils;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * 编解码工具: 十六进制, BCD, GBK, ASCII
 */
public class CoderUtil {
    private static final Charset GBK = Charset.forName("GBK");

    /**
     * Bytes {0x0A, 0xFF} give "0AFF".
     */
    public static String getHexBytes(byte[] data) {
        return ByteBufUtil.hexDump(data).toUpperCase();
    }

    /**
     * 从读指针开始的 length 个字节的十六进制, 不移动读指针
     */
    public static String getHexString(ByteBuf buf, int length) {
        return ByteBufUtil.hexDump(buf, buf.readerIndex(), length).toUpperCase();
    }

    /**
     * 读取 length 个字节的BCD码
     */
    private static String getBcdString(ByteBuf buf, int length) {
        // Each byte's hex digits are its two BCD digits, so 0x12 0x34 reads as "1234"; it throws
        // if fewer than length bytes are readable.
        byte[] data = new byte[length];
        buf.readBytes(data);
        return ByteBufUtil.hexDump(data);
    }

    /**
     * 读取BCD码并去掉前面的0
     */
    public static String getTrimmedBcdString(ByteBuf buf, int length) {
        // The lookahead keeps the last digit, so "00001234" becomes "1234" and "0000" becomes "0".
        return getBcdString(buf, length).replaceFirst("^0+(?=.)", "");
    }

    /**
     * 读取BCD时间 yyMMddHHmmss
     */
    public static String getBCDDate(ByteBuf buf, int length) {
        return getBcdString(buf, length);
    }

    /**
     * 数字串转BCD码, 奇数位时前补0
     */
    public static byte[] stringToBcd(String value) {
        // "123" is padded to "0123" and encodes as {0x01, 0x23}.
        String digits = value.length() % 2 == 0 ? value : "0" + value;
        return ByteBufUtil.decodeHexDump(digits);
    }

    /**
     * ASCII 编码, 不足 length 时前补 0x00, 超出时取后 length 个字节
     */
    public static byte[] asciiPreBytesByLen(String value, int length) {
        byte[] data = value == null ? new byte[0] : value.getBytes(StandardCharsets.US_ASCII);
        byte[] result = new byte[length];
        int copy = Math.min(length, data.length);
        // Right-aligned copy: "AB" with length 4 gives {0, 0, 'A', 'B'} and "ABCDEF" gives "CDEF";
        // null gives all zeros.
        System.arraycopy(data, data.length - copy, result, length - copy, copy);
        return result;
    }

    public static byte[] GBKStringToBytes(String value) {
        return value == null ? new byte[0] : value.getBytes(GBK);
    }
}
