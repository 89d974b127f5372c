package com.dsi.ant.utils.antfs;

import android.os.RemoteException;

import com.dsi.ant.channel.AntCommandFailedException;
import com.dsi.ant.message.ChannelState;
import com.dsi.ant.message.fromant.BroadcastDataMessage;
import com.dsi.ant.message.fromant.ChannelEventMessage;
import com.dsi.ant.message.fromant.MessageFromAntType;
import com.dsi.ant.message.ipc.AntMessageParcel;
import com.dsi.ant.plugins.utility.log.LogAnt;
import com.dsi.ant.utils.BitManipulation;
import com.dsi.ant.utils.antfs.AntFsHostDisconnectSubTask.DisconnectType;
import com.dsi.ant.utils.antfs.AntFsMessageDefines.AntFsBeaconDefines;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * An ANT-FS host session with one client on an ANT channel that tracks the client's link beacon.
 */
public class AntFsHostSessionChannel extends AntFsHostSession
{
    private static final String TAG = AntFsHostSessionChannel.class.getSimpleName();

    private static final byte LINK_COMMAND_ID = 0x02;
    private static final int MAX_LINK_ATTEMPTS = 5;
    private static final long LINK_TIMEOUT_MS = 10000;

    private final long mHostSerialNumber;
    private final int mClientDeviceNumber;
    private int mLinkFrequency;
    private int mLinkPeriod;

    // Link state, guarded by processMsgLock
    private CountDownLatch mLinkLatch;
    private AntFsRequestResult mLinkResult;
    private boolean mLinkCommandInProgress;
    private int mLinkAttempts;
    private int mClientDeviceType;
    private int mClientManufacturerId;

    /**
     * @param stateReceiver Receives the session's state changes
     * @param hostSerialNumber ANT-FS serial number of this host
     * @param clientDeviceNumber ANT device number of the client
     */
    public AntFsHostSessionChannel(IAntFsStateReceiver stateReceiver, long hostSerialNumber, int clientDeviceNumber)
    {
        super(stateReceiver);
        mHostSerialNumber = hostSerialNumber;
        mClientDeviceNumber = clientDeviceNumber;
    }

    /**
     * Sets the RF frequency and channel period of the client's link beacon. The client is asked
     * to stay on this frequency, and the channel returns to them when the session is closed.
     */
    public void setLinkChannelParameters(int frequency, int period)
    {
        mLinkFrequency = frequency;
        mLinkPeriod = period;
    }

    /**
     * Links to the client from its link beacon, then authenticates.
     * @param passkeyDatabase Passkeys of paired clients
     */
    public AntFsRequestResult requestConnectToTransport(final IAntFsPasskeyDatabase passkeyDatabase)
    {
        return runRequest(new IAntFsRunnable()
        {
            @Override
            public AntFsRequestResult run() throws RemoteException
            {
                AntFsRequestResult result = link();
                if (result != AntFsRequestResult.SUCCESS)
                {
                    return result;
                }
                return runStep(new AntFsHostAuthSubTask(mStateReceiver, passkeyDatabase,
                        mClientDeviceNumber, mClientManufacturerId, mClientDeviceType, mHostSerialNumber));
            }
        });
    }

    /**
     * Disconnects from the client if connected, sending it back to its broadcast, and ends the
     * session.
     */
    public AntFsRequestResult requestCloseSession()
    {
        return runRequest(new IAntFsRunnable()
        {
            @Override
            public AntFsRequestResult run() throws RemoteException
            {
                endSession();
                return runStep(new AntFsHostDisconnectSubTask(mStateReceiver,
                        DisconnectType.RETURN_TO_BROADCAST_ANTFS, 0, 0, mLinkPeriod, mLinkFrequency));
            }
        });
    }

