// Stand-in for the ANT Android API: hands out the stand-in radio's free channels.
package com.dsi.ant.channel;

import android.content.Context;
import android.os.RemoteException;

public class AntChannelProvider
{
    /** Made by AntService.getChannelProvider. */
    public AntChannelProvider()
    {
    }

    public int getNumChannelsAvailable() throws RemoteException
    {
        return AntRadioStandIn.freeChannels();
    }

    /**
     * The context and network are ignored here; the ANT API acquires the channel on the given
     * predefined network.
     */
    public AntChannel acquireChannel(Context context, PredefinedNetwork network) throws ChannelNotAvailableException, RemoteException
    {
        return AntRadioStandIn.acquire(false);
    }

    public AntChannel acquireChannel(Context context, PredefinedNetwork network, Capabilities required) throws ChannelNotAvailableException, RemoteException
    {
        return AntRadioStandIn.acquire(required != null && required.mBackgroundScanning);
    }

    public AntChannel acquireChannel(Context context, PredefinedNetwork network, Capabilities required, Capabilities desired) throws ChannelNotAvailableException, RemoteException
    {
        return AntRadioStandIn.acquire((required != null && required.mBackgroundScanning) || (desired != null && desired.mBackgroundScanning));
    }
}
