package com.dsi.ant.utils.antfs;

import android.os.RemoteException;
import android.util.Log;

import com.dsi.ant.channel.AntCommandFailedException;
import com.dsi.ant.message.ChannelState;
import com.dsi.ant.message.MessageUtils;
import com.dsi.ant.message.fromant.BroadcastDataMessage;
import com.dsi.ant.message.fromant.BurstTransferDataMessage;
import com.dsi.ant.message.fromant.ChannelEventMessage;
import com.dsi.ant.message.fromant.MessageFromAntType;
import com.dsi.ant.message.ipc.AntMessageParcel;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestStatus;
import com.dsi.ant.plugins.utility.log.LogAnt;
import com.dsi.ant.utils.BitManipulation;
import com.dsi.ant.utils.antfs.AntFsHostSession.AntFsHostEvent;
import com.dsi.ant.utils.antfs.AntFsHostSession.AntFsHostState;
import com.dsi.ant.utils.antfs.AntFsHostSession.AntFsRequestResult;
import com.dsi.ant.utils.antfs.AntFsHostSession.IAntFsStateReceiver;
import com.dsi.ant.utils.antfs.AntFsMessageDefines.AntFsBeaconDefines;
import com.dsi.ant.utils.antfs.auth.AuthCommand;
import com.dsi.ant.utils.antfs.auth.IAuthHandler;
import com.dsi.ant.utils.antfs.auth.PairingPasskeyAuthHandler;
import com.dsi.ant.utils.antfs.auth.PassThruAuthHandler;
import com.dsi.ant.utils.executor.tasks.AntTask_SendTransfer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;

/**
 * Runs the ANT-FS authentication phase as a small state machine. The ANT message thread moves
 * currentAuthState through changeAuthState. doWork blocks in waitForAuthState until the state it
 * needs is reached or a terminal state ends the task.
 */
public class AntFsHostAuthSubTask extends AntFsHostTaskBase
{
    private static final String TAG = AntFsHostAuthSubTask.class.getSimpleName();

    /**
     * Current number of auth attempts.
     */
    private int numAttempts = 0;
    /**
     * Maximum number of attempts before giving up, defaults to default attempt limit
     */
    private int authAttemptLimit = -1;
    /**
     * The last authentication beacon received in auth mode, only set if authentication beacon is
     * received.
     */
    private volatile byte[] lastAuthBeacon;

    /**
     * The ANT-FS serial number of the host.
     */
    private final long hostSerialNumber;


    /**
     * Internal authentication 'state machine', determines how incoming messages and user actions
     * are interpreted by this task.
     */
    private volatile AuthSubState currentAuthState;

    /**
     * A reusable message waiter latch, only valid to await while currentAuthState is a state which
     * can only be left by a message action. Whenever currentAuthState changes, actions waiting on
     * waitForMessageLatch should check for new currentAuthState before waiting on latch again.
     */
    private volatile CountDownLatch waitForMessageLatch;

    /**
     * Locks on this object should be held in the following situations:
     *  -when creating the latch
     *  -when releasing the latch
     *  -when entering/exiting a state which requires the latch
     */
    protected final Object workWaitLock =  new Object();

    /**
     * Ordered list of authentication handlers.
     */
    private final IAuthHandler[] authHandlers;

    /**
     * Index of the authentication handler currently being executed.
     */
    private int currentAuthHandler;


    // IPC data
    /**
     * Buffer used to recombine burst messages into analogous 'response buffer' from exported
     * ANT_FS function calls.
     */
    private ByteArrayOutputStream burstRx = new ByteArrayOutputStream();

    /**
     * The latest beacon received from the peer device.
     */
    protected byte[] lastBeacon;

    /**
     * The response packet to the latest burst command
     */
    private byte[] burstResponse;

    /**
     * Counter for the number of 'busy' beacons we have received in a row.
     */
    private int busyCount;

    /**
     * Number of attempts to resend command transfers
     */
    private static final int COMMAND_TRANSFER_ATTEMPTS = 1;

