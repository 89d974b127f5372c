package com.dsi.ant.utils.executor.tasks;

import android.os.RemoteException;

import com.dsi.ant.message.fromant.MessageFromAntType;
import com.dsi.ant.message.ipc.AntMessageParcel;
import com.dsi.ant.plugins.utility.log.LogAnt;
import com.dsi.ant.utils.executor.AntChannelTask;

import java.util.concurrent.CountDownLatch;

public class AntTask_ChannelCleanup extends AntChannelTask
{
   private final String TAG = AntTask_ChannelCleanup.class.getSimpleName();
   private CountDownLatch mFinishedLatch = new CountDownLatch(1);
   private final boolean mUnassign;
   private boolean mInterrupted;

   public AntTask_ChannelCleanup()
   {
      this(true);
   }

   public AntTask_ChannelCleanup(boolean unassign)
   {
      mUnassign = unassign;
   }

   @Override
   public void initTask() { }

   @Override
   public void onReceiveMessage(MessageFromAntType messageType, AntMessageParcel messageParcel) throws RemoteException
   {
   }

   @Override
   public void doWork() throws RemoteException
   {
      try
      {
         // Unassigning is the default; false only closes the channel.
         if (mUnassign)
         {
            flushAndEnsureUnassignedChannel();
         }
         else
         {
            flushAndEnsureClosedChannel();
         }
         mInterrupted = false;
      }
      catch (InterruptedException e)
      {
         LogAnt.e(TAG, "Channel cleanup interrupted.");
         mInterrupted = true;
         // Catching the exception cleared the thread's interrupt flag, so restore it for the
         // executor.
         Thread.currentThread().interrupt(); //Propagate it up
      }
      catch (RemoteException e)
      {
         // Fails the cleanup for the waiter as an interruption does; the executor dies of it.
         mInterrupted = true;
         throw e;
      }
      finally
      {
         // Reached on success, on interruption and on failure so that waitForCleanup returns;
         // mInterrupted is written first, and the latch makes it visible to the waiter after await.
         mFinishedLatch.countDown();
      }
   }

   @Override
   public String getTaskName()
   {
      return "Channel cleanup";
   }

   @Override
   public void handleExecutorShutdown() { }

   /**
    * Wait for channel cleanup to be complete
    * @return True if channel cleanup was completed successfully, false if it
    *         was interrupted or failed.
    */
   public boolean waitForCleanup()
   {
      try
      {
         mFinishedLatch.await();
      }
      catch (InterruptedException e)
      {
         // An interrupted wait counts as unsuccessful, whatever the cleanup's own outcome.
         return false;
      }
      return !mInterrupted;
   }
}
