package com.dsi.ant.utils.antfs;

import android.os.RemoteException;
import android.util.Log;

import com.dsi.ant.channel.AntCommandFailedException;
import com.dsi.ant.channel.AntCommandFailureReason;
import com.dsi.ant.message.fromant.BroadcastDataMessage;
import com.dsi.ant.message.fromant.BurstTransferDataMessage;
import com.dsi.ant.message.fromant.ChannelEventMessage;
import com.dsi.ant.message.fromant.MessageFromAntType;
import com.dsi.ant.message.ipc.AntMessageParcel;
import com.dsi.ant.plugins.utility.log.LogAnt;
import com.dsi.ant.utils.BitManipulation;
import com.dsi.ant.utils.antfs.AntFsHostSession.AntFsHostEvent;
import com.dsi.ant.utils.antfs.AntFsHostSession.AntFsHostState;
import com.dsi.ant.utils.antfs.AntFsHostSession.AntFsRequestResult;
import com.dsi.ant.utils.antfs.AntFsHostSession.AntFsUploadResult;
import com.dsi.ant.utils.antfs.AntFsHostSession.IAntFsStateReceiver;
import com.dsi.ant.utils.antfs.AntFsHostSession.IAntFsTransferProgressReceiver;
import com.dsi.ant.utils.antfs.AntFsMessageDefines.AntFsBeaconDefines;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;

/**
 * Executes an upload request and reports the result.
 */
public class AntFsHostUploadSubTask extends AntFsHostTaskBase
{
    private static final String TAG = AntFsHostUploadSubTask.class.getSimpleName();
    /**
     * Default number of times to attempt to upload the data before reporting failure.
     */
    public static final int DEFAULT_MAX_UPLOAD_ATTEMPTS = 3;

    private static final byte BEACON_ID = 0x43;
    private static final byte COMMAND_RESPONSE_ID = 0x44;
    /*Number of bytes in an upload-data command besides the data itself*/
    private static final int UPLOAD_DATA_OVERHEAD_SIZE = 16;

    private static final byte UPLOAD_REQUEST_ID = 0xA;
    private static final byte UPLOAD_DATA_ID = 0xC;

    private static final byte UPLOAD_REQUEST_RESPONSE_ID = (byte) 0x8A;
    private static final byte UPLOAD_DATA_RESPONSE_ID = (byte) 0x8C;

    // Used to ping a client that stays in the busy state while an upload is attempted.
    private static final byte PING_REQUEST_ID = 0x5;
    private static final byte[] pingCommand =
            {COMMAND_RESPONSE_ID,PING_REQUEST_ID,0x0,0x0,0x0,0x0,0x0,0x0};

    private static final int BEACON_UNKNOWN = -1;
    private static final int BEACON_TRANS = 2;
    private static final int BEACON_BUSY = 3;

    //Used in upload task
    private final int mFileIndex;
    private final long mStartOffset;
    private final byte[] mData;
    private final int mHostBlockSize;
    /** The status receiver for reporting state changes */
    private final IAntFsStateReceiver mStatusReceiver;
    /** The progress receiver to report upload progress to */
    private final IAntFsTransferProgressReceiver mProgressReceiver;

    private CountDownLatch mFinishedLatch = new CountDownLatch(0);

    private int mBeaconState = BEACON_UNKNOWN;

    private int mRxFailCount;
    private int mBusyCount;
    private int numAttempts = 0;

    private CommandResponse mTargetResponse = null;
    private boolean mIsCommandSent = false;

    private ByteArrayOutputStream mBurstRx = new ByteArrayOutputStream();
    private AntFsUploadResult mResult = AntFsUploadResult.FAIL_OTHER;

    private final boolean mRequiresUploadRequest;
    //flags
    private boolean mRestartUpload = false;

    private int uploadAttemptLimit = -1;

