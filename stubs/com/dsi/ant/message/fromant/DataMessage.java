// Stand-in for the ANT Android API: a data message, content = [channel, 8 payload bytes] plus
// extended data when the channel asked for it.
package com.dsi.ant.message.fromant;

import com.dsi.ant.message.ExtendedData;
import com.dsi.ant.message.ipc.AntMessageParcel;

import java.util.Arrays;

public abstract class DataMessage extends AntMessageFromAnt
{
    protected DataMessage(AntMessageParcel parcel)
    {
        super(parcel);
    }

    public byte[] getPayload()
    {
        return Arrays.copyOfRange(mContent, 1, 9);
    }

    /** The extended data, or null when the message carries none. */
    public ExtendedData getExtendedData()
    {
        return (mContent.length > 9 && (mContent[9] & 0x80) != 0) ? new ExtendedData(mContent, 9) : null;
    }
}
