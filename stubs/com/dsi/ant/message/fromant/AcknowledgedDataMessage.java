// Stand-in for the ANT Android API: an acknowledged data message (0x4F).
package com.dsi.ant.message.fromant;

import com.dsi.ant.message.ipc.AntMessageParcel;

public class AcknowledgedDataMessage extends DataMessage
{
    public AcknowledgedDataMessage(AntMessageParcel parcel)
    {
        super(parcel);
    }
}
