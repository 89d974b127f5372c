/*
 * Tracks one ANT infiltrometer over a dedicated channel and drives the multi-page command
 * sequences that start a test, stop it and download its data, or cancel it. Received pages flow
 * through updateFieldsFromPageData, which refreshes the running, file, battery and progress fields
 * and re-arms a 4 s beacon-loss timer, while a 1 s timer advances a locally estimated elapsed
 * time. Each sequence is a top-level State plus its own sub-state enum. Service callbacks (send
 * confirmed, channel ready, connection lost, data downloaded) advance a sequence one step through
 * the issueNextCommandFor*Sequence methods, which send the next page or channel request and record
 * what is pending. connectServiceAndOpenChannel must first reach CONNECTED before
 * submitAndBeginTest, stopTestAndCollectData or cancelTestAndDeleteData may be called, and every
 * outcome is reported to the IMpdInfiltrometerEventHandler.
 */
package us.evmevia.mpd;

import android.content.Context;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

import static junit.framework.Assert.assertTrue;

import us.evmevia.mpd.service.AntMpdService;

public class MpdInfiltrometer {
    /**
     * Seconds between the Unix epoch and the epoch the device counts from; sendSystemTime
     * subtracts it from the current Unix time in seconds.
     */
    public static final long ANT_UNIX_EPOCH_TIME_DIFF_IN_SECONDS = 631065600;


    /**
     * Page numbers go in byte 0 of each 8-byte page; the system time, latitude and longitude pages
     * share number 2 and are told apart by the sub-page value in byte 1.
     */
    private static final int INFILTROMETER_BEACON_PAGE = 0;
    private static final int SYSTEM_TIME_PAGE = 2;
    private static final int SYSTEM_TIME_SUBPAGE = 253;
    private static final int DEVICE_CONTROL_PAGE = 6;
    private static final int ERASE_FILES_COMMAND_PAGE = 1;
    private static final int GPS_LATITUDE_PAGE = 2;
    private static final int GPS_LATITUDE_SUBPAGE = 3;
    private static final int GPS_LONGITUDE_PAGE = 2;
    private static final int GPS_LONGITUDE_SUBPAGE = 4;
    private static final int TANK_PARAMS_PAGE = 4;
    private static final int SOIL_MOISTURE_PAGE = 5;
    private static final int TEST_NAME_PAGE = 3;
    private static final int TEST_PROGRESS_PAGE = 7;
    private static final int REQUEST_DATA_PAGE = 0x46;

    /**
     * Caps the name so it fits the 30 bytes carried by the five name pages of 6 bytes each; a
     * 24-character single-byte name leaves the last page zero-filled.
     */
    private static final int MAX_TEST_NAME_LENGTH = 24;

    /**
     * Command codes written into byte 2 of the device control page.
     */
    private static final int START_TEST_COMMAND = 1;
    private static final int STOP_TEST_COMMAND = 2;
    /**
     * How long the erase loop may keep resending before startEraseFilesTimer switches the active
     * sequence into its bail-out sub-state.
     */
    private static final int ERASE_FILES_MAX_TIMEOUT_IN_SECONDS = 15;

    /**
     * Gap without any received page after which the device is marked out of range and onBeaconLost
     * fires.
     */
    private static final int BEACON_LOSS_TIMEOUT_IN_SECONDS = 4;

    /**
     * Decoded battery readings are clamped to MIN_BATT_VOLTAGE..MAX_BATT_VOLTAGE before being
     * graded against the thresholds below.
     */
    private static final int MAX_BATT_VOLTAGE = 3500;
    private static final int BATT_VOLTAGE_80_PCNT = 3000; // New
    private static final int BATT_VOLTAGE_60_PCNT = 2750; // Good
    private static final int BATT_VOLTAGE_40_PCNT = 2500; // OK
    private static final int BATT_VOLTAGE_20_PCNT = 2250; // Low
                                                          // < 2250 is critical
    private static final int MIN_BATT_VOLTAGE = 1700;

    private static final String TAG = MpdInfiltrometer.class.getName();

    /**
     * Top-level mode; each of the three in-progress values has its own sub-state enum, which stays
     * NONE outside that mode.
     */
    private enum State {
        NOT_CONNECTED,
        CONNECTING,
        CONNECTED,
        STARTING_TEST,
        CANCELLING_TEST,
        STOPPING_TEST
    }

    /**
     * Start steps in send order; each value names the page whose send confirmation is awaited, so
     * a confirmation moves to the next value.
     */
    private enum StartingTestSubState {
        NONE,

        SET_SYSTIME_PENDING,
        SET_LATITUDE_PENDING,
        SET_LONGITUDE_PENDING,
        SET_CYLINDER_TYPE_PENDING,
        SET_SOIL_MOISTURE_PENDING,
        SET_NAME_0_PENDING,
        SET_NAME_1_PENDING,
        SET_NAME_2_PENDING,
        SET_NAME_3_PENDING,
        SET_NAME_4_PENDING,
        START_TEST_PENDING
    }

    /**
     * The code moves through these in an order that differs from declaration: stop command, switch
     * request, close dedicated channel, open ANT-FS, download, reopen dedicated channel, erase.
     * ERASE_FILES_BAIL_OUT is entered only from the erase timeout.
     */
    private enum StoppingTestSubState {
        NONE,

        STOP_TEST_PENDING,
        CLOSE_CHANNEL_1_PENDING,
        SWITCH_TO_ANTFS_PENDING,
        CONNECT_ANTFS_PENDING,
        DOWNLOAD_FILE_PENDING,
        SWITCH_TO_ANT_PENDING,
        ERASE_FILES_PENDING,
        ERASE_FILES_BAIL_OUT
    }

    /**
     * Cancel has no download: the stop command is followed straight by the erase loop.
     */
    private enum CancellingTestSubState {
        NONE,

        STOP_TEST_PENDING,
        ERASE_FILES_PENDING,
        ERASE_FILES_BAIL_OUT
    }

    /**
     * NOT_VALID is never produced by updateFieldsFromPageData; fromOrdinal indexes the cached
     * values() array, so an ordinal outside 0..5 throws ArrayIndexOutOfBoundsException.
     */
    public enum BatteryCondition {
        NOT_VALID,
        NEW,
        GOOD,
        OK,
        LOW,
        CRITICAL;

        private static BatteryCondition[] allValues = values();
        public static BatteryCondition fromOrdinal(int n) {return allValues[n];}
    }

