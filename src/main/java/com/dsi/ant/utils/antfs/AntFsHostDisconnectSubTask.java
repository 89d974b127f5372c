/*
 * Sends an ANT-FS disconnect command to a connected client and waits for it to finish. doWork
 * resets the run state, enables message processing and checks that the channel is tracking. It
 * then blocks on finishedLatch. onReceiveMessage sends the command as acknowledged data when a
 * client beacon arrives. It sets the task result and releases the latch when the transfer
 * completes, the channel closes, or the beacon shows the client already in link state. On success,
 * and on a lost channel at start, the channel is retuned to the stored link period and frequency.
 */
package com.dsi.ant.utils.antfs;

import android.os.RemoteException;

import com.dsi.ant.channel.AntCommandFailedException;
import com.dsi.ant.channel.AntCommandFailureReason;
import com.dsi.ant.message.ChannelState;
import com.dsi.ant.message.fromant.BroadcastDataMessage;
import com.dsi.ant.message.fromant.ChannelEventMessage;
import com.dsi.ant.message.fromant.MessageFromAntType;
import com.dsi.ant.message.ipc.AntMessageParcel;
import com.dsi.ant.plugins.utility.log.LogAnt;
import com.dsi.ant.utils.BitManipulation;
import com.dsi.ant.utils.antfs.AntFsHostSession.AntFsHostEvent;
import com.dsi.ant.utils.antfs.AntFsHostSession.AntFsHostState;
import com.dsi.ant.utils.antfs.AntFsHostSession.AntFsRequestResult;
import com.dsi.ant.utils.antfs.AntFsMessageDefines.AntFsBeaconDefines;
import com.dsi.ant.utils.communicator.AntChannelCommunicator;

import java.util.concurrent.CountDownLatch;

/**
 * Disconnects the ANT-FS connection using the given disconnect type
 * ** Requires an existing connection be open
 */
public class AntFsHostDisconnectSubTask extends AntFsHostTaskBase
{
	private static final String TAG = AntFsHostDisconnectSubTask.class.getSimpleName();
	
	//Number of disconnect commands sent since the task started
	private int numAttempts = 0; 

	/**
	 * Masked beacon state value meaning the client is in link state.
	 */
	private static final int BEACON_LINK = 0;

	/**
	 * Byte positions in disconnectCommand for type, time and custom; the constructor writes each
	 * as one unsigned byte.
	 */
	private static final int COMMAND_TYPE_OFFSET = 2;
	private static final int TIME_OFFSET = 3;
	private static final int CUSTOM_OFFSET = 4;
	private static final byte OPTIMIZED_LINK_BEACON_ID = 0x45;
	private static final byte BEACON_ID = 0x43;
	
	/**
	 * Has two fixed instances; rawValue 0 or 1 is written into byte 2 of the command.
	 */
	public static class DisconnectType
	{
		public static DisconnectType RETURN_TO_LINK = new DisconnectType(0);
		public static DisconnectType RETURN_TO_BROADCAST_ANTFS = new DisconnectType(1);
		
		int rawValue;
		private DisconnectType(int value)
		{
			rawValue = value;
		}
		
		public int getRawValue()
		{
			return rawValue;
		}
	}
	
	public AntFsHostDisconnectSubTask(AntFsHostSession.IAntFsStateReceiver antFsStatusReceiver, 
				DisconnectType type,
				int time, 
				int custom,
				int linkPeriod,
				int linkFrequency)
	{
		super(antFsStatusReceiver);
		
		// Each value is stored as a single byte, so the caller must pass values that fit in one
		// unsigned byte.
		BitManipulation.PutUnsignedNumIn1LeBytes(disconnectCommand, COMMAND_TYPE_OFFSET, type.getRawValue());
		BitManipulation.PutUnsignedNumIn1LeBytes(disconnectCommand, TIME_OFFSET, time);
		BitManipulation.PutUnsignedNumIn1LeBytes(disconnectCommand, CUSTOM_OFFSET, custom);
		
		mLinkFreq = linkFrequency;
		mLinkPeriod = linkPeriod;
	}
	
