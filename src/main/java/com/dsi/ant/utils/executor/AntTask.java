package com.dsi.ant.utils.executor;

import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;

import com.dsi.ant.message.fromant.MessageFromAntType;
import com.dsi.ant.message.ipc.AntMessageParcel;
import com.dsi.ant.plugins.utility.log.LogAnt;
import com.dsi.ant.utils.communicator.IAntCommunicator;

/**
 * AntTasks represent some unit of work that operates on ANT messages and communicates
 * with the ANT device through an {@link IAntCommunicator}.
 * <p>
 * If a first task wishes to run a second task, the second task can be set as the next task with {@link #setNextTask(AntTask)}
 * or run as a sub-task with {@link #runSubTask(AntTask)}.
 * <p>
 * Processing of ANT messages is disabled when a task is initialised, {@link #enableMessageProcessing()} turns it on.
 * <p>
 * When a sub task is run the current doWork() method will pause in runSubTask until the subtask completes.
 * While running the subtask the current task only receives ANT messages if continueProcessing was requested.
 * <p>
 * At the completion of doWork(), postWorkHook() will be executed, used for cleanup.
 * <p>
 * Each task is assigned an integer rank by getTaskRank() which scales with importance/priority.
 * If the currently executing task can cleanly shut down it may return true to {@link #handleInterruptRequest(int)}.
 * {@link #handleExecutorShutdown()} is called when the executor is shutting down.
 */
public abstract class AntTask
{
    private static final String TAG = AntTask.class.getSimpleName();

    /**
     * Communicator object, allowing the task to talk to the ANT device
     * directly in doWork()
     */
    public IAntCommunicator communicator;

    /** Lock object for ANT message receiving state of this task */
    protected final Object processMsgLock = new Object();

    /**
     * Guarded by processMsgLock.
     */
    protected boolean mProcessingOn = false;

    /** Task to run after this task completes */
    protected AntTask nextTask = null;

    /** Thread doWork() is currently running in */
    protected Thread doWorkThread = null;

    /** Sub-task currently being run */
    protected AntTask subTask = null;

    /** True if this task continues to receive messages while a subtask runs */
    protected boolean continueProcessing = false;

    /** If this task is a subtask, its parent task */
    protected AntTask parentTask = null;

    /** True if subtask is cancelling */
    protected boolean subTaskCancelling = false;

    /** Timeout handler, used for scheduling task timeouts */
    private Handler mTimeoutHandler;

    /**
     * Guards mTimeoutHandler and doWorkThread against the timeout runnable.
     */
    private final Object mTimeoutLock = new Object();

    /**
     * Initialises this task before its doWork() is run
     */
    public abstract void initTask();

    /**
     * Does this task's work in full
     * @throws RemoteException If communication with ANT service fails
     */
    public abstract void doWork() throws RemoteException;

    /**
     * Should return integer priority ranking for this task, higher means more important
     * @return Priority rank of this task
     */
    public int getTaskRank()
    {
        // Default rank is the lowest unless overridden.
        return 0;
    }

    // Overridable method for controlling when a certain task can be interrupted
    /**
     * Called when another task requests to interrupt this task, or when this task times out.
     * Task rank is an int, with higher being higher priority
     * @param interruptingTaskRank Priority of task trying to start
     * @return True if this task can be shutdown cleanly
     */
    public boolean handleInterruptRequest(int interruptingTaskRank)
    {
        // By default the task refuses interruption; on executor shutdown it is cancelled
        // regardless.
        return false;
    }

    /**
     * Is called when executor is shutting down,
     * so that the task can perform any final cleanup
     */
    public abstract void handleExecutorShutdown();

    /**
     * Handles an ANT message the communicator has received.
     *
     * Messages are only delivered while message processing is enabled with
     * {@link #enableMessageProcessing()}, or, while a sub task is running, if the
     * sub task was started with continueProcessing set.
     * @param messageType ANT message ID
     * @param messageContent ANT message content
     * @throws RemoteException If communication with ANT service fails
     */
    public abstract void onReceiveMessage(MessageFromAntType messageType, AntMessageParcel messageContent) throws RemoteException;

