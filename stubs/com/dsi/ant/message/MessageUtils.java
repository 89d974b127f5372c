// Stand-in for the ANT Android API: message formatting helpers.
package com.dsi.ant.message;

public final class MessageUtils
{
    private MessageUtils()
    {
    }

    /** The bytes as upper-case hex pairs separated by spaces: {0x43, 0x04} gives "43 04". */
    public static String getHexString(byte[] data)
    {
        StringBuilder sb = new StringBuilder();
        for (byte b : data)
        {
            if (sb.length() > 0)
            {
                sb.append(' ');
            }
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }
}
