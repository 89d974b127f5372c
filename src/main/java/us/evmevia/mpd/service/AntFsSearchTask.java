/*
 * Runs an ANT slave-channel search as an executor task. doWork only assigns the channel and then
 * blocks. Each successful channel response in onReceiveMessage sends the next setup command, in
 * the order assign, channel ID, period, frequency, search timeouts, open. The first broadcast or
 * acknowledged data marks success, while a search timeout or a channel close marks a timeout.
 * Every outcome goes through setResult, which keeps only the first result and releases the latch
 * doWork waits on, so initTask must run before doWork.
 */
package us.evmevia.mpd.service;

import android.os.RemoteException;
import android.util.Log;

import com.dsi.ant.channel.AntCommandFailedException;
import com.dsi.ant.message.ChannelId;
import com.dsi.ant.message.ChannelType;
import com.dsi.ant.message.EventCode;
import com.dsi.ant.message.HighPrioritySearchTimeout;
import com.dsi.ant.message.LowPrioritySearchTimeout;
import com.dsi.ant.message.ResponseCode;
import com.dsi.ant.message.fromant.ChannelEventMessage;
import com.dsi.ant.message.fromant.ChannelResponseMessage;
import com.dsi.ant.message.fromant.MessageFromAntType;
import com.dsi.ant.message.ipc.AntMessageParcel;
import com.dsi.ant.utils.executor.AntChannelTask;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

public class AntFsSearchTask extends AntChannelTask {

	private static final String TAG = AntFsSearchTask.class.getName();

	/**
	 * Count of one; the first setResult releases doWork from its wait.
	 */
	private CountDownLatch mResultLatch;
	/**
	 * Null until some path calls setResult; after that it holds the first outcome only.
	 */
	private AtomicReference<SearchResultCode> mResultCode;

	/**
	 * Stays null unless the search ended in SUCCESS.
	 */
	private ChannelId mResultChannelId;
	private ChannelInfo mChannelInfo;
	
	public AntFsSearchTask(ChannelInfo cInfo) {
		Log.d(TAG, "AntFsSearchTask constructor");
		mChannelInfo = cInfo;
	}

	@Override
	public void initTask() {
		Log.d(TAG, "initTask");
		// A new latch and result on each initialisation keep a rerun from seeing an earlier
		// outcome.
		mResultLatch = new CountDownLatch(1);
		mResultChannelId = null;
		mResultCode = new AtomicReference<SearchResultCode>();
	}

	@Override
	public void doWork() throws RemoteException {
		Log.d(TAG,  "doWork...");
		try {
			enableMessageProcessing();
			// Only the assign is sent here; its response starts the rest of the setup chain in
			// onReceiveMessage.
			channel.assign(ChannelType.BIDIRECTIONAL_SLAVE);
			// Blocks until success, timeout, a failed command, interruption or executor shutdown
			// calls setResult.
			mResultLatch.await();

			if (mResultCode.get() == SearchResultCode.SUCCESS) {
				// Asks the channel for its current ID, but only after data was received.
				mResultChannelId = channel.requestChannelId().getChannelId();
			}
		} catch (AntCommandFailedException e) {
			e.printStackTrace();
			setResult(SearchResultCode.EXECUTOR_SHUTDOWN);
			throw new RemoteException();
		} catch (InterruptedException e) {
			setResult(SearchResultCode.INTERRUPTED);
			// Restores the interrupt flag, which await cleared when it threw.
			Thread.currentThread().interrupt();
		} finally {
			// Stops message callbacks on every exit path, including the rethrow above.
			disableMessageProcessing();
		}

		Log.d(TAG, "...doWork");
	}

