/*
 * Drives an ANT-FS host over one AntChannel. A background thread tracks the device beacon, starts
 * a host session on an executor and requests the transport state, then reports onChannelReady or
 * onConnectionLost to the event handler. Once the channel is ready, getLatestFile starts another
 * thread. It downloads the directory, picks the entry with the newest timestamp, downloads that
 * file and config file 2, and passes the file data and version fields to onFileDownloaded. The
 * channel, communicator, executor and session fields are shared by both threads, and they are torn
 * down before each onConnectionLost and on closeChannel.
 */
package us.evmevia.mpd.service;

import android.content.Context;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Log;

import com.dsi.ant.channel.AntChannel;
import com.dsi.ant.utils.antfs.AntFsDirectory;
import com.dsi.ant.utils.antfs.AntFsHostDownloadSubTask;
import com.dsi.ant.utils.antfs.AntFsHostSession;
import com.dsi.ant.utils.antfs.AntFsHostSessionChannel;
import com.dsi.ant.utils.antfs.AntFsPasskeyDatabase;
import com.dsi.ant.utils.communicator.AntChannelCommunicator;
import com.dsi.ant.utils.executor.AntCommunicatorExecutor;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.DataFormatException;

import junit.framework.Assert;

import us.evmevia.mpd.MainActivity;
import us.evmevia.mpd.utility.DataConverters;

/**
 * Class to track, connect, download files and disconnect
 */
public class MpdAntFsChannelController {
    private final static String TAG = MpdAntFsChannelController.class.getName();

    private Context mAppContext;

    private AntChannel mAntFsChannel;
    private ChannelInfo mAntFsChannelInfo;
    private AntChannelCommunicator mAntFsCommunicator;
    private IMpdAntFsControllerEventHandler mEventHandler;
    private AntCommunicatorExecutor mAntFsExecutor;
    private AntFsHostSessionChannel mAntFsHostSession;

    /**
     * Index of the file read for version data; the two offsets are byte positions in its
     * downloaded buffer, where a little-endian short and a single byte are read.
     */
    private static int CONFIG_FILE_INDEX = 2;
    private static int CONFIG_FILE_SW_VERSION_OFFSET = 67;
    private static int CONFIG_FILE_HW_VERSION_OFFSET = 69;

    /**
     * Constructor
     */
    public MpdAntFsChannelController(AntChannel antFsChannel, ChannelInfo antFsChannelInfo,
                                     IMpdAntFsControllerEventHandler eventHandler,
                                     Context applicationContext) {
        this.mAntFsChannel = antFsChannel;
        this.mAntFsChannelInfo = antFsChannelInfo;
        this.mEventHandler = eventHandler;
        this.mAppContext = applicationContext;
    }

    /**
     * Opens the ANTFS channel and connects to the transport state
     */
    public void openChannelAndConnectToTransport() {
        Log.d(TAG, "openChannelAndConnectToTransport");
        // The channel is set only by the constructor and nulled by clearAllFields, so after any
        // teardown this assertion fails and a new controller is needed.
        Assert.assertTrue(mAntFsChannel != null);
        // Returns at once; the outcome arrives later through the event handler, called on the new
        // thread.
        Thread searchAndConnectTask = new Thread(new SearchAndConnectTask());
        searchAndConnectTask.start();
    }

    /**
     * Closes ANTFS channel and disconnects from the host state
     */
    public void closeChannel() {
        Log.d(TAG, "closeChannel");
        // Closing also releases the channel, so the controller cannot be reopened afterwards.
        cleanupResources();
    }

    /**
     * Attempts to download the latest file
     */
    public void getLatestFile() {
        Log.d(TAG, "getLatestFiles");
        // The session is assigned only by SearchAndConnectTask and nulled by every teardown, so
        // this holds only after a connect that has not since been closed or lost.
        Assert.assertTrue(mAntFsHostSession != null);

        Thread downloadLatestFileTask = new Thread(new DownloadLatestFileTask());
        downloadLatestFileTask.start();
    }

