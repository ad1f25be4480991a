package com.pririvo.postgresql;

public class Utils {
    private final static char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();

    public static String bytesToHex(byte[] bytes, int length, String separator) {
        if (separator == null || separator.isEmpty()) separator = " ";
        int byte_len = 2 + separator.length();
        char[] hexChars = new char[length * byte_len];
        int v;
        for (int j = 0; j < length; j++) {
            v = bytes[j] & 0xFF;
            hexChars[j * byte_len] = HEX_ARRAY[v >>> 4];
            hexChars[j * byte_len + 1] = HEX_ARRAY[v & 0x0F];
            separator.getChars(0, separator.length(), hexChars, j * byte_len + 2);
        }
        return new String(hexChars);
    }

    public static String bytesToHex(byte[] bytes, int length) {
        return bytesToHex(bytes, length, null);
    }
}