    /**
     * The number of busy beacons we are willing to receive before pinging the device in a ploy to
     * stop the device from going busy.
     */
    private static final int BUSY_BEACON_LIMIT = 40;

    private RequestStatus commandTransferResult;


    /**
     * The maximum amount of time we are willing to wait for beacons while searching to find the
     * beacon we want.
     */
    private static final long WAIT_ON_BEACONS_MAX_TIMEOUT_MS = 10000;

    /**
     * The amount of time we are willing to wait for a command response before concluding that
     * no response is coming from the device.
     */
    private static final long RESPONSE_CMD_FAIL_TIMEOUT_MS = 1000;

    /**
     * The amount of time we are willing to wait on beacons to determine the connection is still
     * good.
     */
    private static final long BEACON_TIMEOUT_MS = 1000;

    /**
     * Default number of authentication attempts. This number is used if the auth attempt limit
     * is set to be less than 1.
     */
    public static final int DEFAULT_MAX_AUTH_ATTEMPTS = 5;

    /**
     * Sentinel value to indicate failed burst rx for burstResponse.
     */
    private static final byte[] BURST_RX_FAILED_INDICATOR = new byte[0];

    protected AntFsHostAuthSubTask(IAntFsStateReceiver statusReceiver, long antFsHostSerialNumber,
                                   IAuthHandler[] authHandlers)
    {
        super(statusReceiver);
        hostSerialNumber = antFsHostSerialNumber;
        this.authHandlers = authHandlers;
    }

    /**
     * Handlers are tried in array order. Pass-through authentication is used whenever its handler
     * yields a command for the beacon; otherwise pairing or passkey authentication is tried.
     */
    public AntFsHostAuthSubTask(IAntFsStateReceiver statusReceiver,
                                IAntFsPasskeyDatabase passkeyDatabase,
                                int clientAntDeviceNumber,
                                int clientAntFsManufacturerId,
                                int clientAntFsDeviceType,
                                long antFsHostSerialNumber)
    {
        this(statusReceiver, antFsHostSerialNumber, new IAuthHandler[]{
                    new PassThruAuthHandler(
                            clientAntFsManufacturerId, clientAntFsDeviceType),
                    new PairingPasskeyAuthHandler(
                            passkeyDatabase,
                            clientAntFsManufacturerId, clientAntFsDeviceType, clientAntDeviceNumber)
                });
    }

    /**
     * Sets the max number of authentication attempts.
     * If this parameter is not set or set <1 then it will default to {@link #DEFAULT_MAX_AUTH_ATTEMPTS}
     * @param attemptLimit Max authentication attempts
     */
    public void setAuthAttemptLimit(int attemptLimit)
    {
        // Read when doWork starts the command loop. The limit counts attempts across the whole
        // authentication flow, not per command.
        authAttemptLimit = attemptLimit;
    }

    /**
     * Get the current number of authentication attempts made
     */
    public int getNumAuthAttempts()
    {
        // Reset to zero by initTask. Every send of a command counts, resends included.
        return numAttempts;
    }

