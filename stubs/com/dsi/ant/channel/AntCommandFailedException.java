// Stand-in for the ANT Android API: a channel command the radio refused.
package com.dsi.ant.channel;

public class AntCommandFailedException extends Exception
{
    private static final long serialVersionUID = 1L;

    private final AntCommandFailureReason mFailureReason;

    public AntCommandFailedException(AntCommandFailureReason failureReason)
    {
        super(failureReason.name());
        mFailureReason = failureReason;
    }

    public AntCommandFailureReason getFailureReason()
    {
        return mFailureReason;
    }
}
