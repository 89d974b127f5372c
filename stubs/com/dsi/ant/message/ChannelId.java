// Stand-in for the ANT Android API: a channel id (device number, device type, transmission type);
// 0 in a field is a wildcard when searching.
package com.dsi.ant.message;

public class ChannelId
{
    private final int mDeviceNumber;
    private final int mDeviceType;
    private final int mTransmissionType;

    public ChannelId(int deviceNumber, int deviceType, int transmissionType)
    {
        mDeviceNumber = deviceNumber;
        mDeviceType = deviceType;
        mTransmissionType = transmissionType;
    }

    public int getDeviceNumber()
    {
        return mDeviceNumber;
    }

    public int getDeviceType()
    {
        return mDeviceType;
    }

    public int getTransmissionType()
    {
        return mTransmissionType;
    }
}