	@Override
	public void onReceiveMessage(MessageFromAntType messageType, AntMessageParcel antParcel) throws RemoteException
	{
		Log.v(TAG, "Rx: " + antParcel);
		switch (messageType)
		{
		case BROADCAST_DATA:
		case ACKNOWLEDGED_DATA:
			// Any received data counts as finding the device; if another result was already set,
			// this changes nothing.
			setResult(SearchResultCode.SUCCESS);
			break;
		case CHANNEL_EVENT:
			ChannelEventMessage msg = new ChannelEventMessage(antParcel);
			if (msg.getEventCode() == EventCode.RX_SEARCH_TIMEOUT ||
			msg.getEventCode() == EventCode.CHANNEL_CLOSED)
			{
				setResult(SearchResultCode.TIME_OUT);
			}
			break;

		case CHANNEL_RESPONSE:
			ChannelResponseMessage responseMessage = new ChannelResponseMessage(antParcel);
			// The first content byte is read as the channel number and is used only in log lines.
			int channelNumber = responseMessage.getMessageContent()[0];

			try
			{
				// Any error response ends the search with EXECUTOR_SHUTDOWN rather than moving to
				// the next setup step.
				if(responseMessage.getResponseCode() != ResponseCode.RESPONSE_NO_ERROR)
				{
					Log.w(TAG, "Response to message 0x" + Integer.toHexString(responseMessage.getInitiatingMessageId())
							+ " failed with code " + Integer.toHexString(responseMessage.getResponseCode().ordinal()));
					// Stops this flow if an error happens
					setResult(SearchResultCode.EXECUTOR_SHUTDOWN);
					throw new RemoteException();
				}

				// Dispatches on the ID of the command being acknowledged, so each step is sent
				// only after the previous one succeeded; unknown IDs are ignored.
				switch (responseMessage.getInitiatingMessageId())
				{
				case 0x42: /* Assign Channel */
					Log.d(TAG, "Channel "+ channelNumber + ": assign channel successful");
					Log.d(TAG, "Channel "+ channelNumber + ": set channel ID ");
					channel.setChannelId(mChannelInfo);
					break;
				case 0x51: /* Set Channel Id */
					Log.d(TAG, "Channel "+ channelNumber + ": set channel ID successful");
					Log.d(TAG, "Channel "+ channelNumber + ": set msg period");
					channel.setPeriod(mChannelInfo.getChannelPeriod());
					break;
				case 0x43: /* Set Messaging Period */
					Log.d(TAG, "Channel "+ channelNumber + ": set msg period successful");
					channel.setRfFrequency(mChannelInfo.getChannelFrequency());
					Log.d(TAG, "Channel "+ channelNumber + ": set radio freq");
					break;
				case 0x45: /* Set Channel RF Frequency */
					Log.d(TAG, "Channel "+ channelNumber + ": set radio freq successful");
					channel.setSearchTimeout(LowPrioritySearchTimeout.TWO_AND_A_HALF_SECONDS, 
							HighPrioritySearchTimeout.TWO_AND_A_HALF_SECONDS);
					Log.d(TAG, "Channel "+ channelNumber + ": set search timeouts");
					break;
				case 0x44: /* Set Channel Search Timeout */
					Log.d(TAG, "Channel "+ channelNumber + ": set search timeouts complete");
					channel.open();
					Log.d(TAG, "Channel "+ channelNumber + ": open channel");
					break;
				case 0x4B: /* Open Channel */
					// Don't trigger anything here, the message flow will continue when the first
					// page is received.
					Log.d(TAG, "Channel "+ channelNumber + ": open channel successful");
					Log.d(TAG, "Waiting for first RX before reporting channel open success.");
					break;
				default:
					break;
				}
			}
			catch (AntCommandFailedException e)
			{
				Log.d(TAG, "Command failed with ANT command failure reason "
						+ e.getFailureReason().toString());
				// Stops this flow
				setResult(SearchResultCode.EXECUTOR_SHUTDOWN);
				throw new RemoteException();
			}

			break;
		default:
			break;
		}
	}

	@Override
	public String getTaskName()
	{
		return "ANTFS Search Task";
	}

	@Override
	public void handleExecutorShutdown() {
		Log.d(TAG, "handleExecutorShutdown");
		setResult(SearchResultCode.EXECUTOR_SHUTDOWN);
	}

	@Override
	public boolean handleInterruptRequest(int interruptingTaskRank) {
		// Always accepts the interruption; this unblocks doWork with INTERRUPTED unless a result
		// was already recorded.
		setResult(SearchResultCode.INTERRUPTED);
		return true;
	}

	public SearchResultCode getResult() {
		return mResultCode.get();
	}

	public ChannelId getResultChannelId() {
		return mResultChannelId;
	}

	private void setResult(SearchResultCode resultCode) {
		// Keeps the first result only, so a later CHANNEL_CLOSED after SUCCESS still reports
		// SUCCESS. Extra countDown calls on the released latch have no effect.
		mResultCode.compareAndSet(null, resultCode);
		mResultLatch.countDown();
	}

	/** Describes the result of searching for a device, to the extent that this task can
	 *  detect.
	 */
	public enum SearchResultCode {
		/** The task found a matching device. */
		SUCCESS,
		/** The task has timed out without finding a matching device. */
		TIME_OUT,
		/** A device was found, but it was not a match. */
		FILTERED,
		/** The task was interrupted by a higher priority task. */
		INTERRUPTED,
		/** The executor was shut down, possibly by a failure. */
		EXECUTOR_SHUTDOWN;
	}
}