    /**
     * Numeric values are what sendCylinderType puts on air as a 12-bit number; 4095, the largest
     * 12-bit value, marks a custom cylinder.
     */
    public enum CylinderType {
        THREE_LITER(3),
        FIFTEEN_LITER(15),
        CUSTOM(4095);

        private int numVal;

        CylinderType(int numVal) {
            this.numVal = numVal;
        }

        public int getNumVal() {
            return numVal;
        }

        @Override
        public String toString() {
            // CUSTOM is matched by value; the other types get their liter count through a format
            // string resource, which needs the application context from MainActivity.
            return (CUSTOM.getNumVal() == numVal) ?
                    MainActivity.getAppContext().getResources().getString(R.string.cylinder_type_custom) :
                    String.format(MainActivity.getAppContext().getResources().getString(R.string.cylinder_type_format), numVal);
        }

        public String toJSONString() {
            // Gives "Custom" or the liter count with an L suffix, e.g. 15 becomes "15L".
            return (CUSTOM.getNumVal() == numVal) ?
                    "Custom" :
                    Integer.toString(numVal) + "L";
        }

        /**
         * Linear search over the three values; an unmatched number returns null, so callers must
         * check the result.
         */
        public static CylinderType fromNumVal(int val) {
            for (CylinderType type : CylinderType.values()) {
                if (type.getNumVal() == val) {
                    return type;
                }
            }

            return null;
        }
    }

    /**
     * onBeaconLost and onElapsedTimeUpdated are called from java.util.Timer threads, so handlers
     * must not assume the UI thread.
     */
    public interface IMpdInfiltrometerEventHandler {
        public void onChannelConnected(MpdInfiltrometer infiltrometer);
        public void onChannelConnectFail(MpdInfiltrometer infiltrometer);
        public void onBeaconLost(MpdInfiltrometer infiltrometer);
        public void onStartTestSuccess(MpdInfiltrometer infiltrometer);
        public void onStartTestFailed(MpdInfiltrometer infiltrometer);
        public void onElapsedTimeUpdated(MpdInfiltrometer infiltrometer);
        public void onStopTestSuccess(MpdInfiltrometer infiltrometer, StopSuccessCode successCode, MpdTestDataDBHelper.TestID newTestID);
        public void onStopTestFailed(MpdInfiltrometer infiltrometer);
        public void onCancelTestSuccess(MpdInfiltrometer infiltrometer);
        public void onCancelTestFailed(MpdInfiltrometer infiltrometer);
    }

    private MainActivity mRoot;
    private int mDeviceId;
    private State mState;
    private StartingTestSubState mStartingTestSubState;
    private StoppingTestSubState mStoppingTestSubState;
    private CancellingTestSubState mCancellingTestSubState;
    /**
     * Starts true; cleared only by the beacon-loss timer and set again each time
     * restartBeaconTimeoutTimer runs.
     */
    private boolean mInRange = true;
    /**
     * Downloaded file bytes from the ANT-FS step, handed to MpdFileManager together with the
     * version fields below.
     */
    private byte[] mTestData;
    private short mSoftwareVersion;
    private byte mHardwareVersion;

    /**
     * True from a successful start until a stop or cancel sequence begins; selects whether
     * mReadingInterval or the Settings value is used to estimate data points while out of range.
     */
    private boolean mThisAppInstanceStartedTest;

    private boolean mTestRunning;
    private String mTestName;
    private short mSoilBulkDensity;
    private CylinderType mCylinderType;
    private short mInitialMoisture;
    private short mFinalMoisture;
    private boolean mHasFiles;
    private int mLatitude;
    private int mLongitude;
    /**
     * Seconds between readings; it goes on air in tenths of a second.
     */
    private short mReadingInterval;
    private int mBattLevelInMillivolts;
    private BatteryCondition mBattCondition;
    /**
     * Each timer is replaced rather than reused: cancel and purge drop the pending task before a
     * new Timer is created.
     */
    private Timer mBeaconTimer = null;
    private Timer mElapsedTimeTimer = null;
    private Timer mEraseFilesTimer = null;
    /**
     * -1 means unknown; getTestStatusString prints dashes for it, and a beacon page resets both to
     * -1 when no test runs and no files are stored.
     */
    private int mElapsedTimeInSeconds = -1;
    private int mNumDataPoints = -1;

    private IMpdInfiltrometerEventHandler mEventHandler;

