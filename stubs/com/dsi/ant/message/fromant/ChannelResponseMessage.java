// Stand-in for the ANT Android API: a channel response, content = [channel, initiating message id,
// response code].
package com.dsi.ant.message.fromant;

import com.dsi.ant.message.ResponseCode;
import com.dsi.ant.message.ipc.AntMessageParcel;

public class ChannelResponseMessage extends AntMessageFromAnt
{
    public ChannelResponseMessage(AntMessageParcel parcel)
    {
        super(parcel);
    }

    public int getInitiatingMessageId()
    {
        return mContent[1] & 0xFF;
    }

    public ResponseCode getResponseCode()
    {
        return ResponseCode.create(mContent[2] & 0xFF);
    }
}