    @Override
    public void onReceiveMessage(MessageFromAntType messageType, AntMessageParcel messageParcel) throws RemoteException
    {
        ChannelEventMessage eventMessage;

        switch (messageType)
        {
        case CHANNEL_EVENT:
            eventMessage = new ChannelEventMessage(messageParcel);

            switch (eventMessage.getEventCode())
            {
            case RX_SEARCH_TIMEOUT:
                Log.w(TAG, getTaskName() + ": Search time out occurred");
                break;
            case CHANNEL_CLOSED:
                Log.w(TAG, getTaskName() + ": Channel closed");
                // Terminal state: any waiter in waitForAuthState throws ChannelClosedException,
                // and later transitions are ignored.
                changeAuthState(AuthSubState.FAILED_CHANNEL_CLOSED);
                break;
            case RX_FAIL_GO_TO_SEARCH:
                break;
            // Both a completed and a failed transfer move on to waiting. After a failed send, the
            // next auth beacon resolves the wait, which reads as no response.
            case TRANSFER_TX_COMPLETED:
            case TRANSFER_TX_FAILED:
                synchronized (workWaitLock) {
                    if(currentAuthState.equals(AuthSubState.SENDING_COMMAND)) {
                        changeAuthState(AuthSubState.WAITING_FOR_COMMAND_RESPONSE);
                    }
                }
                break;
            default:
                break;
            }
            break;

        case BROADCAST_DATA:
            BroadcastDataMessage broadcastDataMessage = new BroadcastDataMessage(messageParcel);
            processBeacon(broadcastDataMessage.getPayload());
            break;

        case BURST_TRANSFER_DATA:
            BurstTransferDataMessage burstTransferDataMessage = new BurstTransferDataMessage(messageParcel);

            // The first burst packet carries the client beacon, so it is checked like a broadcast
            // beacon and the buffer restarts with it. It is also written into burstRx, so response
            // offsets count from the beacon's first byte. An auth beacon here opens the response
            // itself, so it is not taken as the beacon that stands for no response.
            if (burstTransferDataMessage.isFirstMessage())
            {
                burstRx.reset();
                if ((burstTransferDataMessage.getPayload()[AntFsBeaconDefines.STATUS2_OFFSET] & AntFsBeaconDefines.STATUS2_STATE_MASK)
                        != AntFsBeaconDefines.STATUS2_STATE_AUTH)
                {
                    processBeacon(burstTransferDataMessage.getPayload());
                }
            }

            try
            {
                burstRx.write(burstTransferDataMessage.getPayload());
            }
            catch(IOException e)
            {
                LogAnt.e(TAG, "Unable to write burst packet to buffer", e);
                // OutputStream.write(byte[]) declares IOException; it reaches the caller as a
                // RemoteException.
                throw new RemoteException();
            }

            if(burstTransferDataMessage.isLastMessage())
            {
                synchronized (workWaitLock)
                {
                    // A burst is taken as the command response only while a command is in flight;
                    // bursts in any other state are dropped. Moving to IDLE_AUTH_STATE releases
                    // the thread waiting in sendCommandAndWaitForResponse.
                    if ((currentAuthState == AuthSubState.SENDING_COMMAND) ||
                            (currentAuthState == AuthSubState.WAITING_FOR_COMMAND_RESPONSE))
                    {
                        burstResponse = burstRx.toByteArray();
                        changeAuthState(AuthSubState.IDLE_AUTH_STATE);
                    }
                }
            }
            break;

        default:
            break;
        }
    }

    /**
     * Acts on the client device state carried in a beacon, which must hold at least three bytes.
     * The state check and the transition it leads to happen as one step under workWaitLock.
     */
    public void processBeacon(byte[] beacon) throws RemoteException
    {
        synchronized (workWaitLock)
        {
            // Device state is in the low nibble of the third beacon byte
            byte deviceState = (byte) (beacon[AntFsBeaconDefines.STATUS2_OFFSET] & AntFsBeaconDefines.STATUS2_STATE_MASK);
            switch (deviceState)
            {
                case AntFsBeaconDefines.STATUS2_STATE_AUTH:
                    busyCount = 0;
                    // Only an auth beacon seen while listening is kept for startAuthFlow. One seen
                    // while waiting for a response means the client answered with a beacon instead
                    // of a burst. The command loop counts that as no response and retries.
                    if (currentAuthState.equals(AuthSubState.LISTENING_FOR_AUTH_STATE))
                    {
                        lastAuthBeacon = beacon;
                        changeAuthState(AuthSubState.IDLE_AUTH_STATE);
                    }
                    else if(currentAuthState.equals(AuthSubState.WAITING_FOR_COMMAND_RESPONSE))
                    {
                        burstResponse = null;
                        changeAuthState(AuthSubState.IDLE_AUTH_STATE);
                    }
                    break;

                case AntFsBeaconDefines.STATUS2_STATE_TRANS:
                    // Terminal: once the client reports transport, later beacons cannot change the
                    // state.
                    changeAuthState(AuthSubState.FINISH_SAW_TRANSPORT_BEACON);
                    break;

                case AntFsBeaconDefines.STATUS2_STATE_BUSY:
                    // The count resets only on an auth beacon, so past the limit every further
                    // busy beacon sends another ping. Example: the 41st busy beacon in a row sends
                    // the first ping, the 42nd a second.
                    busyCount++;
                    //Don't sustain idle channels
                    if(busyCount > BUSY_BEACON_LIMIT)
                    {
                        try
                        {
                            LogAnt.d(TAG, "Too many busy beacons, pinging client.");
                            communicator.startSendAcknowledgedData(AntFsMessageDefines.pingCommand);
                        }
                        catch(AntCommandFailedException e)
                        {/* A failed ping is ignored */}
                    }
                    break;

                default:
                    //Link beacon or unknown state
                    Log.e(TAG, "Error: Unexpected beacon state: " + deviceState);
                    // Terminal: a waiter in waitForAuthState throws BadStateException.
                    changeAuthState(AuthSubState.FAILED_SAW_LINK_BEACON);
                    break;
            }
        }
    }

