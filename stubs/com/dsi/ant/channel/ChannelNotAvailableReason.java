// Stand-in for the ANT Android API: why the provider could not hand out a channel.
package com.dsi.ant.channel;

public enum ChannelNotAvailableReason
{
    UNKNOWN,
    SERVICE_INITIALIZING,
    NO_ADAPTERS_EXIST,
    ANT_DISABLED_AIRPLANE_MODE_ON,
    ANT_NOT_ENABLED,
    ALL_CHANNELS_IN_USE_LEGACY,
    ALL_CHANNELS_IN_USE,
    NO_CHANNELS_MATCH_CRITERIA,
    RELEASE_PROCESSING,
    NETWORK_NOT_AVAILABLE
}
