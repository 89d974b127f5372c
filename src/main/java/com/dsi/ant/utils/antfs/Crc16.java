package com.dsi.ant.utils.antfs;

/**
 * The CRC-16 of ANT-FS and FIT: polynomial 0x8005, reflected (0xA001), least significant bit
 * first.
 */
public class Crc16
{
    private final int mSeed;
    private int mCrc;

    public Crc16()
    {
        this((short) 0);
    }

    /**
     * @param seed CRC of the data before the bytes given to update, as carried in ANT-FS commands
     */
    public Crc16(short seed)
    {
        mSeed = seed & 0xFFFF;
        mCrc = mSeed;
    }

    public void update(byte[] data, int offset, int length)
    {
        for (int i = offset; i < offset + length; i++)
        {
            mCrc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++)
            {
                mCrc = ((mCrc & 1) != 0) ? ((mCrc >>> 1) ^ 0xA001) : (mCrc >>> 1);
            }
        }
    }

    /**
     * @return The CRC, 0 to 0xFFFF
     */
    public long getValue()
    {
        return mCrc;
    }

    /**
     * Starts over from the seed.
     */
    public void reset()
    {
        mCrc = mSeed;
    }
}
