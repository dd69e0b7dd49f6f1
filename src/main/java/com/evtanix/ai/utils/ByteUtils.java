package com.evtanix.ai.utils;

import java.util.Arrays;

/**
 * Byte helpers for the frame header: bytes 4–7 hold the big-endian total length.
 */
public class ByteUtils {

    /**
     * Writes value into bytes 4–7 of message, big-endian, and returns the same array.
     */
    public static byte[] intToByteArrays(int value, byte[] message) {
        message[4] = (byte) (value >>> 24);
        message[5] = (byte) (value >>> 16);
        message[6] = (byte) (value >>> 8);
        message[7] = (byte) value;
        return message;
    }

    /**
     * Reads the 4 bytes at offset as a big-endian int.
     */
    public static int bytesToInt(byte[] src, int offset) {
        return ((src[offset] & 0xFF) << 24)
                | ((src[offset + 1] & 0xFF) << 16)
                | ((src[offset + 2] & 0xFF) << 8)
                | (src[offset + 3] & 0xFF);
    }

    /**
     * Returns a copy of data from start to its end.
     */
    public static byte[] getByteArray(int start, byte[] data) {
        return Arrays.copyOfRange(data, start, data.length);
    }
}