    /**
     * Get name of the running task for display purposes
     */
    public abstract String getTaskName();

    /**
     * Enables delivery of ANT messages to this task
     */
    public void enableMessageProcessing()
    {
        synchronized(processMsgLock)
        {
            mProcessingOn = true;
        }
    }

    /**
     * Disables delivery of ANT messages to this task
     */
    public void disableMessageProcessing()
    {
        synchronized(processMsgLock)
        {
            mProcessingOn = false;
        }
    }

    /**
     * Sets the task to run after this task completed
     * @param antTask Next Task to run
     */
    public void setNextTask(AntTask antTask)
    {
        this.nextTask = antTask;
    }

    /**
     * Runs the doWork() method of a given sub task, followed by its chain of next tasks
     * unless the sub task is cancelled.
     * Must be called in the thread that runs this task's doWork().
     * @param subTask Sub Task to run
     * @throws RemoteException If ANT transaction error occurs
     */
    public void runSubTask(AntTask subTask) throws RemoteException
    {
        runSubTask(subTask, false);
    }

    /**
     * Runs the doWork() method of a given sub task, followed by its chain of next tasks
     * unless the sub task is cancelled.
     * Must be called in the thread that runs this task's doWork().
     * @param subTask Sub Task to run
     * @param continueProcessing If true parent task will continue to receive onReceiveMessage callbacks
     * @throws RemoteException If ANT transaction error occurs
     */
    public void runSubTask(AntTask subTask, boolean continueProcessing) throws RemoteException
    {
        runSubTask(subTask, continueProcessing, null);
    }

    public void runSubTask(AntTask subTask, boolean continueProcessing, Long timeoutMs) throws RemoteException
    {
        // doWorkThread is only set while doWorkInternal() runs, so calling this from any other
        // thread, or outside doWork(), throws IllegalStateException.
        if (!Thread.currentThread().equals(doWorkThread))
        {
            LogAnt.e(TAG, "runSubTask() called on thread other than doWork() thread");
            throw new IllegalStateException();
        }

        AntTask taskToRun = subTask;

        while(taskToRun != null) //Continue for task and its next tasks
        {
            taskToRun.initAsSubTask(communicator, this, mTimeoutHandler);

            // subTask and continueProcessing are set together under the lock so message routing
            // never sees one without the other.
            synchronized(processMsgLock)
            {
                this.subTask = taskToRun; //Set current subtask
                this.continueProcessing = continueProcessing;
            }

            LogAnt.d(TAG, "Begin doWork() in " + this.subTask.getTaskNameInternal());
            // The same timeoutMs applies to each task in the chain separately, not to the chain as
            // a whole.
            this.subTask.doWorkInternal(timeoutMs);
            LogAnt.d(TAG, "End doWork() in " + this.subTask.getTaskNameInternal());

            synchronized(processMsgLock)
            {
                taskToRun = null;

                //Get the subtask's next task if one is available, unless cancelled
                if(!subTaskCancelling)
                {
                    taskToRun = this.subTask.getNextTaskToExecute();
                    // If the sub task was interrupted by its timeout but not cancelled, the flag
                    // is cleared so this task's doWork() can go on with the next task in the
                    // chain.
                    Thread.interrupted(); //Clear the interrupted flag in case the subTask was interrupted on this thread
                }
                else
                {
                    // On cancellation the interrupted flag is set again so this task's doWork()
                    // can see it and stop as well.
                    Thread.currentThread().interrupt(); //If cancelled, restore interrupted flag
                }
            }
        }

        //All subtasks have completed
        synchronized(processMsgLock)
        {
            // With no sub task, messages reach this task again only if mProcessingOn is set.
            this.subTask = null; //Disable subtask
        }
    }

