/*
 * Drives an ANT background-scan slave channel through a chain of asynchronous steps.
 * configureChannel only sends the assign command; each successful channel response reaching
 * ChannelEventCallback then sends the next setting until onChannelReady is reported. startScan
 * opens the channel and needs mIsAssigned, which only the assign response sets; after that,
 * broadcast pages go to the handler's onMessageReceived. Command failures and a CHANNEL_CLOSED
 * event run cleanUpResources, which reads mIsOpen and mIsAssigned to step the channel down through
 * close and unassign. onConnectionLost is reported only after the unassign response.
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
import com.dsi.ant.message.ResponseCode;
import com.dsi.ant.message.fromant.BroadcastDataMessage;
import com.dsi.ant.message.fromant.ChannelEventMessage;
import com.dsi.ant.message.fromant.ChannelResponseMessage;
import com.dsi.ant.message.fromant.DataMessage;
import com.dsi.ant.message.fromant.MessageFromAntType;
import com.dsi.ant.message.ipc.AntMessageParcel;

import junit.framework.Assert;

/**
 * Runs the background scanning channel: every broadcast of a matching device, whichever its
 * device number, is handed to the event handler with its extended data.
 */
public class MpdBackgroundScanController
{
   private static final String TAG = MpdBackgroundScanController.class.getName();

   /**
    * Set to null by release and by the last cleanUpResources step; after that, configureChannel
    * and startScan fail their assertions and release does nothing.
    */
   private AntChannel mAntChannel;
   private ChannelInfo mChannelInfo;
   private MpdBackgroundScanEventHandler mMpdBackgroundScanEventHandler;

   /**
    * Both flags change only when the radio confirms a step, not when a command is sent, so
    * cleanUpResources starts from the furthest state the radio actually reached.
    */
   private boolean mIsAssigned;
   private boolean mIsOpen;

   /**
    * Built as the field is initialised so that it exists when the constructor registers it.
    */
   private ChannelEventCallback mChannelEventCallback = new ChannelEventCallback();

   public MpdBackgroundScanController(AntChannel channel, ChannelInfo currentInfo, MpdBackgroundScanEventHandler mpdBackgroundScanEventHandler)
   {
      mAntChannel = channel;
      mChannelInfo = currentInfo;
      mMpdBackgroundScanEventHandler = mpdBackgroundScanEventHandler;

      try
      {
         // Registering here means the response to configureChannel's assign command reaches the
         // callback; if this throws, the handler gets onChannelDeath and the controller keeps a
         // channel with no event handler.
         mAntChannel.setChannelEventHandler(mChannelEventCallback);
      } catch (RemoteException e)
      {
         e.printStackTrace();
         invokeCallback_onChannelDeath();
      }
   }

   /**
    * The four invokeCallback methods check for null because deregisterEventHandler can clear the
    * handler while radio events are still arriving; those events then only log a warning.
    */
   private void invokeCallback_onChannelReady()
   {
      if(mMpdBackgroundScanEventHandler != null)
      {
         mMpdBackgroundScanEventHandler.onChannelReady();
      }
      else
      {
         Log.w(TAG, "No handler for onChannelReady");
      }
   }

   private void invokeCallback_onMessageReceived(DataMessage receivedMessage)
   {
      if(mMpdBackgroundScanEventHandler != null)
      {
         mMpdBackgroundScanEventHandler.onMessageReceived(receivedMessage);
      }
      else
      {
         Log.w(TAG, "No handler for onMessageReceived");
      }
   }

   private void invokeCallback_onConnectionLost()
   {
      if(mMpdBackgroundScanEventHandler != null)
      {
         mMpdBackgroundScanEventHandler.onConnectionLost();
      }
      else
      {
         Log.w(TAG, "No handler for onConnectionLost");
      }
   }

   private void invokeCallback_onChannelDeath()
   {
      if(mMpdBackgroundScanEventHandler != null)
      {
         mMpdBackgroundScanEventHandler.onChannelDeath();
      }
      else
      {
         Log.w(TAG, "No handler for onChannelDeath");
      }
   }

   /**
    * State changes and teardown driven by later channel events still run; only the notifications
    * are dropped.
    */
   public void deregisterEventHandler()
   {
      mMpdBackgroundScanEventHandler = null;
   }

   public ChannelInfo getCurrentInfo()
   {
      return mChannelInfo;
   }

