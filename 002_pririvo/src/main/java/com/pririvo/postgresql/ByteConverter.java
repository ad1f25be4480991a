/*
 * Static helpers that read and write 2- and 4-byte big-endian integers at an offset in an array. A
 * further reader decodes a signed value from a whole array.
 */
package com.pririvo.postgresql;

/**
 * Big-endian integers as the PostgreSQL protocol sends them.
 */
public class ByteConverter {

    public static int int4(byte[] bytes, int idx) {
        // Masking each byte with 255 stops sign extension, so bytes 00 00 01 02 give 258.
        return ((bytes[idx] & 255) << 24) | ((bytes[idx + 1] & 255) << 16) | ((bytes[idx + 2] & 255) << 8) | (bytes[idx + 3] & 255);
    }

    public static short int2(byte[] bytes, int idx) {
        return (short) (((bytes[idx] & 255) << 8) | (bytes[idx + 1] & 255));
    }

    public static void int4(byte[] target, int idx, int value) {
        target[idx] = (byte) (value >>> 24);
        target[idx + 1] = (byte) (value >>> 16);
        target[idx + 2] = (byte) (value >>> 8);
        target[idx + 3] = (byte) value;
    }

    /**
     * Only the low 16 bits of value are written: 0x12345 becomes bytes 23 45.
     */
    public static void int2(byte[] target, int idx, int value) {
        target[idx] = (byte) (value >>> 8);
        target[idx + 1] = (byte) value;
    }

    /**
     * Reads a signed big-endian integer of any length up to 4 bytes.
     */
    public static int bytesToInt(byte[] bytes) {
        // Starting from the sign-extended first byte keeps the result signed: FF 00 gives -256. An
        // empty array throws, and with more than 4 bytes only the last 4 remain.
        int value = bytes[0];
        for (int i = 1; i < bytes.length; i++) {
            value = (value << 8) | (bytes[i] & 255);
        }
        return value;
    }
}
