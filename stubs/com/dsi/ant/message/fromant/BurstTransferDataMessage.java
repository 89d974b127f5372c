// Stand-in for the ANT Android API: one packet of a burst (0x50); content[0] holds the channel in
// its low 5 bits and the sequence in its upper 3 bits: sequence bits 5-6 are 0 on the first packet, 0x80 is set on the last.
package com.dsi.ant.message.fromant;

import com.dsi.ant.message.ipc.AntMessageParcel;

public class BurstTransferDataMessage extends DataMessage
{
    public BurstTransferDataMessage(AntMessageParcel parcel)
    {
        super(parcel);
    }

    public boolean isFirstMessage()
    {
        return (mContent[0] & 0x60) == 0;
    }

    public boolean isLastMessage()
    {
        return (mContent[0] & 0x80) != 0;
    }
}