    /**
     * Constructs an upload task.
     * @param statusReceiver Receiver which will be notified of state changes while the
     *               upload runs and when it completes.
     * @param progressReceiver Receiver which will receive progress updates
     *                  while the upload is in progress.
     * @param fileIndex The index of the file to upload to on the remote device.
     * @param startOffset The byte offset on the remote device to begin uploading to.
     * @param data The data which will be uploaded.
     * @param maxBlockSize The maximum block size the host will send.
     * @param requiresRequest True to indicate that an upload request should be sent before
     *                        uploading data, false otherwise.
     */
    public AntFsHostUploadSubTask(IAntFsStateReceiver statusReceiver,
                               IAntFsTransferProgressReceiver progressReceiver,
                               int fileIndex,
                               long startOffset,
                               byte[] data,
                               int maxBlockSize,
                               boolean requiresRequest)
    {
        super(statusReceiver);

        if(fileIndex < 0 || fileIndex > 0xFFFF)
        {
            throw new IllegalArgumentException("Provided file index is out of range.");
        }
        else
        {
            mFileIndex = fileIndex;
        }

        if (startOffset < 0)
        {
            throw new IllegalArgumentException("Can not upload to a negative file offset.");
        }
        else
        {
            mStartOffset = startOffset;
        }

        mData = data;

        if(maxBlockSize <= 0)
        {
            throw new IllegalArgumentException("Max block size must be larger than 0.");
        }
        else
        { // Round up to 8 byte boundary
            mHostBlockSize = ((maxBlockSize+7)/8)*8;
        }

        mRequiresUploadRequest = requiresRequest;
        mStatusReceiver = statusReceiver;
        mProgressReceiver = progressReceiver;
    }

    /**
     * Sets the number of times to attempt to upload the data before reporting failure.
     * @param attemptLimit Number of times to attempt to upload the data.
     */
    public void setUploadAttemptLimit(int attemptLimit)
    {
        this.uploadAttemptLimit = attemptLimit;
    }

    /**
     * @return The number of times upload was attempted.
     */
    public int getNumAttempts()
    {
        return this.numAttempts;
    }

    /**
     * @return the result of the upload attempt.
     */
    public AntFsUploadResult getResult() {
        return mResult;
    }

    @Override
    public boolean isAcceptableStartState(AntFsHostState state)
    {
        return (state == AntFsHostState.TRANSPORT_IDLE);
    }

    @Override
    public void onReceiveMessage(MessageFromAntType messageType, AntMessageParcel antParcel)
            throws RemoteException
    {
        try
        {
            switch (messageType)
            {
                case CHANNEL_EVENT:
                {
                    final ChannelEventMessage msg = new ChannelEventMessage(antParcel);
                    switch (msg.getEventCode())
                    {
                        case CHANNEL_CLOSED:
                            if(mTargetResponse != null)
                            {
                                LogAnt.w(TAG, "Channel closed while waiting for command response.");
                                mTargetResponse.result = CommandResult.FAIL_NO_RESPONSE;
                                disableMessageProcessing();
                                mFinishedLatch.countDown();
                            }
                            break;
                        case TRANSFER_RX_FAILED:
                            if(mTargetResponse != null)
                            {
                                LogAnt.w(TAG,"Failed to receive command response.");
                                mTargetResponse.result = CommandResult.FAIL_NO_RESPONSE;
                                disableMessageProcessing();
                                mFinishedLatch.countDown();
                            }
                            break;
                        case TRANSFER_TX_COMPLETED:
                        {
                            mBusyCount = 0;
                            if (mTargetResponse != null) {
                                LogAnt.v(TAG, "Finished sending command");
                                mIsCommandSent = true;
                            }
                            break;
                        }
                        case RX_SEARCH_TIMEOUT:
                            LogAnt.w(TAG,"Search timeout while waiting for command response.");
                            break;
                    } /* end switch (msg.getEventCode()) */
                    break;
                }
                case BROADCAST_DATA:
                {
                    final BroadcastDataMessage msg = new BroadcastDataMessage(antParcel);
                    if(AntFsHostUploadSubTask.BEACON_ID == msg.getPayload()[0])
                    {
                        int state = msg.getPayload()[AntFsBeaconDefines.STATUS2_OFFSET] & AntFsBeaconDefines.STATUS2_STATE_MASK;
                        if(AntFsHostUploadSubTask.BEACON_BUSY == state) {
                            mBusyCount++;
                        }
                        if(mBusyCount > 15) {
                            // The client has stayed busy for too long without responding.
                            // Ping the client and start the upload over.
                            LogAnt.w(TAG,"No response. Client seems stuck in " +
                                    "busy state. Ping.");
                            mRestartUpload = true;

                            try {
                                communicator.startSendAcknowledgedData(pingCommand);
                            } catch (AntCommandFailedException e) {

                            }
                            mBusyCount = 0;
                            disableMessageProcessing();
                            mFinishedLatch.countDown();
                        }
                        if(BEACON_UNKNOWN == mBeaconState)
                        {
                            if(AntFsHostUploadSubTask.BEACON_TRANS == state)
                            {
                                LogAnt.d(TAG,"Got transport beacon");
                                mBeaconState = BEACON_TRANS;
                                disableMessageProcessing();
                                mFinishedLatch.countDown();
                            }
                        }
                        else if((mTargetResponse != null) && mIsCommandSent)
                        {
                            if (state != AntFsHostUploadSubTask.BEACON_BUSY)
                            {
                                LogAnt.w(TAG,"Client did not send a response when expected.");
                                mTargetResponse.result = CommandResult.FAIL_NO_RESPONSE;
                                disableMessageProcessing();
                                mFinishedLatch.countDown();
                            }
                        }
                    }
                    break;
                }
                case BURST_TRANSFER_DATA:
                {
                    final BurstTransferDataMessage msg = new BurstTransferDataMessage(antParcel);
                    if (msg.isFirstMessage())
                    {
                        mBurstRx.reset();
                    }
                    mBurstRx.write(msg.getPayload());

                    if((mTargetResponse != null) && msg.isLastMessage() && mIsCommandSent)
                    {
                        LogAnt.d(TAG,"Command response fully received.");
                        mTargetResponse.result = CommandResult.SUCCESS;
                        mTargetResponse.responseData =  mBurstRx.toByteArray();
                        disableMessageProcessing();
                        mFinishedLatch.countDown();
                    }
                    break;
                }
            }
        }
        catch (IOException e)
        {
            LogAnt.e(TAG,"IOException receiving burst: " + e.toString());
            disableMessageProcessing();
            mFinishedLatch.countDown();
        }
    }

