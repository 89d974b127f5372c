// Stand-in for the ANT Android API: why a channel command was refused.
package com.dsi.ant.channel;

public enum AntCommandFailureReason
{
    /** The channel is not in a state that allows the command (e.g. a transfer on a closed channel). */
    CHANNEL_RESPONSE,
    /** Another acknowledged or burst transfer on the channel has not finished. */
    TRANSFER_IN_PROGRESS,
    /** The transfer did not reach the device. */
    TRANSFER_FAILED
}
