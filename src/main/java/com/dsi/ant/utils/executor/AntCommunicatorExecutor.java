package com.dsi.ant.utils.executor;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.RemoteException;

import com.dsi.ant.channel.IAntChannelEventHandler;
import com.dsi.ant.message.fromant.MessageFromAntType;
import com.dsi.ant.message.ipc.AntMessageParcel;
import com.dsi.ant.plugins.utility.log.LogAnt;
import com.dsi.ant.utils.communicator.IAntCommunicator;

/**
 * Runs AntTasks one at a time on its own thread and hands them the communicator's messages.
 * <p>
 * A task started while another runs waits for it, if the running task agrees to be interrupted
 * at the new task's rank. A RemoteException out of a task, or the death of the ANT device, ends
 * the executor and calls {@link IDeathHandler#onExecutorDeath()}; {@link #shutdown(boolean)} ends
 * it without that call.
 */
public class AntCommunicatorExecutor
{
    private static final String TAG = AntCommunicatorExecutor.class.getSimpleName();

    public interface IDeathHandler
    {
        /**
         * Called on the executor's thread once it died.
         */
        void onExecutorDeath();
    }

    private final IAntCommunicator mCommunicator;
    private final IDeathHandler mDeathHandler;
    private final HandlerThread mTimeoutThread = new HandlerThread("AntTask timeouts");
    private final Handler mTimeoutHandler;
    private final Thread mWorkerThread;

    private final Object mLock = new Object();
    /** Guarded by mLock */
    private AntTask mCurrentTask;
    /** Guarded by mLock, the task to run once the current one ends */
    private AntTask mPendingTask;
    /** Guarded by mLock, set by shutdown or death */
    private boolean mEnded;
    /** Guarded by mLock */
    private boolean mDied;

    public AntCommunicatorExecutor(IAntCommunicator communicator, IDeathHandler deathHandler)
    {
        mCommunicator = communicator;
        mDeathHandler = deathHandler;
        mTimeoutThread.start();
        mTimeoutHandler = new Handler(mTimeoutThread.getLooper());
        mWorkerThread = new Thread(mWorker, TAG);
        communicator.setMessageReceiver(mMessageReceiver);
        mWorkerThread.start();
    }

    /**
     * Starts the task, once the running task, if any, agreed to be interrupted.
     * @param task Task to run
     * @param rank Rank the running task is asked to be interrupted at
     * @return False if the task will not run
     */
    public boolean startTask(AntTask task, int rank)
    {
        synchronized (mLock)
        {
            if (mEnded || mPendingTask != null)
            {
                return false;
            }
            if (mCurrentTask != null)
            {
                if (!mCurrentTask.handleInterruptRequestInternal(rank))
                {
                    return false;
                }
                mWorkerThread.interrupt();
            }
            mPendingTask = task;
            mLock.notifyAll();
            return true;
        }
    }

    /**
     * Waits until no task runs or waits to run, or the executor ended.
     */
    public void waitForTaskToFinish() throws InterruptedException
    {
        synchronized (mLock)
        {
            while (!mEnded && (mCurrentTask != null || mPendingTask != null))
            {
                mLock.wait();
            }
        }
    }

    /**
     * Cancels the running and the waiting task and ends the executor.
     * @param waitForExit True to return only once the executor's thread ended
     */
    public void shutdown(boolean waitForExit)
    {
        end(false);
        if (waitForExit && Thread.currentThread() != mWorkerThread)
        {
            try
            {
                mWorkerThread.join();
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void end(boolean died)
    {
        synchronized (mLock)
        {
            if (mEnded)
            {
                return;
            }
            mEnded = true;
            mDied = died;
            if (mCurrentTask != null)
            {
                mCurrentTask.handleInterruptRequestInternal(Integer.MAX_VALUE);
            }
            // A task that never started is dropped.
            mPendingTask = null;
            mLock.notifyAll();
        }
        mWorkerThread.interrupt();
    }

    private final Runnable mWorker = new Runnable()
    {
        @Override
        public void run()
        {
            try
            {
                while (true)
                {
                    AntTask task;
                    synchronized (mLock)
                    {
                        while (!mEnded && mPendingTask == null)
                        {
                            mLock.wait();
                        }
                        if (mEnded)
                        {
                            break;
                        }
                        task = mPendingTask;
                        mPendingTask = null;
                        // An interrupt meant for the task before this one is dropped.
                        Thread.interrupted();
                        // Initialised under the lock, so the current task end() cancels always is.
                        task.initTaskInternal(mCommunicator, mTimeoutHandler);
                        mCurrentTask = task;
                    }

                    // The task's chain of next tasks runs unless the executor ended or another
                    // task is waiting.
                    while (task != null)
                    {
                        LogAnt.d(TAG, "Begin doWork() in " + task.getTaskNameInternal());
                        task.doWorkInternal(null);
                        synchronized (mLock)
                        {
                            task = (mEnded || mPendingTask != null) ? null : task.getNextTaskToExecute();
                            if (task != null)
                            {
                                task.initTaskInternal(mCommunicator, mTimeoutHandler);
                            }
                            mCurrentTask = task;
                            mLock.notifyAll();
                        }
                    }
                }
            }
            catch (RemoteException e)
            {
                LogAnt.e(TAG, "RemoteException in task, executor dies", e);
                end(true);
            }
            catch (InterruptedException e)
            {
                // Only shutdown or death interrupt the wait for a task.
            }

            boolean died;
            synchronized (mLock)
            {
                mCurrentTask = null;
                died = mDied;
            }
            mTimeoutThread.quit();
            if (died)
            {
                mDeathHandler.onExecutorDeath();
            }
        }
    };

    private final IAntChannelEventHandler mMessageReceiver = new IAntChannelEventHandler()
    {
        @Override
        public void onReceiveMessage(MessageFromAntType messageType, AntMessageParcel antParcel)
        {
            AntTask task;
            synchronized (mLock)
            {
                task = mCurrentTask;
            }
            if (task != null)
            {
                try
                {
                    task.processMessage(messageType, antParcel);
                }
                catch (RemoteException e)
                {
                    LogAnt.e(TAG, "RemoteException processing message, executor dies", e);
                    end(true);
                }
            }
        }

        @Override
        public void onChannelDeath()
        {
            LogAnt.e(TAG, "Channel died, executor dies");
            end(true);
        }
    };
}
