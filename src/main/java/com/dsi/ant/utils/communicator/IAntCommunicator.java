package com.dsi.ant.utils.communicator;

import android.os.RemoteException;

import com.dsi.ant.channel.AntCommandFailedException;
import com.dsi.ant.channel.IAntChannelEventHandler;
import com.dsi.ant.message.ChannelState;

/**
 * What an AntTask uses to talk to the ANT device; the executor receives its messages.
 */
public interface IAntCommunicator
{
    /**
     * Sets who receives the messages and the death of the ANT device, null for nobody.
     */
    void setMessageReceiver(IAntChannelEventHandler receiver);

    /**
     * Starts sending 8 bytes as an acknowledged message; a TRANSFER_TX_COMPLETED or
     * TRANSFER_TX_FAILED event tells how it went.
     */
    void startSendAcknowledgedData(byte[] data) throws RemoteException, AntCommandFailedException;

    /**
     * Sends the data as a burst and returns once it was delivered.
     * @throws AntCommandFailedException With TRANSFER_FAILED if the transfer failed, or
     *         TRANSFER_IN_PROGRESS if another transfer had not finished
     */
    void burstTransfer(byte[] data) throws RemoteException, AntCommandFailedException;

    ChannelState getChannelState() throws RemoteException, AntCommandFailedException;
}
