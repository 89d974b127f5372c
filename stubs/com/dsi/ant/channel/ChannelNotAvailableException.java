// Stand-in for the ANT Android API: thrown when the provider cannot hand out a channel.
package com.dsi.ant.channel;

public class ChannelNotAvailableException extends Exception
{
    private static final long serialVersionUID = 1L;

    public final ChannelNotAvailableReason reasonCode;

    public ChannelNotAvailableException(ChannelNotAvailableReason reason)
    {
        super(reason.name());
        reasonCode = reason;
    }
}
