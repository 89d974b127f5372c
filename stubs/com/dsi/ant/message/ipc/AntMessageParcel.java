// Stand-in for the ANT Android API: one message from the ANT radio, its id and its content
// (content[0] is the channel number).
package com.dsi.ant.message.ipc;

import com.dsi.ant.message.MessageUtils;

public class AntMessageParcel
{
    private final int mMessageId;
    private final byte[] mContent;

    public AntMessageParcel(int messageId, byte[] content)
    {
        mMessageId = messageId;
        mContent = content;
    }

    public int getMessageId()
    {
        return mMessageId;
    }

    public byte[] getMessageContent()
    {
        return mContent.clone();
    }

    @Override
    public String toString()
    {
        return "0x" + Integer.toHexString(mMessageId) + " [" + MessageUtils.getHexString(mContent) + "]";
    }
}