    @Override
    public void doWork() throws RemoteException
    {
        try {

            LogAnt.d(TAG,"Checking if upload is enabled.");

            mBeaconState = BEACON_TRANS;

            //Used to count how much data along with its offset has been sent
            long maxFileSize = mStartOffset + mData.length;
            int  transmitProgress = 0;

            //If upload retry limit was not specified, use default limit.
            final int maxUploadAttempts = (uploadAttemptLimit > 0)
                    ? uploadAttemptLimit
                    : DEFAULT_MAX_UPLOAD_ATTEMPTS;

            //CRC calculation is done while uploading upload-data
            Crc16 transmissionCrc = new Crc16();
            boolean firstUpload = true;
            //CRC seed for the upload-data command, taken from the upload request response
            short crc = 0x0000;

            mStatusReceiver.onAntFsStateUpdate(AntFsHostState.TRANSPORT_UPLOADING,AntFsHostEvent.UPLOAD_START);

            while(numAttempts  < maxUploadAttempts)
            {
                numAttempts++;

                if(mRestartUpload)
                {
                    LogAnt.d(TAG,"Restarting upload");
                    transmitProgress = 0;
                    transmissionCrc.reset();
                    mRestartUpload = false;
                    firstUpload = true;
                }
                //length to send specified in upload request response, used when
                //sending upload-data command
                int sendingLength;

                if (mRequiresUploadRequest)
                {
                    LogAnt.d(TAG,"Sending upload request");
                    /* Check uploadable request response for error */
                    CommandResponse response = sendCommand(createUploadRequestCommand(mFileIndex,
                            maxFileSize,
                            ((firstUpload ? mStartOffset : 0xFFFFFFFFL))));

                    switch (response.result)
                    {
                        case CHANNEL_IN_WRONG_STATE:
                        case TIMEOUT:
                            // If we get a disconnection here then we lost the connection, so
                            // notify as such.
                            mResult = AntFsUploadResult.FAIL_OTHER;
                            mStatusReceiver.onAntFsStateUpdate(
                                    AntFsHostState.NOT_CONNECTED,
                                    AntFsHostEvent.CONNECTION_LOST);
                            return;
                        case COMMAND_TX_FAIL:
                        case FAIL_NO_RESPONSE:
                            mResult = AntFsUploadResult.FAIL_NO_RESPONSE;
                            continue;

                        default: // Fall through on success
                            break;
                    }

                    if(!checkResponseId(response.responseData,UPLOAD_REQUEST_RESPONSE_ID))
                    {
                        LogAnt.e(TAG,"Wrong response ID.");
                        mResult = AntFsUploadResult.FAIL_INVALID_RESPONSE;
                        continue;
                    }
                    //Parse the upload request response
                    final UploadRequestResponse ulResponse = new UploadRequestResponse(response.responseData);

                    switch (ulResponse.status)
                    {
                        default: // Fall through default
                            break;

                        case FILE_DOES_NOT_EXIST:
                        {
                            LogAnt.w(TAG,"Target file does not exist.");
                            mResult =AntFsUploadResult.FAIL_REJECTED_FILE_DOES_NOT_EXIST;
                            mStatusReceiver.onAntFsStateUpdate(AntFsHostState.TRANSPORT_IDLE,AntFsHostEvent.UPLOAD_FINISHED);
                            return;
                        }

                        case FILE_IS_NOT_WRITEABLE:
                        {
                            LogAnt.w(TAG,"Target file is not writeable.");
                            mResult =AntFsUploadResult.FAIL_REJECTED_FILE_NOT_WRITEABLE;
                            mStatusReceiver.onAntFsStateUpdate(AntFsHostState.TRANSPORT_IDLE,AntFsHostEvent.UPLOAD_FINISHED);
                            return;
                        }

                        case NOT_ENOUGH_SPACE:
                        {
                            LogAnt.w(TAG,"Not enough space for file.");
                            mResult =AntFsUploadResult.FAIL_REJECTED_NOT_ENOUGH_SPACE;
                            mStatusReceiver.onAntFsStateUpdate(AntFsHostState.TRANSPORT_IDLE,AntFsHostEvent.UPLOAD_FINISHED);
                            return;
                        }

                        case INVALID_REQUEST:
                        {
                            LogAnt.w(TAG,"Request was invalid.");
                            mRestartUpload = true;
                            mResult =AntFsUploadResult.FAIL_REJECTED_INVALID_REQUEST;
                            continue;
                        }

                        case NOT_READY:
                        {
                            LogAnt.w(TAG,"Client not ready.");
                            mResult =AntFsUploadResult.FAIL_REJECTED_NOT_READY;
                            continue;
                        }

                        case OTHER:
                        {
                            LogAnt.e(TAG,"Unknown response to upload request.");
                            mResult =AntFsUploadResult.FAIL_INVALID_RESPONSE;
                            mStatusReceiver.onAntFsStateUpdate(AntFsHostState.TRANSPORT_IDLE,AntFsHostEvent.UPLOAD_FINISHED);
                            return;
                        }
                    }

                    //if the client's maximum file size is smaller than the file we need
                    if (ulResponse.maxFileSize < maxFileSize)
                    {
                        LogAnt.w(TAG,"Not enough space for file.");
                        mResult = AntFsUploadResult.FAIL_REJECTED_NOT_ENOUGH_SPACE;
                        mStatusReceiver.onAntFsStateUpdate(AntFsHostState.TRANSPORT_IDLE,AntFsHostEvent.UPLOAD_FINISHED);
                        return;
                    }

                    //if client requests upload past our data size
                    if (ulResponse.lastDataOffset < mStartOffset)
                    {
                        LogAnt.w(TAG,"Requested offset past end of file.");
                        mResult = AntFsUploadResult.FAIL_REJECTED_OFFSET_OUT_OF_RANGE;
                        mStatusReceiver.onAntFsStateUpdate(AntFsHostState.TRANSPORT_IDLE,AntFsHostEvent.UPLOAD_FINISHED);
                        return;
                    }

                    // If client reports larger uploaded data than our data
                    if(ulResponse.lastDataOffset > maxFileSize)
                    {
                        LogAnt.e(TAG,"Client reported data offset past end of our data.");
                        mResult = AntFsUploadResult.FAIL_INVALID_RESPONSE;
                        mRestartUpload = true;
                        continue;
                    }

                    //On the first upload, force the offset to our start offset
                    if(firstUpload)
                    {
                        LogAnt.v(TAG,"Forcing offset to " + mStartOffset);
                        ulResponse.lastDataOffset = mStartOffset;
                        ulResponse.crc = 0;
                    }
                    else
                    {
                        //Calculates transmit progress
                        long transferProgress = ulResponse.lastDataOffset
                                - (mStartOffset + transmitProgress);
                        //calculates the crc for data already sent
                        transmissionCrc.update(mData, transmitProgress, (int)transferProgress);

                        LogAnt.d(TAG,"Checking CRC of already uploaded data.");
                        if (ulResponse.crc != (short) transmissionCrc.getValue())
                        {
                            //crc is wrong, restart upload from scratch
                            LogAnt.w(TAG,"Uploaded data has wrong CRC.");
                            mResult = AntFsUploadResult.FAIL_REJECTED_BAD_CRC;
                            mRestartUpload = true;
                            continue;
                        }

                        //Adds upload progress to progress tracker
                        transmitProgress += transferProgress;

                        LogAnt.v(TAG, "Uploaded progress set to " + transmitProgress
                                + "/" + mData.length);

                        if (mProgressReceiver != null)
                        {
                            mProgressReceiver.onTransferUpdate(transmitProgress, mData.length);
                        }
                    }

                    // clamp max block size received from the device to int.max
                    ulResponse.maxBlockSize = Math.min(Integer.MAX_VALUE, ulResponse.maxBlockSize);

                    //Gets the length to be sent
                    sendingLength = Math.min(
                            (int) ulResponse.maxBlockSize,
                            mData.length - transmitProgress);

                    //Makes sure sending length is same or shorter than host maximum block size
                    sendingLength = Math.min(sendingLength, mHostBlockSize);

                    //Sets CRC to use in the next upload-data command
                    crc = ulResponse.crc;
                }
                else
                {
                    //if no request is needed, start sending data
                    sendingLength = mData.length;
                    transmitProgress = 0;
                }

                LogAnt.v(TAG,"Using block size of " + sendingLength);

                LogAnt.d(TAG,"Sending upload data command.");

                CommandResponse response = sendCommand(
                        createUploadDataCommand(crc,
                                transmitProgress + mStartOffset ,
                                mData,
                                transmitProgress,
                                sendingLength));

                firstUpload = false;

                switch (response.result)
                {
                    case CHANNEL_IN_WRONG_STATE:
                    case TIMEOUT:
                        // If we get a disconnection here then we lost the connection, so
                        // notify as such.
                        mResult = AntFsUploadResult.FAIL_OTHER;
                        mStatusReceiver.onAntFsStateUpdate(
                                AntFsHostState.NOT_CONNECTED,
                                AntFsHostEvent.CONNECTION_LOST);
                        return;

                    case COMMAND_TX_FAIL:
                    case FAIL_NO_RESPONSE:
                        mResult = AntFsUploadResult.FAIL_NO_RESPONSE;
                        continue;

                    default: // Fall through on success
                        break;
                }

                if(!checkResponseId(response.responseData, UPLOAD_DATA_RESPONSE_ID))
                {
                    LogAnt.e(TAG,"Wrong response ID");
                    mResult = AntFsUploadResult.FAIL_INVALID_RESPONSE;
                    continue;
                }
                //boolean to see if upload was successful
                final UploadDataResponse udr = new UploadDataResponse(response.responseData);

                if (udr.uploadSuccess)   //if upload was a success
                {
                    LogAnt.d(TAG,"Block successfully uploaded.");
                    if (transmitProgress + sendingLength == mData.length) {
                        //if client received all data
                        LogAnt.d(TAG,"File upload completed successfully.");
                        if (mProgressReceiver != null) {
                            mProgressReceiver.onTransferUpdate(mData.length, mData.length);
                        }
                        mResult = AntFsUploadResult.SUCCESS;
                        mStatusReceiver.onAntFsStateUpdate(AntFsHostState.TRANSPORT_IDLE,AntFsHostEvent.UPLOAD_FINISHED);
                        return;  //if client received all data.
                    }
                    else
                    {
                        //Uploads next block
                        // Reset attempts count now that we have successfully sent a block
                        LogAnt.d(TAG,"Continuing upload.");
                        numAttempts--;
                        continue;
                    }
                }
                else
                {
                    LogAnt.d(TAG,"Block upload failed.");
                    continue;
                }
            }
            mResult = AntFsUploadResult.FAIL_TOO_MANY_RETRIES;
            LogAnt.w(TAG,"Exceeded upload retry limit");
            mStatusReceiver.onAntFsStateUpdate(AntFsHostState.TRANSPORT_IDLE,AntFsHostEvent.UPLOAD_FINISHED);
        }
        catch (InterruptedException e)
        {
            // Log interrupt and end upload attempts
            LogAnt.e(TAG, "Upload work was interrupted.");
            setTaskResult(AntFsRequestResult.FAIL_EXECUTOR_CANCELLED_TASK);
            mResult = AntFsUploadResult.FAIL_OTHER;
        }
    }

