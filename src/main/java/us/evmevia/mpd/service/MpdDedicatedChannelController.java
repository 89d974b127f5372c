/*
 * Drives one ANT channel as a bidirectional slave through assign, configure, open, page sending
 * and teardown, and reports each stage to a registered handler. Each public command only starts an
 * ANT request. The result arrives later in ChannelEventCallback, whose channel-response handling
 * issues the next configuration step until the search-timeout response fires onChannelConfigured.
 * The flags mIsAssigned, mIsOpen, mWaitingForSearch and mCommandInProgress are shared between the
 * public methods and that callback, and they record how far the channel has progressed. Callers
 * must configure, then open, then send pages one at a time; closing or a command failure runs the
 * close, unassign and release chain, which ends in onConnectionLost or onChannelDeath.
 */
package us.evmevia.mpd.service;

import android.os.RemoteException;
import android.util.Log;

import com.dsi.ant.channel.AntChannel;
import com.dsi.ant.channel.AntCommandFailedException;
import com.dsi.ant.channel.IAntChannelEventHandler;
import com.dsi.ant.channel.UnsupportedFeatureException;
import com.dsi.ant.message.ChannelType;
import com.dsi.ant.message.EventCode;
import com.dsi.ant.message.ExtendedAssignment;
import com.dsi.ant.message.HighPrioritySearchTimeout;
import com.dsi.ant.message.LowPrioritySearchTimeout;
import com.dsi.ant.message.ResponseCode;
import com.dsi.ant.message.fromant.AcknowledgedDataMessage;
import com.dsi.ant.message.fromant.BroadcastDataMessage;
import com.dsi.ant.message.fromant.ChannelEventMessage;
import com.dsi.ant.message.fromant.ChannelResponseMessage;
import com.dsi.ant.message.fromant.DataMessage;
import com.dsi.ant.message.fromant.MessageFromAntType;
import com.dsi.ant.message.ipc.AntMessageParcel;

import junit.framework.Assert;

public class MpdDedicatedChannelController
{
   private static final String TAG = MpdDedicatedChannelController.class.getName();

   /**
    * Number of TRANSFER_TX_FAILED events in a row for one page before the channel is closed. With
    * 3, the first and second failures resend the page and the third closes the channel.
    */
   private static final int MAX_CONSECUTIVE_ANT_COMMAND_FAILURES = 3;

   /**
    * Set to null by the final branch of cleanUpResources. After that, configureChannel and
    * openChannel fail their non-null assertions, so a released controller cannot be reused.
    */
   private AntChannel mAntChannel;
   /**
    * Supplies the extended assignment, channel ID, period and frequency, which are read while the
    * configuration chain runs.
    */
   private ChannelInfo mChannelInfo;
   /**
    * Null after deregisterEventHandler; every callback then only logs a warning.
    */
   private MpdDedicatedChannelEventHandler mMpdDedicatedChannelEventHandler;

   /**
    * True from a successful assign response (0x42) until a successful unassign response (0x41) or
    * a failed unassign command.
    */
   private boolean mIsAssigned;
   /**
    * True from a successful open response (0x4B) until a close response (0x4C), a CHANNEL_CLOSED
    * event, or a failed close inside cleanUpResources.
    */
   private boolean mIsOpen;
   /**
    * Set when the open response arrives and cleared by the first broadcast, so onChannelOpened
    * fires only once data is actually received. cleanUpResources also clears it before closing.
    */
   private boolean mWaitingForSearch;

   /**
    * Set once a page is started and cleared by TRANSFER_TX_COMPLETED or a failed send. It guards
    * against sending a second page before the first completes.
    */
   private boolean mCommandInProgress;
   /**
    * Counts TRANSFER_TX_FAILED events since the current page was started. It is reset by
    * sendAntPage and by TRANSFER_TX_COMPLETED.
    */
   private int mAntCommandConsecutiveFailureCount;
   /**
    * An inner-class instance, so its handlers read and change this controller's flags directly.
    */
   private ChannelEventCallback mChannelEventCallback = new ChannelEventCallback();
   /**
    * Holds a copy of the page being sent, so retries after TRANSFER_TX_FAILED resend the same
    * eight bytes.
    */
   private byte[] mPendingAcknowledgeMessage = new byte[8];

