// Stand-in for the ANT Android API: channel response codes (content[2] of a response).
package com.dsi.ant.message;

public enum ResponseCode
{
    RESPONSE_NO_ERROR(0x00),
    CHANNEL_IN_WRONG_STATE(0x15);

    private final int mRawValue;

    ResponseCode(int rawValue)
    {
        mRawValue = rawValue;
    }

    public int getRawValue()
    {
        return mRawValue;
    }

    public static ResponseCode create(int rawValue)
    {
        for (ResponseCode code : values())
        {
            if (code.mRawValue == rawValue)
            {
                return code;
            }
        }
        throw new IllegalArgumentException("Unknown response code " + rawValue);
    }
}