    /**
     * Sends a command as a burst transfer and waits for the response,
     * which is processed in onReceiveMessage.
     * @param command The command byte data to send to the client
     * @return Response from sent command.
     * @throws RemoteException
     * @throws InterruptedException
     */
    private CommandResponse sendCommand(byte[] command) throws RemoteException, InterruptedException
    {
        CommandResponse ret = new CommandResponse();

        LogAnt.d(TAG,"Wait for transport beacon");
        // Only send command if the beacon is the correct state
        mBeaconState = BEACON_TRANS;
        if(mBeaconState != BEACON_TRANS) {
            LogAnt.w(TAG,"Timed out waiting for transport beacon");
            ret.result = CommandResult.TIMEOUT;
        } else {
            ret.result = CommandResult.FAIL_NO_RESPONSE;

            //Used for checking if the command has been received
            mTargetResponse = ret;
            mIsCommandSent = false;
            mFinishedLatch = new CountDownLatch(1);
            enableMessageProcessing();


            //Try burst-sending command to client
            try {
                LogAnt.d(TAG,"Bursting command.");
                communicator.burstTransfer(command);
            } catch (AntCommandFailedException e) {
                Log.e(TAG, "Exception sending command: " + e.getFailureReason());
                disableMessageProcessing();
                if(e.getFailureReason() == AntCommandFailureReason.TRANSFER_FAILED) {
                    ret.result = CommandResult.COMMAND_TX_FAIL;
                } else {
                    // If reason of failure is any other than TX FAIL, assume wrong state.
                    ret.result = CommandResult.CHANNEL_IN_WRONG_STATE;
                }
                return ret;
            }
            // Command sent
            LogAnt.d(TAG,"Waiting for command result.");
            mFinishedLatch.await();
            mTargetResponse = null;
        }
        return ret;
    }

