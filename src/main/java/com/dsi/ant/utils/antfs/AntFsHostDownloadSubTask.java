/*
 * Downloads one ANT-FS file as a sub task, one block per burst download request. onReceiveMessage
 * builds each burst response and hands it to requestBlock through a latch. doWork checks each
 * response's header, offset, sizes and running CRC, then appends the block, advances the offset
 * and reports progress. It retries a block up to the attempt limit. Channel events and beacons can
 * end a wait early or mark the client as lost, and finish publishes the outcome and the final
 * state.
 */
package com.dsi.ant.utils.antfs;

import android.os.RemoteException;

import com.dsi.ant.channel.AntCommandFailedException;
import com.dsi.ant.channel.AntCommandFailureReason;
import com.dsi.ant.message.fromant.BroadcastDataMessage;
import com.dsi.ant.message.fromant.BurstTransferDataMessage;
import com.dsi.ant.message.fromant.ChannelEventMessage;
import com.dsi.ant.message.fromant.MessageFromAntType;
import com.dsi.ant.message.ipc.AntMessageParcel;
import com.dsi.ant.plugins.utility.log.LogAnt;
import com.dsi.ant.utils.BitManipulation;
import com.dsi.ant.utils.antfs.AntFsHostSession.AntFsDownloadResult;
import com.dsi.ant.utils.antfs.AntFsHostSession.AntFsHostEvent;
import com.dsi.ant.utils.antfs.AntFsHostSession.AntFsHostState;
import com.dsi.ant.utils.antfs.AntFsHostSession.AntFsRequestResult;
import com.dsi.ant.utils.antfs.AntFsHostSession.IAntFsStateReceiver;
import com.dsi.ant.utils.antfs.AntFsHostSession.IAntFsTransferProgressReceiver;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Downloads a file block after block with download requests, until the file is whole.
 * getDownloadResult reports the outcome.
 */
public class AntFsHostDownloadSubTask extends AntFsHostTaskBase
{
    private static final String TAG = AntFsHostDownloadSubTask.class.getSimpleName();

    /**
     * Default number of times a block is requested before the download fails.
     */
    public static final int DEFAULT_MAX_BLOCK_ATTEMPTS = 3;

    private static final byte DOWNLOAD_REQUEST_ID = 0x09;
    private static final byte DOWNLOAD_RESPONSE_ID = (byte) 0x89;
    /** Most bytes the host takes in one block */
    private static final int MAX_BLOCK_SIZE = 4096;
    /** Offsets in the response, which starts with the client's beacon */
    private static final int RESPONSE_ID_OFFSET = 9;
    /**
     * The beacon's 8 bytes come first. The command-response id is at 8, the download response id
     * at 9 and the response code at 10, then the 4-byte block size, block offset and file size.
     * Block data starts at 24, and the 2-byte CRC is read from the response's last two bytes.
     */
    private static final int RESPONSE_CODE_OFFSET = 10;
    private static final int RESPONSE_BLOCK_SIZE_OFFSET = 12;
    private static final int RESPONSE_BLOCK_OFFSET_OFFSET = 16;
    private static final int RESPONSE_FILE_SIZE_OFFSET = 20;
    private static final int RESPONSE_DATA_OFFSET = 24;
    /** Time to wait for a response once the request was delivered */
    private static final long RESPONSE_TIMEOUT_MS = 5000;

    public static class AntFsDownloadResultInfo
    {
        /**
         * Stays FAIL_OTHER until finish sets the outcome.
         */
        public AntFsDownloadResult result = AntFsDownloadResult.FAIL_OTHER;
        /** The file, also when its CRC did not match */
        public byte[] downloadedDataBuffer;
        /**
         * Counts every request sent across all blocks, retries included; e.g. two blocks where the
         * first needs a second try give 3.
         */
        public int totalDownloadBlockAttempts;
    }

