// Stand-in for the ANT Android API: a channel event, content = [channel, 1, event code].
package com.dsi.ant.message.fromant;

import com.dsi.ant.message.EventCode;
import com.dsi.ant.message.ipc.AntMessageParcel;

public class ChannelEventMessage extends AntMessageFromAnt
{
    public ChannelEventMessage(AntMessageParcel parcel)
    {
        super(parcel);
    }

    public EventCode getEventCode()
    {
        return EventCode.create(mContent[2] & 0xFF);
    }
}