	/**
	 * Gets the number of disconnect commands sent.
	 * For testing purposes only. Output for debugging purposes.
	 * @return number of disconnect commands sent during the latest doWork call.
	 */
	public int getNumAttempts()
	{
		return numAttempts;
	}
	
	/**
	 * Eight-byte acknowledged payload, resent on each attempt; bytes 0 and 1 are fixed, and bytes
	 * 2 to 4 come from the constructor.
	 */
	byte[] disconnectCommand = new byte[]
	{
		AntFsMessageDefines.COMMAND_RESPONSE_ID,	//ANT-FS command
		0x03,				//disconnect
		0,					//disconnect type, set in constructor
		0,					//time duration, set in constructor
		0,					//custom duration, set in constructor
		0,  				//reserved
		0,  				//reserved
		0					//reserved
	};
	
	/**
	 * A new latch is made in each doWork; countDown on an already released latch does nothing.
	 */
	CountDownLatch finishedLatch;

	@Override
	public void onReceiveMessage(MessageFromAntType messageType, AntMessageParcel antParcel) throws RemoteException
	{
		switch(messageType)
		{
		case CHANNEL_EVENT:
			ChannelEventMessage eventMessage = new ChannelEventMessage(antParcel);

			switch(eventMessage.getEventCode())
			{
			case CHANNEL_CLOSED:
				LogAnt.e(TAG, "Channel closed");					
				// The result is set before countDown, so doWork reads it after await returns.
				setTaskResult(AntFsRequestResult.FAIL_DEVICE_TRANSMISSION_LOST);

				disableMessageProcessing();
				finishedLatch.countDown();
				break;

			case RX_SEARCH_TIMEOUT:
				// Only logged; the task keeps waiting for another event.
				LogAnt.e(TAG, "Search timeout occured");
				break;

			case TRANSFER_TX_COMPLETED:
				// The result is set before the channel is retuned. If retuning fails, a
				// RemoteException is thrown and this branch never releases the latch.
				setTaskResult(AntFsRequestResult.SUCCESS);

				try
				{
					changeToLinkConfiguration();
				}
				catch (AntCommandFailedException e)
				{
					LogAnt.e(TAG, "ACFE while sending disconnect command.", e);
					throw new RemoteException();
				}
				disableMessageProcessing();
				finishedLatch.countDown();
				break;

			case TRANSFER_TX_FAILED:
				// Clearing the flag lets the next beacon trigger a resend, which raises
				// numAttempts again.
				mTransferInProgress = false;
				break;

			default:
				break;
			}
			break;

		case BROADCAST_DATA:
			BroadcastDataMessage broadcastMessage = new BroadcastDataMessage(antParcel);

			// Only payloads starting with one of the two beacon IDs drive the task; other
			// broadcast data is ignored.
			if((broadcastMessage.getPayload()[0] == BEACON_ID)
					|| (broadcastMessage.getPayload()[0] == OPTIMIZED_LINK_BEACON_ID))
			{
				if(broadcastMessage.getPayload()[0] == OPTIMIZED_LINK_BEACON_ID)
				{
					//optimized link beacon
				}

				int clientState = broadcastMessage.getPayload()[AntFsBeaconDefines.STATUS2_OFFSET] & AntFsBeaconDefines.STATUS2_STATE_MASK;

				// A client already in link state is reported as the wrong state, not as a
				// disconnect.
				if(BEACON_LINK == clientState)
				{
					setTaskResult(AntFsRequestResult.FAIL_WRONG_ANTFS_STATE);
					disableMessageProcessing();
					finishedLatch.countDown();
				}
				else
				{
					// Keeps at most one acknowledged send outstanding; beacons that arrive during
					// a transfer are skipped.
					if(!mTransferInProgress)
					{
						try
						{
							// Counted before the send, so a send that throws still counts as an
							// attempt.
							numAttempts++;
							communicator.startSendAcknowledgedData(disconnectCommand);
							mTransferInProgress = true;
						}
						catch(AntCommandFailedException e)
						{
							// A TRANSFER_IN_PROGRESS failure is treated as a send under way, which
							// blocks duplicate sends. Any other reason becomes a RemoteException.
							if(AntCommandFailureReason.TRANSFER_IN_PROGRESS != e.getFailureReason())
							{
								LogAnt.e(TAG, "ACFE while sending disconnect command.", e);
								throw new RemoteException();
							}
							else
							{
								mTransferInProgress = true;
							}
						}
					}
				}
			}
			break;

		default:
			break;
		}
	}
	