   public MpdDedicatedChannelController(AntChannel channel, ChannelInfo currentInfo, MpdDedicatedChannelEventHandler mpdDedicatedChannelEventHandler)
   {
      mAntChannel = channel;
      mChannelInfo = currentInfo;
      mMpdDedicatedChannelEventHandler = mpdDedicatedChannelEventHandler;

      try
      {
         // Channel messages and events arrive through this callback; without it, no configuration
         // step after assign would run.
         mAntChannel.setChannelEventHandler(mChannelEventCallback);
      } catch (RemoteException e)
      {
         e.printStackTrace();
         // If registration fails, both flags are still false, so cleanUpResources clears the
         // handler and drops the channel before the loss is reported.
         cleanUpResources();
         invokeCallback_onConnectionLost();
      }
   }

   /**
    * Each invokeCallback helper forwards to the handler if one is registered, and otherwise logs
    * and drops the event. Events after deregisterEventHandler are therefore lost rather than
    * throwing.
    */
   private void invokeCallback_onChannelConfigured()
   {
      if(mMpdDedicatedChannelEventHandler != null)
      {
         mMpdDedicatedChannelEventHandler.onChannelConfigured();
      }
      else
      {
         Log.w(TAG, "No handler for onChannelConfigured");
      }
   }

   private void invokeCallback_onChannelOpened()
   {
      if(mMpdDedicatedChannelEventHandler != null)
      {
         mMpdDedicatedChannelEventHandler.onChannelOpened();
      }
      else
      {
         Log.w(TAG, "No handler for onChannelOpened");
      }
   }

   private void invokeCallback_onMessageReceived(DataMessage receivedMessage)
   {
      if(mMpdDedicatedChannelEventHandler != null)
      {
         mMpdDedicatedChannelEventHandler.onMessageReceived(receivedMessage);
      }
      else
      {
         Log.w(TAG, "No handler for onMessageReceived");
      }
   }

   private void invokeCallback_onPageSendSuccessful()
   {
      if(mMpdDedicatedChannelEventHandler != null)
      {
         mMpdDedicatedChannelEventHandler.onPageSendSuccessful();
      }
      else
      {
         Log.w(TAG, "No handler for onPageSendSuccessful");
      }
   }

   private void invokeCallback_onConnectionLost()
   {
      if(mMpdDedicatedChannelEventHandler != null)
      {
         mMpdDedicatedChannelEventHandler.onConnectionLost();
      }
      else
      {
         Log.w(TAG, "No handler for onConnectionLost");
      }
   }
   
   private void invokeCallback_onChannelDeath()
   {
      if(mMpdDedicatedChannelEventHandler != null)
      {
         mMpdDedicatedChannelEventHandler.onChannelDeath();
      }
      else
      {
         Log.w(TAG, "No handler for onChannelDeath");
      }
   }

   /**
    * Only stops delivery to the handler; the channel keeps running, and any teardown already
    * started still completes without callbacks.
    */
   public void deregisterEventHandler()
   {
      mMpdDedicatedChannelEventHandler = null;
   }

   /**
    * Becomes true on the open response, before the first broadcast triggers onChannelOpened.
    */
   public boolean isChannelOpen()
   {
      return mIsOpen;
   }
   
   public ChannelInfo getCurrentInfo()
   {
      return mChannelInfo;
   }

   public void sendAntPage(byte[] message)
   {
      Log.d(TAG, "transmitBroadcastMessage");
      
      // junit Assert throws AssertionFailedError here, so a page must be exactly eight bytes.
      Assert.assertTrue(message.length == 8);
      Assert.assertTrue(!mCommandInProgress);

      // Retry counting starts fresh for each page.
      mAntCommandConsecutiveFailureCount = 0;
      // Because this is a copy, later changes to the caller's array do not affect retries.
      System.arraycopy(message, 0, mPendingAcknowledgeMessage, 0, message.length);

      // Set before the send is started, as TRANSFER_TX_COMPLETED may clear it before the call
      // returns; a second call before that event trips the assertion above.
      mCommandInProgress = true;

      transmitAcknowledgedMessage();
   }