    private AntMpdService.MpdServiceComm mAntMpdServiceComm;
    /**
     * One listener is handed to the service for both the dedicated and ANT-FS channels; it routes
     * every service event into the current sequence.
     */
    private AntMpdService.IMpdChannelEventHandler mChannelEventHandler = new AntMpdService.IMpdChannelEventHandler() {
        @Override
        public void onChannelReady() {
            Log.d(TAG, "IMpdChannelEventHandler.onChannelReady");
            Log.d(TAG, "  mState = " + mState.toString());
            // CONNECTING is the normal first open; any state other than CONNECTING or
            // STOPPING_TEST fails the assertion.
            switch (mState) {
                case CONNECTING:
                    mState = State.CONNECTED;
                    mEventHandler.onChannelConnected(MpdInfiltrometer.this);
                    break;
                case STOPPING_TEST:
                    // During the stop sequence this fires once the ANT-FS channel
                    // or the reopened dedicated channel is ready.
                    assertTrue((StoppingTestSubState.CONNECT_ANTFS_PENDING == mStoppingTestSubState) ||
                            (StoppingTestSubState.SWITCH_TO_ANT_PENDING == mStoppingTestSubState));

                    // Advances from CONNECT_ANTFS_PENDING to the data request, or from
                    // SWITCH_TO_ANT_PENDING to the finish or erase step.
                    issueNextCommandForStopSequence();
                    break;
                default:
                    assertTrue(false);
                    break;
            }
        }

        @Override
        public void onMpdPageReceived(byte[] rxBuffer) {
            // Every received page, of any type, also re-arms the beacon-loss timer inside this
            // call.
            updateFieldsFromPageData(rxBuffer);
        }

        @Override
        public void onPageSendSuccessful() {
            // Each confirmed send advances the active sequence by one step; in CONNECTED or
            // NOT_CONNECTED a confirmation is ignored.
            switch (mState) {
                case STARTING_TEST:
                    issueNextCommandForStartSequence();
                    break;
                case CANCELLING_TEST:
                    // The erase step loops: while the latest beacon still reports stored files the
                    // erase page is sent again, so the loop ends when a beacon reports no files or
                    // the timeout flips the sub-state to bail-out.
                    if (CancellingTestSubState.ERASE_FILES_PENDING == mCancellingTestSubState) {
                        if (mHasFiles) {
                            sendEraseFilesCommand();
                        } else {
                            // Files are gone, so the pending bail-out timer is stopped before the
                            // sequence finishes.
                            if (null != mEraseFilesTimer) {
                                mEraseFilesTimer.cancel();
                                mEraseFilesTimer.purge();
                            }

                            issueNextCommandForCancelSequence();
                        }
                    } else if (CancellingTestSubState.ERASE_FILES_BAIL_OUT == mCancellingTestSubState) {
                        // BAIL OUT -- erasing files timed out.
                        mEventHandler.onCancelTestFailed(MpdInfiltrometer.this);

                        closeChannelAndDisconnectService();

                        // The timer has already fired by the time bail-out is seen, so only the
                        // reference is dropped.
                        mEraseFilesTimer = null;
                    } else {
                        issueNextCommandForCancelSequence();
                    }
                    break;
                case STOPPING_TEST:
                    // Same erase loop as the cancel sequence, but finishing reports
                    // onStopTestSuccess with the code gathered during the download.
                    if (StoppingTestSubState.ERASE_FILES_PENDING == mStoppingTestSubState) {
                        if (mHasFiles) {
                            sendEraseFilesCommand();
                        } else {
                            if (null != mEraseFilesTimer) {
                                mEraseFilesTimer.cancel();
                                mEraseFilesTimer.purge();
                            }

                            issueNextCommandForStopSequence();
                        }
                    } else if (StoppingTestSubState.ERASE_FILES_BAIL_OUT == mStoppingTestSubState) {
                        // BAIL OUT -- erasing files timed out.
                        // The data has already been saved, so this
                        // counts as a successful stop.
                        mStopSuccessCode = StopSuccessCode.FINALIZE_SUCCEEDED_BUT_ERASE_FAILED;

                        mEventHandler.onStopTestSuccess(MpdInfiltrometer.this, mStopSuccessCode, mTestID);

                        closeChannelAndDisconnectService();

                        mEraseFilesTimer = null;
                    } else {
                        issueNextCommandForStopSequence();
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onConnectionLost() {
            Log.d(TAG, "onConnectionLost");
            Log.d(TAG, "  mState = " + mState.toString());
            // Reports the failure that fits the current sequence; every path except the expected
            // channel close then ends in closeChannelAndDisconnectService, including CONNECTED,
            // which reports nothing.
            if (State.STARTING_TEST == mState) {
                mEventHandler.onStartTestFailed(MpdInfiltrometer.this);
            } else if (State.STOPPING_TEST == mState) {
                if (StoppingTestSubState.CLOSE_CHANNEL_1_PENDING == mStoppingTestSubState) {
                    // Expected after closing the dedicated channel; continue the stop sequence.
                    issueNextCommandForStopSequence();
                    return;
                } else if (StoppingTestSubState.ERASE_FILES_PENDING == mStoppingTestSubState) {
                    // In this case, the data has already been saved, so this
                    // counts as a successful stop.
                    mStopSuccessCode = StopSuccessCode.FINALIZE_SUCCEEDED_BUT_ERASE_FAILED;

                    mEventHandler.onStopTestSuccess(MpdInfiltrometer.this, mStopSuccessCode, mTestID);
                } else {
                    mEventHandler.onStopTestFailed(MpdInfiltrometer.this);
                }
            } else if (State.CANCELLING_TEST == mState) {
                mEventHandler.onCancelTestFailed(MpdInfiltrometer.this);
            } else if (State.CONNECTING == mState) {
                mEventHandler.onChannelConnectFail(MpdInfiltrometer.this);
            }

            closeChannelAndDisconnectService();
        }

        @Override
        public void onMpdTestDataReceived(byte[] testData, short softwareVersion, byte hardwareVersion) {
            // Stored on this object before the thread starts so the thread reads them from the
            // fields.
            mTestData = testData;
            mSoftwareVersion = softwareVersion;
            mHardwareVersion = hardwareVersion;

            // Saving runs on a new thread, and the stop sequence continues from that thread once
            // the save finishes, closing the ANT-FS channel and reopening the dedicated one.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // An empty download skips the database; SUCCESS_NO_DATA later makes the
                    // SWITCH_TO_ANT_PENDING step finish without erasing.
                    if (mTestData.length > 0) {
                        MpdFileManager fileManager = new MpdFileManager(mRoot);
                        MpdTestDataDBHelper.DatabaseOperationResult addTestResult =
                                fileManager.addTest(mDeviceId, mTestData, mFinalMoisture, mSoftwareVersion, mHardwareVersion);

                        mTestID = addTestResult.mTestID;
                        // Only failure results change the code; any other result keeps the SUCCESS
                        // set in stopTestAndCollectData. DATABASE_ERROR also skips the erase step,
                        // so the files stay on the device.
                        switch (addTestResult.mResultCode) {
                            case INVALID_PARAMETERS:
                            case SQL_ERROR:
                                mStopSuccessCode = StopSuccessCode.DATABASE_ERROR;
                                break;
                            case TEST_ALREADY_PRESENT:
                                mStopSuccessCode = StopSuccessCode.SUCCESS_BUT_FILE_NOT_OVERWRITTEN;
                                break;
                            default:
                                break;
                        }
                    } else {
                        mTestID = null;
                        mStopSuccessCode = StopSuccessCode.SUCCESS_NO_DATA;
                    }

                    issueNextCommandForStopSequence();
                }
            }).start();
        }
    };

    /**
     * Outcome passed with onStopTestSuccess; SUCCESS_NO_DATA and DATABASE_ERROR end the stop
     * without erasing, while the others are reached in or after the erase step.
     */
    public enum StopSuccessCode {
        SUCCESS,
        FINALIZE_SUCCEEDED_BUT_ERASE_FAILED,
        SUCCESS_BUT_FILE_NOT_OVERWRITTEN,
        SUCCESS_NO_DATA,
        DATABASE_ERROR
    }

    /**
     * Reset to SUCCESS at each stop request and downgraded by the save result or by the erase
     * bail-out.
     */
    private StopSuccessCode mStopSuccessCode;
    /**
     * Id returned by the database add, or null when nothing was downloaded; passed to
     * onStopTestSuccess.
     */
    private MpdTestDataDBHelper.TestID mTestID;

