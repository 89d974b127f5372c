package com.dsi.ant.utils.antplus.common;

import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;

import com.dsi.ant.plugins.utility.log.LogAnt;
import com.dsi.ant.utils.ipc.MessageSender;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

/**
 * Keeps track of the subscribers to a particular ANT plugin event,
 * and handles notifying them of firing of those events.
 */
public class AntPluginEvent
{
	// ==Constants==
	/** The tag to identify this class by for the logger */
	private static final String TAG = AntPluginEvent.class.getSimpleName();

	// ==Private Variables==
	/** The event subscribers, subscription tokens pointing to their messengers */
	private final HashMap<UUID, MessageSender> mEventSubscribers = new HashMap<UUID, MessageSender>();
	/** The ID of this event */
	public final Integer mEvent_Id;

	/**
	 * Constructs a new event.
	 * @param eventID The ID of the event constructed.
	 */
	public AntPluginEvent(Integer eventID)
	{
		mEvent_Id = eventID;
	}

	/**
	 * @return True if this event has subscribers.
	 * False otherwise.
	 */
	public boolean hasSubscribers()
	{
		return mEventSubscribers.size() > 0;
	}

	/**
	 * Subscribes to an event
	 * @param subscriptionToken The identifying token for a service connection unique to that connection.
	 * @param responseMessenger The messenger to send event state to.
	 * @return True if the token was new and could subscribe, false if the subscription for the given token exists.
	 */
	public boolean subscribeToEvent(UUID subscriptionToken, MessageSender responseMessenger)
	{
		// Every access to the map below holds the map's own lock, so subscribe, unsubscribe and
		// fire may be called from different threads.
		synchronized(mEventSubscribers)
		{
			// A duplicate token keeps its existing messenger, and the new one is ignored.
			if(mEventSubscribers.containsKey(subscriptionToken))
			{
				return false;
			}
			
			mEventSubscribers.put(subscriptionToken, responseMessenger);
			return true;
		}
	}
	
	/**
	 * Unsubscribes to an event
	 * @param subscriptionToken The identifying token for a service connection unique to that connection.
	 * @return True if the event unsubscribed,
	 * False if there is no subscription for that token.
	 */
	public boolean unsubscribeFromEvent(UUID subscriptionToken)
	{
		
		synchronized(mEventSubscribers)
		{
			if(mEventSubscribers.remove(subscriptionToken) == null)
			{
				return false;
			}
			
			return true;
		}
	}
	
	/**
	 * Fires an event with the given details
	 * @param eventBundle The bundle of data to pass with the event
	 */
	public void fireEvent(Bundle eventBundle)
	{
		// The lock is held across all sends, so subscribe and unsubscribe calls wait until every
		// subscriber has been sent to.
		synchronized(mEventSubscribers)
		{
			// An explicit iterator lets failed subscribers be removed during the loop without a
			// ConcurrentModificationException.
			Iterator<Map.Entry<UUID, MessageSender>> subEntriesItr = mEventSubscribers.entrySet().iterator();
			UUID curSubToken;
			MessageSender curMessenger;
			
			while(subEntriesItr.hasNext())
			{
				Map.Entry<UUID, MessageSender> curSubEntry = subEntriesItr.next();

				curSubToken = curSubEntry.getKey();
				curMessenger = curSubEntry.getValue();

				// Each subscriber gets its own Message, though all of them share the same
				// eventBundle.
				Message curMsg = Message.obtain();
				curMsg.what = 1;
				curMsg.arg1 = mEvent_Id;
				curMsg.setData(eventBundle);

				try
				{
					curMessenger.send(curMsg);
				}
				catch (RemoteException e)
				{
					// The receiver is unreachable, so stop sending it this event.
					LogAnt.e(TAG, "Remote Exception sending event to remote response messenger with token " + curSubToken + ", removed from subscription. Event ID: " + mEvent_Id);
					// Removing through the iterator drops only this subscriber, and the loop goes
					// on to the rest.
					subEntriesItr.remove();
				}
			}
		}
	}
	
}
