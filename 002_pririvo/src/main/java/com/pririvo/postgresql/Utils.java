/*
 * Formats bytes as uppercase hex pairs, each pair followed by a separator, for diagnostic output.
 */
package com.pririvo.postgresql;

public class Utils {
    private final static char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();

    public static String bytesToHex(byte[] bytes, int length, String separator) {
        // A null or empty separator falls back to one space. Every byte, the last included, is
        // followed by it: {0x1F, 0xA0} with length 2 gives "1F A0 ".
        if (separator == null || separator.isEmpty()) separator = " ";
        int charsPerByte = 2 + separator.length();
        char[] hexChars = new char[length * charsPerByte];
        int v;
        // length must not exceed bytes.length.
        for (int j = 0; j < length; j++) {
            v = bytes[j] & 0xFF;
            hexChars[j * charsPerByte] = HEX_ARRAY[v >>> 4];
            hexChars[j * charsPerByte + 1] = HEX_ARRAY[v & 0x0F];
            separator.getChars(0, separator.length(), hexChars, j * charsPerByte + 2);
        }
        return new String(hexChars);
    }

    public static String bytesToHex(byte[] bytes, int length) {
        return bytesToHex(bytes, length, null);
    }
}
