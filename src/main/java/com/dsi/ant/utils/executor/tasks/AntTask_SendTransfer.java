package com.dsi.ant.utils.executor.tasks;

import android.os.RemoteException;

import com.dsi.ant.channel.AntCommandFailedException;
import com.dsi.ant.message.fromant.ChannelEventMessage;
import com.dsi.ant.message.fromant.MessageFromAntType;
import com.dsi.ant.message.ipc.AntMessageParcel;
import com.dsi.ant.plugins.utility.log.LogAnt;
import com.dsi.ant.utils.executor.AntTask;

import java.util.concurrent.CountDownLatch;

/**
 * Sends data to the device, as an acknowledged message if it fits in one (8 bytes), else as a
 * burst, trying again after a failed transfer up to the given number of attempts. Run as a sub
 * task with continueProcessing set, the parent task sees the transfer's events as well.
 */
public class AntTask_SendTransfer extends AntTask
{
    private static final String TAG = AntTask_SendTransfer.class.getSimpleName();

    public interface ITransferResultReceiver
    {
        /**
         * @param delivered True if the data reached the device
         */
        void onTransferResult(boolean delivered);
    }

    private final byte[] mData;
    private final int mAttempts;
    private final ITransferResultReceiver mResultReceiver;

    /** Released by the acknowledged message's TX event or by the channel closing */
    private volatile CountDownLatch mTxLatch;
    private volatile boolean mDelivered;
    private volatile boolean mChannelClosed;

    /**
     * @param data Data to send
     * @param attempts Number of times to try, at least once
     * @param resultReceiver Told whether the data was delivered, may be null
     */
    public AntTask_SendTransfer(byte[] data, int attempts, ITransferResultReceiver resultReceiver)
    {
        mData = data;
        mAttempts = attempts;
        mResultReceiver = resultReceiver;
    }

    @Override
    public void initTask()
    {
        mTxLatch = new CountDownLatch(0);
        mDelivered = false;
        mChannelClosed = false;
    }

    @Override
    public void doWork() throws RemoteException
    {
        enableMessageProcessing();
        try
        {
            for (int attempt = 0; !mDelivered && !mChannelClosed && (attempt == 0 || attempt < mAttempts); attempt++)
            {
                if (mData.length > 8)
                {
                    sendBurst();
                }
                else
                {
                    sendAcknowledged();
                }
            }
        }
        catch (InterruptedException e)
        {
            LogAnt.w(TAG, "Interrupted sending transfer");
            Thread.currentThread().interrupt();
        }
        disableMessageProcessing();

        if (mResultReceiver != null)
        {
            mResultReceiver.onTransferResult(mDelivered);
        }
    }

    private void sendBurst() throws RemoteException
    {
        try
        {
            communicator.burstTransfer(mData);
            mDelivered = true;
        }
        catch (AntCommandFailedException e)
        {
            LogAnt.w(TAG, "Burst failed: " + e.getFailureReason());
        }
    }

    private void sendAcknowledged() throws RemoteException, InterruptedException
    {
        CountDownLatch txLatch = new CountDownLatch(1);
        mTxLatch = txLatch;
        try
        {
            communicator.startSendAcknowledgedData(mData);
        }
        catch (AntCommandFailedException e)
        {
            LogAnt.w(TAG, "Acknowledged send failed: " + e.getFailureReason());
            return;
        }
        txLatch.await();
    }

    @Override
    public void onReceiveMessage(MessageFromAntType messageType, AntMessageParcel messageParcel) throws RemoteException
    {
        if (messageType != MessageFromAntType.CHANNEL_EVENT)
        {
            return;
        }
        switch (new ChannelEventMessage(messageParcel).getEventCode())
        {
            case TRANSFER_TX_COMPLETED:
                mDelivered = true;
                mTxLatch.countDown();
                break;
            case TRANSFER_TX_FAILED:
                mTxLatch.countDown();
                break;
            case CHANNEL_CLOSED:
                mChannelClosed = true;
                mTxLatch.countDown();
                break;
            default:
                break;
        }
    }

    @Override
    public void handleExecutorShutdown()
    {
    }

    @Override
    public String getTaskName()
    {
        return "Send transfer";
    }
}