    /**
     * Initializes the task state. Not meant to be called by the task itself.
     * Called before starting the task's doWork() method.
     * @param communicator Instance of communicator to receive messages on
     * @param timeoutHandler Handler that timeout will be scheduled to
     */
    void initTaskInternal(IAntCommunicator communicator, Handler timeoutHandler)
    {
        synchronized(mTimeoutLock)
        {
            mTimeoutHandler = timeoutHandler; //Timeout handler to schedule timeout on
        }

        synchronized(processMsgLock)
        {
            this.communicator = communicator;
            subTask = null;
            subTaskCancelling = false;
            parentTask = null;
            initMessageReceiver();
        }

        // initTask() runs after the state is reset and outside the locks.
        initTask();
    }

    protected void initMessageReceiver()
    {
        synchronized(processMsgLock)
        {
            mProcessingOn = false; // Disable message processing until specified otherwise
        }
    }

    /**
     * Initializes the task as a subtask. Not meant to be called by the task itself.
     * This is called by {@link #runSubTask(com.dsi.ant.utils.executor.AntTask, boolean, Long)}
     * before starting subtask
     * @param communicator Communicator instance to receive messages on
     * @param parent Task running this subtask
     * @param timeoutHandler Handler that timeout will be scheduled to
     */
    void initAsSubTask(IAntCommunicator communicator, AntTask parent, Handler timeoutHandler)
    {
        synchronized(mTimeoutLock)
        {
            mTimeoutHandler = timeoutHandler;
        }

        synchronized(processMsgLock)
        {
            this.communicator = communicator;
            this.parentTask = parent;
            initMessageReceiver();
            subTask = null;
            subTaskCancelling = false;
        }

        // initTask() runs again on each use as a sub task, after its state is reset.
        initTask();
    }

    /**
     * Processes a message for this task. Not meant to be called by the task itself.
     * Called when a new ANT message arrives; ignored if this task has no communicator.
     * @param messageType Received ANT messages ID
     * @param messageParcel Received ANT messages content
     * @throws RemoteException
     */
    void processMessage(MessageFromAntType messageType, AntMessageParcel messageParcel) throws RemoteException
    {
        synchronized(processMsgLock)
        {
            if(communicator != null)
            {
                onReceiveMessageInternal(messageType, messageParcel);
            }
        }
    }

    /**
     * Returns next task to execute
     * @return next task
     */
    AntTask getNextTaskToExecute()
    {
        return nextTask;
    }

    /**
     * Handles interrupt request on this task and its subtasks if applicable
     * @param interruptingTaskRank Rank of interrupt request
     * @return True if this task and its sub task can be shutdown cleanly, always true on executor shutdown
     */
    boolean handleInterruptRequestInternal(int interruptingTaskRank)
    {
        boolean canInterrupt = false;
        // Integer.MAX_VALUE means the executor is shutting down; every level is cancelled and its
        // answer is not consulted.
        if(interruptingTaskRank == Integer.MAX_VALUE) //Executor shutting down
        {
            //Execute the most deep subtask first
            synchronized(processMsgLock)
            {
                if(subTask != null)
                {
                    subTaskCancelling = true;
                    // The sub task's result is ignored on shutdown, since every level is cancelled
                    // anyway.
                    subTask.handleInterruptRequestInternal(interruptingTaskRank);
                }
            }

            handleExecutorShutdown();
            canInterrupt = true;
        }
        else
        {
            //Ask subtask first
            synchronized(processMsgLock)
            {
                if(subTask != null)
                {
                    subTaskCancelling = subTask.handleInterruptRequestInternal(interruptingTaskRank);
                }
                else
                {
                    // With no sub task running, only this task's own answer decides.
                    subTaskCancelling = true;
                }
            }

            //If subtask will cancel, canInterrupt is same result as this handleInterruptRequest
            if(subTaskCancelling)
                canInterrupt = handleInterruptRequest(interruptingTaskRank);
        }
        return canInterrupt;
    }

    /**
     * Returns rank of this task and its subtasks
     * @return Maximum of this task and its subtasks ranks
     */
    int getTaskRankInternal()
    {
        //Check whether this task or any of its subtasks has the highest priority
        int maxRank;
        // subTask is read once into a local because another thread may set it to null between the
        // check and the call.
        AntTask subTemp = subTask;
        if(subTemp != null)
            maxRank = Math.max(subTemp.getTaskRankInternal(), getTaskRank());
        else
            maxRank = getTaskRank();
        return maxRank;
    }

