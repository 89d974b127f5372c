// Stand-in for the ANT Android API: base of the typed messages read from an AntMessageParcel.
package com.dsi.ant.message.fromant;

import com.dsi.ant.message.ipc.AntMessageParcel;

public abstract class AntMessageFromAnt
{
    protected final byte[] mContent;

    protected AntMessageFromAnt(AntMessageParcel parcel)
    {
        mContent = parcel.getMessageContent();
    }

    public byte[] getMessageContent()
    {
        return mContent.clone();
    }
}