    /**
     * rxBuffer is the page that revealed the device; parsing it here fills the status fields and
     * starts the beacon-loss timer before the state fields are set.
     */
    public MpdInfiltrometer(MainActivity root, int deviceId, byte[] rxBuffer, IMpdInfiltrometerEventHandler eventHandler) {
        mRoot = root;
        mDeviceId = deviceId;
        mEventHandler = eventHandler;
        updateFieldsFromPageData(rxBuffer);

        mState = State.NOT_CONNECTED;
        mStartingTestSubState = StartingTestSubState.NONE;
        mStoppingTestSubState = StoppingTestSubState.NONE;
        mCancellingTestSubState = CancellingTestSubState.NONE;

        // Default bulk density until setSoilBulkDensity is called; the reading interval starts
        // from the value MainActivity reports.
        mSoilBulkDensity = 1850;
        mReadingInterval = (short)mRoot.getReadingInterval();

        mThisAppInstanceStartedTest = false;
    }

    /**
     * Byte 0 selects the page layout; unknown pages change no fields but still re-arm the beacon
     * timer at the end.
     */
    public void updateFieldsFromPageData(byte[] rxBuffer) {
        switch (rxBuffer[0]) {
            case INFILTROMETER_BEACON_PAGE:
                // Update fields
                mTestRunning = 0 != (rxBuffer[1] & 0x01);
                // Bit 0 of byte 1 is the running flag and byte 6 counts stored files, with a value
                // above zero meaning files are present.
                mHasFiles = 0 < (rxBuffer[6]);

                if (!mTestRunning) {
                    if (!mHasFiles) {
                        // No test and no stored files, so reset elapsed time and data point count.
                        mElapsedTimeInSeconds = -1;
                        mNumDataPoints = -1;
                    }

                    // With no test running this only cancels the elapsed-time timer, since a new
                    // one is created only while mTestRunning is true.
                    stopOrRestartElapsedTimeTimer();
                }

                // Battery level
                mBattLevelInMillivolts = (rxBuffer[4] & 0x0000000F) * 1000;
                // The low nibble of byte 4 is whole volts and byte 5 is 1/256 volt; e.g. bytes
                // 0x02 and 0x80 give 2000 + 128000/256 = 2500 mV, which grades as OK.
                mBattLevelInMillivolts += ((rxBuffer[5] & 0x000000FF) * 1000) >> 8;
                // Clamping keeps the result inside 1700..3500, so a reading of 0 mV becomes 1700
                // and grades CRITICAL.
                if (mBattLevelInMillivolts < MIN_BATT_VOLTAGE) {
                    mBattLevelInMillivolts = MIN_BATT_VOLTAGE;
                }
                if (mBattLevelInMillivolts > MAX_BATT_VOLTAGE) {
                    mBattLevelInMillivolts = MAX_BATT_VOLTAGE;
                }

                // Anything under BATT_VOLTAGE_20_PCNT (2250 mV), including the clamped 1700 floor, is
                // CRITICAL. NOT_VALID is never assigned here.
                if (mBattLevelInMillivolts >= BATT_VOLTAGE_80_PCNT)
                    mBattCondition = BatteryCondition.NEW;
                else if (mBattLevelInMillivolts >= BATT_VOLTAGE_60_PCNT)
                    mBattCondition = BatteryCondition.GOOD;
                else if (mBattLevelInMillivolts >= BATT_VOLTAGE_40_PCNT)
                    mBattCondition = BatteryCondition.OK;
                else if (mBattLevelInMillivolts >= BATT_VOLTAGE_20_PCNT)
                    mBattCondition = BatteryCondition.LOW;
                else
                    mBattCondition = BatteryCondition.CRITICAL;

                break;
            case TEST_PROGRESS_PAGE:
                // Bytes 4..7 hold the device's elapsed seconds little-endian; e.g. 0x10, 0x0E, 0,
                // 0 give 16 + 14*256 = 3600.
                int elapsedTimeInSecondsFromService = (rxBuffer[4] & 0x000000FF);
                elapsedTimeInSecondsFromService += (rxBuffer[5] & 0x000000FF) << 8;
                elapsedTimeInSecondsFromService += (rxBuffer[6] & 0x000000FF) << 16;
                elapsedTimeInSecondsFromService += (rxBuffer[7] & 0x000000FF) << 24;

                // The local 1 s timer is kept unless it drifts by more than 2 s; e.g. local 100
                // against device 104 resyncs to 104 and restarts the timer. A -1 placeholder
                // against a device value of 0 or 1 is not replaced.
                if (Math.abs(elapsedTimeInSecondsFromService - mElapsedTimeInSeconds) > 2) {
                    Log.w(TAG, "Resyncing elapsed time timer");
                    mElapsedTimeInSeconds = elapsedTimeInSecondsFromService;

                    stopOrRestartElapsedTimeTimer();
                }

                // Data point count
                if (0 < mElapsedTimeInSeconds) {
                    mNumDataPoints = (rxBuffer[2] & 0x000000FF);
                    mNumDataPoints += (rxBuffer[3] & 0x000000FF) << 8;
                }

                if (!mTestRunning && !mHasFiles) {
                    // Handles a test that was started by another device
                    // while this one is already in range and connected.
                    mTestRunning = true;
                }

                break;
            default:
                // Do nothing for now.
                break;
        }

        // Runs for every page type, including ones the switch ignores.
        restartBeaconTimeoutTimer();
    }