    /**
     * Returns string containing task names of this task and its parent tasks concatenated together
     * @return string list for display, this task first
     */
    String getTaskNameInternal()
    {
        String taskName = getTaskName();
        // parentTask is copied to a local for the same reason as subTask in getTaskRankInternal().
        AntTask parentTemp = parentTask;
        if(parentTemp != null)
            taskName += " -> subtask of " + parentTemp.getTaskNameInternal();
        return taskName;
    }

    /**
     * Run the work for this task with an optional timeout, then disable message processing,
     * run postWorkHook() and drop the communicator
     * @throws RemoteException
     */
    protected void doWorkInternal(Long timeoutMs) throws RemoteException
    {
        synchronized(mTimeoutLock)
        {
            doWorkThread = Thread.currentThread(); //Cache the thread that performing work
            if(timeoutMs != null)
                mTimeoutHandler.postDelayed(mTimeoutTask, timeoutMs); //Schedule timeout
        }

        try
        {
            doWork();
        }
        finally
        {
            // Done before postWorkHook() so messages arriving during cleanup are no longer
            // delivered to onReceiveMessage(). Also done when doWork() throws, so the timeout
            // cannot fire later on a thread that has moved on.
            disableMessageProcessing(); // Disable message processing after doWork() at every level

            synchronized(mTimeoutLock)
            {
                mTimeoutHandler.removeCallbacks(mTimeoutTask); //Remove timeout
                // Cleared under mTimeoutLock, so a timeout that already started running sees null
                // and does not interrupt a thread that has moved on.
                doWorkThread = null; //Set doWork thread back to null
            }
        }

        postWorkHook();

        synchronized(processMsgLock) //Remove communicator
        {
            // With no communicator, processMessage() ignores any further messages for this task.
            communicator = null;
        }
    }

    /**
     * Called after task work is complete by {@link #doWorkInternal(Long)}
     * Override to do any clean up required to reset service after task completes
     */
    protected void postWorkHook() throws RemoteException
    {

    }


    /**
     * Passes the message to the running subtask, and calls onReceiveMessage of this task
     * if it is allowed to receive messages
     * @param messageType ANT Message Id
     * @param messageParcel ANT Message Content
     * @throws RemoteException
     */
    protected void onReceiveMessageInternal(MessageFromAntType messageType, AntMessageParcel messageParcel) throws RemoteException
    {
        // The lock is held while the sub task handles the message, so its processMsgLock is taken
        // while the parent's is held.
        synchronized(processMsgLock)
        {
            //Check whether subtask is currently running
            if(subTask != null)
            {
                //Pass message to subtask, and also to this task if it continues processing
                subTask.onReceiveMessageInternal(messageType, messageParcel);
                // A parent that continues processing receives messages even if its own
                // mProcessingOn is false.
                if(continueProcessing)
                {
                    onReceiveMessage(messageType, messageParcel);
                }
            }
            else
            {
                //Just call onReceiveMessage
                if(mProcessingOn)
                    onReceiveMessage(messageType, messageParcel);
            }
        }
    }

    /**
     * Task that is run when the doWork() timeout expires,
     * interrupts the doWork() thread if the task agrees to be interrupted
     */
    private final Runnable mTimeoutTask = new Runnable()
    {
        @Override
        public void run()
        {
            // Lock order here is mTimeoutLock, then processMsgLock inside
            // handleInterruptRequestInternal(); other paths must not take them in the opposite
            // order.
            synchronized(mTimeoutLock)
            {
                if (doWorkThread != null)
                {
                    // Integer.MAX_VALUE - 2 is below the shutdown value, so the task and its sub
                    // task are asked to cancel rather than forced.
                    if(handleInterruptRequestInternal(Integer.MAX_VALUE - 2)) //Request task to cancel
                    {
                        Log.d(TAG, getTaskName() + " task reached timed out");
                        doWorkThread.interrupt(); //Interrupt the thread running doWork()
                    }
                }
            }
        }
    };
}
