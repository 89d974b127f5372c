package com.dsi.ant.utils.antfs;

import android.os.RemoteException;

import com.dsi.ant.utils.antfs.AntFsHostDownloadSubTask.AntFsDownloadResultInfo;
import com.dsi.ant.utils.executor.AntTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * An ANT-FS host session, run as a task on an executor. Requests made from other threads are
 * served one at a time, in the order they were made, on the session's thread; each request call
 * returns its result once it is done. The session ends once it served a request that ends it, or
 * when the executor shuts down or dies; requests then fail with FAIL_EXECUTOR_CANCELLED_TASK.
 */
public abstract class AntFsHostSession extends AntTask
{
    public enum AntFsHostState
    {
        NOT_CONNECTED,
        AUTH_IDLE,
        TRANSPORT_IDLE,
        TRANSPORT_DOWNLOADING,
        TRANSPORT_UPLOADING,
        DISCONNECTING,
        /** The session ended */
        DEAD
    }

    public enum AntFsHostEvent
    {
        AUTHENTICATION_START,
        AUTHENTICATE_PASS,
        AUTHENTICATE_REJECT,
        AUTHENTICATE_REJECT_BAD_PASSKEY,
        AUTHENTICATE_REJECT_PAIRING,
        AUTHENTICATE_FAIL_NO_RESPONSE,
        DOWNLOAD_START,
        DOWNLOAD_FINISHED,
        UPLOAD_START,
        UPLOAD_FINISHED,
        DISCONNECT_REQUESTED,
        DISCONNECT_PASS,
        CONNECTION_LOST,
        TASK_INTERRUPTED
    }

    public enum AntFsRequestResult
    {
        SUCCESS,
        /** The session's state does not allow the request */
        FAIL_WRONG_ANTFS_STATE,
        FAIL_AUTHENTICATION_REJECTED,
        FAIL_DEVICE_TRANSMISSION_LOST,
        FAIL_OTHER_DEVICE_COMMUNICATION_ERROR,
        FAIL_EXECUTOR_CANCELLED_TASK
    }

    public enum AntFsDownloadResult
    {
        SUCCESS,
        /** The whole file was downloaded, but a block's CRC did not match */
        FAIL_CRC_ERROR,
        FAIL_REJECTED_FILE_DOES_NOT_EXIST,
        FAIL_REJECTED_FILE_NOT_READABLE,
        FAIL_REJECTED_NOT_READY,
        FAIL_REJECTED_INVALID_REQUEST,
        FAIL_REJECTED_INCORRECT_CRC,
        FAIL_INVALID_RESPONSE,
        FAIL_NO_RESPONSE,
        FAIL_DEVICE_TRANSMISSION_LOST,
        FAIL_OTHER
    }

    public enum AntFsUploadResult
    {
        SUCCESS,
        FAIL_REJECTED_FILE_DOES_NOT_EXIST,
        FAIL_REJECTED_FILE_NOT_WRITEABLE,
        FAIL_REJECTED_OFFSET_OUT_OF_RANGE,
        FAIL_REJECTED_BAD_CRC,
        FAIL_REJECTED_INVALID_REQUEST,
        FAIL_REJECTED_NOT_ENOUGH_SPACE,
        FAIL_REJECTED_NOT_READY,
        FAIL_UPLOAD_NOT_ENABLED,
        FAIL_NO_RESPONSE,
        FAIL_INVALID_RESPONSE,
        FAIL_TOO_MANY_RETRIES,
        FAIL_OTHER
    }

    public enum AntFsCommandPipeResultStatus
    {
        SUCCESS,
        SUCCESS_NO_RESPONSE,
        FAIL_COMMAND_NOT_SENT,
        FAIL_COMMAND_FAILURE,
        FAIL_COMMAND_REJECTED,
        FAIL_COMMAND_NOT_SUPPORTED,
        FAIL_RESPONSE_DOWNLOAD_ERROR,
        FAIL_OTHER
    }

    public static class AntFsCommandPipeResult
    {
        public AntFsCommandPipeResultStatus status;
        public byte[] response;
        public int numUploadAttempts;
        public int numDownloadBlockAttempts;
    }

    public interface IAntFsStateReceiver
    {
        void onAntFsStateUpdate(AntFsHostState state, AntFsHostEvent event);
    }

    public interface IAntFsTransferProgressReceiver
    {
        void onTransferUpdate(long transferredBytes, long totalBytes);
    }

    /** Time limit in ms of a command pipe upload, none when null */
    Long mUploadTimeout;