    private final IAntFsTransferProgressReceiver mProgressReceiver;
    private final int mFileIndex;
    private final long mStartOffset;
    /**
     * -1 keeps the default; doWork reads this only when it starts, so a change during a download
     * applies to the next run.
     */
    private int mBlockAttemptLimit = -1;
    private AntFsDownloadResultInfo mResultInfo = new AntFsDownloadResultInfo();

    // Response state, guarded by processMsgLock
    private final ByteArrayOutputStream mBurstRx = new ByteArrayOutputStream();
    /**
     * Starts at zero so that countDown calls from messages arriving while no request waits do
     * nothing, and burst data is not stored as a response.
     */
    private CountDownLatch mResponseLatch = new CountDownLatch(0);
    /**
     * Set once the request burst went out; only then can a non-busy beacon end the wait.
     */
    private boolean mRequestDelivered;
    private byte[] mResponse;
    /**
     * Set by requestBlock or onReceiveMessage and read by doWork after each request.
     */
    private volatile boolean mConnectionLost;

    /**
     * @param statusReceiver Receives the state changes of the download
     * @param progressReceiver Receives the download's progress, may be null
     * @param fileIndex Index of the file to download
     * @param startOffset Offset in the file to download from
     */
    public AntFsHostDownloadSubTask(IAntFsStateReceiver statusReceiver,
                                    IAntFsTransferProgressReceiver progressReceiver,
                                    int fileIndex,
                                    long startOffset)
    {
        super(statusReceiver);
        mProgressReceiver = progressReceiver;
        mFileIndex = fileIndex;
        mStartOffset = startOffset;
    }

    /**
     * Sets how many times a block is requested before the download fails; below 1 means
     * {@link #DEFAULT_MAX_BLOCK_ATTEMPTS}.
     */
    public void setDownloadBlockAttemptLimit(int attemptLimit)
    {
        mBlockAttemptLimit = attemptLimit;
    }

    public AntFsDownloadResultInfo getDownloadResult()
    {
        return mResultInfo;
    }

    @Override
    public boolean isAcceptableStartState(AntFsHostState state)
    {
        return state == AntFsHostState.TRANSPORT_IDLE;
    }

    @Override
    public void initTask()
    {
        super.initTask();
        // Each run reports into a fresh result object; the attempt limit is kept.
        mResultInfo = new AntFsDownloadResultInfo();
        mConnectionLost = false;
    }

