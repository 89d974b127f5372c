// Stand-in for the ANT Android API: the extended assignment flags of an assign command
// (0x01 = background scanning).
package com.dsi.ant.message;

public class ExtendedAssignment
{
    private final int mFlags;

    public ExtendedAssignment(int flags)
    {
        mFlags = flags;
    }

    public int getFlagsByte()
    {
        return mFlags & 0xFF;
    }
}