    /**
     * Checks response id of a response against expected id
     * @param response Response to check
     * @param expectedId expected Id
     * @return True if expectedId matches id of response
     */
    private boolean checkResponseId(byte[] response, byte expectedId)
    {
        LogAnt.v(TAG,"Checking response id. expected=" + expectedId + ", actual=" + response[9]);
        return expectedId == response[9];
    }

    /**
     * Composes a upload request command.
     * @param fileIndex Index of file to upload
     * @param maxFileSize size of the file after upload
     * @param offset offset to upload from
     * @return Composed upload request
     */
    private byte[] createUploadRequestCommand(int fileIndex, long maxFileSize, long offset)
    {
        LogAnt.v(TAG,"Creating upload request. index=" + fileIndex + ", max size="
                + maxFileSize + ", offset=" + offset);

        byte[] command = new byte[16];

        command[0] = COMMAND_RESPONSE_ID;
        command[1] = UPLOAD_REQUEST_ID;

        // Add file index
        BitManipulation.PutUnsignedNumIn2LeBytes(command, 2, fileIndex);

        // Add max file size
        BitManipulation.PutUnsignedNumIn4LeBytes(command, 4, maxFileSize);

        // Offset that data will be written from
        BitManipulation.PutUnsignedNumIn4LeBytes(command, 12, offset);

        return command;
    }