    /**
     * Clears fields
     */
    private void clearAllFields() {
        Log.d(TAG, "clearAllFields");
        // Null once the fields were cleared: after a lost connection or the executor's death.
        if (mAntFsChannel != null) {
            mAntFsChannel.release();
        }
        mAntFsChannel = null;

        mAntFsChannelInfo = null;

        this.mAntFsCommunicator = null;
        this.mAntFsExecutor = null;
        this.mAntFsHostSession = null;
    }

    /**
     * Disconnects from the host state and stops the executor
     */
    private void cleanupResources() {
        Log.d(TAG, "cleanupResources");

        // The session was started as a task on the executor, so it is asked to close before the
        // executor is shut down, and only then are the fields dropped.
        if (mAntFsHostSession != null) {
            mAntFsHostSession.requestCloseSession();
        }

        if (mAntFsExecutor != null) {
            mAntFsExecutor.shutdown(false);
        }

        clearAllFields();
    }

    /**
     * Class to track the ANTFS beacon and connect to the transport state
     */
    private class SearchAndConnectTask implements Runnable {
        @Override
        public void run() {
            Log.d(TAG, "SearchAndConnectTask.run...");

            try {
                mAntFsCommunicator = new AntChannelCommunicator(mAntFsChannel);

                // The death handler only clears fields and releases the channel; it sends no
                // session close request before reporting the loss.
                mAntFsExecutor = new AntCommunicatorExecutor(mAntFsCommunicator,
                        new AntCommunicatorExecutor.IDeathHandler() {
                            @Override
                            public void onExecutorDeath() {
                                Log.d(TAG, "onExecutorDeath");
                                clearAllFields();
                                mEventHandler.onConnectionLost();
                            }
                        });

                final AntFsSearchTask startTrackingTask = new AntFsSearchTask(mAntFsChannelInfo);
                // waitForTaskToFinish blocks this thread until the search ends and may throw
                // InterruptedException, so the result is read only after the task has finished.
                mAntFsExecutor.startTask(startTrackingTask, 100);
                mAntFsExecutor.waitForTaskToFinish();

                if (startTrackingTask.getResult() != AntFsSearchTask.SearchResultCode.SUCCESS) {
                    Log.d(TAG, "Failed to track ANTFS beacon. Failure code = " +
                            startTrackingTask.getResult().toString());
                    cleanupResources();
                    mEventHandler.onConnectionLost();
                    return;
                }

                // Reads the ID through MainActivity's static context rather than mAppContext; the
                // converted array must hold at least 8 bytes or the loop below indexes past its
                // end.
                String androidIdString = Settings.Secure.getString(MainActivity.getAppContext().getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                byte[] androidId = DataConverters.hexStringToByteArray(androidIdString);
                // Builds a 32-bit serial from bytes 4 to 7, with byte 7 as the least significant;
                // adding 256 undoes sign extension. Example: bytes 0x12, 0x34, 0x56, 0x78 give
                // 0x12345678.
                long antfsHostSerialNumber = 0;
                for (int i = 0; i < 4; i++) {
                    long temp = androidId[7 - i];
                    if (temp < 0) {
                        temp += 256;
                    }
                    antfsHostSerialNumber += (temp) << (8 * i);
                }

                // The session targets the device number of the beacon found by the search task;
                // its state receiver only logs.
                mAntFsHostSession = new AntFsHostSessionChannel(new AntFsHostSession.IAntFsStateReceiver() {
                    @Override
                    public void onAntFsStateUpdate(AntFsHostSession.AntFsHostState hostState, AntFsHostSession.AntFsHostEvent hostEvent) {
                        Log.d(TAG, "onAntFsStateUpdate: " + hostState.toString() + ", " + hostEvent.toString());
                    }
                }, antfsHostSerialNumber, startTrackingTask.getResultChannelId().getDeviceNumber());

                // Uses the same frequency and period that the search task was given.
                mAntFsHostSession.setLinkChannelParameters(mAntFsChannelInfo.getChannelFrequency(),
                        mAntFsChannelInfo.getChannelPeriod());
                // The session is started as a task but not waited on, so the transport request
                // below runs while that task is active.
                mAntFsExecutor.startTask(mAntFsHostSession, 100);

                // Connect to transport state
                AntFsHostSession.AntFsRequestResult result =
                        mAntFsHostSession.requestConnectToTransport(new AntFsPasskeyDatabase(mAppContext));
                if (AntFsHostSession.AntFsRequestResult.SUCCESS != result) {
                    Log.d(TAG, "Failed to connect to transport state. Error code = " + result.toString());
                    cleanupResources();
                    mEventHandler.onConnectionLost();
                    return;
                }

                Log.d(TAG, "Successfully connected to transport state");
                mEventHandler.onChannelReady();
            } catch (RemoteException e) {
                e.printStackTrace();
                clearAllFields();
                mEventHandler.onConnectionLost();
            } catch (InterruptedException e) {
                e.printStackTrace();
                cleanupResources();
                mEventHandler.onConnectionLost();
            } finally {
                Log.d(TAG, "...SearchAndConnectTask.run");
            }
        }
    }

