/*
 * Wraps an AntChannel and registers itself as the channel's event handler. The channel's messages
 * and its death are forwarded to whichever receiver setMessageReceiver set last. Sends and status
 * queries go straight to the channel.
 */
package com.dsi.ant.utils.communicator;

import android.os.RemoteException;

import com.dsi.ant.channel.AntChannel;
import com.dsi.ant.channel.AntCommandFailedException;
import com.dsi.ant.channel.IAntChannelEventHandler;
import com.dsi.ant.message.ChannelState;
import com.dsi.ant.message.fromant.MessageFromAntType;
import com.dsi.ant.message.ipc.AntMessageParcel;

/**
 * Communicates through an ANT channel. It becomes the channel's event handler and hands every
 * message on to its receiver.
 */
public class AntChannelCommunicator implements IAntCommunicator, IAntChannelEventHandler
{
    private final AntChannel mChannel;
    /**
     * volatile so a receiver set on one thread is seen by the thread that delivers channel
     * callbacks.
     */
    private volatile IAntChannelEventHandler mReceiver;

    public AntChannelCommunicator(AntChannel channel) throws RemoteException
    {
        mChannel = channel;
        // Messages that arrive before a receiver is set are dropped, because mReceiver is still
        // null.
        channel.setChannelEventHandler(this);
    }

    public AntChannel getChannel()
    {
        return mChannel;
    }

    @Override
    public void setMessageReceiver(IAntChannelEventHandler receiver)
    {
        mReceiver = receiver;
    }

    @Override
    public void startSendAcknowledgedData(byte[] data) throws RemoteException, AntCommandFailedException
    {
        mChannel.startSendAcknowledgedData(data);
    }

    @Override
    public void burstTransfer(byte[] data) throws RemoteException, AntCommandFailedException
    {
        mChannel.burstTransfer(data);
    }

    @Override
    public ChannelState getChannelState() throws RemoteException, AntCommandFailedException
    {
        // Queries the channel on every call instead of keeping a cached state.
        return mChannel.requestChannelStatus().getChannelState();
    }

    @Override
    public void onReceiveMessage(MessageFromAntType messageType, AntMessageParcel antParcel)
    {
        // Read once into a local so that a receiver cleared between the check and the call cannot
        // cause a NullPointerException.
        IAntChannelEventHandler receiver = mReceiver;
        if (receiver != null)
        {
            receiver.onReceiveMessage(messageType, antParcel);
        }
    }

    @Override
    public void onChannelDeath()
    {
        // Same single read as in onReceiveMessage.
        IAntChannelEventHandler receiver = mReceiver;
        if (receiver != null)
        {
            receiver.onChannelDeath();
        }
    }
}
