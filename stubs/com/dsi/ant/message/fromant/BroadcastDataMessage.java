// Stand-in for the ANT Android API: a broadcast data message (0x4E).
package com.dsi.ant.message.fromant;

import com.dsi.ant.message.ipc.AntMessageParcel;

public class BroadcastDataMessage extends DataMessage
{
    public BroadcastDataMessage(AntMessageParcel parcel)
    {
        super(parcel);
    }
}
