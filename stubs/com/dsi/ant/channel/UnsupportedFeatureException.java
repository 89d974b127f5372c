// Stand-in for the ANT Android API: a command needing a capability the channel was not acquired with.
package com.dsi.ant.channel;

public class UnsupportedFeatureException extends Exception
{
    private static final long serialVersionUID = 1L;

    public UnsupportedFeatureException(String message)
    {
        super(message);
    }
}
