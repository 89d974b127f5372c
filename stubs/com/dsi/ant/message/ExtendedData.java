// Stand-in for the ANT Android API: the extended data after a data message's payload
// (flag 0x80, device number 2 LE, device type, transmission type).
package com.dsi.ant.message;

public class ExtendedData
{
    private final ChannelId mChannelId;

    public ExtendedData(byte[] content, int offset)
    {
        mChannelId = new ChannelId((content[offset + 1] & 0xFF) | (content[offset + 2] & 0xFF) << 8,
                content[offset + 3] & 0xFF, content[offset + 4] & 0xFF);
    }

    public ChannelId getChannelId()
    {
        return mChannelId;
    }
}