    /**
     * Waits for the client's link beacon and sends the link command on it, until the client's
     * beacon shows it left the link state.
     */
    private AntFsRequestResult link() throws RemoteException
    {
        try
        {
            ChannelState state = communicator.getChannelState();
            if (state != ChannelState.SEARCHING && state != ChannelState.TRACKING)
            {
                LogAnt.w(TAG, "Can't link on a closed channel.");
                return AntFsRequestResult.FAIL_DEVICE_TRANSMISSION_LOST;
            }
        }
        catch (AntCommandFailedException e)
        {
            throw new RemoteException(e.getMessage());
        }

        CountDownLatch linkLatch = new CountDownLatch(1);
        synchronized (processMsgLock)
        {
            mLinkLatch = linkLatch;
            mLinkResult = AntFsRequestResult.FAIL_DEVICE_TRANSMISSION_LOST;
            mLinkCommandInProgress = false;
            mLinkAttempts = 0;
        }
        enableMessageProcessing();
        try
        {
            if (!linkLatch.await(LINK_TIMEOUT_MS, TimeUnit.MILLISECONDS))
            {
                LogAnt.w(TAG, "Timed out linking.");
            }
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
            return AntFsRequestResult.FAIL_EXECUTOR_CANCELLED_TASK;
        }
        finally
        {
            disableMessageProcessing();
        }

        synchronized (processMsgLock)
        {
            if (mLinkResult != AntFsRequestResult.SUCCESS)
            {
                mStateReceiver.onAntFsStateUpdate(AntFsHostState.NOT_CONNECTED, AntFsHostEvent.CONNECTION_LOST);
            }
            return mLinkResult;
        }
    }

    /**
     * Receives the messages of the link step.
     */
    @Override
    public void onReceiveMessage(MessageFromAntType messageType, AntMessageParcel messageParcel) throws RemoteException
    {
        switch (messageType)
        {
            case CHANNEL_EVENT:
                switch (new ChannelEventMessage(messageParcel).getEventCode())
                {
                    case CHANNEL_CLOSED:
                        LogAnt.w(TAG, "Channel closed while linking.");
                        endLink(AntFsRequestResult.FAIL_DEVICE_TRANSMISSION_LOST);
                        break;
                    case TRANSFER_TX_COMPLETED:
                    case TRANSFER_TX_FAILED:
                        mLinkCommandInProgress = false;
                        break;
                    default:
                        break;
                }
                break;

            case BROADCAST_DATA:
                byte[] beacon = new BroadcastDataMessage(messageParcel).getPayload();
                if (beacon[0] != AntFsMessageDefines.MAIN_ID_BEACON)
                {
                    break;
                }
                if ((beacon[AntFsBeaconDefines.STATUS2_OFFSET] & AntFsBeaconDefines.STATUS2_STATE_MASK)
                        != AntFsBeaconDefines.STATUS2_STATE_LINK)
                {
                    // Authentication takes it from here.
                    endLink(AntFsRequestResult.SUCCESS);
                    break;
                }

                // The beacon getters read the message content, which starts with the channel
                // number.
                mClientDeviceType = AntFsBeaconDefines.getAntFsDeviceType(messageParcel.getMessageContent());
                mClientManufacturerId = AntFsBeaconDefines.getAntFsManufacturerId(messageParcel.getMessageContent());

                if (!mLinkCommandInProgress)
                {
                    if (mLinkAttempts == MAX_LINK_ATTEMPTS)
                    {
                        LogAnt.w(TAG, "Client stays in link.");
                        endLink(AntFsRequestResult.FAIL_OTHER_DEVICE_COMMUNICATION_ERROR);
                        break;
                    }
                    mLinkAttempts++;
                    try
                    {
                        communicator.startSendAcknowledgedData(createLinkCommand(beacon));
                        mLinkCommandInProgress = true;
                    }
                    catch (AntCommandFailedException e)
                    {
                        // Sent again on the next link beacon.
                        LogAnt.w(TAG, "Link command failed: " + e.getFailureReason());
                    }
                }
                break;

            default:
                break;
        }
    }

    private void endLink(AntFsRequestResult result)
    {
        if (mLinkLatch.getCount() > 0)
        {
            mLinkResult = result;
            mLinkLatch.countDown();
        }
    }

    /**
     * The link command asks the client to go on at the link frequency and at the beacon period it
     * has, so the channel needs no change.
     */
    private byte[] createLinkCommand(byte[] linkBeacon)
    {
        byte[] command = new byte[8];
        command[0] = AntFsMessageDefines.COMMAND_RESPONSE_ID;
        command[1] = LINK_COMMAND_ID;
        BitManipulation.PutUnsignedNumIn1LeBytes(command, 2, mLinkFrequency);
        // The beacon period code is in the low 3 bits of status byte 1.
        command[3] = (byte) (linkBeacon[AntFsBeaconDefines.STATUS1_OFFSET] & 0x07);
        BitManipulation.PutUnsignedNumIn4LeBytes(command, 4, mHostSerialNumber);
        return command;
    }

    @Override
    public String getTaskName()
    {
        return "ANT-FS Host Session";
    }
}
