// Stand-in for the ANT Android API: the state a channel status request reports.
package com.dsi.ant.message;

public enum ChannelState
{
    UNASSIGNED,
    ASSIGNED,
    SEARCHING,
    TRACKING
}
