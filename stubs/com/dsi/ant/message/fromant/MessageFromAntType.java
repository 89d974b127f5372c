// Stand-in for the ANT Android API: the kinds of message the radio delivers to a channel's handler.
package com.dsi.ant.message.fromant;

public enum MessageFromAntType
{
    BROADCAST_DATA,
    ACKNOWLEDGED_DATA,
    BURST_TRANSFER_DATA,
    CHANNEL_EVENT,
    CHANNEL_RESPONSE
}