    @Override
    public void initTask()
    {
        super.initTask();
        burstRx.reset();
        lastBeacon = null;
        burstResponse = null;
        busyCount = 0;
        numAttempts = 0;
        lastAuthBeacon = null;
        currentAuthState = AuthSubState.UNKNOWN;
        // Starts with a count of zero so no wait blocks before the first state change.
        // changeAuthState replaces it with a one-count latch on entering a waiting state.
        waitForMessageLatch = new CountDownLatch(0); //start already released
    }

    @Override
    public void doWork() throws RemoteException
    {
        // NOTE: Even though unencrypted/unauthenticated downloading may be supported, this will
        //       still be called

        //Notify Auth started.
        mStatusReceiver.onAntFsStateUpdate(AntFsHostState.AUTH_IDLE, AntFsHostEvent.AUTHENTICATION_START);

        try
        {
            // Entered before message processing starts so the first auth beacon received is
            // recorded. An auth beacon seen in UNKNOWN would be ignored.
            changeAuthState(AuthSubState.LISTENING_FOR_AUTH_STATE);

            enableMessageProcessing();

            //Ensure we can search before proceeding too far
            ChannelState initState = communicator.getChannelState();
            if(initState != ChannelState.SEARCHING && initState != ChannelState.TRACKING)
            {
                LogAnt.w(TAG, "Auth task can't run on a closed channel.");
                throw new ChannelClosedException();
            }

            //Make sure we have authentication beacon by waiting for idle state (changed by beacon processing)
            waitForAuthState(AuthSubState.IDLE_AUTH_STATE);

            //Continue auth command responses until rejected or an accept or all attempts used
            AuthCommand cmd = startAuthFlow(lastAuthBeacon);
            // A null command means no handler accepts the beacon.
            if(cmd != null)
            {
                //Continue auth commands until an accepted response is received
                int authLimit = (authAttemptLimit < 1) ? (DEFAULT_MAX_AUTH_ATTEMPTS) : (authAttemptLimit);
                // numAttempts is not reset per command, so the limit covers the whole flow.
                // Example: with the default of 5, if the first of three commands needs three
                // sends, only two sends remain for the other two.
                byte[] response = null;
                while(cmd != null)
                {
                    //Keep trying until we get response or exceed attempt limit
                    response = null;
                    while(numAttempts < authLimit && response == null)
                    {
                        numAttempts++;
                        response = sendCommandAndWaitForResponse(cmd);
                    }

                    // Running out of attempts is reported with a no-response event, but the task
                    // result is the same as for a rejection.
                    if(response == null)
                    {
                        //No Response, attempts all used, notice and fail.
                        mStatusReceiver.onAntFsStateUpdate(AntFsHostState.NOT_CONNECTED,
                                AntFsHostEvent.AUTHENTICATE_FAIL_NO_RESPONSE);
                        setTaskResult(AntFsRequestResult.FAIL_AUTHENTICATION_REJECTED);
                        break;
                    }
                    else
                    {
                        //Got response, get next command.
                        cmd = continueAuthFlow(response);
                    }
                }

                // A null response here means attempts ran out, which was already reported above.
                // After an accept, the wait for a transport beacon confirms the client left
                // authentication.
                if(response != null)
                {
                    //At this point, cmd == null and response was accepted or cmd == null and response was rejected
                    //Check if accepted
                    if(isResponseAccept(response))
                    {
                        //Waiting for transport beacon to verify authentication is completed
                        waitForAuthState(AuthSubState.FINISH_SAW_TRANSPORT_BEACON);

                        //completed and authenticated, we can use commands
                        mStatusReceiver.onAntFsStateUpdate(AntFsHostState.TRANSPORT_IDLE, AntFsHostEvent.AUTHENTICATE_PASS);
                        setTaskResult(AntFsRequestResult.SUCCESS);
                    }
                    else
                    {
                        //Rejected, disconnect.
                        mStatusReceiver.onAntFsStateUpdate(AntFsHostState.NOT_CONNECTED,
                                authHandlers[currentAuthHandler].getRejectionEvent());
                        // currentAuthHandler still indexes the handler chosen by startAuthFlow, so
                        // the rejection event comes from the handler that ran the flow.
                        setTaskResult(AntFsRequestResult.FAIL_AUTHENTICATION_REJECTED);
                    }
                }
            }
            else
            {
                //No auth handlers can be used with our beacon.
                LogAnt.w(TAG, "No auth handler installed to handle beacon: " +
                        MessageUtils.getHexString(lastAuthBeacon));
                mStatusReceiver.onAntFsStateUpdate(AntFsHostState.AUTH_IDLE,
                        AntFsHostEvent.AUTHENTICATE_REJECT);
                setTaskResult(AntFsRequestResult.FAIL_AUTHENTICATION_REJECTED);
            }
        }
        catch (InterruptedException e)
        {
            mStatusReceiver.onAntFsStateUpdate(AntFsHostState.NOT_CONNECTED,
                    AntFsHostEvent.TASK_INTERRUPTED);
            setTaskResult(AntFsRequestResult.FAIL_EXECUTOR_CANCELLED_TASK);
        }
        catch (ChannelClosedException e)
        {
            mStatusReceiver.onAntFsStateUpdate(AntFsHostState.NOT_CONNECTED,
                    AntFsHostEvent.CONNECTION_LOST);
            setTaskResult(AntFsRequestResult.FAIL_DEVICE_TRANSMISSION_LOST);
        }
        catch (BadStateException e)
        {
            mStatusReceiver.onAntFsStateUpdate(AntFsHostState.NOT_CONNECTED,
                    AntFsHostEvent.CONNECTION_LOST);
            setTaskResult(AntFsRequestResult.FAIL_OTHER_DEVICE_COMMUNICATION_ERROR);
        }
        catch (AntCommandFailedException e)
        {
            // Passed to the caller as a RemoteException instead of being mapped to a task result.
            LogAnt.e(TAG, "Unexpected ACFE in doWork()!", e);
            throw new RemoteException();
        }
        catch (TransportStateException e)
        {
            // A transport beacon seen while waiting for any other state means the client already
            // left authentication, which counts as a pass.
            mStatusReceiver.onAntFsStateUpdate(AntFsHostState.TRANSPORT_IDLE, AntFsHostEvent.AUTHENTICATE_PASS);
            setTaskResult(AntFsRequestResult.SUCCESS);
        }
    }

