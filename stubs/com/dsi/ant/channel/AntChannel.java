// Stand-in for the ANT Android API: one channel of the stand-in radio (AntRadioStandIn). Commands are
// answered with their channel response on the radio thread. An open channel tracks the first matching
// device in range and receives its messages once per channel period, or times out its search; a
// background scanning channel receives every matching device's broadcasts with extended data.
package com.dsi.ant.channel;

import android.os.DeadObjectException;
import android.os.RemoteException;

import com.dsi.ant.message.ChannelId;
import com.dsi.ant.message.ChannelState;
import com.dsi.ant.message.ChannelType;
import com.dsi.ant.message.EventCode;
import com.dsi.ant.message.ExtendedAssignment;
import com.dsi.ant.message.HighPrioritySearchTimeout;
import com.dsi.ant.message.LowPrioritySearchTimeout;
import com.dsi.ant.message.ResponseCode;
import com.dsi.ant.message.fromant.ChannelIdMessage;
import com.dsi.ant.message.fromant.ChannelStatusMessage;
import com.dsi.ant.message.fromant.MessageFromAntType;
import com.dsi.ant.message.ipc.AntMessageParcel;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class AntChannel
{
    private static final int DEFAULT_SEARCH_TIMEOUT_MS = 10000;
    /** Real time a burst sender waits for its transfer before it counts as failed. */
    private static final long BURST_WAIT_MS = 10000;

    final int mNumber;
    private final boolean mBackgroundScanCapable;
    private IAntChannelEventHandler mHandler;
    private boolean mDead;
    private ChannelState mState = ChannelState.UNASSIGNED;
    private boolean mBackgroundScan;
    private ChannelId mChannelId = new ChannelId(0, 0, 0);
    private int mPeriod = 8192;
    private int mSearchTimeoutMs = DEFAULT_SEARCH_TIMEOUT_MS;
    private long mSearchStart;
    private MpdDeviceStandIn mTracked;
    private ScheduledFuture<?> mTick;
    /** The host's acknowledged or burst data waiting for the next channel period. */
    private byte[] mPendingTx;
    private CountDownLatch mTxDone;
    private boolean mTxCompleted;
    /** The tracked device's burst answer, sent in the next channel period. */
    private byte[] mResponse;

    AntChannel(int number, boolean backgroundScanCapable)
    {
        mNumber = number;
        mBackgroundScanCapable = backgroundScanCapable;
    }

    public void setChannelEventHandler(IAntChannelEventHandler handler) throws RemoteException
    {
        synchronized (AntRadioStandIn.LOCK)
        {
            checkUsable();
            mHandler = handler;
        }
    }

    public void clearChannelEventHandler() throws RemoteException
    {
        setChannelEventHandler(null);
    }

    /**
     * Only checks that the channel is usable: this stub keeps no event buffer, so nothing is
     * disabled, whereas the ANT API turns the channel's event buffering off.
     */
    public void disableEventBuffer() throws RemoteException, AntCommandFailedException
    {
        checkUsable();
    }

    public void assign(ChannelType channelType) throws RemoteException, AntCommandFailedException
    {
        // The channel type is ignored: every channel here acts as a receiving channel that
        // searches for and tracks a device, whereas the ANT API assigns the channel with the given
        // type.
        assign(false);
    }

    public void assign(ChannelType channelType, ExtendedAssignment extendedAssignment)
            throws RemoteException, AntCommandFailedException, UnsupportedFeatureException
    {
        // Only flag bit 0x01 (background scanning) is read from the extended assignment; the ANT
        // API also applies the assignment's other extended flags, which this stub drops.
        boolean backgroundScan = (extendedAssignment.getFlagsByte() & 0x01) != 0;
        if (backgroundScan && !mBackgroundScanCapable)
        {
            throw new UnsupportedFeatureException("Channel was not acquired with background scanning");
        }
        assign(backgroundScan);
    }

    private void assign(boolean backgroundScan) throws RemoteException
    {
        synchronized (AntRadioStandIn.LOCK)
        {
            boolean ok = allowed(mState == ChannelState.UNASSIGNED);
            if (ok)
            {
                mState = ChannelState.ASSIGNED;
                mBackgroundScan = backgroundScan;
            }
            respond(0x42, ok);
        }
    }

    public void unassign() throws RemoteException, AntCommandFailedException
    {
        synchronized (AntRadioStandIn.LOCK)
        {
            boolean ok = allowed(mState == ChannelState.ASSIGNED);
            if (ok)
            {
                mState = ChannelState.UNASSIGNED;
            }
            respond(0x41, ok);
        }
    }

    public void setChannelId(ChannelId channelId) throws RemoteException, AntCommandFailedException
    {
        synchronized (AntRadioStandIn.LOCK)
        {
            boolean ok = allowed(mState != ChannelState.UNASSIGNED);
            if (ok)
            {
                mChannelId = new ChannelId(channelId.getDeviceNumber(), channelId.getDeviceType(), channelId.getTransmissionType());
            }
            respond(0x51, ok);
        }
    }

    /** The channel period in 1/32768 s. */
    public void setPeriod(int period) throws RemoteException, AntCommandFailedException
    {
        synchronized (AntRadioStandIn.LOCK)
        {
            boolean ok = allowed(mState != ChannelState.UNASSIGNED && period > 0);
            if (ok)
            {
                mPeriod = period;
            }
            respond(0x43, ok);
        }
    }

    /** Only answered: the stand-in's devices are heard on any frequency. */
    public void setRfFrequency(int frequency) throws RemoteException, AntCommandFailedException
    {
        synchronized (AntRadioStandIn.LOCK)
        {
            respond(0x45, allowed(mState != ChannelState.UNASSIGNED));
        }
    }

    /** High priority search runs first, then low priority search; together they are the search timeout. */
    public void setSearchTimeout(LowPrioritySearchTimeout low, HighPrioritySearchTimeout high) throws RemoteException, AntCommandFailedException
    {
        synchronized (AntRadioStandIn.LOCK)
        {
            boolean ok = allowed(mState != ChannelState.UNASSIGNED);
            if (ok)
            {
                mSearchTimeoutMs = low.getMillis() + high.getMillis();
            }
            respond(0x44, ok);
        }
    }

    public void open() throws RemoteException, AntCommandFailedException
    {
        synchronized (AntRadioStandIn.LOCK)
        {
            boolean ok = allowed(mState == ChannelState.ASSIGNED);
            respond(0x4B, ok);
            if (ok)
            {
                mState = ChannelState.SEARCHING;
                mSearchStart = AntRadioStandIn.now();
                scheduleTick();
            }
        }
    }

    public void close() throws RemoteException, AntCommandFailedException
    {
        synchronized (AntRadioStandIn.LOCK)
        {
            boolean ok = allowed(mState == ChannelState.SEARCHING || mState == ChannelState.TRACKING);
            respond(0x4C, ok);
            if (ok)
            {
                closed();
            }
        }
    }

    /** Returns the channel to the radio; an open channel is closed without telling its handler. */
    public void release()
    {
        synchronized (AntRadioStandIn.LOCK)
        {
            stop();
            mHandler = null;
            mDead = true;
            AntRadioStandIn.release(this);
        }
    }

    /** The id of the device the channel tracks, else the id it was set to. */
    public ChannelIdMessage requestChannelId() throws RemoteException, AntCommandFailedException
    {
        synchronized (AntRadioStandIn.LOCK)
        {
            checkUsable();
            return new ChannelIdMessage((mTracked != null) ? mTracked.channelId() : mChannelId);
        }
    }

    public ChannelStatusMessage requestChannelStatus() throws RemoteException, AntCommandFailedException
    {
        synchronized (AntRadioStandIn.LOCK)
        {
            checkUsable();
            return new ChannelStatusMessage(mState);
        }
    }

    /**
     * The 8 bytes go to the device in the next channel period, answered by TRANSFER_TX_COMPLETED
     * or TRANSFER_TX_FAILED.
     */
    public void startSendAcknowledgedData(byte[] data) throws RemoteException, AntCommandFailedException
    {
        synchronized (AntRadioStandIn.LOCK)
        {
            queueTx(Arrays.copyOf(data, 8));
        }
    }

    /**
     * Sends the data as a burst of 8-byte packets (the last one zero padded) in the next channel
     * period and returns once it is sent; throws TRANSFER_FAILED when it did not reach the device.
     * The events TRANSFER_TX_COMPLETED or TRANSFER_TX_FAILED reach the handler as well.
     */
    public void burstTransfer(byte[] data) throws RemoteException, AntCommandFailedException
    {
        CountDownLatch done;
        synchronized (AntRadioStandIn.LOCK)
        {
            queueTx(Arrays.copyOf(data, (data.length + 7) / 8 * 8));
            done = mTxDone;
        }
        try
        {
            if (!done.await(BURST_WAIT_MS, TimeUnit.MILLISECONDS))
            {
                throw new AntCommandFailedException(AntCommandFailureReason.TRANSFER_FAILED);
            }
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
            throw new AntCommandFailedException(AntCommandFailureReason.TRANSFER_FAILED);
        }
        synchronized (AntRadioStandIn.LOCK)
        {
            if (!mTxCompleted)
            {
                throw new AntCommandFailedException(AntCommandFailureReason.TRANSFER_FAILED);
            }
        }
    }

    private void queueTx(byte[] data) throws RemoteException, AntCommandFailedException
    {
        checkUsable();
        if (mState != ChannelState.SEARCHING && mState != ChannelState.TRACKING)
        {
            throw new AntCommandFailedException(AntCommandFailureReason.CHANNEL_RESPONSE);
        }
        if (mPendingTx != null)
        {
            throw new AntCommandFailedException(AntCommandFailureReason.TRANSFER_IN_PROGRESS);
        }
        mPendingTx = data;
        mTxDone = new CountDownLatch(1);
    }

    private void checkUsable() throws RemoteException
    {
        synchronized (AntRadioStandIn.LOCK)
        {
            AntRadioStandIn.checkAlive();
            if (mDead)
            {
                throw new DeadObjectException();
            }
        }
    }

    private boolean allowed(boolean condition) throws RemoteException
    {
        checkUsable();
        return condition;
    }

    private void respond(int messageId, boolean ok)
    {
        // A refused command only yields CHANNEL_IN_WRONG_STATE on the handler, and the command
        // returns normally, unlike the ANT API, which throws AntCommandFailedException for a
        // failed command.
        ResponseCode code = ok ? ResponseCode.RESPONSE_NO_ERROR : ResponseCode.CHANNEL_IN_WRONG_STATE;
        deliver(MessageFromAntType.CHANNEL_RESPONSE, 0x40, new byte[] {(byte) mNumber, (byte) messageId, (byte) code.getRawValue()});
    }

    private void event(EventCode code)
    {
        deliver(MessageFromAntType.CHANNEL_EVENT, 0x40, new byte[] {(byte) mNumber, 1, (byte) code.getRawValue()});
    }

    /** Queues the message for the handler on the radio thread, behind every message queued before. */
    private void deliver(MessageFromAntType type, int messageId, byte[] content)
    {
        AntMessageParcel parcel = new AntMessageParcel(messageId, content);
        AntRadioStandIn.schedule(() ->
        {
            IAntChannelEventHandler handler;
            synchronized (AntRadioStandIn.LOCK)
            {
                handler = mDead ? null : mHandler;
            }
            if (handler != null)
            {
                handler.onReceiveMessage(type, parcel);
            }
        }, 0);
    }

    private void scheduleTick()
    {
        mTick = AntRadioStandIn.schedule(this::tick, mPeriod * 1000L / 32768);
    }

    /** One channel period of an open channel, on the radio thread. */
    private void tick()
    {
        synchronized (AntRadioStandIn.LOCK)
        {
            if (mDead || (mState != ChannelState.SEARCHING && mState != ChannelState.TRACKING))
            {
                return;
            }
            long now = AntRadioStandIn.now();
            if (mBackgroundScan)
            {
                for (MpdDeviceStandIn device : AntRadioStandIn.devices())
                {
                    if (device.mInRange && device.matches(mChannelId))
                    {
                        broadcast(device, now);
                    }
                }
                finishTx(false);
                scheduleTick();
                return;
            }
            if (mState == ChannelState.TRACKING && !mTracked.mInRange)
            {
                mTracked = null;
                mResponse = null;
                mState = ChannelState.SEARCHING;
                mSearchStart = now;
                event(EventCode.RX_FAIL_GO_TO_SEARCH);
            }
            if (mState == ChannelState.SEARCHING)
            {
                for (MpdDeviceStandIn device : AntRadioStandIn.devices())
                {
                    if (mTracked == null && device.mInRange && device.matches(mChannelId))
                    {
                        mTracked = device;
                        mState = ChannelState.TRACKING;
                    }
                }
            }
            if (mState == ChannelState.TRACKING)
            {
                if (mResponse != null)
                {
                    sendBurst(mResponse);
                    mResponse = null;
                }
                else
                {
                    broadcast(mTracked, now);
                }
                if (mPendingTx != null)
                {
                    mResponse = mTracked.receive(mPendingTx, now);
                    finishTx(true);
                }
            }
            else
            {
                finishTx(false);
                if (now - mSearchStart >= mSearchTimeoutMs)
                {
                    event(EventCode.RX_SEARCH_TIMEOUT);
                    closed();
                    return;
                }
            }
            scheduleTick();
        }
    }

    private void broadcast(MpdDeviceStandIn device, long now)
    {
        byte[] content = new byte[mBackgroundScan ? 14 : 9];
        content[0] = (byte) mNumber;
        System.arraycopy(device.broadcast(now), 0, content, 1, 8);
        if (mBackgroundScan)
        {
            content[9] = (byte) 0x80;
            content[10] = (byte) device.mNumber;
            content[11] = (byte) (device.mNumber >> 8);
            content[12] = (byte) MpdDeviceStandIn.DEVICE_TYPE;
            content[13] = (byte) MpdDeviceStandIn.TRANSMISSION_TYPE;
        }
        deliver(MessageFromAntType.BROADCAST_DATA, 0x4E, content);
    }

    /** Packet i carries sequence bits 5-6 (0 first, then 1, 2, 3, 1, ...) and 0x80 on the last. */
    private void sendBurst(byte[] data)
    {
        int packets = data.length / 8;
        for (int i = 0; i < packets; i++)
        {
            int sequence = (i == 0) ? 0 : ((i - 1) % 3) + 1;
            byte[] content = new byte[9];
            content[0] = (byte) (mNumber | sequence << 5 | ((i == packets - 1) ? 0x80 : 0));
            System.arraycopy(data, i * 8, content, 1, 8);
            deliver(MessageFromAntType.BURST_TRANSFER_DATA, 0x50, content);
        }
    }

    /** Ends a pending transfer with its event; a sent one reached the tracked device. */
    private void finishTx(boolean sent)
    {
        if (mPendingTx != null)
        {
            mPendingTx = null;
            mTxCompleted = sent;
            mTxDone.countDown();
            event(sent ? EventCode.TRANSFER_TX_COMPLETED : EventCode.TRANSFER_TX_FAILED);
        }
    }

    private void closed()
    {
        finishTx(false);
        stop();
        event(EventCode.CHANNEL_CLOSED);
    }

    private void stop()
    {
        if (mTick != null)
        {
            mTick.cancel(false);
            mTick = null;
        }
        if (mState == ChannelState.SEARCHING || mState == ChannelState.TRACKING)
        {
            mState = ChannelState.ASSIGNED;
        }
        mTracked = null;
        mResponse = null;
        if (mPendingTx != null)
        {
            mPendingTx = null;
            mTxCompleted = false;
            mTxDone.countDown();
        }
    }

    /** The radio service died. */
    void die()
    {
        IAntChannelEventHandler handler = mHandler;
        kill();
        if (handler != null)
        {
            AntRadioStandIn.schedule(handler::onChannelDeath, 0);
        }
    }

    /** The channel stops and is never heard of again. */
    void kill()
    {
        stop();
        mDead = true;
    }
}
