package com.dsi.ant.utils.executor;

import android.os.Handler;
import android.os.RemoteException;

import com.dsi.ant.channel.AntChannel;
import com.dsi.ant.channel.AntCommandFailedException;
import com.dsi.ant.message.ChannelState;
import com.dsi.ant.message.EventCode;
import com.dsi.ant.message.fromant.ChannelEventMessage;
import com.dsi.ant.message.fromant.MessageFromAntType;
import com.dsi.ant.message.ipc.AntMessageParcel;
import com.dsi.ant.utils.communicator.AntChannelCommunicator;
import com.dsi.ant.utils.communicator.IAntCommunicator;

import java.util.concurrent.CountDownLatch;

/**
 * A task that works on the ANT channel itself. It must run with an {@link AntChannelCommunicator}.
 */
public abstract class AntChannelTask extends AntTask
{
    /** The communicator's channel, set when the task is initialised */
    protected AntChannel channel;

    /** Released by the CHANNEL_CLOSED event */
    private volatile CountDownLatch mClosedLatch = new CountDownLatch(1);

    @Override
    void initTaskInternal(IAntCommunicator communicator, Handler timeoutHandler)
    {
        channel = ((AntChannelCommunicator) communicator).getChannel();
        super.initTaskInternal(communicator, timeoutHandler);
    }

    @Override
    void initAsSubTask(IAntCommunicator communicator, AntTask parent, Handler timeoutHandler)
    {
        channel = ((AntChannelCommunicator) communicator).getChannel();
        super.initAsSubTask(communicator, parent, timeoutHandler);
    }

    @Override
    protected void onReceiveMessageInternal(MessageFromAntType messageType, AntMessageParcel messageParcel) throws RemoteException
    {
        // Seen whether or not message processing is enabled.
        if (messageType == MessageFromAntType.CHANNEL_EVENT
                && new ChannelEventMessage(messageParcel).getEventCode() == EventCode.CHANNEL_CLOSED)
        {
            mClosedLatch.countDown();
        }
        super.onReceiveMessageInternal(messageType, messageParcel);
    }

    /**
     * Closes the channel if it is open and waits for its CHANNEL_CLOSED event, after which no
     * message of the open channel is still to come.
     */
    protected void flushAndEnsureClosedChannel() throws RemoteException, InterruptedException
    {
        mClosedLatch = new CountDownLatch(1);
        ChannelState state = getChannelState();
        if (state == ChannelState.SEARCHING || state == ChannelState.TRACKING)
        {
            try
            {
                channel.close();
            }
            catch (AntCommandFailedException e)
            {
                // The channel closed by itself since its state was read; its event is still to come.
            }
            mClosedLatch.await();
        }
    }

    /**
     * Closes the channel as {@link #flushAndEnsureClosedChannel()} does, then unassigns it.
     */
    protected void flushAndEnsureUnassignedChannel() throws RemoteException, InterruptedException
    {
        flushAndEnsureClosedChannel();
        if (getChannelState() == ChannelState.ASSIGNED)
        {
            try
            {
                channel.unassign();
            }
            catch (AntCommandFailedException e)
            {
                throw new RemoteException(e.getMessage());
            }
        }
    }

    private ChannelState getChannelState() throws RemoteException
    {
        try
        {
            return communicator.getChannelState();
        }
        catch (AntCommandFailedException e)
        {
            throw new RemoteException(e.getMessage());
        }
    }
}