   /**
    * Used for the first send and for each retry; the outcome arrives later as
    * TRANSFER_TX_COMPLETED or TRANSFER_TX_FAILED. On a command failure, the guard is cleared so
    * another page may be sent, and cleanUpResources starts tearing the channel down.
    */
   private void transmitAcknowledgedMessage()
   {
      try
      {
         mAntChannel.startSendAcknowledgedData(mPendingAcknowledgeMessage);
      }
      catch (RemoteException e)
      {
         e.printStackTrace();
         mCommandInProgress = false;
         invokeCallback_onChannelDeath();
      }
      catch (AntCommandFailedException e)
      {
         Log.d(TAG, "Send acknowledged data failed with ANT command failure reason " + Integer.toHexString(e.getFailureReason().ordinal()));
         mCommandInProgress = false;
         cleanUpResources();
      }
   }

   /**
    * Only sends the assign command. The rest of the configuration is chained through channel
    * responses, and onChannelConfigured fires after the search-timeout response.
    */
   public void configureChannel()
   {
      Log.d(TAG, "configureChannel...");

      Assert.assertTrue(mAntChannel != null);

      // Configure channel
      if (mIsAssigned)
      {
         // An already-assigned channel is not reprogrammed; the handler just receives
         // onChannelConfigured again at once.
         Log.w(TAG, "Channel is already configured");
         invokeCallback_onChannelConfigured();
      } else
      {
         ChannelType channelType = ChannelType.BIDIRECTIONAL_SLAVE;
         
         ExtendedAssignment extendedAssignment = mChannelInfo.mExtendedAssignment;
         
         try
         {
            // The extended assignment is optional; without it, the plain assign is used.
            if (null != extendedAssignment)
            {
               Log.d(TAG, "Channel Type: " + channelType.name() + " Extended Assignment: 0x" + Integer.toHexString(extendedAssignment.getFlagsByte()));

               try
               {
                  mAntChannel.assign(channelType, mChannelInfo.mExtendedAssignment);
               }
               catch (UnsupportedFeatureException e)
               {
                  e.printStackTrace();
                  // This always fails, so an unsupported extended assignment ends this method with
                  // an AssertionFailedError.
                  Assert.assertTrue(false);
               }
            }
            else
            {
               Log.d(TAG, "Channel Type: " + channelType.name());

               mAntChannel.assign(channelType);
            }
         }
         catch (RemoteException e)
         {
            e.printStackTrace();
            invokeCallback_onChannelDeath();
         }
         catch (AntCommandFailedException e)
         {
            // The hex value logged is the enum ordinal of the failure reason, not a code taken
            // from the ANT message.
            Log.d(TAG, "Assign with ANT command failure reason " + Integer.toHexString(e.getFailureReason().ordinal()));
            cleanUpResources();
         }
      }
      
      Log.d(TAG, "...configureChannel");
   }

   /**
    * Requires a completed assignment. The open response sets mIsOpen and mWaitingForSearch, and
    * onChannelOpened waits for the first broadcast.
    */
   public void openChannel()
   {
      Log.d(TAG, "openChannel");

      Assert.assertTrue(mAntChannel != null);

      Assert.assertTrue(mIsAssigned);

      if (mIsOpen)
      {
         Log.w(TAG, "Channel was already open");
         invokeCallback_onChannelOpened();
      } else
      {
         try
         {
            mAntChannel.open();
         }
         catch (RemoteException e)
         {
            e.printStackTrace();
            invokeCallback_onChannelDeath();
         }
         catch (AntCommandFailedException e)
         {
            Log.d(TAG, "Open with ANT command failure reason " + Integer.toHexString(e.getFailureReason().ordinal()));
            cleanUpResources();
         }
      }
   }

