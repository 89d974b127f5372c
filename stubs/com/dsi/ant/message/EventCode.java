// Stand-in for the ANT Android API: channel event codes (content[2] of an event, message 0x40
// with initiating id 1).
package com.dsi.ant.message;

public enum EventCode
{
    RX_SEARCH_TIMEOUT(0x01),
    RX_FAIL(0x02),
    TRANSFER_RX_FAILED(0x04),
    TRANSFER_TX_COMPLETED(0x05),
    TRANSFER_TX_FAILED(0x06),
    CHANNEL_CLOSED(0x07),
    RX_FAIL_GO_TO_SEARCH(0x08),
    CHANNEL_COLLISION(0x09);

    private final int mRawValue;

    EventCode(int rawValue)
    {
        mRawValue = rawValue;
    }

    public int getRawValue()
    {
        return mRawValue;
    }

    public static EventCode create(int rawValue)
    {
        for (EventCode code : values())
        {
            if (code.mRawValue == rawValue)
            {
                return code;
            }
        }
        throw new IllegalArgumentException("Unknown event code " + rawValue);
    }
}