   /**
    * Assigns the channel with the channel info's extended assignment, then sets its channel id,
    * period and frequency, one step on each response. onChannelReady follows the last step.
    */
   public void configureChannel()
   {
      Log.d(TAG, "configureChannel...");

      Assert.assertTrue(mAntChannel != null);

      try
      {
         Log.d(TAG, "Extended Assignment: 0x" + Integer.toHexString(mChannelInfo.mExtendedAssignment.getFlagsByte()));
         // Returns once the command is sent; the rest of the configuration runs in the callback
         // when the 0x42 response arrives.
         mAntChannel.assign(ChannelType.BIDIRECTIONAL_SLAVE, mChannelInfo.mExtendedAssignment);
      }
      catch (RemoteException e)
      {
         e.printStackTrace();
         invokeCallback_onChannelDeath();
      }
      catch (AntCommandFailedException e)
      {
         Log.d(TAG, "Assign with ANT command failure reason " + Integer.toHexString(e.getFailureReason().ordinal()));
         // Nothing is open or assigned yet, so cleanUpResources goes straight to clearing the
         // handler and dropping the channel; no onConnectionLost is reported on this path.
         cleanUpResources();
      }
      catch (UnsupportedFeatureException e)
      {
         // The channel was acquired with background scanning, so this should never happen.
         e.printStackTrace();
         // assertTrue(false) throws an AssertionFailedError out of configureChannel.
         Assert.assertTrue(false);
      }

      Log.d(TAG, "...configureChannel");
   }