   /**
    * Starts teardown from the channel's current state. An open channel is closed, and
    * CHANNEL_CLOSED then unassigns it. An assigned but closed channel is unassigned, and its
    * response releases the channel and reports onConnectionLost. An unassigned channel reports
    * onConnectionLost at once. With mAntChannel already null, nothing happens and no callback
    * fires.
    */
   public void closeChannel()
   {
      Log.d(TAG, "closeChannel...");

      if (mAntChannel != null)
      {
         try
         {
            if (!mIsOpen)
            {
               Log.w(TAG, "Channel was already closed");

               if (mIsAssigned)
               {
                  // Unassign the channel
                  mAntChannel.unassign();
               } else
               {
                  invokeCallback_onConnectionLost();
               }

            } else
            {
               // Close the channel
               mAntChannel.close();
            }

         } catch (RemoteException e)
         {
            e.printStackTrace();
            invokeCallback_onChannelDeath();
         } catch (AntCommandFailedException e)
         {
            Log.d(TAG, "Command with ANT command failure reason " + Integer.toHexString(e.getFailureReason().ordinal()));
            cleanUpResources();
         }
   
         Log.d(TAG, "...closeChannel");
      }
   }
   
   /**
    * Walks back one step per call: close if open, else unassign if assigned, else clear the event
    * handler and drop the channel. A successful close or unassign only sends the command, and the
    * resulting event or response continues the chain. A command failure clears the matching flag
    * and recurses, so a failed close goes on to unassign and a failed unassign goes on to the
    * final release.
    */
   private void cleanUpResources()
   {
      Log.d(TAG, "cleanUpResources...");
      
      if (mIsOpen)
      {
         Log.d(TAG, "  isOpen = true, attempting close");
         try
         {
            // Cleared before closing so that a late broadcast does not report the channel as
            // opened.
            mWaitingForSearch = false;

            mAntChannel.close();

         } catch (RemoteException e)
         {
            e.printStackTrace();
            invokeCallback_onChannelDeath();
         } catch (AntCommandFailedException e)
         {
            Log.d(TAG, "  Close failed with ANT command failure reason " + Integer.toHexString(e.getFailureReason().ordinal()));
            Log.d(TAG, "  Attamping unassign");
            mIsOpen = false;
            cleanUpResources();
         }

      } else if (mIsAssigned)
      {
         Log.d(TAG, "  isConfigured = true, attempting unassign");
         try
         {
            mAntChannel.unassign();
         } catch (RemoteException e)
         {
            e.printStackTrace();
            invokeCallback_onChannelDeath();
         } catch (AntCommandFailedException e)
         {
            Log.d(TAG, "  Unassign failed with ANT command failure reason " + Integer.toHexString(e.getFailureReason().ordinal()));
            Log.d(TAG, "  Performing final cleanup");
            mIsAssigned = false;
            cleanUpResources();
         }
      } else
      {
         try
         {
            Log.d(TAG, "  isConfigured = false, clearing event handler");
            // After this, no further ANT messages reach ChannelEventCallback.
            mAntChannel.clearChannelEventHandler();
         } catch (RemoteException e)
         {
            e.printStackTrace();
            invokeCallback_onChannelDeath();
         }

         // Release resources
         mAntChannel = null;
      }
      
      Log.d(TAG, "...cleanUpResources");
   }

   /**
    * Runs the state machine: data messages are passed on, transfer events drive page retries, and
    * channel responses chain the configuration and teardown steps.
    */
   public class ChannelEventCallback implements IAntChannelEventHandler
   {
      @Override
      public void onChannelDeath()
      {
         Log.e(TAG, "Channel death occurred on dedicated ANT channel.");
         invokeCallback_onChannelDeath();
      }

