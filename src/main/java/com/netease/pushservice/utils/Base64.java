/*
 * Wraps Android's Base64 with NO_WRAP, so encoded text has no line breaks, and decoding reports
 * malformed input as null instead of throwing.
 */
package com.netease.pushservice.utils;

/**
 * Base64编码，用于本地.dat文件的格式.
 */
public class Base64 {

    public static String encode(byte[] data) {
        return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
    }

    /**
     * @return 解码后的字节，无法解码时返回null
     */
    public static byte[] decode(String str) {
        try {
            return android.util.Base64.decode(str, android.util.Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
