// Stand-in for the ANT Android API: capabilities asked of an acquired channel.
package com.dsi.ant.channel;

public class Capabilities
{
    boolean mBackgroundScanning;

    public void supportBackgroundScanning(boolean supported)
    {
        mBackgroundScanning = supported;
    }
}
