package com.dsi.ant.utils.antfs;

import android.util.SparseArray;

import com.dsi.ant.utils.BitManipulation;

import java.util.zip.DataFormatException;

/**
 * A parsed ANT-FS directory (file index 0): a 16-byte header, then one 16-byte entry per file.
 */
public class AntFsDirectory
{
    private static final int HEADER_LENGTH = 16;
    private static final int ENTRY_LENGTH = 16;
    private static final int HEADER_ENTRY_LENGTH_OFFSET = 1;
    private static final int HEADER_SYSTEM_TIME_OFFSET = 8;

    /**
     * Times of this value or more are seconds since the ANT-FS time base, smaller ones are seconds
     * of the client's system time.
     */
    private static final long ABSOLUTE_TIME_MIN = 0x0FFFFFFFL;

    /** Entries keyed by file index */
    public final SparseArray<AntFsFileEntry> fileEntryList = new SparseArray<AntFsFileEntry>();

    /**
     * @param data The downloaded directory file
     * @param requestTimeUtc UTC time in ms at which the directory was requested, the reference for
     *                       times given as client system time
     * @throws DataFormatException If the data is not a directory
     */
    public AntFsDirectory(byte[] data, long requestTimeUtc) throws DataFormatException
    {
        if (data == null || data.length < HEADER_LENGTH
                || data[HEADER_ENTRY_LENGTH_OFFSET] != ENTRY_LENGTH
                || (data.length - HEADER_LENGTH) % ENTRY_LENGTH != 0)
        {
            throw new DataFormatException("Not an ANT-FS directory");
        }

        long clientSystemTime = BitManipulation.UnsignedNumFrom4LeBytes(data, HEADER_SYSTEM_TIME_OFFSET);

        for (int offset = HEADER_LENGTH; offset < data.length; offset += ENTRY_LENGTH)
        {
            AntFsFileEntry entry = new AntFsFileEntry();
            entry.fileIndex = BitManipulation.UnsignedNumFrom2LeBytes(data, offset);
            entry.dataType = data[offset + 2] & 0xFF;
            entry.fileSize = BitManipulation.UnsignedNumFrom4LeBytes(data, offset + 8);

            long time = BitManipulation.UnsignedNumFrom4LeBytes(data, offset + 12);
            if (time >= ABSOLUTE_TIME_MIN)
            {
                entry.timeStamp = AntFsMessageDefines.TIME_BASE.getTimeInMillis() + time * 1000;
            }
            else
            {
                entry.timeStamp = requestTimeUtc - (clientSystemTime - time) * 1000;
            }

            fileEntryList.put(entry.fileIndex, entry);
        }
    }

    public static class AntFsFileEntry
    {
        public int fileIndex;
        public int dataType;
        public long fileSize;
        /** UTC time in ms */
        public long timeStamp;
    }
}
