// Stand-in for the ANT Android API: binding to the ANT radio service, which is the stand-in radio of
// com.dsi.ant.channel.AntRadioStandIn.
package com.dsi.ant;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.dsi.ant.channel.AntChannelProvider;
import com.dsi.ant.channel.AntRadioStandIn;

public class AntService
{
    /** Sent once the radio service is connected, as the radio service does when its channels change. */
    private static final String ACTION_CHANNEL_PROVIDER_STATE_CHANGED = "com.dsi.ant.intent.action.CHANNEL_PROVIDER_STATE_CHANGED";

    public AntService(IBinder binder)
    {
    }

    /**
     * The radio service runs in another process, so its connection arrives on the main thread a
     * little later than a local service's would.
     */
    private static final long CONNECT_DELAY_MS = 100;

    /**
     * Returns false when the radio is set to fail binding. Otherwise onServiceConnected is posted to
     * the main thread, followed by the provider state broadcast; once more after
     * onServiceDisconnected when AntRadioStandIn.restartService is called.
     */
    public static boolean bindService(final Context context, final ServiceConnection connection)
    {
        if (AntRadioStandIn.isBindFailing())
        {
            return false;
        }
        Handler main = new Handler(Looper.getMainLooper());
        ComponentName name = new ComponentName(context, AntService.class);
        Runnable connect = () ->
        {
            connection.onServiceConnected(name, new Binder());
            context.sendBroadcast(new Intent(ACTION_CHANNEL_PROVIDER_STATE_CHANGED));
        };
        main.postDelayed(connect, CONNECT_DELAY_MS);
        AntRadioStandIn.addRebind(() ->
        {
            main.post(() -> connection.onServiceDisconnected(name));
            main.postDelayed(connect, CONNECT_DELAY_MS);
        });
        return true;
    }

    public AntChannelProvider getChannelProvider() throws RemoteException
    {
        AntRadioStandIn.checkAlive();
        return new AntChannelProvider();
    }
}