    @Override
    public void doWork() throws RemoteException
    {
        mStatusReceiver.onAntFsStateUpdate(AntFsHostState.TRANSPORT_DOWNLOADING, AntFsHostEvent.DOWNLOAD_START);
        enableMessageProcessing();

        // Any value below 1, including the initial -1, falls back to 3 attempts per block.
        final int attemptLimit = (mBlockAttemptLimit < 1) ? DEFAULT_MAX_BLOCK_ATTEMPTS : mBlockAttemptLimit;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        Crc16 crc = new Crc16();
        boolean crcMismatch = false;
        // data holds only bytes received from mStartOffset on, so an empty data marks the first
        // request of this run.
        long offset = mStartOffset;
        int attempts = 0;
        // Reason of the latest failed attempt on the current block, reported if the attempts run
        // out.
        AntFsDownloadResult failure = AntFsDownloadResult.FAIL_NO_RESPONSE;

        try
        {
            while (true)
            {
                // Thread.interrupted clears the flag; the catch below sets it again after
                // reporting.
                if (Thread.interrupted())
                {
                    throw new InterruptedException();
                }
                // Checked before counting, so with a limit of 3 a block is requested 3 times and
                // the fourth pass gives up with the last failure reason.
                if (attempts == attemptLimit)
                {
                    LogAnt.w(TAG, "Block attempts used up at offset " + offset);
                    finish(failure, AntFsHostState.TRANSPORT_IDLE, AntFsHostEvent.DOWNLOAD_FINISHED);
                    return;
                }
                attempts++;
                mResultInfo.totalDownloadBlockAttempts++;

                // The CRC seed is the running CRC over the bytes received so far in this run.
                byte[] response = requestBlock(createDownloadRequest(offset, data.size() == 0, (int) crc.getValue()));
                // Checked before the response, since a lost client also ends the wait. The
                // NOT_CONNECTED state then keeps this task from starting again, as
                // isAcceptableStartState accepts only TRANSPORT_IDLE.
                if (mConnectionLost)
                {
                    LogAnt.w(TAG, "Lost the client while downloading.");
                    setTaskResult(AntFsRequestResult.FAIL_DEVICE_TRANSMISSION_LOST);
                    finish(AntFsDownloadResult.FAIL_DEVICE_TRANSMISSION_LOST, AntFsHostState.NOT_CONNECTED,
                            AntFsHostEvent.CONNECTION_LOST);
                    return;
                }
                if (response == null)
                {
                    failure = AntFsDownloadResult.FAIL_NO_RESPONSE;
                    continue;
                }
                // At least 26 bytes are needed for the header and the CRC; a malformed response
                // only costs an attempt.
                if (response.length < RESPONSE_DATA_OFFSET + 2
                        || response[RESPONSE_ID_OFFSET - 1] != AntFsMessageDefines.COMMAND_RESPONSE_ID
                        || response[RESPONSE_ID_OFFSET] != DOWNLOAD_RESPONSE_ID)
                {
                    failure = AntFsDownloadResult.FAIL_INVALID_RESPONSE;
                    continue;
                }
                // Any nonzero code ends the download at once without a retry.
                if (response[RESPONSE_CODE_OFFSET] != 0)
                {
                    LogAnt.w(TAG, "Download rejected with code " + response[RESPONSE_CODE_OFFSET]);
                    finish(rejection(response[RESPONSE_CODE_OFFSET]), AntFsHostState.TRANSPORT_IDLE,
                            AntFsHostEvent.DOWNLOAD_FINISHED);
                    return;
                }

                long blockSize = BitManipulation.UnsignedNumFrom4LeBytes(response, RESPONSE_BLOCK_SIZE_OFFSET);
                long blockOffset = BitManipulation.UnsignedNumFrom4LeBytes(response, RESPONSE_BLOCK_OFFSET_OFFSET);
                long fileSize = BitManipulation.UnsignedNumFrom4LeBytes(response, RESPONSE_FILE_SIZE_OFFSET);
                // Rejects a block not at the requested offset, one running past the file, and an
                // empty block before the end, which would never advance the offset. Also rejects a
                // response too short for the block and its CRC. These bounds keep the int casts
                // below in range; e.g. with fileSize 10000 and offset 8192, block sizes up to 1808
                // pass.
                if (blockOffset != offset || offset + blockSize > fileSize
                        || (blockSize == 0 && offset < fileSize)
                        || response.length < RESPONSE_DATA_OFFSET + blockSize + 2)
                {
                    failure = AntFsDownloadResult.FAIL_INVALID_RESPONSE;
                    continue;
                }

                // The response's CRC covers the file from its start to the end of the block.
                crc.update(response, RESPONSE_DATA_OFFSET, (int) blockSize);
                // A mismatch does not stop the download: the block is kept, the CRC runs on from
                // the host's own value, and the outcome becomes FAIL_CRC_ERROR at the end.
                if (crc.getValue() != BitManipulation.UnsignedNumFrom2LeBytes(response, response.length - 2))
                {
                    LogAnt.w(TAG, "CRC mismatch in block at offset " + offset);
                    crcMismatch = true;
                }
                data.write(response, RESPONSE_DATA_OFFSET, (int) blockSize);
                offset += blockSize;
                // A good block resets the count, so the limit applies per block, not per file.
                attempts = 0;

                if (mProgressReceiver != null)
                {
                    // Counts from the start offset; e.g. starting at 0 on a 10000-byte file with
                    // 4096-byte blocks reports 4096, 8192, then 10000 of 10000.
                    mProgressReceiver.onTransferUpdate(offset - mStartOffset, fileSize - mStartOffset);
                }

                // Also true on the first response when the download starts at the end of the file,
                // e.g. an empty file with a zero-size block, which finishes with an empty buffer.
                if (offset == fileSize)
                {
                    mResultInfo.downloadedDataBuffer = data.toByteArray();
                    // The task result is SUCCESS even on a CRC mismatch; the mismatch shows only
                    // in the download result.
                    setTaskResult(AntFsRequestResult.SUCCESS);
                    finish(crcMismatch ? AntFsDownloadResult.FAIL_CRC_ERROR : AntFsDownloadResult.SUCCESS,
                            AntFsHostState.TRANSPORT_IDLE, AntFsHostEvent.DOWNLOAD_FINISHED);
                    return;
                }
            }
        }
        catch (InterruptedException e)
        {
            LogAnt.e(TAG, "Download interrupted.");
            setTaskResult(AntFsRequestResult.FAIL_EXECUTOR_CANCELLED_TASK);
            finish(AntFsDownloadResult.FAIL_OTHER, AntFsHostState.NOT_CONNECTED, AntFsHostEvent.TASK_INTERRUPTED);
            // Restores the interrupt cleared by Thread.interrupted or by the latch wait, so the
            // session's thread still sees it.
            Thread.currentThread().interrupt();
        }
    }

