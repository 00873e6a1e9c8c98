/*
 * Byte helpers: upper-case hex text of an array, and the text of a zero-padded field.
 */
package com.quareZo.BLE;

import java.nio.charset.StandardCharsets;

public class Utils {

    public static String bytesToHexString(byte[] src) {
        // A null array gives null back.
        if (src == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        for (byte b : src) {
            // The 0xFF mask turns a negative byte into two digits, so -1 gives "FF".
            builder.append(String.format("%02X", b & 0xFF));
        }
        return builder.toString();
    }

    // Text of a fixed-size field, up to its zero padding
    public static String trimZero(byte[] src) {
        int len = 0;
        // An array with no zero byte is decoded whole.
        while (len < src.length && src[len] != 0) {
            len++;
        }
        return new String(src, 0, len, StandardCharsets.UTF_8);
    }
}