    /**
     * Composes a upload-data command with the given parameters.
     * @param crcSeed calculated CRC from client
     * @param lastDataOffset offset that data will be written from
     * @param data data that will be sent
     * @param offset offset in data to be uploaded
     * @param length length of data to be uploaded
     * @return Composed upload-data command byte array.
     */
    private byte[] createUploadDataCommand(
            short crcSeed, long lastDataOffset, byte[] data, int offset, int length)
    {
        //round the data length up to an 8 byte boundary
        int roundedlength = ((length+7)/8)*8;
        byte[] command = new byte[roundedlength + UPLOAD_DATA_OVERHEAD_SIZE];

        command[0] = COMMAND_RESPONSE_ID;
        command[1] = UPLOAD_DATA_ID;

        // Add crc seed
        BitManipulation.PutUnsignedNumIn2LeBytes(command, 2, 0xFFFF & crcSeed);
        BitManipulation.PutUnsignedNumIn4LeBytes(command, 4, lastDataOffset);

        // Copy data to send
        System.arraycopy(data, offset, command, 8, length);

        // Generate final crc from seed and sent data
        Crc16 tmpcrc = new Crc16(crcSeed);

        tmpcrc.update(data, offset, length);

        // Offset to final two bytes
        BitManipulation.PutUnsignedNumIn2LeBytes(
                command, command.length - 2, (int) tmpcrc.getValue());

        LogAnt.v(TAG,"Creating upload data command. CRC seed="
                + crcSeed + ", offset=" + lastDataOffset
                + ", block size=" + length + ", final CRC="
                + (short) tmpcrc.getValue());

        return command;
    }

