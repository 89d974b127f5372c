package com.dsi.ant.utils;

/**
 * Reads and writes little-endian numbers in byte arrays, the byte order of ANT messages.
 */
public class BitManipulation
{
    public static int UnsignedNumFrom2LeBytes(byte[] data, int offset)
    {
        return (data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8);
    }

    public static int SignedNumFrom2LeBytes(byte[] data, int offset)
    {
        return (short) UnsignedNumFrom2LeBytes(data, offset);
    }

    /**
     * Returned as a long so values of 2^31 and above stay positive.
     */
    public static long UnsignedNumFrom4LeBytes(byte[] data, int offset)
    {
        return (UnsignedNumFrom2LeBytes(data, offset) & 0xFFFFL)
                | ((UnsignedNumFrom2LeBytes(data, offset + 2) & 0xFFFFL) << 16);
    }

    public static void PutUnsignedNumIn1LeBytes(byte[] data, int offset, int value)
    {
        data[offset] = (byte) value;
    }

    public static void PutUnsignedNumIn2LeBytes(byte[] data, int offset, int value)
    {
        data[offset] = (byte) value;
        data[offset + 1] = (byte) (value >> 8);
    }

    public static void PutUnsignedNumIn4LeBytes(byte[] data, int offset, long value)
    {
        PutUnsignedNumIn2LeBytes(data, offset, (int) value);
        PutUnsignedNumIn2LeBytes(data, offset + 2, (int) (value >> 16));
    }
}
