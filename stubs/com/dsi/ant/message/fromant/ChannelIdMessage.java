// Stand-in for the ANT Android API: the answer to a channel id request.
package com.dsi.ant.message.fromant;

import com.dsi.ant.message.ChannelId;

public class ChannelIdMessage
{
    private final ChannelId mChannelId;

    public ChannelIdMessage(ChannelId channelId)
    {
        mChannelId = channelId;
    }

    public ChannelId getChannelId()
    {
        return mChannelId;
    }
}