    /**
     * Internal status of a command send to a client
     * </p>
     * CHANNEL_IN_WRONG_STATE - Channel was not in expected state.
     * COMMAND_TX_FAIL - Send of command to client failed.
     * FAIL_NO_RESPONSE - No response to command has been received.
     * TIMEOUT - Client was not in transport beacon, query never sent.
     * SUCCESS - Valid command response received.
     */
    private enum CommandResult
    {
        CHANNEL_IN_WRONG_STATE,
        COMMAND_TX_FAIL,
        FAIL_NO_RESPONSE,
        TIMEOUT,
        SUCCESS,
    }

    private final class CommandResponse
    {
        CommandResult result;
        byte[] responseData;
    }

    /**
     * Flags returned from the upload requestResponse command
     * Value of 0x0 to 0x5
     * </p>
     * UPLOAD_OK - Upload request was accepted, proceed with upload data
     * FILE_DOES_NOT_EXIST - Target file does not exist
     * FILE_IS_NOT_WRITEABLE - Target file is not writable
     * NOT_ENOUGH_SPACE - Not enough space to upload target file
     * INVALID_REQUEST - Invalid upload request
     * NOT_READY - Server not ready to receive upload data, try again later
     * OTHER - Other or unknown response received
     */
    private enum UploadRequestResponseStatus
    {
        UPLOAD_OK(0),
        FILE_DOES_NOT_EXIST(1),
        FILE_IS_NOT_WRITEABLE(2),
        NOT_ENOUGH_SPACE(3),
        INVALID_REQUEST(4),
        NOT_READY(5),
        OTHER(-1);

        public final int value;

        UploadRequestResponseStatus(int val)
        {
            value = val;
        }

        public static final UploadRequestResponseStatus fromValue(int value)
        {
            for(UploadRequestResponseStatus status : UploadRequestResponseStatus.values())
            {
                if(status.value == value)
                {
                    return status;
                }
            }
            return OTHER;
        }
    }

    /**
     * Parsed uploadable request response
     * status - upload request status
     * lastDataOffset - last data offset that client successfully received
     * maxFileSize - Maximum file size that client wants to receive
     * maxBlockSize - maximum block size client can receive
     * crc - current CRC seed, remembered by the client
     */
    private final class UploadRequestResponse
    {
        public UploadRequestResponseStatus status;
        public long lastDataOffset;
        public long maxFileSize;
        public long maxBlockSize;
        public short crc;

        public UploadRequestResponse(byte[] response)
        {
            status = UploadRequestResponseStatus.fromValue(response[AntFsMessageDefines.CMDRSP_PARAM_OFFSET] & 0xFF);
            lastDataOffset = BitManipulation.UnsignedNumFrom4LeBytes(response, 12);
            maxFileSize = BitManipulation.UnsignedNumFrom4LeBytes(response, 16);

            maxBlockSize = BitManipulation.UnsignedNumFrom4LeBytes(response, 20);

            // crc is a signed number!
            crc = (short)BitManipulation.SignedNumFrom2LeBytes(response, 30);

            LogAnt.v(TAG,"Parsed upload request response. "
                    + "status=" + status
                    + ", lastDataOffset=" + lastDataOffset
                    + ", maxFileSize=" + maxFileSize
                    + ", maxBlockSize=" + maxBlockSize
                    + ", crc=" + crc);
        }
    }

    /**
     * Parsed upload-data response
     */
    private final class UploadDataResponse {
        public boolean uploadSuccess;

        public UploadDataResponse(byte[] response)
        {
            uploadSuccess = response[AntFsMessageDefines.CMDRSP_PARAM_OFFSET] == 0;
            LogAnt.v(TAG,"Parsed upload data response. success=" + uploadSuccess);
        }
    }

    @Override
    public String getTaskName()
    {
        return "ANT-FS Host Upload Task";
    }
}