    /**
     * Centralized authentication state transitioning logic
     */
    private void changeAuthState(AuthSubState newState)
    {
        synchronized (workWaitLock)
        {
            // States ordered before THRESHOLD_FINISHED_STATES are terminal. Once in one, every
            // further request is logged and ignored, so a failure or transport result cannot be
            // overwritten.
            if(currentAuthState.compareTo(AuthSubState.THRESHOLD_FINISHED_STATES) < 0)
            {
                Log.d(TAG, "Received request for new state of " + newState + " while already in state " + currentAuthState);
            }
            else
            {
                Log.v(TAG, "Changing to auth state " + newState);
                currentAuthState = newState;

                //Our transition is complete, release our latch to signal anyone already waiting to make their calls
                waitForMessageLatch.countDown();

                //If our new state is waiting for ANT messages somewhere we must retake the latch. Any other threads
                //waiting on the latch must handle not getting what they are waiting for by checking the state
                if(currentAuthState.compareTo(AuthSubState.THRESHOLD_IDLE_STATES) > 0)
                {
                    // Only states ordered after THRESHOLD_IDLE_STATES (listening, sending, waiting
                    // for a response) get a fresh latch to block on. UNKNOWN and IDLE_AUTH_STATE
                    // keep the released one.
                    waitForMessageLatch = new CountDownLatch(1);
                }
            }
        }
    }

