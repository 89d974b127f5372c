package com.dsi.ant.utils.antfs;

import android.os.RemoteException;

// Callback that returns a request result and may throw RemoteException
public interface IAntFsRunnable
{
    /**
     * Returns one request's result. Remote failures propagate as RemoteException.
     */
    public AntFsHostSession.AntFsRequestResult run() throws RemoteException;
}
