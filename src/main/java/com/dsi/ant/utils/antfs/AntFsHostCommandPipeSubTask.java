package com.dsi.ant.utils.antfs;

import android.os.RemoteException;

import com.dsi.ant.message.fromant.MessageFromAntType;
import com.dsi.ant.message.ipc.AntMessageParcel;
import com.dsi.ant.plugins.utility.log.LogAnt;
import com.dsi.ant.utils.antfs.AntFsHostDownloadSubTask.AntFsDownloadResultInfo;
import com.dsi.ant.utils.antfs.AntFsHostSession.AntFsCommandPipeResult;
import com.dsi.ant.utils.antfs.AntFsHostSession.AntFsCommandPipeResultStatus;
import com.dsi.ant.utils.antfs.AntFsHostSession.AntFsHostState;
import com.dsi.ant.utils.antfs.AntFsHostSession.AntFsUploadResult;
import com.dsi.ant.utils.antfs.AntFsHostSession.IAntFsStateReceiver;

/**
 * Writes a command to the command pipe file and, unless disabled, downloads the client's reply
 * from the same file. getResult reports the outcome.
 */
public class AntFsHostCommandPipeSubTask extends AntFsHostTaskBase
{
    private static final String TAG = AntFsHostCommandPipeSubTask.class.getSimpleName();

    /**
     * Maximum number of upload attempts for the command pipe upload, defaults to upload default
     */
    private int uploadAttemptLimit = -1;
    /**
     * Maximum number of response download attempts, defaults to download default
     */
    private int downloadResponseAttemptLimit = -1;
    /**
     * Final result of command pipe transfer
     */
    private AntFsCommandPipeResult mResult;

    /**
     * Does the command pipe write request a download of a response from the peer device?
     */
    private boolean mDownloadCommandPipeResponse;
    private final byte mSequenceNumber;
    private final byte mCmdID;
    private final byte[] mPayload;
    private AntFsHostUploadSubTask ulTask;
    private AntFsHostDownloadSubTask dlTask;
    private final boolean mRequiresUploadRequest;

    public AntFsHostCommandPipeSubTask(IAntFsStateReceiver statusReceiver, byte sequenceNumber,
        byte cmdID, byte[] payload, boolean requiresUploadRequest)
    {
        super(statusReceiver);
        mSequenceNumber = sequenceNumber;
        mCmdID = cmdID;
        mRequiresUploadRequest = requiresUploadRequest;
        mDownloadCommandPipeResponse = true;
        mPayload = payload;
    }

    public void setUploadAttemptLimit(int attemptLimit)
    {
        this.uploadAttemptLimit = attemptLimit;
    }

    /**
     * Set the maximum number of download attempts needed for the downloading the response to the
     * command pipe upload. 0 means that no response will be requested.
     *
     * @param attemptLimit Max block download attempts
     */
    public void setDownloadAttemptLimit(int attemptLimit)
    {
        this.downloadResponseAttemptLimit = attemptLimit;
        // Only a limit of 0 disables the response download, and a later nonzero limit does not
        // enable it again.
        if(attemptLimit == 0)
        {
            mDownloadCommandPipeResponse = false;
        }
    }

    /**
     * Get the current number of upload attempts made for the command pipe upload
     */
    public int getNumUploadAttempts()
    {
        return (this.ulTask != null) ? (this.ulTask.getNumAttempts()) : (0);
    }

    /**
     * Get the current number of download block attempts made for the command pipe response download
     */
    public int getNumDownloadBlockAttempts()
    {
        // dlTask exists only when the upload succeeded and a response download was wanted;
        // otherwise 0 is reported.
        return (this.dlTask != null) ? (this.dlTask.getDownloadResult().totalDownloadBlockAttempts) : (0);
    }

    @Override
    public boolean isAcceptableStartState(AntFsHostState state)
    {
        // Starts only in TRANSPORT_IDLE, the state reached after authentication passes.
        return (state == AntFsHostState.TRANSPORT_IDLE);
    }

    @Override
    public void onReceiveMessage(MessageFromAntType messageType, AntMessageParcel messageParcel) throws RemoteException
    {
    }