    /**
     * Function runs in a loop until we either change states to the given state or
     * we see one of the error indicators
     *
     * @param targetAuthState : State we wish to wait on staying in state until
     * @throws InterruptedException
     * @throws ChannelClosedException
     * @throws TransportStateException
     * @throws BadStateException
     */
    private void waitForAuthState(AuthSubState targetAuthState)
            throws InterruptedException, ChannelClosedException, TransportStateException, BadStateException
    {
        // The target is checked before the terminal cases, so waiting for
        // FINISH_SAW_TRANSPORT_BEACON returns normally instead of throwing. The state is read
        // again after every release, because a release only signals that some transition happened.
        while (this.currentAuthState != targetAuthState)
        {
            switch (this.currentAuthState)
            {
                case FAILED_CHANNEL_CLOSED:
                    throw new ChannelClosedException();
                case FINISH_SAW_TRANSPORT_BEACON:
                    throw new TransportStateException();
                case FAILED_SAW_LINK_BEACON:
                    throw new BadStateException();
                case LISTENING_FOR_AUTH_STATE:
                case SENDING_COMMAND:
                case WAITING_FOR_COMMAND_RESPONSE:
                    waitForMessageLatch.await();
                    break;
                default:
                    waitForMessageLatch.await();
            }
        }
    }

    /**
     * Initializes authentication 'state machine' with provided beacon.
     *
     * @return command to send to the device or null if the authentication is rejected.
     */
    private AuthCommand startAuthFlow(byte[] beacon)
    {
        // The index is left on the first handler that returns a command; continueAuthFlow and the
        // rejection event rely on it. On a null return it equals authHandlers.length and must not
        // be used.
        for(currentAuthHandler=0; currentAuthHandler<authHandlers.length; ++currentAuthHandler)
        {
            AuthCommand command = authHandlers[currentAuthHandler].getCommand(beacon);
            if(command != null)
            {
                return command;
            }
        }

        return null;
    }

    /**
     * Provides the next authentication command to send back to the device.
     *
     * @param response Authentication response from the device. Null response indicates a failure to
     *                 communicate with device.
     * @return command to send to the device or null if the device has indicated that it has
     *         finished the authentication process.
     */
    private AuthCommand continueAuthFlow(byte[] response)
    {
        // Only valid after startAuthFlow returned a command.
        return authHandlers[currentAuthHandler].handleResponse(response);
    }

