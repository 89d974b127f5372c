// Stand-in for an MPD infiltrometer in range of the stand-in radio: it broadcasts pages 0 and 7, takes
// the app's pages, runs tests whose readings a simple soil model computes, and serves its files as an
// ANT-FS client on the same channel id. Guarded by AntRadioStandIn.LOCK.
package com.dsi.ant.channel;

import com.dsi.ant.message.ChannelId;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class MpdDeviceStandIn
{
    static final int DEVICE_TYPE = 0x7D;
    static final int TRANSMISSION_TYPE = 5;

    /** ANT seconds count from 1989-12-31 00:00 UTC. */
    private static final long ANT_EPOCH_UNIX_SECONDS = 631065600L;
    /** The ANT manufacturer id for development, shown in the ANT-FS link beacon. */
    private static final int MANUFACTURER_ID = 255;
    private static final int SOFTWARE_VERSION = 112;
    private static final int HARDWARE_VERSION = 3;
    private static final int CONFIG_FILE_INDEX = 2;
    private static final int CONFIG_FILE_SIZE = 72;
    private static final int HEADER_SIZE = 150;
    private static final int NAME_OFFSET = 96;
    private static final int NAME_END = 120;

    /** ANT-FS client states as the beacon shows them; MPD_PAGES is the device's own broadcast. */
    private static final int MPD_PAGES = -1;
    private static final int LINK = 0;
    private static final int AUTH = 1;
    private static final int TRANSPORT = 2;
    private static final int BUSY = 3;

    final int mNumber;
    double mBatteryVolts;
    boolean mInRange;

    private int mBroadcasts;
    /** The device clock: ANT seconds at radio time mClockSetAt. */
    private long mClockSeconds;
    private long mClockSetAt;
    /** The next test's file header, filled in by the start pages. */
    private final byte[] mHeader = new byte[HEADER_SIZE];
    private int mBulkDensity;
    private final List<TestFile> mFiles = new ArrayList<>();
    private TestFile mRunning;
    private int mNextFileIndex = CONFIG_FILE_INDEX + 1;
    private int mAntFsState = MPD_PAGES;
    private long mHostSerial;

    MpdDeviceStandIn(int number)
    {
        mNumber = number;
        mClockSeconds = System.currentTimeMillis() / 1000 - ANT_EPOCH_UNIX_SECONDS;
        mClockSetAt = AntRadioStandIn.now();
    }

    boolean matches(ChannelId id)
    {
        return (id.getDeviceNumber() == 0 || id.getDeviceNumber() == mNumber)
                && (id.getDeviceType() == 0 || id.getDeviceType() == DEVICE_TYPE)
                && (id.getTransmissionType() == 0 || id.getTransmissionType() == TRANSMISSION_TYPE);
    }

    ChannelId channelId()
    {
        return new ChannelId(mNumber, DEVICE_TYPE, TRANSMISSION_TYPE);
    }

    /** The 8 bytes the device broadcasts now: every fourth MPD page is page 7 while a test has data. */
    byte[] broadcast(long now)
    {
        if (mAntFsState != MPD_PAGES)
        {
            return beacon(mAntFsState);
        }
        byte[] page = new byte[8];
        Arrays.fill(page, (byte) 0xFF);
        TestFile latest = (mRunning != null) ? mRunning : (mFiles.isEmpty() ? null : mFiles.get(mFiles.size() - 1));
        if (++mBroadcasts % 4 == 0 && latest != null)
        {
            page[0] = 7;
            putLe(page, 2, 2, latest.record(now));
            putLe(page, 4, 4, (latest.end(now) - latest.mStart) / 1000);
        }
        else
        {
            int millivolts = (int) Math.round(mBatteryVolts * 1000);
            page[0] = 0;
            page[1] = (byte) ((mRunning != null) ? 1 : 0);
            page[4] = (byte) (millivolts / 1000);
            page[5] = (byte) Math.min(255, (millivolts % 1000) * 256 / 1000);
            page[6] = (byte) Math.min(127, mFiles.size());
        }
        return page;
    }

    /** Takes the host's acknowledged or burst data; returns the burst to answer with, or null. */
    byte[] receive(byte[] data, long now)
    {
        int page = data[0] & 0xFF;
        if (page == 0x44 && mAntFsState != MPD_PAGES)
        {
            return antFsCommand(data, now);
        }
        switch (page)
        {
            case 1:
                mFiles.removeIf(file -> file != mRunning);
                break;
            case 2:
                int subpage = data[1] & 0xFF;
                if (subpage == 253)
                {
                    mClockSeconds = getLe(data, 2, 4);
                    mClockSetAt = now;
                }
                else if (subpage == 3 || subpage == 4)
                {
                    System.arraycopy(data, 2, mHeader, (subpage == 3) ? 88 : 92, 4);
                }
                break;
            case 3:
                for (int i = 0; i < 6; i++)
                {
                    int at = NAME_OFFSET + 6 * (data[1] & 0xFF) + i;
                    if (at < NAME_END)
                    {
                        mHeader[at] = data[2 + i];
                    }
                }
                break;
            case 4:
                putLe(mHeader, 120, 2, (data[1] & 0x0F) << 8 | (data[2] & 0xFF));
                break;
            case 5:
                mBulkDensity = (int) getLe(data, 1, 2);
                System.arraycopy(data, 3, mHeader, 130, 2);
                break;
            case 6:
                if (data[2] == 1 && mRunning == null)
                {
                    putLe(mHeader, 43, 4, clock(now));
                    mRunning = new TestFile(mNextFileIndex++, mHeader.clone(), now, Math.max(1, (int) getLe(data, 3, 2)),
                            mBulkDensity);
                    mFiles.add(mRunning);
                }
                else if (data[2] == 2 && mRunning != null)
                {
                    mRunning.mStop = now;
                    mRunning = null;
                }
                break;
            case 0x46:
                if ((data[6] & 0xFF) == 0x43 && data[7] == 0x02)
                {
                    mAntFsState = LINK;
                }
                break;
            default:
                break;
        }
        return null;
    }

    private long clock(long now)
    {
        return mClockSeconds + (now - mClockSetAt) / 1000;
    }

    /** The ANT-FS beacon: [0x43, 4 Hz | data available, state, pass-through, link: type and manufacturer, else host serial]. */
    private byte[] beacon(int state)
    {
        byte[] beacon = new byte[8];
        beacon[0] = 0x43;
        beacon[1] = (byte) (0x03 | (mFiles.isEmpty() ? 0 : 0x20));
        beacon[2] = (byte) state;
        beacon[3] = 0;
        if (state == LINK)
        {
            putLe(beacon, 4, 2, DEVICE_TYPE);
            putLe(beacon, 6, 2, MANUFACTURER_ID);
        }
        else
        {
            putLe(beacon, 4, 4, mHostSerial);
        }
        return beacon;
    }

    private byte[] antFsCommand(byte[] data, long now)
    {
        int command = data[1] & 0xFF;
        if (command == 0x02 && mAntFsState == LINK)
        {
            mHostSerial = getLe(data, 4, 4);
            mAntFsState = AUTH;
        }
        else if (command == 0x04 && mAntFsState == AUTH)
        {
            // Only pass-through authentication is offered; anything else is rejected back to link.
            boolean accept = data[2] == 0;
            mAntFsState = accept ? TRANSPORT : LINK;
            byte[] response = new byte[8];
            response[0] = 0x44;
            response[1] = (byte) 0x84;
            response[2] = (byte) (accept ? 1 : 2);
            putLe(response, 4, 4, mNumber);
            return withBeacon(response);
        }
        else if (command == 0x09 && mAntFsState == TRANSPORT)
        {
            return download((int) getLe(data, 2, 2), getLe(data, 4, 4), getLe(data, 12, 4), now);
        }
        else if (command == 0x03)
        {
            mAntFsState = MPD_PAGES;
        }
        return null;
    }

    /**
     * [0x44, 0x89, code, 0, bytes in block, offset, file size, data zero padded to 8, 6 zero bytes,
     * CRC-16 of the file up to the block's end].
     */
    private byte[] download(int index, long offset, long maxBlock, long now)
    {
        byte[] file = file(index, now);
        int code = (file == null) ? 1 : (offset > file.length) ? 4 : 0;
        int length = (code != 0) ? 0 : (int) Math.min(file.length - offset, (maxBlock > 0) ? maxBlock : Integer.MAX_VALUE);
        byte[] response = new byte[16 + (length + 7) / 8 * 8 + 8];
        response[0] = 0x44;
        response[1] = (byte) 0x89;
        response[2] = (byte) code;
        putLe(response, 4, 4, length);
        putLe(response, 8, 4, offset);
        if (code == 0)
        {
            putLe(response, 12, 4, file.length);
            System.arraycopy(file, (int) offset, response, 16, length);
            putLe(response, response.length - 2, 2, crc16(file, (int) offset + length));
        }
        return withBeacon(response);
    }

    private byte[] withBeacon(byte[] response)
    {
        byte[] burst = new byte[8 + response.length];
        System.arraycopy(beacon(BUSY), 0, burst, 0, 8);
        System.arraycopy(response, 0, burst, 8, response.length);
        return burst;
    }

    /** File 0 is the directory, 2 the config file, the others the tests' files; null if none. */
    private byte[] file(int index, long now)
    {
        if (index == 0)
        {
            byte[] directory = new byte[16 * (2 + mFiles.size())];
            directory[0] = 1;
            directory[1] = 16;
            putLe(directory, 8, 4, clock(now));
            putLe(directory, 12, 4, mFiles.isEmpty() ? 0 : mFiles.get(mFiles.size() - 1).startTime());
            entry(directory, 16, CONFIG_FILE_INDEX, 2, 0x80, CONFIG_FILE_SIZE, 0);
            for (int i = 0; i < mFiles.size(); i++)
            {
                TestFile test = mFiles.get(i);
                entry(directory, 32 + 16 * i, test.mIndex, 4, 0xA0, test.bytes(now).length, test.startTime());
            }
            return directory;
        }
        if (index == CONFIG_FILE_INDEX)
        {
            byte[] config = new byte[CONFIG_FILE_SIZE];
            putLe(config, 67, 2, SOFTWARE_VERSION);
            config[69] = HARDWARE_VERSION;
            return config;
        }
        for (TestFile test : mFiles)
        {
            if (test.mIndex == index)
            {
                return test.bytes(now);
            }
        }
        return null;
    }

    /** A directory entry: index, FIT data type 0x80, sub type and number, flags, size, time. */
    private static void entry(byte[] directory, int at, int index, int subType, int generalFlags, long size, long time)
    {
        putLe(directory, at, 2, index);
        directory[at + 2] = (byte) 0x80;
        directory[at + 3] = (byte) subType;
        putLe(directory, at + 4, 2, index);
        directory[at + 7] = (byte) generalFlags;
        putLe(directory, at + 8, 4, size);
        putLe(directory, at + 12, 4, time);
    }

    /** CRC-16 of ANT-FS and FIT: polynomial 0x8005 reflected, seed 0. */
    private static int crc16(byte[] data, int length)
    {
        int crc = 0;
        for (int i = 0; i < length; i++)
        {
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++)
            {
                crc = ((crc & 1) != 0) ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        return crc;
    }

    private static void putLe(byte[] data, int at, int size, long value)
    {
        for (int i = 0; i < size; i++)
        {
            data[at + i] = (byte) (value >> (8 * i));
        }
    }

    private static long getLe(byte[] data, int at, int size)
    {
        long value = 0;
        for (int i = 0; i < size; i++)
        {
            value |= (long) (data[at + i] & 0xFF) << (8 * i);
        }
        return value;
    }

    /** A test and its file: the header the start pages built, then a reading each interval. */
    private final class TestFile
    {
        final int mIndex;
        final byte[] mHeader;
        final long mStart;
        final int mIntervalTenths;
        final int mBulkDensity;
        long mStop = -1;
        final ByteArrayOutputStream mReadings = new ByteArrayOutputStream();

        TestFile(int index, byte[] header, long start, int intervalTenths, int bulkDensity)
        {
            mIndex = index;
            mHeader = header;
            mStart = start;
            mIntervalTenths = intervalTenths;
            mBulkDensity = bulkDensity;
        }

        long startTime()
        {
            return getLe(mHeader, 43, 4);
        }

        long end(long now)
        {
            return (mStop >= 0) ? mStop : now;
        }

        /**
         * Records the readings due by now, one each interval after the start: [0, water pressure,
         * atmospheric pressure (about 101.3 kPa, drifting slowly), temperature, seconds since the
         * previous reading], values in hundredths. Returns how many there are.
         */
        int record(long now)
        {
            int due = (int) ((end(now) - mStart) / (mIntervalTenths * 100L));
            for (int n = mReadings.size() / 8 + 1; n <= due; n++)
            {
                double seconds = n * mIntervalTenths / 10.0;
                byte[] reading = new byte[8];
                putLe(reading, 1, 2, waterPressure(seconds));
                putLe(reading, 3, 2, Math.round(10132 + 40 * Math.sin(seconds / 20000.0) + mNumber % 50));
                putLe(reading, 5, 2, temperature(seconds));
                reading[7] = (byte) Math.min(255, Math.round(mIntervalTenths / 10.0));
                mReadings.write(reading, 0, 8);
            }
            return due;
        }

        /**
         * Hundredths of kPa of water head over the soil: it falls as the water infiltrates, more
         * slowly in wetter and denser soil.
         */
        private long waterPressure(double seconds)
        {
            double moisture = getLe(mHeader, 130, 2);
            double density = (mBulkDensity > 0) ? mBulkDensity : 1500;
            double timeConstant = 900 * (1 + moisture / 25) * density / 1500;
            return Math.round(20 + 280 * Math.exp(-seconds / timeConstant));
        }

        /** Hundredths of a degree: 18.5 C, 3.5 C warmer at 15:00 UTC and cooler at 03:00. */
        private long temperature(double seconds)
        {
            double timeOfDay = (startTime() + seconds) % 86400;
            return Math.round(1850 + 350 * Math.sin(2 * Math.PI * (timeOfDay - 32400) / 86400));
        }

        byte[] bytes(long now)
        {
            record(now);
            byte[] file = Arrays.copyOf(mHeader, HEADER_SIZE + mReadings.size());
            System.arraycopy(mReadings.toByteArray(), 0, file, HEADER_SIZE, mReadings.size());
            return file;
        }
    }
}
