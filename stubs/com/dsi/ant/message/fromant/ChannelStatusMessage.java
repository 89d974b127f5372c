// Stand-in for the ANT Android API: the answer to a channel status request.
package com.dsi.ant.message.fromant;

import com.dsi.ant.message.ChannelState;

public class ChannelStatusMessage
{
    private final ChannelState mChannelState;

    public ChannelStatusMessage(ChannelState channelState)
    {
        mChannelState = channelState;
    }

    public ChannelState getChannelState()
    {
        return mChannelState;
    }
}