      @Override
      public void onReceiveMessage(MessageFromAntType messageType, AntMessageParcel messageParcel)
      {
         Log.v(TAG, "Rx: " + messageParcel);
         
         switch (messageType)
         {
            case BROADCAST_DATA:
            {
               // First broadcast data (message ID 0x4E) after opening reports the channel as open
               if(0x4E == messageParcel.getMessageId() && mWaitingForSearch)
               {
                  invokeCallback_onChannelOpened();
                  mWaitingForSearch = false;
               }
               
               // Every broadcast, including the first, is passed to the handler.
               invokeCallback_onMessageReceived(new BroadcastDataMessage(messageParcel));
               break;
            }
            case ACKNOWLEDGED_DATA:
            {
               invokeCallback_onMessageReceived(new AcknowledgedDataMessage(messageParcel));
               break;
            }
            case CHANNEL_EVENT:
            {  
               ChannelEventMessage eventMessage = new ChannelEventMessage(messageParcel);
               EventCode channelEvent = eventMessage.getEventCode();
               switch (channelEvent)
               {
                  case TRANSFER_TX_COMPLETED:
                  {
                     Log.d(TAG, "TRANSFER_TX_COMPLETED");
                     // Success clears the in-progress guard, so the next sendAntPage is accepted.
                     mAntCommandConsecutiveFailureCount = 0;
                     mCommandInProgress = false;
                     invokeCallback_onPageSendSuccessful();
                     break;
                  }
                  case TRANSFER_TX_FAILED:
                  {
                     Log.d(TAG, "TRANSFER_TX_FAILED");

                     // For example, the first failure gives a count of 1, logs Retry 1 and
                     // resends. The second gives 2 and resends. The third reaches 3 and closes the
                     // channel instead.
                     mAntCommandConsecutiveFailureCount++;
                     if(mAntCommandConsecutiveFailureCount >= MAX_CONSECUTIVE_ANT_COMMAND_FAILURES)
                     {
                        try
                        {
                           if(mIsOpen)
                           {
                              mAntChannel.close();
                           }
                        } catch (RemoteException e)
                        {
                           e.printStackTrace();
                           invokeCallback_onChannelDeath();
                        } catch (AntCommandFailedException e)
                        {
                           Log.d(TAG, "Close failed with ANT command failure reason " + Integer.toHexString(e.getFailureReason().ordinal()));
                           cleanUpResources();
                        }
                     }
                     else
                     {
                        Log.d(TAG, "Retry " + Integer.toString(mAntCommandConsecutiveFailureCount));

                        // A retry is sent only while the channel is open.
                        if(mIsOpen)
                        {
                           transmitAcknowledgedMessage();
                        }
                     }

                     break;
                  }
                  case CHANNEL_CLOSED:
                  {
                     // The closed event continues teardown by unassigning; the unassign response
                     // then releases the channel and reports onConnectionLost.
                     mIsOpen = false;
                     try
                     {
                        mAntChannel.unassign();
                     } catch (RemoteException e)
                     {
                        e.printStackTrace();
                        invokeCallback_onChannelDeath();
                     } catch (AntCommandFailedException e)
                     {
                        Log.d(TAG, "Unassign failed with ANT command failure reason " + Integer.toHexString(e.getFailureReason().ordinal()));
                        mIsAssigned = false;
                        cleanUpResources();
                     }
                     break;
                  }
                  // These receive events are consumed without action so they do not reach the
                  // unknown-event warning.
                  case RX_SEARCH_TIMEOUT:
                  case RX_FAIL:
                  case RX_FAIL_GO_TO_SEARCH:
                  case CHANNEL_COLLISION:
                     break;
                     
                  default:
                  {
                     Log.w(TAG, "Unknown channel event " + Integer.toHexString(channelEvent.ordinal()));
                     break;
                  }
               }
               break;
            }
            case CHANNEL_RESPONSE:
            {
               ChannelResponseMessage responseMessage = new ChannelResponseMessage(messageParcel);
               
               // The first content byte is read as the channel number and used only in log lines.
               int channelNumber = responseMessage.getMessageContent()[0];
               try
               {
                  // Each successful response below starts the next command; any exception from
                  // those commands is caught after the switch.
                  if (responseMessage.getResponseCode() == ResponseCode.RESPONSE_NO_ERROR)
                  {
                     switch (responseMessage.getInitiatingMessageId())
                     {
                        case 0x41: // unassign channel
                        {
                           Log.d(TAG, "Channel " + channelNumber + ": unassign channel successful");
                           // Clearing the flag first lets cleanUpResources reach its final branch
                           // and release the channel before onConnectionLost is reported.
                           mIsAssigned = false;
                           cleanUpResources();
                           invokeCallback_onConnectionLost();
                           break;
                        }
                        case 0x42: // assign channel
                        {
                           Log.d(TAG, "Channel " + channelNumber + ": assign channel successful");

                           mIsAssigned = true;

                           Log.d(TAG, "Channel " + channelNumber + ": set channel ID ");
                           // Configuration runs in this order: assign, channel ID, period, RF
                           // frequency, search timeouts. Each response case sends the next
                           // command.
                           mAntChannel.setChannelId(mChannelInfo);

                           break;
                        }

                        case 0x51: // channel ID
                        {
                           Log.d(TAG, "Channel " + channelNumber + ": set channel ID successful");

                           Log.d(TAG, "Channel " + channelNumber + ": set msg period");
                           mAntChannel.setPeriod(mChannelInfo.getChannelPeriod());

                           break;
                        }

                        case 0x43: // channel period
                        {
                           Log.d(TAG, "Channel " + channelNumber + ": set msg period successful");

                           mAntChannel.setRfFrequency(mChannelInfo.getChannelFrequency());
                           Log.d(TAG, "Channel " + channelNumber + ": set radio freq");

                           break;
                        }

                        case 0x45: // RF frequency
                        {
                           Log.d(TAG, "Channel " + channelNumber + ": set radio freq successful");

                           Log.d(TAG, "Channel " + channelNumber + ": set search timeouts");
                           // Both the low- and high-priority search timeouts are five seconds.
                           mAntChannel.setSearchTimeout(LowPrioritySearchTimeout.FIVE_SECONDS, HighPrioritySearchTimeout.FIVE_SECONDS);

                           break;
                        }

                        case 0x44: // search timeout
                        {
                           Log.d(TAG, "Channel " + channelNumber + ": set search timeouts complete");

                           invokeCallback_onChannelConfigured();

                           break;
                        }

                        case 0x4B: // open channel
                        {
                           Log.d(TAG, "Channel " + channelNumber + ": open channel successful");
                           // mIsOpen is set now, but onChannelOpened waits until a broadcast
                           // consumes mWaitingForSearch.
                           mIsOpen = true;

                           mWaitingForSearch = true;
                           Log.d(TAG, "Waiting for first RX before reporting channel open success.");
                           break;
                        }
                        case 0x4C: // close channel
                        {
                           Log.d(TAG, "Channel " + channelNumber + ": close channel successful");
                           // Unassigning is left to the CHANNEL_CLOSED event rather than done
                           // here.
                           mIsOpen = false;
                           break;
                        }

                        default:
                        {
                           // Responses to other messages, including acknowledged sends, need no
                           // action.
                           break;
                        }
                     }
                  } else
                  {
                     // A rejected command starts teardown from the current state, following the
                     // same walk that cleanUpResources takes.
                     Log.w(TAG, "Response to message " + "0x" + Integer.toHexString(responseMessage.getInitiatingMessageId())
                           + " failed with code " + Integer.toHexString(responseMessage.getResponseCode().ordinal()));

                     if (mIsOpen)
                     {
                        mAntChannel.close();
                     } else if (mIsAssigned)
                     {
                        mAntChannel.unassign();
                     } else
                     {
                        cleanUpResources();
                     }
                  }
               } catch (RemoteException e)
               {
                  e.printStackTrace();
                  invokeCallback_onChannelDeath();
               } catch (AntCommandFailedException e)
               {
                  Log.d(TAG, "Command failed with ANT command failure reason " + Integer.toHexString(e.getFailureReason().ordinal()));
                  // A command failure inside the chain falls back to the step-by-step release.
                  cleanUpResources();
               }
               break;
            }
            default:
               break;
         }
      }
   }
   
   /**
    * Implemented by the controller's owner. Each method may be called during one of the
    * controller's public methods or from ChannelEventCallback.
    */
   public abstract static class MpdDedicatedChannelEventHandler
   {
      /**
       * Fires on the first broadcast after a successful open, or at once if openChannel finds the
       * channel already open.
       */
      public abstract void onChannelOpened();
      /**
       * Fires after the search-timeout response, or at once if the channel is already assigned.
       */
      public abstract void onChannelConfigured();
      /**
       * Fires on TRANSFER_TX_COMPLETED for the current page.
       */
      public abstract void onPageSendSuccessful();
      /**
       * Receives both broadcast and acknowledged data.
       */
      public abstract void onMessageReceived(DataMessage receivedMessage);
      /**
       * Fires after a successful unassign, from closeChannel on an unassigned channel, or when the
       * event handler cannot be registered.
       */
      public abstract void onConnectionLost();
      /**
       * Fires when the service reports channel death or when any command throws RemoteException.
       */
      public abstract void onChannelDeath();
   }
}