    @Override
    public void doWork() throws RemoteException
    {
        enableMessageProcessing();

        mResult = new AntFsHostSession.AntFsCommandPipeResult();

        // Set cmd pipe data.
        byte[] commandPipeToken = new byte[mPayload.length + AntFsMessageDefines.COMMAND_FILE_BASE_SIZE];

        // Header: command ID, two zero bytes, sequence number, then the payload. Example: a 3-byte
        // payload gives a 7-byte token.
        commandPipeToken[AntFsMessageDefines.COMMAND_FILE_OFFSET_ID] = mCmdID;
        commandPipeToken[1] = 0;
        commandPipeToken[2] = 0;
        commandPipeToken[AntFsMessageDefines.COMMAND_FILE_OFFSET_SEQUENCE] = mSequenceNumber;

        // Copy the payload in after the command header.
        System.arraycopy( mPayload, 0, commandPipeToken, AntFsMessageDefines.COMMAND_FILE_OFFSET_PAYLOAD, mPayload.length );


        // Upload the command to the command pipe file (index 0xFFFE).
        ulTask = new AntFsHostUploadSubTask(mStatusReceiver, null,
            AntFsMessageDefines.COMMAND_PIPE_INDEX,
            0, commandPipeToken, 0x1D4C, mRequiresUploadRequest);

        // Set the number of upload attempts we're willing to go before failing the task.
        ulTask.setUploadAttemptLimit(uploadAttemptLimit);

        // parentTask must be an AntFsHostSession; its upload timeout bounds this subtask.
        runSubTask(ulTask, false, ((AntFsHostSession)parentTask).mUploadTimeout);

        AntFsUploadResult ulResult = ulTask.getResult();
        byte[] response;
        switch (ulResult)
        {
            case SUCCESS:
                // Set the default response.
                mResult.response = null;
                // With the response download disabled, a successful upload alone ends as SUCCESS
                // with no response.
                mResult.status = AntFsCommandPipeResultStatus.SUCCESS;
                if( mDownloadCommandPipeResponse )
                {
                    // Download the response from the command pipe file.
                    dlTask = new AntFsHostDownloadSubTask(mStatusReceiver, null,
                        AntFsMessageDefines.COMMAND_PIPE_INDEX, 0);

                    // Set the number of download attempts we're willing to go before failing the
                    // task.
                    dlTask.setDownloadBlockAttemptLimit(downloadResponseAttemptLimit);

                    runSubTask(dlTask);

                    AntFsDownloadResultInfo dlResultInfo = dlTask.getDownloadResult();
                    switch (dlResultInfo.result)
                    {
                        case SUCCESS:
                            response = dlResultInfo.downloadedDataBuffer;

                            // Seven bytes is the minimum because the result code is read from
                            // index 6. If the sequence number matches but byte 0 is not 0x02,
                            // SUCCESS stands and no response is saved.
                            if (response == null || response.length < 7)
                            {
                                // Response is too short to hold a command pipe response header.
                                mResult.status = AntFsCommandPipeResultStatus.FAIL_RESPONSE_DOWNLOAD_ERROR;

                                LogAnt.w( TAG, "Command pipe: Response too short." );
                            }
                            // Verify sequence number matches command sequence number.
                            else if (response[AntFsMessageDefines.COMMAND_FILE_OFFSET_SEQUENCE] == mSequenceNumber)
                            {
                                // Make sure this is a response
                                if( response[AntFsMessageDefines.COMMAND_FILE_OFFSET_ID] == AntFsMessageDefines.RESPONSE_MSG_ID )
                                {
                                    //Make sure the command ID in the response matches the command ID we sent
                                    if( response[4] != mCmdID )
                                    {
                                        // A reply for another command ID counts as no response and
                                        // is not saved.
                                        mResult.status = AntFsCommandPipeResultStatus.SUCCESS_NO_RESPONSE;
                                    }
                                    else
                                    {
                                        // The byte stays signed, so the cases use byte
                                        // constants and the log masks it to 0..255.
                                        int resp = response[6];

                                        switch( resp )
                                        {
                                            case AntFsMessageDefines.RESPONSE_MSG_CODE_NO_ERROR:
                                                mResult.status = AntFsCommandPipeResultStatus.SUCCESS;
                                                break;
                                            case AntFsMessageDefines.RESPONSE_MSG_CODE_FAILED:
                                                mResult.status = AntFsCommandPipeResultStatus.FAIL_COMMAND_FAILURE;
                                                break;
                                            case AntFsMessageDefines.RESPONSE_MSG_CODE_REJECTED:
                                                mResult.status = AntFsCommandPipeResultStatus.FAIL_COMMAND_REJECTED;
                                                break;
                                            case AntFsMessageDefines.RESPONSE_MSG_CODE_NOT_SUPPORTED:
                                                mResult.status = AntFsCommandPipeResultStatus.FAIL_COMMAND_NOT_SUPPORTED;
                                                break;
                                            default:
                                                LogAnt.w( TAG, "Command pipe: unknown response code: " + (resp & 0xFF) );
                                                mResult.status = AntFsCommandPipeResultStatus.FAIL_COMMAND_FAILURE;
                                                break;
                                        }

                                        // Save the response.
                                        mResult.response = response;
                                    }
                                }
                            }
                            else
                            {
                                // Return cmd success with no response.
                                mResult.status = AntFsCommandPipeResultStatus.SUCCESS_NO_RESPONSE;

                                LogAnt.w( TAG, "Command pipe: Response sequence number did not match sent command." );
                            }

                            break;

                        case FAIL_CRC_ERROR:
                        case FAIL_INVALID_RESPONSE:
                        case FAIL_NO_RESPONSE:
                        case FAIL_REJECTED_INCORRECT_CRC:
                        case FAIL_REJECTED_INVALID_REQUEST:
                        case FAIL_REJECTED_NOT_READY:
                        case FAIL_DEVICE_TRANSMISSION_LOST:
                            mResult.status = AntFsCommandPipeResultStatus.FAIL_RESPONSE_DOWNLOAD_ERROR;
                            break;

                        case FAIL_REJECTED_FILE_DOES_NOT_EXIST:
                        case FAIL_REJECTED_FILE_NOT_READABLE:
                            // The command was delivered and only the reply file is missing or
                            // unreadable, so this is not reported as a failure.
                            mResult.status = AntFsCommandPipeResultStatus.SUCCESS_NO_RESPONSE;
                            break;

                        case FAIL_OTHER:
                            mResult.status = AntFsCommandPipeResultStatus.FAIL_OTHER;
                            break;

                        default:
                            LogAnt.w( TAG, "Command pipe: unexpected download result: " + dlResultInfo.result );
                            mResult.status = AntFsCommandPipeResultStatus.FAIL_OTHER;
                            break;
                    }
                }
                break;

            case FAIL_REJECTED_FILE_DOES_NOT_EXIST:
            case FAIL_REJECTED_FILE_NOT_WRITEABLE:
            case FAIL_REJECTED_OFFSET_OUT_OF_RANGE:
            case FAIL_REJECTED_BAD_CRC:
            case FAIL_REJECTED_INVALID_REQUEST:
            case FAIL_REJECTED_NOT_ENOUGH_SPACE:
            case FAIL_REJECTED_NOT_READY:
            case FAIL_UPLOAD_NOT_ENABLED:
            case FAIL_NO_RESPONSE:
            case FAIL_INVALID_RESPONSE:
            case FAIL_TOO_MANY_RETRIES:
                // Any rejection or missing reply on the upload is reported as the command not
                // being sent.
                mResult.status = AntFsCommandPipeResultStatus.FAIL_COMMAND_NOT_SENT;
                break;

            default:
                // Falls through into FAIL_OTHER, so unhandled results are logged and then treated
                // the same way.
                LogAnt.w( TAG, "Command pipe upload, unhandled result: " + ulResult );
            case FAIL_OTHER:
                mResult.status = AntFsCommandPipeResultStatus.FAIL_OTHER;
                break;
        }
    }

    @Override
    public String getTaskName()
    {
        return "ANT-FS Host command pipe task";
    }

    public AntFsCommandPipeResult getResult()
    {
        // mResult is set only by doWork, so this must not be called before the task has run.
        // Attempt counts are refreshed from the subtasks on every call.
        this.mResult.numUploadAttempts = this.getNumUploadAttempts();
        this.mResult.numDownloadBlockAttempts = this.getNumDownloadBlockAttempts();
        return this.mResult;
    }
}
