// Stand-in for the ANT Android API: the networks a channel can be acquired on.
package com.dsi.ant.channel;

public enum PredefinedNetwork
{
    ANT_FS
}