    /**
     * Cancels any pending timeout and arms a new one-shot task; a fresh Timer is needed because a
     * cancelled java.util.Timer cannot schedule again.
     */
    public void restartBeaconTimeoutTimer() {
        if (mBeaconTimer != null) {
            mBeaconTimer.cancel();
            mBeaconTimer.purge();
        }

        mBeaconTimer = new Timer();
        mBeaconTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mInRange = false;
                mEventHandler.onBeaconLost(MpdInfiltrometer.this);
            }
        }, BEACON_LOSS_TIMEOUT_IN_SECONDS * 1000);

        mInRange = true;
    }

    /**
     * Cancels any current timer; a new fixed-rate 1 s timer is created only while mTestRunning is
     * true, with its first tick one second after the call.
     */
    private void stopOrRestartElapsedTimeTimer() {
        if (mElapsedTimeTimer != null) {
            mElapsedTimeTimer.cancel();
            mElapsedTimeTimer.purge();
        }

        if (mTestRunning) {
            mElapsedTimeTimer = new Timer();
            mElapsedTimeTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    ++mElapsedTimeInSeconds;

                    // Out of range no progress pages arrive, so the data point count is estimated
                    // from elapsed time and only ever raised; e.g. 3600 s at a 60 s interval gives
                    // 60.
                    if (!mInRange) {
                        int newNumDataPoints = 0;

                        if (mThisAppInstanceStartedTest) {
                            newNumDataPoints = mElapsedTimeInSeconds / mReadingInterval;
                        } else {
                            // If we didn't start the test, we don't know
                            // the real reading interval. Just use the value the user selected in Settings.
                            newNumDataPoints = mElapsedTimeInSeconds / mRoot.getReadingInterval();
                        }

                        if (newNumDataPoints > mNumDataPoints) {
                            mNumDataPoints = newNumDataPoints;
                        }
                    }

                    mEventHandler.onElapsedTimeUpdated(MpdInfiltrometer.this);
                }
            }, 1000, 1000);
        }
    }

    /**
     * One-shot 15 s timer that only changes the sub-state to bail-out; the bail-out is acted on at
     * the next confirmed send in onPageSendSuccessful.
     */
    private void startEraseFilesTimer() {
        if (mEraseFilesTimer != null) {
            mEraseFilesTimer.cancel();
            mEraseFilesTimer.purge();
        }

        mEraseFilesTimer = new Timer();
        mEraseFilesTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (State.STOPPING_TEST == mState) {
                    mStoppingTestSubState = StoppingTestSubState.ERASE_FILES_BAIL_OUT;
                } else if (State.CANCELLING_TEST == mState) {
                    mCancellingTestSubState = CancellingTestSubState.ERASE_FILES_BAIL_OUT;
                }
            }
        }, ERASE_FILES_MAX_TIMEOUT_IN_SECONDS * 1000);
    }

    /**
     * Cancels the beacon and elapsed-time timers and clears their references; the channel and any
     * erase timer are left alone.
     */
    public void stopOperations() {
        if (mBeaconTimer != null) {
            mBeaconTimer.cancel();
            mBeaconTimer.purge();
            mBeaconTimer = null;
        }
        if (mElapsedTimeTimer != null) {
            mElapsedTimeTimer.cancel();
            mElapsedTimeTimer.purge();
            mElapsedTimeTimer = null;
        }
    }

    /**
     * Requires no current service link and NOT_CONNECTED; CONNECTED is reached later, when
     * onChannelReady arrives, while an immediate open failure reports onChannelConnectFail and
     * leaves the state NOT_CONNECTED.
     */
    public void connectServiceAndOpenChannel(AntMpdService.MpdServiceComm antMpdServiceComm) {
        Log.d(TAG, "connectServiceAndOpenChannel...");
        assertTrue(null == mAntMpdServiceComm);
        assertTrue(State.NOT_CONNECTED == mState);

        mAntMpdServiceComm = antMpdServiceComm;
        try {
            mAntMpdServiceComm.openDedicatedChannel(mDeviceId, mChannelEventHandler);
            mState = State.CONNECTING;
        } catch (AntMpdService.MpdServiceException e) {
            mEventHandler.onChannelConnectFail(this);
        }
        Log.d(TAG, "...connectServiceAndOpenChannel");
    }

    /**
     * Can be called in any state: when connected it closes the dedicated channel and resets the
     * state and every sub-state, and when already NOT_CONNECTED it only drops the service
     * reference.
     */
    public void closeChannelAndDisconnectService() {
        Log.d(TAG, "closeChannelAndDisconnectService...");
        if (State.NOT_CONNECTED != mState) {
            if (null != mAntMpdServiceComm) {
                mAntMpdServiceComm.closeDedicatedChannel(true);
                mAntMpdServiceComm = null;
            } else {
                Log.w(TAG, "  Can't call closeDedicatedChannel. Service binder already set to null.");
            }

            mState = State.NOT_CONNECTED;
            mStartingTestSubState = StartingTestSubState.NONE;
            mStoppingTestSubState = StoppingTestSubState.NONE;
            mCancellingTestSubState = CancellingTestSubState.NONE;
        } else {
            Log.w(TAG, "  This device already in disconnected state.");
            mAntMpdServiceComm = null;
        }

        Log.d(TAG, "...closeChannelAndDisconnectService");
    }

    /**
     * Stored as given and sent little-endian on the latitude page during the start sequence.
     */
    public void setLatitude(int antPlusFormattedLatitude) {
        mLatitude = antPlusFormattedLatitude;
    }

    public void setLongitude(int antPlusFormattedLongitude) {
        mLongitude = antPlusFormattedLongitude;
    }


    /**
     * Keeps at most the first 24 characters; a null name throws NullPointerException at length().
     */
    public void setTestName(String testName) {
        if (testName.length() <= MAX_TEST_NAME_LENGTH) {
            mTestName = testName;
        } else {
            mTestName = testName.substring(0, MAX_TEST_NAME_LENGTH);
        }
    }

    /**
     * sendCylinderType calls getNumVal on this value during the start sequence, so it must be set
     * before submitAndBeginTest.
     */
    public void setCylinderType(CylinderType cylinderType) {
        mCylinderType = cylinderType;
    }

    /**
     * Sent as a 16-bit little-endian value on the soil moisture page; the constructor default is
     * 1850.
     */
    public void setSoilBulkDensity(short bulkDensity) {
        mSoilBulkDensity = bulkDensity;
    }

    /**
     * Percent from 0 to 100, checked by assertion; this initial value is the one sent to the
     * device.
     */
    public void setSoilInitialMoisture(short initialMoisture) {
        assertTrue((initialMoisture >= 0) && (initialMoisture <= 100));
        mInitialMoisture = initialMoisture;
    }

    /**
     * Kept locally and passed to MpdFileManager with the downloaded test; no page carries it to
     * the device.
     */
    public void setSoilFinalMoisture(short finalMoisture) {
        assertTrue((finalMoisture >= 0) && (finalMoisture <= 100));
        mFinalMoisture = finalMoisture;
    }

    /**
     * Accepted range is 5..3600 seconds; sendStartTestCommand sends it in tenths, and it also
     * drives the out-of-range data point estimate.
     */
    public void setReadingInterval(short readingInterval) {
        assertTrue((readingInterval >= 5) && (readingInterval <= 3600));
        mReadingInterval = readingInterval;
    }

    /**
     * Starts the eleven-page start sequence by sending the system time; onPageSendSuccessful
     * chains the remaining steps.
     */
    public void submitAndBeginTest() {
        Log.d(TAG, "submitAndBeginTest...");
        assertTrue(State.CONNECTED == mState);
        assertTrue(StartingTestSubState.NONE == mStartingTestSubState);
        assertTrue(!mTestRunning);

        mState = State.STARTING_TEST;
        mStartingTestSubState = StartingTestSubState.SET_SYSTIME_PENDING;
        sendSystemTime();
        Log.d(TAG, "...submitAndBeginTest");
    }

    /**
     * Begins the stop sequence with the stop command; success or failure is reported through the
     * event handler after the download and erase steps.
     */
    public void stopTestAndCollectData() {
        Log.d(TAG, "stopTestAndCollectData...");
        assertTrue(State.CONNECTED == mState);
        assertTrue(StoppingTestSubState.NONE == mStoppingTestSubState);

        mState = State.STOPPING_TEST;
        mStoppingTestSubState = StoppingTestSubState.STOP_TEST_PENDING;
        sendStopTestCommand();

        mStopSuccessCode = StopSuccessCode.SUCCESS;
        Log.d(TAG, "...stopTestAndCollectData");
    }

    /**
     * Begins the cancel sequence: stop command, then the erase loop with no download, so the
     * test's files are erased without being saved.
     */
    public void cancelTestAndDeleteData() {
        Log.d(TAG, "cancelTestAndDeleteData...");
        assertTrue(State.CONNECTED == mState);
        assertTrue(CancellingTestSubState.NONE == mCancellingTestSubState);

        mState = State.CANCELLING_TEST;
        mCancellingTestSubState = CancellingTestSubState.STOP_TEST_PENDING;
        sendStopTestCommand();
        Log.d(TAG, "...cancelTestAndDeleteData");
    }

    /**
     * Each call records which send is now pending and sends that page; its confirmation brings
     * control back here for the next step.
     */
    private void issueNextCommandForStartSequence() {
        Log.d(TAG, "issueNextCommandForStartSequence...");
        Log.d(TAG, "  current state = " + mStartingTestSubState.toString());
        switch(mStartingTestSubState) {
            case SET_SYSTIME_PENDING:
                mStartingTestSubState = StartingTestSubState.SET_LATITUDE_PENDING;
                sendGpsLatitude();
                break;
            case SET_LATITUDE_PENDING:
                mStartingTestSubState = StartingTestSubState.SET_LONGITUDE_PENDING;
                sendGpsLongitude();
                break;
            case SET_LONGITUDE_PENDING:
                mStartingTestSubState = StartingTestSubState.SET_CYLINDER_TYPE_PENDING;
                sendCylinderType();
                break;
            case SET_CYLINDER_TYPE_PENDING:
                mStartingTestSubState = StartingTestSubState.SET_SOIL_MOISTURE_PENDING;
                sendSoilMoisture();
                break;
            case SET_SOIL_MOISTURE_PENDING:
                mStartingTestSubState = StartingTestSubState.SET_NAME_0_PENDING;
                sendTestNamePartial(0);
                break;
            case SET_NAME_0_PENDING:
                mStartingTestSubState = StartingTestSubState.SET_NAME_1_PENDING;
                sendTestNamePartial(1);
                break;
            case SET_NAME_1_PENDING:
                mStartingTestSubState = StartingTestSubState.SET_NAME_2_PENDING;
                sendTestNamePartial(2);
                break;
            case SET_NAME_2_PENDING:
                mStartingTestSubState = StartingTestSubState.SET_NAME_3_PENDING;
                sendTestNamePartial(3);
                break;
            case SET_NAME_3_PENDING:
                mStartingTestSubState = StartingTestSubState.SET_NAME_4_PENDING;
                sendTestNamePartial(4);
                break;
            case SET_NAME_4_PENDING:
                mStartingTestSubState = StartingTestSubState.START_TEST_PENDING;
                sendStartTestCommand();
                break;
            case START_TEST_PENDING:
                mState = State.CONNECTED;
                mStartingTestSubState = StartingTestSubState.NONE;

                mTestRunning = true;
                // Counting restarts from zero locally; progress pages later resync it if the
                // device differs by more than 2 s.
                mElapsedTimeInSeconds = 0;
                mNumDataPoints = 0;

                stopOrRestartElapsedTimeTimer();

                mEventHandler.onStartTestSuccess(this);
                mThisAppInstanceStartedTest = true;
                break;
            default:
                assertTrue(false);
                break;
        }

        Log.d(TAG, "  new state = " + mStartingTestSubState.toString());
        Log.d(TAG, "...issueNextCommandForStartSequence");
    }

    /**
     * Called from onPageSendSuccessful, onChannelReady, onConnectionLost and the download thread;
     * each case starts one action whose completion event brings control back for the next case.
     */
    private void issueNextCommandForStopSequence() {
        Log.d(TAG, "issueNextCommandForStopSequence...");
        Log.d(TAG, "  current state = " + mStoppingTestSubState.toString());
        switch(mStoppingTestSubState) {
            case STOP_TEST_PENDING:
                // From here on the out-of-range estimate uses the Settings interval instead of
                // mReadingInterval.
                mThisAppInstanceStartedTest = false;

                mStoppingTestSubState = StoppingTestSubState.SWITCH_TO_ANTFS_PENDING;
                sendSwitchToAntFSCommand();
                break;
            case SWITCH_TO_ANTFS_PENDING:
                // The beacon timer is stopped so the silence while on ANT-FS is not reported as
                // beacon loss; the next step follows the expected onConnectionLost.
                mAntMpdServiceComm.closeDedicatedChannel(false);
                mBeaconTimer.cancel();
                mBeaconTimer.purge();

                mStoppingTestSubState = StoppingTestSubState.CLOSE_CHANNEL_1_PENDING;
                break;

            case CLOSE_CHANNEL_1_PENDING:
                mAntMpdServiceComm.openAntFsChannel(mDeviceId, mChannelEventHandler);
                mStoppingTestSubState = StoppingTestSubState.CONNECT_ANTFS_PENDING;
                break;

            case CONNECT_ANTFS_PENDING:
                mAntMpdServiceComm.requestTestData();
                mStoppingTestSubState = StoppingTestSubState.DOWNLOAD_FILE_PENDING;
                break;

            // Returns to the dedicated channel; if reopening throws, the sequence ends with
            // onStopTestFailed.
            case DOWNLOAD_FILE_PENDING:
                mAntMpdServiceComm.closeAntFsChannel();
                try {
                    mAntMpdServiceComm.openDedicatedChannel(mDeviceId, mChannelEventHandler);
                    mStoppingTestSubState = StoppingTestSubState.SWITCH_TO_ANT_PENDING;
                } catch (AntMpdService.MpdServiceException e) {
                    Log.e(TAG, "Failed reconnecting dedicated channel with error " + e.getFailureCode().toString());
                    mState = State.NOT_CONNECTED;
                    mStoppingTestSubState = StoppingTestSubState.NONE;
                    mEventHandler.onStopTestFailed(this);
                }
                break;
            case SWITCH_TO_ANT_PENDING:
                // Without saved data the files are kept and the stop ends here; otherwise the
                // erase loop starts after a 1 s pause on the calling thread, with the bail-out
                // timer armed.
                switch (mStopSuccessCode) {
                    case SUCCESS_NO_DATA:
                    case DATABASE_ERROR:
                        mState = State.CONNECTED;
                        mStoppingTestSubState = StoppingTestSubState.NONE;

                        mTestRunning = false;
                        mHasFiles = false;
                        stopOrRestartElapsedTimeTimer();

                        mEventHandler.onStopTestSuccess(this, mStopSuccessCode, mTestID);
                        break;
                    default:
                        try {
                            Thread.sleep(1000);
                        } catch(InterruptedException e) {
                            e.printStackTrace();
                        }
                        mStoppingTestSubState = StoppingTestSubState.ERASE_FILES_PENDING;
                        sendEraseFilesCommand();
                        startEraseFilesTimer();
                        break;
                }
                break;
            // Reached once a confirmed erase send finds no stored files; the test is marked
            // stopped and the local timer cancelled.
            case ERASE_FILES_PENDING:
                mState = State.CONNECTED;
                mStoppingTestSubState = StoppingTestSubState.NONE;

                mTestRunning = false;
                mHasFiles = false;
                stopOrRestartElapsedTimeTimer();

                mEventHandler.onStopTestSuccess(this, mStopSuccessCode, mTestID);
                break;
            default:
                assertTrue(false);
                break;
        }

        Log.d(TAG, "  new state = " + mStoppingTestSubState.toString());
        Log.d(TAG, "...issueNextCommandForStopSequence");
    }

    private void issueNextCommandForCancelSequence() {
        Log.d(TAG, "issueNextCommandForCancelTestSequence...");
        Log.d(TAG, "  current state = " + mCancellingTestSubState.toString());
        switch(mCancellingTestSubState) {
            // After the stop command is confirmed the erase loop starts together with its bail-out
            // timer.
            case STOP_TEST_PENDING:
                mThisAppInstanceStartedTest = false;

                mCancellingTestSubState = CancellingTestSubState.ERASE_FILES_PENDING;
                sendEraseFilesCommand();
                startEraseFilesTimer();
                break;
            // Reached once a confirmed erase send finds no stored files; the device returns to
            // CONNECTED with the test marked stopped.
            case ERASE_FILES_PENDING:
                mState = State.CONNECTED;
                mCancellingTestSubState = CancellingTestSubState.NONE;

                mTestRunning = false;
                mHasFiles = false;
                stopOrRestartElapsedTimeTimer();

                mEventHandler.onCancelTestSuccess(this);
                break;
            default:
                assertTrue(false);
                break;
        }

        Log.d(TAG, "  new state = " + mCancellingTestSubState.toString());
        Log.d(TAG, "...issueNextCommandForCancelTestSequence");
    }

    private void sendSystemTime() {
        // Unix seconds minus the epoch offset, sent little-endian in bytes 2..5. Example: Unix
        // time 631065700 becomes 100, sent as 0x64, 0, 0, 0.
        long antPlusTime = ((System.currentTimeMillis() / 1000) - ANT_UNIX_EPOCH_TIME_DIFF_IN_SECONDS);
        byte[] pageData = {SYSTEM_TIME_PAGE, (byte) SYSTEM_TIME_SUBPAGE, (byte) (antPlusTime >> 0 & 0x000000FF),
                (byte) (antPlusTime >> 8 & 0x000000FF),
                (byte) (antPlusTime >> 16 & 0x000000FF),
                (byte) (antPlusTime >> 24 & 0x000000FF),
                0, 0};

        sendPage(pageData);
    }

    /**
     * Sends mLatitude as a 32-bit little-endian value in bytes 2..5 after the page and sub-page
     * bytes; e.g. 0x01020304 goes out as 04 03 02 01.
     */
    private void sendGpsLatitude() {
        byte[] pageData = {GPS_LATITUDE_PAGE, GPS_LATITUDE_SUBPAGE, (byte)((mLatitude >> 0) & 0x000000FF),
                (byte)((mLatitude >> 8) & 0x000000FF),
                (byte)((mLatitude >> 16) & 0x000000FF),
                (byte)((mLatitude >> 24) & 0x000000FF),
                0, 0};

        sendPage(pageData);
    }

    /**
     * Same layout as the latitude page, with the longitude sub-page.
     */
    private void sendGpsLongitude() {
        byte[] pageData = {GPS_LONGITUDE_PAGE, GPS_LONGITUDE_SUBPAGE, (byte)((mLongitude >> 0) & 0x000000FF),
                (byte)((mLongitude >> 8) & 0x000000FF),
                (byte)((mLongitude >> 16) & 0x000000FF),
                (byte)((mLongitude >> 24) & 0x000000FF),
                0, 0};

        sendPage(pageData);
    }

    /**
     * Cylinder number as 12 bits, with the high 4 bits in byte 1 and the low 8 bits in byte 2;
     * e.g. 15 gives 0x00, 0x0F and CUSTOM's 4095 gives 0x0F, 0xFF.
     */
    private void sendCylinderType() {
        int cylinderType = mCylinderType.getNumVal();

        byte[] pageData = new byte[8];
        pageData[0] = TANK_PARAMS_PAGE;
        pageData[1] = (byte)((cylinderType >> 8) & 0x0000000F);
        pageData[2] = (byte)((cylinderType >> 0) & 0x000000FF);
        pageData[3] = (byte)0;
        pageData[4] = (byte)0;
        pageData[5] = (byte)0;
        pageData[6] = (byte)0;
        pageData[7] = (byte)0;

        sendPage(pageData);
    }

    /**
     * Bulk density goes in bytes 1..2 and initial moisture in bytes 3..4, both little-endian; e.g.
     * the default 1850 (0x073A) goes out as 0x3A, 0x07.
     */
    private void sendSoilMoisture() {
        byte[] pageData = {SOIL_MOISTURE_PAGE, (byte)(mSoilBulkDensity >> 0 & 0x00FF),
                            (byte)(mSoilBulkDensity >> 8 & 0x00FF),
                            (byte)(mInitialMoisture >> 0 & 0x00FF),
                            (byte)(mInitialMoisture >> 8 & 0x00FF),
                            0, 0, 0};

        sendPage(pageData);
    }

    /**
     * Page nameIndex carries name bytes 6*nameIndex to 6*nameIndex+5, with zeros past the end;
     * e.g. "Plot 7" fills page 0 and pages 1 to 4 are all zeros. Bytes come from the platform
     * default charset.
     */
    private void sendTestNamePartial(int nameIndex) {
        byte[] testNameBytes = mTestName.getBytes();

        byte[] pageData = new byte[8];
        pageData[0] = TEST_NAME_PAGE;
        pageData[1] = (byte)nameIndex;

        int testNameOffset = 6 * nameIndex;

        for (int i = 0; i < 6; ++i) {
            if (testNameOffset < testNameBytes.length) {
                pageData[i + 2] = testNameBytes[testNameOffset];
            } else {
                pageData[i + 2] = 0;
            }
            ++testNameOffset;
        }

        sendPage(pageData);
    }

    /**
     * Reading interval in tenths of a second, little-endian in bytes 3..4; e.g. 60 s becomes 600
     * (0x0258), sent as 0x58, 0x02.
     */
    private void sendStartTestCommand() {
        byte[] pageData = new byte[8];
        pageData[0] = DEVICE_CONTROL_PAGE;
        pageData[1] = (byte)0xFF;
        pageData[2] = START_TEST_COMMAND;
        short readingIntervalInTenths = (short)(mReadingInterval * 10);
        pageData[3] = (byte)(readingIntervalInTenths >> 0 & 0x00FF);
        pageData[4] = (byte)(readingIntervalInTenths >> 8 & 0x00FF);
        pageData[5] = (byte)0xFF;
        pageData[6] = (byte)0xFF;
        pageData[7] = (byte)0xFF;

        sendPage(pageData);
    }

    /**
     * Stop command on the device control page, with every unused byte set to 0xFF; the stop and
     * cancel sequences both begin with this page.
     */
    private void sendStopTestCommand() {
        byte[] pageData = new byte[8];
        pageData[0] = DEVICE_CONTROL_PAGE;
        pageData[1] = (byte)0xFF;
        pageData[2] = STOP_TEST_COMMAND;
        pageData[3] = (byte)0xFF;
        pageData[4] = (byte)0xFF;
        pageData[5] = (byte)0xFF;
        pageData[6] = (byte)0xFF;
        pageData[7] = (byte)0xFF;

        sendPage(pageData);
    }

    /**
     * Erase page; it may be sent many times during the erase loop.
     */
    private void sendEraseFilesCommand() {
        byte[] pageData = new byte[8];
        pageData[0] = ERASE_FILES_COMMAND_PAGE;
        pageData[1] = (byte)0xFF;
        pageData[2] = (byte)0xFF;
        pageData[3] = (byte)0x00;
        pageData[4] = (byte)0x00;
        pageData[5] = (byte)0x00;
        pageData[6] = (byte)0x00;
        pageData[7] = (byte)0x00;

        sendPage(pageData);
    }

    /**
     * Request page whose send confirmation moves the stop sequence on to closing the dedicated
     * channel.
     */
    private void sendSwitchToAntFSCommand() {
        byte[] pageData = new byte[8];
        pageData[0] = REQUEST_DATA_PAGE;
        pageData[1] = (byte)0xFF;
        pageData[2] = (byte)0xFF;
        pageData[3] = (byte)0xFF;
        pageData[4] = (byte)0xFF;
        pageData[5] = (byte)0x80;
        pageData[6] = (byte)0x43;
        pageData[7] = (byte)0x02;

        sendPage(pageData);
    }

    /**
     * A send that throws ends the active sequence with its failure callback and closes the
     * channel; a send that returns normally leaves progress to onPageSendSuccessful.
     */
    private void sendPage(byte[] pageData) {
        try {
            mAntMpdServiceComm.sendPage(pageData);
        } catch (AntMpdService.MpdServiceException e) {
            e.printStackTrace();

            if (State.STARTING_TEST == mState) {
                mEventHandler.onStartTestFailed(this);
            } else if (State.STOPPING_TEST == mState) {
                mEventHandler.onStopTestFailed(this);
            } else if (State.CANCELLING_TEST == mState) {
                mEventHandler.onCancelTestFailed(this);
            }

            closeChannelAndDisconnectService();
        }
    }

    // Public get methods...

    public int getDeviceId() {
        return mDeviceId;
    }

    /**
     * False once the beacon timer has fired; true again after the next received page.
     */
    public boolean isInRange() {
        return mInRange;
    }

    public boolean isTestRunning() {
        return mTestRunning;
    }

    public boolean hasFiles() {
        return mHasFiles;
    }

    public int getBattLevelInMillivolts() {
        return mBattLevelInMillivolts;
    }

    public BatteryCondition getBattCondition() {
        return mBattCondition;
    }

    public int getNumDataPoints() {
        return mNumDataPoints;
    }

    public int getElapsedTime() {
        return mElapsedTimeInSeconds;
    }

    /**
     * Builds e.g. "<elapsed label> 01:02:05    <points label> 12" for 3725 s and 12 points; out of
     * range, the point count is replaced by the not-in-range text.
     */
    public String getTestStatusString(Context activityCtx) {
        StringBuilder statusStringBuilder = new StringBuilder(40);
        statusStringBuilder.append(activityCtx.getResources().getString(R.string.mpd_testing_elapsed_time));
        statusStringBuilder.append(' ');

        // -1 shows a placeholder of the same width as a formatted time.
        if (-1 == mElapsedTimeInSeconds) {
            statusStringBuilder.append("--:--:--    ");
        } else {
            int elapsedTimeWorkingCopy = mElapsedTimeInSeconds;
            int hours = elapsedTimeWorkingCopy / (60 * 60);
            elapsedTimeWorkingCopy -= (hours * (60 * 60));
            int minutes = elapsedTimeWorkingCopy / 60;
            elapsedTimeWorkingCopy -= (minutes * 60);
            int seconds = elapsedTimeWorkingCopy;
            statusStringBuilder.append(String.format("%02d:%02d:%02d", hours, minutes, seconds));
            statusStringBuilder.append("    ");
        }

        if (mInRange) {
            statusStringBuilder.append(activityCtx.getResources().getString(R.string.mpd_testing_data_points));
            statusStringBuilder.append(' ');

            if (-1 == mNumDataPoints) {
                statusStringBuilder.append("--");
            } else {
                statusStringBuilder.append(mNumDataPoints);
            }
        } else {
            statusStringBuilder.append(activityCtx.getResources().getString(R.string.mpd_testing_not_in_range));
        }

        return statusStringBuilder.toString();
    }
}