	@Override
	public void doWork() throws RemoteException
	{
		try
		{
			finishedLatch = new CountDownLatch(1);
			numAttempts = 0; //Reset number of attempts
			// Processing is enabled before the state check, so beacons arriving during the check
			// reach onReceiveMessage.
			enableMessageProcessing();

			//If the channel is in a tracking state, initiate the disconnect, else let task fail
			ChannelState channelState = communicator.getChannelState();
			// Without tracking, no beacons arrive. The channel is retuned to link and the task
			// fails at once, without waiting on the latch.
			if (channelState != ChannelState.TRACKING)
			{
				changeToLinkConfiguration();
				disableMessageProcessing();

				LogAnt.e(TAG, "Failed: Connection lost");
				mStatusReceiver.onAntFsStateUpdate(AntFsHostState.NOT_CONNECTED, AntFsHostEvent.CONNECTION_LOST);
				setTaskResult(AntFsRequestResult.FAIL_DEVICE_TRANSMISSION_LOST);
			}
			else
			{
				mStatusReceiver.onAntFsStateUpdate(AntFsHostState.DISCONNECTING, AntFsHostEvent.DISCONNECT_REQUESTED);
	
				// Has no timeout; only a terminal event in onReceiveMessage or an interrupt ends
				// the wait.
				finishedLatch.await();
				// A closed channel or a client already in link is no disconnect that passed.
				mStatusReceiver.onAntFsStateUpdate(AntFsHostState.NOT_CONNECTED,
						(getTaskResult() == AntFsRequestResult.SUCCESS) ? AntFsHostEvent.DISCONNECT_PASS : AntFsHostEvent.CONNECTION_LOST);
			}
		}
		catch (AntCommandFailedException e)
		{
			LogAnt.e(TAG, "ACFE occurred disconnecting: " + e.toString());
			throw new RemoteException();
		}
		catch (InterruptedException e)
		{
			LogAnt.e(TAG, "Interrupted waiting for result");
			setTaskResult(AntFsRequestResult.FAIL_EXECUTOR_CANCELLED_TASK);
			
			// Restores the interrupt flag that the caught exception cleared.
			Thread.currentThread().interrupt();
		}
	}
	
	@Override
	public String getTaskName()
	{
		return "ANT-FS Host Disconnect Channel Task";
	}

	@Override
	public boolean isAcceptableStartState(AntFsHostState currentState)
	{
		// Every state except NOT_CONNECTED and DEAD is accepted.
		return currentState != AntFsHostState.NOT_CONNECTED &&
			currentState != AntFsHostState.DEAD;
	}
	/**
	 * Set when a send starts or is reported as already running, and cleared only by
	 * TRANSFER_TX_FAILED.
	 */
	private boolean mTransferInProgress = false;
	private int mLinkPeriod;
	private int mLinkFreq;

	/**
	 * Retunes only an AntChannelCommunicator; with any other communicator, this does nothing.
	 */
	private void changeToLinkConfiguration() throws RemoteException, AntCommandFailedException
	{
		//Only an ANT channel communicator can be reconfigured
		if(communicator instanceof AntChannelCommunicator)
		{
			AntChannelCommunicator channelCom = (AntChannelCommunicator)communicator;
			
			channelCom.getChannel().setPeriod(mLinkPeriod);
			channelCom.getChannel().setRfFrequency(mLinkFreq);
		}
	}
}
