/*
 * Wraps a Messenger so that sends fail at once with DeadObjectException after the remote binder is
 * known dead, learned from a death notification, a failed link in the constructor, or a setDead
 * call.
 */
package com.dsi.ant.utils.ipc;

import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public final class MessageSender
{
   private final IBinder.DeathRecipient mDeathHandler = new IBinder.DeathRecipient()
   {
      @Override
      public void binderDied()
      {
         mDead = true;
      }
   };
   /**
    * Volatile because binderDied runs on a binder thread while send may run on another.
    */
   private volatile boolean mDead = false;
   public final Messenger mMessenger;

   public MessageSender(Messenger messenger)
   {
      mMessenger = messenger;
      try
      {
         messenger.getBinder().linkToDeath(mDeathHandler, 0);
      }
      catch (RemoteException e)
      {
         //If the process is already dead
         mDead = true;
      }
   }

   public void send(Message m) throws RemoteException
   {
      if (mDead)
      {
         throw new DeadObjectException();
      }
      else
      {
         mMessenger.send(m);
      }
   }

   public void setDead()
   {
      mDead = true;
   }
}
