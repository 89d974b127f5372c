// Stand-in for the ANT Android API: channel types (the app assigns slave channels only).
package com.dsi.ant.message;

public enum ChannelType
{
    BIDIRECTIONAL_SLAVE
}