    private void finish(AntFsDownloadResult result, AntFsHostState state, AntFsHostEvent event)
    {
        disableMessageProcessing();
        // The result is stored before the state update, so a receiver reacting to the final event
        // already finds it in getDownloadResult.
        mResultInfo.result = result;
        mStatusReceiver.onAntFsStateUpdate(state, event);
    }

    /**
     * Sends a download request and waits for the response.
     * @return The response, beacon first, or null if none came
     */
    private byte[] requestBlock(byte[] request) throws RemoteException, InterruptedException
    {
        // A new latch per request, so a count-down aimed at an earlier request cannot end this
        // wait.
        CountDownLatch responseLatch = new CountDownLatch(1);
        synchronized (processMsgLock)
        {
            mResponseLatch = responseLatch;
            // Cleared before sending, so neither an earlier delivery event nor an old response can
            // end or answer this wait.
            mRequestDelivered = false;
            mResponse = null;
        }

        try
        {
            communicator.burstTransfer(request);
        }
        catch (AntCommandFailedException e)
        {
            LogAnt.w(TAG, "Download request failed: " + e.getFailureReason());
            // A failed or already running transfer only costs an attempt; any other failure reason
            // is taken as a lost connection.
            if (e.getFailureReason() != AntCommandFailureReason.TRANSFER_FAILED
                    && e.getFailureReason() != AntCommandFailureReason.TRANSFER_IN_PROGRESS)
            {
                // The channel is not open.
                mConnectionLost = true;
            }
            return null;
        }

        // The timeout is not checked. A timeout, a failed receive or a non-busy beacon all leave
        // mResponse null.
        responseLatch.await(RESPONSE_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        synchronized (processMsgLock)
        {
            // Closing the latch before returning makes late burst data and events for this request
            // be ignored.
            mResponseLatch = new CountDownLatch(0);
            return mResponse;
        }
    }

    private byte[] createDownloadRequest(long offset, boolean initialRequest, int crcSeed)
    {
        // Layout of the 16 bytes: ids at 0 and 1, file index at 2, offset at 4, initial-request
        // flag at 9, CRC seed at 10, and the largest block the host takes at 12. Byte 8 stays
        // zero.
        byte[] request = new byte[16];
        request[0] = AntFsMessageDefines.COMMAND_RESPONSE_ID;
        request[1] = DOWNLOAD_REQUEST_ID;
        BitManipulation.PutUnsignedNumIn2LeBytes(request, 2, mFileIndex);
        BitManipulation.PutUnsignedNumIn4LeBytes(request, 4, offset);
        BitManipulation.PutUnsignedNumIn1LeBytes(request, 9, initialRequest ? 1 : 0);
        BitManipulation.PutUnsignedNumIn2LeBytes(request, 10, crcSeed);
        BitManipulation.PutUnsignedNumIn4LeBytes(request, 12, MAX_BLOCK_SIZE);
        return request;
    }

    /**
     * Codes 1 to 5 map to the rejection results; any other nonzero code is treated as an invalid
     * response.
     */
    private static AntFsDownloadResult rejection(byte responseCode)
    {
        switch (responseCode)
        {
            case 1:
                return AntFsDownloadResult.FAIL_REJECTED_FILE_DOES_NOT_EXIST;
            case 2:
                return AntFsDownloadResult.FAIL_REJECTED_FILE_NOT_READABLE;
            case 3:
                return AntFsDownloadResult.FAIL_REJECTED_NOT_READY;
            case 4:
                return AntFsDownloadResult.FAIL_REJECTED_INVALID_REQUEST;
            case 5:
                return AntFsDownloadResult.FAIL_REJECTED_INCORRECT_CRC;
            default:
                return AntFsDownloadResult.FAIL_INVALID_RESPONSE;
        }
    }

    @Override
    public void onReceiveMessage(MessageFromAntType messageType, AntMessageParcel messageParcel) throws RemoteException
    {
        switch (messageType)
        {
            case CHANNEL_EVENT:
                switch (new ChannelEventMessage(messageParcel).getEventCode())
                {
                    case TRANSFER_TX_COMPLETED:
                        // Only marks delivery; the wait goes on until a response, a failure or a
                        // non-busy beacon.
                        mRequestDelivered = true;
                        break;
                    case TRANSFER_RX_FAILED:
                        LogAnt.w(TAG, "Failed to receive the response.");
                        // Ends the wait early with no response, so the block is retried.
                        mResponseLatch.countDown();
                        break;
                    // Once the channel lost the client's beacon, the session is gone.
                    case RX_FAIL_GO_TO_SEARCH:
                    case CHANNEL_CLOSED:
                        // Waking the latch lets requestBlock return at once, and doWork then
                        // finishes as lost.
                        mConnectionLost = true;
                        mResponseLatch.countDown();
                        break;
                    default:
                        break;
                }
                break;

            case BROADCAST_DATA:
                // A beacon other than busy after the request was delivered means no response
                // is coming.
                byte[] beacon = new BroadcastDataMessage(messageParcel).getPayload();
                if (mRequestDelivered && beacon[0] == AntFsMessageDefines.MAIN_ID_BEACON
                        && (beacon[AntFsMessageDefines.AntFsBeaconDefines.STATUS2_OFFSET] & AntFsMessageDefines.AntFsBeaconDefines.STATUS2_STATE_MASK)
                        != AntFsMessageDefines.AntFsBeaconDefines.STATUS2_STATE_BUSY)
                {
                    LogAnt.w(TAG, "Client did not respond.");
                    mResponseLatch.countDown();
                }
                break;

            case BURST_TRANSFER_DATA:
                BurstTransferDataMessage burst = new BurstTransferDataMessage(messageParcel);
                // A first packet drops partial data of an earlier burst, so a broken burst does
                // not prefix the next response.
                if (burst.isFirstMessage())
                {
                    mBurstRx.reset();
                }
                mBurstRx.write(burst.getPayload(), 0, burst.getPayload().length);
                // A complete burst is kept only while a request waits; otherwise it is dropped.
                if (burst.isLastMessage() && mResponseLatch.getCount() > 0)
                {
                    mResponse = mBurstRx.toByteArray();
                    mResponseLatch.countDown();
                }
                break;

            default:
                break;
        }
    }

    @Override
    public String getTaskName()
    {
        return "ANT-FS Host Download Task";
    }
}