    private byte[] sendCommandAndWaitForResponse(AuthCommand command) throws
            InterruptedException, ChannelClosedException, TransportStateException, BadStateException, RemoteException
    {
        byte[] rxResponse = null;
        // Entering SENDING_COMMAND under the lock takes a fresh latch before the transfer starts,
        // so the later wait cannot return on a transition made before the send. burstResponse is
        // cleared in the same step so a stale response is never returned.
        synchronized (workWaitLock)
        {
            //First change to sending command to prevent latch release until we receive 'transfer completed'
            changeAuthState(AuthSubState.SENDING_COMMAND);

            //Clear out the most recent response
            burstResponse = null;
        }

        //Send the command, then wait for a response burst or an auth beacon to return us to idle
        AntTask_SendTransfer commandTask = new AntTask_SendTransfer(buildAuthCommand(command), COMMAND_TRANSFER_ATTEMPTS, null);
        runSubTask(commandTask, true);
        waitForAuthState(AuthSubState.IDLE_AUTH_STATE);

        // Compared by reference: only the sentinel instance itself reads as no response, not any
        // other empty array.
        if(burstResponse != BURST_RX_FAILED_INDICATOR)
        {
            rxResponse = burstResponse;
        }
        return rxResponse;
    }

    /**
     * Check auth response for accept flag.
     *
     * @param response Response buffer returned from device
     * @return true if accepted
     */
    private static boolean isResponseAccept(byte[] response)
    {
        // Offset 10 counts from the start of the burst buffer, which begins with the beacon
        // packet. Responses of 10 bytes or fewer read as not accepted.
        return response.length > AntFsMessageDefines.AUTH_RESPONSE_TYPE_OFFSET
                && response[AntFsMessageDefines.AUTH_RESPONSE_TYPE_OFFSET] == AntFsMessageDefines.AUTH_RESPONSE_ACCEPT;
    }

    /**
     * Builds an authentication command based on an auth command and the host settings.
     *
     * @param command Auth command structure to base new command on.
     * @return Authentication command packet.
     */
    private byte[] buildAuthCommand(AuthCommand command)
    {
        final byte MSG_ID = (byte) 0x44;
        final byte COMMAND_ID = (byte) 0x04;

        // A null auth string is sent with a length of zero.
        int authStringLength = (command.authString == null) ? (0) : (command.authString.length);

        // Build an authentication command
        byte[] authCommand = new byte[8 + authStringLength];
        // Layout: message ID, command ID, auth type, auth string length, host serial as 4
        // little-endian bytes, then the auth string. Example: a 4-byte auth string gives a 12-byte
        // command. The length field is one byte wide.
        int byteNum = 0;

        authCommand[byteNum++] = MSG_ID;
        authCommand[byteNum++] = COMMAND_ID;
        authCommand[byteNum++] = (byte) command.authType;
        authCommand[byteNum++] = (byte) authStringLength;
        BitManipulation.PutUnsignedNumIn4LeBytes(authCommand, byteNum, hostSerialNumber);
        byteNum += 4;
        if( command.authString != null )
        {
            System.arraycopy(command.authString, 0, authCommand, byteNum, authStringLength);
        }

        return authCommand;
    }

    /**
     * Declaration order matters: changeAuthState compares ordinals against the two THRESHOLD
     * markers. Everything before THRESHOLD_FINISHED_STATES is terminal, and everything after
     * THRESHOLD_IDLE_STATES waits on waitForMessageLatch. The markers are never assigned as
     * states.
     */
    private enum AuthSubState
    {
        FAILED_CHANNEL_CLOSED,
        FAILED_SAW_LINK_BEACON,
        FINISH_SAW_TRANSPORT_BEACON,
        THRESHOLD_FINISHED_STATES,
        UNKNOWN,
        IDLE_AUTH_STATE,
        THRESHOLD_IDLE_STATES,
        LISTENING_FOR_AUTH_STATE,
        SENDING_COMMAND,
        WAITING_FOR_COMMAND_RESPONSE
    }

    /**
     * Thrown by waitForAuthState for the terminal states and mapped to task results in doWork.
     */
    @SuppressWarnings("serial")
    private class ChannelClosedException extends Exception {};
    @SuppressWarnings("serial")
    private class TransportStateException extends Exception {};
    @SuppressWarnings("serial")
    private class BadStateException extends Exception {};

    @Override
    public String getTaskName()
    {
        return "ANT-FS Host Auth Channel Task";
    }

    @Override
    public boolean isAcceptableStartState(AntFsHostState state)
    {
        return true; //Handles its own checking of state
    }

}