   /**
    * Opens the configured channel; broadcasts then reach onMessageReceived.
    */
   public void startScan()
   {
      Log.d(TAG, "startScan");

      Assert.assertTrue(mAntChannel != null);
      // Calls made before the assign response has arrived fail here, so the caller normally waits
      // for onChannelReady before scanning.
      Assert.assertTrue(mIsAssigned);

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
         // mIsOpen is still false and mIsAssigned is true, so cleanup sends unassign, and the
         // unassign response then finishes teardown and reports onConnectionLost.
         cleanUpResources();
      }
   }

   /**
    * Returns the channel to the radio without reporting it: its event handler is cleared first.
    */
   public void release()
   {
      Log.d(TAG, "release");

      if (mAntChannel != null)
      {
         try
         {
            mAntChannel.clearChannelEventHandler();
         } catch (RemoteException e)
         {
            // The radio service is gone; the channel is released all the same.
            e.printStackTrace();
         }
         // Runs even if clearing the handler failed; nulling the field makes a second release call
         // do nothing.
         mAntChannel.release();
         mAntChannel = null;
      }
   }

   /**
    * Tears the channel down one state at a time as MpdDedicatedChannelController does: open leads
    * to close, assigned leads to unassign, and otherwise the event handler is cleared and the
    * channel dropped. The CHANNEL_CLOSED event and the unassign response call back in here.
    */
   private void cleanUpResources()
   {
      Log.d(TAG, "cleanUpResources...");

      // Each call takes one step only. If close or unassign throws AntCommandFailedException, the
      // flag is cleared and the method recurses at once to the next step, so a failed close falls
      // through to unassign and then to dropping the channel. A RemoteException reports channel
      // death and leaves the flags as they were.
      if (mIsOpen)
      {
         try
         {
            mAntChannel.close();
         } catch (RemoteException e)
         {
            e.printStackTrace();
            invokeCallback_onChannelDeath();
         } catch (AntCommandFailedException e)
         {
            Log.d(TAG, "  Close failed with ANT command failure reason " + Integer.toHexString(e.getFailureReason().ordinal()));
            mIsOpen = false;
            cleanUpResources();
         }
      } else if (mIsAssigned)
      {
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
            mIsAssigned = false;
            cleanUpResources();
         }
      } else
      {
         try
         {
            mAntChannel.clearChannelEventHandler();
         } catch (RemoteException e)
         {
            e.printStackTrace();
            invokeCallback_onChannelDeath();
         }

         // From here on, configureChannel and startScan fail their assertions and release finds
         // nothing to release.
         mAntChannel = null;
      }

      Log.d(TAG, "...cleanUpResources");
   }

   /**
    * Dispatches channel responses by the id of the command that started them; this is where the
    * configuration chain advances and the state flags change.
    */
   public class ChannelEventCallback implements IAntChannelEventHandler
   {
      @Override
      public void onChannelDeath()
      {
         Log.e(TAG, "Channel death occurred on background scan ANT channel.");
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
               invokeCallback_onMessageReceived(new BroadcastDataMessage(messageParcel));
               break;
            }
            case CHANNEL_EVENT:
            {
               EventCode channelEvent = new ChannelEventMessage(messageParcel).getEventCode();
               // A closed channel is unassigned next, and the unassign response reports the
               // connection lost.
               if (channelEvent == EventCode.CHANNEL_CLOSED)
               {
                  mIsOpen = false;
                  cleanUpResources();
               }
               break;
            }
            case CHANNEL_RESPONSE:
            {
               ChannelResponseMessage responseMessage = new ChannelResponseMessage(messageParcel);
               // The first content byte is read as the channel number and used only in the log
               // lines below.
               int channelNumber = responseMessage.getMessageContent()[0];
               try
               {
                  // Any failed response, whatever the command, starts teardown. For example, a
                  // failed set-period after a successful assign leaves mIsAssigned true, so
                  // cleanup unassigns and onConnectionLost follows the unassign response. The
                  // break leaves the outer switch.
                  if (responseMessage.getResponseCode() != ResponseCode.RESPONSE_NO_ERROR)
                  {
                     Log.w(TAG, "Response to message 0x" + Integer.toHexString(responseMessage.getInitiatingMessageId())
                           + " failed with code " + Integer.toHexString(responseMessage.getResponseCode().ordinal()));
                     cleanUpResources();
                     break;
                  }

                  // Chain: 0x42 sends setChannelId, 0x51 sends setPeriod, 0x43 sends
                  // setRfFrequency, and 0x45 reports ready. If one of these commands throws, the
                  // catch blocks below handle it.
                  switch (responseMessage.getInitiatingMessageId())
                  {
                     case 0x41: // unassign channel
                        Log.d(TAG, "Channel " + channelNumber + ": unassign channel successful");
                        mIsAssigned = false;
                        // With both flags now false, cleanup clears the handler and drops the
                        // channel before onConnectionLost is invoked.
                        cleanUpResources();
                        invokeCallback_onConnectionLost();
                        break;
                     case 0x42: // assign channel
                        Log.d(TAG, "Channel " + channelNumber + ": assign channel successful");
                        mIsAssigned = true;
                        mAntChannel.setChannelId(mChannelInfo);
                        break;
                     case 0x51: // channel ID
                        Log.d(TAG, "Channel " + channelNumber + ": set channel ID successful");
                        mAntChannel.setPeriod(mChannelInfo.getChannelPeriod());
                        break;
                     case 0x43: // channel period
                        Log.d(TAG, "Channel " + channelNumber + ": set msg period successful");
                        mAntChannel.setRfFrequency(mChannelInfo.getChannelFrequency());
                        break;
                     case 0x45: // RF frequency
                        Log.d(TAG, "Channel " + channelNumber + ": set radio freq successful");
                        // Nothing is opened here; the handler decides when to call startScan.
                        invokeCallback_onChannelReady();
                        break;
                     case 0x4B: // open channel
                        Log.d(TAG, "Channel " + channelNumber + ": open channel successful");
                        mIsOpen = true;
                        break;
                     // Other initiating ids are ignored; teardown after a close moves on through
                     // the CHANNEL_CLOSED event instead.
                     default:
                        break;
                  }
               } catch (RemoteException e)
               {
                  e.printStackTrace();
                  invokeCallback_onChannelDeath();
               } catch (AntCommandFailedException e)
               {
                  Log.d(TAG, "Command failed with ANT command failure reason " + Integer.toHexString(e.getFailureReason().ordinal()));
                  // The flags stay as the last confirmed step left them, so cleanup unwinds only
                  // what was really done.
                  cleanUpResources();
               }
               break;
            }
            // Only broadcast data is forwarded; other message types are dropped.
            default:
               break;
         }
      }
   }

   /**
    * onChannelReady fires once the channel is configured, onConnectionLost once it was closed and
    * unassigned.
    */
   public abstract static class MpdBackgroundScanEventHandler
   {
      public abstract void onChannelReady();
      /**
       * This controller passes only BroadcastDataMessage instances here.
       */
      public abstract void onMessageReceived(DataMessage receivedMessage);
      public abstract void onConnectionLost();
      /**
       * Also called when a call into the radio throws RemoteException, not only when the channel
       * itself dies.
       */
      public abstract void onChannelDeath();
   }
}