    /**
     * Class to download the latest file
     */
    private class DownloadLatestFileTask implements Runnable {
        @Override
        public void run() {
            Log.d(TAG, "DownloadLatestFileTask.run...");

            try {
                // Get the directory listing.
                AntFsHostDownloadSubTask.AntFsDownloadResultInfo dlResult =
                        downloadWithRetries(0, "ANTFS directory download progress: ");
                Log.d(TAG, "ANTFS directory download result: " + dlResult.result);

                // Only SUCCESS is accepted for the directory; a CRC failure, which stops the
                // retries early, also aborts here.
                if (dlResult.result != AntFsHostSession.AntFsDownloadResult.SUCCESS) {
                    cleanupResources();
                    mEventHandler.onConnectionLost();
                    return;
                }

                // The directory is parsed using the start time of the last request.
                AntFsDirectory dir = new AntFsDirectory(dlResult.downloadedDataBuffer,
                        mAntFsHostSession.getLastRequestStartedTimeUtc());

                // Search for latest file
                long latestTime = 0;
                long latestFileIndex = 0;
                Log.d(TAG, "Directory contents:");
                // Starts at position 1, so the first entry is never a candidate; strict comparison
                // keeps the earlier entry on ties. Example: indices 5, 6, 7 with timestamps 10,
                // 30, 30 select index 6.
                for (int i = 1; i < dir.fileEntryList.size(); i++) {
                    AntFsDirectory.AntFsFileEntry antFsFileEntry =
                            dir.fileEntryList.get(dir.fileEntryList.keyAt(i));
                    Log.d(TAG, "  Index: " + antFsFileEntry.fileIndex +
                            ", Type: " + antFsFileEntry.dataType +
                            ", Size: " + antFsFileEntry.fileSize +
                            ", Timestamp: " + antFsFileEntry.timeStamp);
                    if (antFsFileEntry.timeStamp > latestTime) {
                        latestTime = antFsFileEntry.timeStamp;
                        latestFileIndex = antFsFileEntry.fileIndex;
                    }
                }

                // Zero means no entry after the first had a positive timestamp; an empty array
                // with zero versions is reported, and the session stays open.
                if (latestFileIndex == 0) {
                    Log.d(TAG, "No files found");
                    mEventHandler.onFileDownloaded(new byte[0], (short) 0, (byte) 0);
                    return;
                }

                // Download latest file
                Log.d(TAG, "Index " + latestFileIndex + " is latest file. Downloading this file.");
                // The index came from a long field and is narrowed to int for the request.
                dlResult = downloadWithRetries((int) latestFileIndex, "ANTFS file download progress: ");
                Log.d(TAG, "ANTFS file download result: " + dlResult.result);

                // Check the download result
                switch (dlResult.result) {
                    // A CRC failure is treated like success and its buffer is passed on as is; any
                    // other result tears everything down.
                    case SUCCESS:
                        break;
                    // NOTE: We must ignore this error because the Infiltrometer does not add the CRC
                    case FAIL_CRC_ERROR:
                        Log.w(TAG, "FIT file had bad CRC. Ignoring error because Infiltrometer FW does not add the CRC.");
                        break;
                    default:
                        cleanupResources();
                        mEventHandler.onConnectionLost();
                        return;
                }
                // Kept here because dlResult is reused for the config download.
                byte[] fitFileData = dlResult.downloadedDataBuffer;

                // We need to download the config file because it contains the firmware and hardware version
                Log.d(TAG, "Downloading config file to get firmware and hardware version info.");
                dlResult = downloadWithRetries(CONFIG_FILE_INDEX, "ANTFS file download progress: ");
                Log.d(TAG, "ANTFS config file download result: " + dlResult.result);

                // Check the download result
                switch (dlResult.result) {
                    case SUCCESS:
                        break;
                    // NOTE: We must ignore this error because the Infiltrometer does not add the CRC
                    case FAIL_CRC_ERROR:
                        Log.w(TAG, "FIT file had bad CRC. Ignoring error because Infiltrometer FW does not add the CRC.");
                        break;
                    default:
                        cleanupResources();
                        mEventHandler.onConnectionLost();
                        Log.d(TAG, "...DownloadLatestFileTask.run");
                        return;
                }
                // Example: bytes 0x2C, 0x01 at offsets 67 and 68 give swVersion 300, and offset 69
                // gives hwVersion. A buffer shorter than 70 bytes throws
                // IndexOutOfBoundsException, which is not caught here.
                ByteBuffer bb = ByteBuffer.wrap(dlResult.downloadedDataBuffer);
                bb.order(ByteOrder.LITTLE_ENDIAN);
                short swVersion = bb.getShort(CONFIG_FILE_SW_VERSION_OFFSET);
                byte hwVersion = bb.get(CONFIG_FILE_HW_VERSION_OFFSET);

                mEventHandler.onFileDownloaded(fitFileData, swVersion, hwVersion);
            } catch (DataFormatException e) {
                cleanupResources();
                mEventHandler.onConnectionLost();
            }
            Log.d(TAG, "...DownloadLatestFileTask.run");
        }

