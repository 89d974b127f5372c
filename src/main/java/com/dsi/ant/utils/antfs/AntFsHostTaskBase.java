package com.dsi.ant.utils.antfs;

import com.dsi.ant.utils.antfs.AntFsHostSession.AntFsHostState;
import com.dsi.ant.utils.antfs.AntFsHostSession.AntFsRequestResult;
import com.dsi.ant.utils.antfs.AntFsHostSession.IAntFsStateReceiver;
import com.dsi.ant.utils.executor.AntTask;

/**
 * A step of an ANT-FS host session, run by the session as a sub task.
 */
public abstract class AntFsHostTaskBase extends AntTask
{
    /** Receives the state changes the task causes */
    protected final IAntFsStateReceiver mStatusReceiver;

    private volatile AntFsRequestResult mTaskResult;

    protected AntFsHostTaskBase(IAntFsStateReceiver statusReceiver)
    {
        mStatusReceiver = statusReceiver;
    }

    /**
     * @return True if the task can start while the session is in the given state
     */
    public abstract boolean isAcceptableStartState(AntFsHostState state);

    @Override
    public void initTask()
    {
        // A task that ends without setting a result did not get through to the client.
        mTaskResult = AntFsRequestResult.FAIL_OTHER_DEVICE_COMMUNICATION_ERROR;
    }

    @Override
    public void handleExecutorShutdown()
    {
        // The executor interrupts doWork(), which ends the task.
    }

    protected void setTaskResult(AntFsRequestResult result)
    {
        mTaskResult = result;
    }

    public AntFsRequestResult getTaskResult()
    {
        return mTaskResult;
    }
}
