package com.dsi.ant.utils.antfs.auth;

/**
 * Encapsulates an ANT-FS AUTHENTICATE command. Commands without an authentication string should set the string as null.
 * Ex: Requesting Serial number and Requesting Client Device Uploading
 *
 */
public final class AuthCommand
{
    public final int authType;
    public final byte[] authString;

    /**
     * Constructor
     * Note that the consumer does not copy the array, but rather takes ownership of it.
     * @param authType The authentication type.
     * @param authString The authentication string. Note that this is not copied, so the consumer should
     * not continue to hold a reference to the array.
     */
    public AuthCommand(int authType, byte[] authString)
    {
        this.authType = authType;
        // Keeps the caller's array itself, so later writes to it change this command. It may be
        // null for commands without a string.
        this.authString = authString;
    }
}