        /**
         * Makes at most four attempts and returns the last result. It stops early on SUCCESS or
         * FAIL_CRC_ERROR, so callers must check the result themselves. Index 0 requests the
         * directory. logText prefixes each progress line.
         */
        private AntFsHostDownloadSubTask.AntFsDownloadResultInfo downloadWithRetries(int index, final String logText) {
            AntFsHostDownloadSubTask.AntFsDownloadResultInfo dlResult = null;

            for (int tries = 0; tries < 4; tries++) {
                Log.d(TAG, "Download file " + index + " attempt number " + (tries + 1));
                dlResult = mAntFsHostSession.requestDownload(index, new AntFsHostSession.IAntFsTransferProgressReceiver() {
                    @Override
                    public void onTransferUpdate(long transferredBytes, long totalBytes) {
                        Log.d(TAG, logText + transferredBytes + "/" + totalBytes);
                    }
                });

                // Stop trying if it was successful
                if (dlResult.result == AntFsHostSession.AntFsDownloadResult.SUCCESS)
                    break;

                // NOTE: Stop trying if the error is CRC error because the Infiltrometer does not add the CRC
                if (dlResult.result == AntFsHostSession.AntFsDownloadResult.FAIL_CRC_ERROR) {
                    Log.w(TAG, "FIT file had bad CRC. Ignoring error because Infiltrometer FW does not add the CRC.");
                    break;
                }
            }

            return dlResult;
        }
    }

    /**
     * Handler for state updates from the controller
     */
    public static abstract class IMpdAntFsControllerEventHandler {
        public abstract void onChannelReady();
        public abstract void onConnectionLost();
        public abstract void onFileDownloaded(byte[] fitFileData, short firmwareVersion, byte hardwareVersion);
    }
}