    private final IAntFsStateReceiver mClientStateReceiver;
    private volatile AntFsHostState mState = AntFsHostState.NOT_CONNECTED;
    private volatile long mLastRequestStartedTimeUtc;

    /**
     * Given to the session's steps: keeps the session's state, then tells the session's receiver.
     */
    protected final IAntFsStateReceiver mStateReceiver = new IAntFsStateReceiver()
    {
        @Override
        public void onAntFsStateUpdate(AntFsHostState state, AntFsHostEvent event)
        {
            mState = state;
            mClientStateReceiver.onAntFsStateUpdate(state, event);
        }
    };

    private final Object mRequestLock = new Object();
    /** Guarded by mRequestLock */
    private final List<Request> mRequests = new ArrayList<Request>();
    /** Guarded by mRequestLock */
    private boolean mEnded;
    /** Only used on the session's thread */
    private boolean mEndRequested;

    protected AntFsHostSession(IAntFsStateReceiver stateReceiver)
    {
        mClientStateReceiver = stateReceiver;
    }

    /**
     * Downloads a file from its start.
     */
    public AntFsDownloadResultInfo requestDownload(int fileIndex, IAntFsTransferProgressReceiver progressReceiver)
    {
        final AntFsHostDownloadSubTask download =
                new AntFsHostDownloadSubTask(mStateReceiver, progressReceiver, fileIndex, 0);
        runRequest(new IAntFsRunnable()
        {
            @Override
            public AntFsRequestResult run() throws RemoteException
            {
                return runStep(download);
            }
        });
        return download.getDownloadResult();
    }

    /**
     * @return UTC time in ms at which the latest request started to run
     */
    public long getLastRequestStartedTimeUtc()
    {
        return mLastRequestStartedTimeUtc;
    }

    /**
     * Makes a request and waits for its result.
     */
    protected AntFsRequestResult runRequest(IAntFsRunnable runnable)
    {
        Request request = new Request(runnable);
        synchronized (mRequestLock)
        {
            if (mEnded)
            {
                return AntFsRequestResult.FAIL_EXECUTOR_CANCELLED_TASK;
            }
            mRequests.add(request);
            mRequestLock.notifyAll();
        }
        try
        {
            request.done.await();
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
            return AntFsRequestResult.FAIL_EXECUTOR_CANCELLED_TASK;
        }
        return request.result;
    }

    /**
     * Runs a step of the session as a sub task, if the session's state allows it. Only called in
     * a request.
     */
    protected AntFsRequestResult runStep(AntFsHostTaskBase step) throws RemoteException
    {
        if (!step.isAcceptableStartState(mState))
        {
            return AntFsRequestResult.FAIL_WRONG_ANTFS_STATE;
        }
        runSubTask(step);
        return step.getTaskResult();
    }

    /**
     * Ends the session once the current request is done. Only called in a request.
     */
    protected void endSession()
    {
        mEndRequested = true;
    }

    @Override
    public void initTask()
    {
    }

    @Override
    public void doWork() throws RemoteException
    {
        try
        {
            while (!mEndRequested)
            {
                Request request;
                synchronized (mRequestLock)
                {
                    while (!mEnded && mRequests.isEmpty())
                    {
                        mRequestLock.wait();
                    }
                    if (mEnded)
                    {
                        break;
                    }
                    request = mRequests.remove(0);
                }
                mLastRequestStartedTimeUtc = System.currentTimeMillis();
                try
                {
                    request.result = request.runnable.run();
                }
                finally
                {
                    request.done.countDown();
                }
            }
        }
        catch (InterruptedException e)
        {
            // The executor cancelled the session.
        }
        finally
        {
            mState = AntFsHostState.DEAD;
            endRequests();
        }
    }

    @Override
    public void handleExecutorShutdown()
    {
        // The waiting requests fail now, not only once the request being served ended.
        endRequests();
    }

    /**
     * Fails the requests not served yet and any made later.
     */
    private void endRequests()
    {
        synchronized (mRequestLock)
        {
            mEnded = true;
            for (Request request : mRequests)
            {
                request.done.countDown();
            }
            mRequests.clear();
            mRequestLock.notifyAll();
        }
    }

    private static class Request
    {
        final IAntFsRunnable runnable;
        final CountDownLatch done = new CountDownLatch(1);
        volatile AntFsRequestResult result = AntFsRequestResult.FAIL_EXECUTOR_CANCELLED_TASK;

        Request(IAntFsRunnable runnable)
        {
            this.runnable = runnable;
        }
    }
}
