/*
 * Runs an Android bound Service that binds to the ANT Radio Service, acquires ANT channels from
 * its channel provider and lets clients use them through the MpdServiceComm binder. onCreate
 * registers a provider-state broadcast receiver and binds; once the radio service connects with at
 * least 3 free channels, or when a later broadcast arrives, the dedicated channel is acquired and
 * the service handler hears onServiceReady. Clients then register a service handler and may run a
 * background scan, whose pages go to that handler, or open a dedicated or ANT-FS channel, whose
 * events go to the single channel handler field. Acquisition failures go through die(), which runs
 * cleanUpResources once and maps the cause to an MpdServiceFailureCode.
 */
package us.evmevia.mpd.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.dsi.ant.AntService;
import com.dsi.ant.channel.AntChannel;
import com.dsi.ant.channel.AntChannelProvider;
import com.dsi.ant.channel.AntCommandFailedException;
import com.dsi.ant.channel.Capabilities;
import com.dsi.ant.channel.ChannelNotAvailableException;
import com.dsi.ant.channel.PredefinedNetwork;
import com.dsi.ant.message.ExtendedAssignment;
import com.dsi.ant.message.fromant.DataMessage;

import junit.framework.Assert;

import us.evmevia.mpd.utility.DataConverters;

/**
 * Service which controls ANT+ communication functionality
 */
public class AntMpdService extends Service {
    /**
     * The fully qualified class name, used as the log tag for every message here.
     */
    private static final String TAG = AntMpdService.class.getName();

    /**
     * Written into byte 5 of each page built by requestPage.
     */
    private static final byte NUM_TRANSMISSIONS = 10;
    /**
     * Written into byte 0 of each page built by requestPage.
     */
    private static final byte REQUEST_DATA_PAGE = 0x46;
    /**
     * Written into byte 7, the last byte, of each page built by requestPage.
     */
    private static final byte REQUEST_DATA_COMMAND = 0x01;

    private static final int MPD_ANT_DEVICE_TYPE = 0x7D; // MPD device type
    private static final int MPD_ANT_TRANS_TYPE = 5;
    private static final int MPD_ANT_CHANNEL_PERIOD = 8192;

    /**
     * Frequency for the background scanning channel only; dedicated and ANT-FS channels use
     * MPD_ANTFS_FREQUENCY, which currently holds the same value.
     */
    private static final int MPD_ANT_FREQUENCY = 24;
    private static final int MPD_ANTFS_FREQUENCY = 24;

    private static final String ACTION_CHANNEL_PROVIDER_STATE_CHANGED = "com.dsi.ant.intent.action.CHANNEL_PROVIDER_STATE_CHANGED";

    /**
     * Shared by setupScanningChannel and setupDedicatedChannel, so only one controller is built
     * and configured at a time.
     */
    private Object mCreateChannel_LOCK = new Object();


    /**
     * Codes reported through onServiceFailed or carried by MpdServiceException.
     * FAILED_TO_START_SERVICE comes from a failed bind or provider lookup; NO_ADAPTER,
     * ANT_NOT_ENABLED and ANT_RESOURCES_IN_USE come from the ChannelNotAvailableException mapping
     * in die; ANT_SERVICE_LOST comes from a RemoteException or a dead dedicated channel.
     * SCANNING_CHANNEL_FAILED comes from a dead scanning channel, and the two DEDICATED_CHANNEL
     * codes are thrown by MpdServiceComm.
     */
    public enum MpdServiceFailureCode
    {
        FAILED_TO_START_SERVICE,
        ANT_RESOURCES_IN_USE,
        ANT_NOT_ENABLED,
        NO_ADAPTER,
        ANT_SERVICE_LOST, // channel lost, or death of ANT Radio Service
        SCANNING_CHANNEL_FAILED,
        DEDICATED_CHANNEL_ALREADY_IN_USE,
        DEDICATED_CHANNEL_NOT_CONNECTED
    }

    /**
     * Service-level listener. onServiceReady follows a successful dedicated-channel acquisition;
     * onMpdPageReceived carries scanned pages together with the sender's device number.
     */
    public interface IMpdServiceEventHandler
    {
        public void onServiceReady();
        public void onServiceFailed(MpdServiceFailureCode failureCode);
        public void onMpdPageReceived(int deviceNumber, byte[] rxBuffer);
    }

    /**
     * Set once through MpdServiceComm.setServiceEventHandler; until then service events are logged
     * and dropped, except failures.
     */
    IMpdServiceEventHandler mServiceEventHandler;

    /**
     * These helpers drop the event with a warning when no handler has been registered, instead of
     * throwing; only a failure is kept, for the handler that registers later.
     */
    private void invokeServiceCallback_onServiceReady()
    {
        if (mServiceEventHandler != null)
        {
            mServiceEventHandler.onServiceReady();
        }
        else
        {
            Log.w(TAG, "No handler for onServiceReady");
        }
    }
    private void invokeServiceCallback_onServiceFailed(MpdServiceFailureCode failureCode)
    {
        if (mServiceEventHandler != null)
        {
            mServiceEventHandler.onServiceFailed(failureCode);
        }
        else
        {
            Log.w(TAG, "No handler for onServiceFailed");
            // Only the most recent undelivered failure is kept; an earlier one is overwritten
            // here.
            mUndeliveredFailure = failureCode;
        }
    }
    private void invokeServiceCallback_onMpdPageReceived(int antId, byte[] rxBuffer)
    {
        if (mServiceEventHandler != null)
        {
            mServiceEventHandler.onMpdPageReceived(antId, rxBuffer);
        }
        else
        {
            Log.w(TAG, "No handler for onMpdPageReceived");
        }
    }


    /**
     * Listener shared by the dedicated channel and the ANT-FS channel; there is one
     * mChannelEventHandler field, so opening either channel replaces the handler of the other.
     */
    public interface IMpdChannelEventHandler
    {
        public void onChannelReady();
        public void onConnectionLost();
        public void onMpdPageReceived(byte[] rxBuffer);
        public void onPageSendSuccessful();
        public void onMpdTestDataReceived(byte[] data, short softwareVersion, byte hardwareVersion);
    }
    IMpdChannelEventHandler mChannelEventHandler;

    /**
     * Unlike failures, channel events that arrive while no channel handler is registered are
     * logged and then lost.
     */
    private void invokeChannelCallback_onChannelReady()
    {
        if (mChannelEventHandler != null)
        {
            mChannelEventHandler.onChannelReady();
        }
        else
        {
            Log.w(TAG, "No handler for onChannelReady");
        }
    }
    private void invokeChannelCallback_onConnectionLost()
    {
        if (mChannelEventHandler != null)
        {
            mChannelEventHandler.onConnectionLost();
        }
        else
        {
            Log.w(TAG, "No handler for onConnectionLost");
        }
    }
    private void invokeChannelCallback_onMpdPageReceived(byte[] rxBuffer)
    {
        if (mChannelEventHandler != null)
        {
            mChannelEventHandler.onMpdPageReceived(rxBuffer);
        }
        else
        {
            Log.w(TAG, "No handler for onMpdPageReceived");
        }
    }
    private void invokeChannelCallback_onPageSendSuccessful()
    {
        if (mChannelEventHandler != null)
        {
            mChannelEventHandler.onPageSendSuccessful();
        }
        else
        {
            Log.w(TAG, "No handler for onPageSendSuccessful");
        }
    }
    private void invokeChannelCallback_onMpdTestDataReceived(byte[] testData, short softwareVersion, byte hardwareVersion)
    {
        if (mChannelEventHandler != null)
        {
            mChannelEventHandler.onMpdTestDataReceived(testData, softwareVersion, hardwareVersion);
        }
        else
        {
            Log.w(TAG, "No handler for invokeCallback_onMpdTestDataReceived");
        }
    }



    /**
     * Replayed by setServiceEventHandler as soon as a handler registers.
     */
    private MpdServiceFailureCode mUndeliveredFailure = null; // a failure in onCreate, before any handler
    private boolean mResourcesCleanedUp = false; // die() and onDestroy both clean up
    private boolean mServiceReady = false; // whether the service has managed to acquire a channel
    /**
     * True between a successful restartScan and stopBackgroundScan; restartScan does nothing while
     * it is set.
     */
    private boolean mScanning = false;

    int channelDeviceIdCounter = 0;

    private boolean mAntRadioServiceBound = false;
    private AntService mAntRadioService = null;
    private AntChannelProvider mAntChannelProvider = null;
    /**
     * Retries acquisition whenever the channel provider's state changes and the service is not yet
     * ready, covering the case where onServiceConnected found fewer than 3 free channels. Once
     * ready, later broadcasts only log the channel count.
     */
    private BroadcastReceiver mChannelAvailableListener = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (ACTION_CHANNEL_PROVIDER_STATE_CHANGED.equals(intent.getAction()))
            {
                Log.d(TAG, "mChannelAvailableListener.onReceive...");

                if (mAntRadioService != null)
                {
                    try
                    {
                        Log.d(TAG, "  " + mAntChannelProvider.getNumChannelsAvailable() + " channels available.");
                    }
                    catch (RemoteException e1)
                    {
                        e1.printStackTrace();
                    }

                    // Unlike onServiceConnected, no minimum channel count is checked here; any
                    // failure to acquire tears the whole service down through die.
                    if (!mServiceReady)
                    {
                        try
                        {
                            acquireDedicatedChannel();
                            mServiceReady = true;
                            invokeServiceCallback_onServiceReady();
                        }
                        catch (ChannelNotAvailableException e)
                        {
                            die(e);
                        }
                        catch (RemoteException e)
                        {
                            die(e);
                        }
                    }


                    Log.d(TAG, "...mChannelAvailableListener.onReceive");
                }
            }
        }
    };
    private ServiceConnection mAntRadioServiceConnection = new ServiceConnection()
    {
        /* Called when the service is connected */
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // Runs on a successful bind. It stores the provider, then acquires the dedicated
            // channel only if enough channels are free; otherwise mChannelAvailableListener does
            // it later.
            Log.v(TAG, "mAntRadioServiceConnection.onServiceConnected...");
            // Holds because both doBindAntRadioService and onServiceDisconnected reset
            // mServiceReady to false before a connection can arrive.
            Assert.assertTrue(!mServiceReady);

            mAntRadioService = new AntService(service);

            try
            {
                mAntChannelProvider = mAntRadioService.getChannelProvider();
            }
            catch (RemoteException e)
            {
                e.printStackTrace();
                invokeServiceCallback_onServiceFailed(MpdServiceFailureCode.FAILED_TO_START_SERVICE);
                // Without a provider nothing can be acquired.
                return;
            }

            // if enough channels are available, acquire now.  otherwise, wait.
            try
            {
                // Example: with 2 free channels nothing is acquired and mServiceReady stays false,
                // so clients must wait for the provider-state broadcast before
                // setupDedicatedChannel can pass its assertion.
                if (mAntChannelProvider.getNumChannelsAvailable() >= 3)
                {
                    acquireDedicatedChannel();
                    mServiceReady = true;
                    invokeServiceCallback_onServiceReady();
                }
            }
            catch (RemoteException e)
            {
                e.printStackTrace();
                invokeServiceCallback_onServiceFailed(MpdServiceFailureCode.FAILED_TO_START_SERVICE);
            }
            catch (ChannelNotAvailableException e)
            {
                // An unavailable channel is treated here as an assertion failure, not routed
                // through die as in the broadcast receiver.
                e.printStackTrace();
                Assert.assertTrue(false);
            }

            Log.v(TAG, "...mAntRadioServiceConnection.onServiceConnected");
        }

        /* Called if the service crashes or otherwise is unexpectedly disconnected */
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Called when the radio service dies unexpectedly, not after unbindService.
            Log.v(TAG, "mAntRadioServiceConnection.onServiceDisconnected...");

            // The service and provider references are cleared, and mServiceReady so that a
            // reconnection acquires again; the channel fields keep their values.
            mServiceReady = false;
            mAntChannelProvider = null;
            mAntRadioService = null;
            Log.v(TAG, "...mAntRadioServiceConnection.onServiceDisconnected");
        }
    };

    /**
     * Binds to the ANT Radio Service; connection results arrive asynchronously at
     * mAntRadioServiceConnection.
     */
    private void doBindAntRadioService()
    {
        Log.v(TAG, "doBindAntRadioService...");

        try
        {
            mAntRadioServiceBound = AntService.bindService(this, mAntRadioServiceConnection);

            // A false result, or a SecurityException below, tears the service down immediately and
            // reports FAILED_TO_START_SERVICE, or stores it when no handler is registered yet (the
            // usual case during onCreate).
            if (!mAntRadioServiceBound)
            {
                die(MpdServiceFailureCode.FAILED_TO_START_SERVICE);
            }

            mServiceReady = false;
        }
        catch (SecurityException e)
        {
            die(MpdServiceFailureCode.FAILED_TO_START_SERVICE);
        }

        Log.v(TAG, "...doBindAntRadioService");
    }

    /**
     * Safe to call when not bound: unbinding is skipped, but the provider and service references
     * are cleared in every case.
     */
    private void doUnbindAntRadioService()
    {
        Log.v(TAG, "doUnbindAntRadioService...");

        if (mAntRadioServiceBound)
        {
            try
            {
                unbindService(mAntRadioServiceConnection);
            }
            catch (IllegalArgumentException e)
            {
                Log.w(TAG, "MPD Service was already not bound to ANT Radio Service.");
            }

            mServiceReady = false;
            mAntRadioServiceBound = false;
        }

        mAntChannelProvider = null;
        mAntRadioService = null;
        Log.v(TAG, "...doUnbindAntRadioService");
    }
    

    /**
     * Forwards ANT-FS controller events to the channel handler; a downloaded file is reported as
     * test data together with its software and hardware versions.
     */
    private MpdAntFsChannelController.IMpdAntFsControllerEventHandler mAntFsEventHandler = new MpdAntFsChannelController.IMpdAntFsControllerEventHandler()
    {
        public void onChannelReady()
        {
            invokeChannelCallback_onChannelReady();
        }

        public void onConnectionLost()
        {
            invokeChannelCallback_onConnectionLost();
            // Ownership is lost. Cannot do anything without creating a new channel controller
            mAntFsChannelController = null;
        }

        // Called when a file is downloaded from a device
        public void onFileDownloaded(byte[] data, short softwareVersion, byte hardwareVersion)
        {
            invokeChannelCallback_onMpdTestDataReceived(data, softwareVersion, hardwareVersion);
        }
    };

    MpdBackgroundScanController mScanningChannelController;
    /**
     * Receives messages from the background scanning controller and routes them to the service
     * handler, not the channel handler, tagged with the sender's device number from the extended
     * data.
     */
    MpdBackgroundScanController.MpdBackgroundScanEventHandler mBackgroundScanEventHandler = new MpdBackgroundScanController.MpdBackgroundScanEventHandler()
    {
        public void onMessageReceived(DataMessage receivedMessage)
        {
            // The message content must be at least 9 bytes long, because 8 bytes are copied
            // starting at index 1.
            byte[] rxBuffer = receivedMessage.getMessageContent();
            byte[] mpdPageBuffer = new byte[8];
            // copy rxBuffer into MPD command storage buffer, minus the first byte, which is the channel number if this is a Channel ID broadcast
            System.arraycopy(rxBuffer, 1, mpdPageBuffer, 0, mpdPageBuffer.length);

            int antId = receivedMessage.getExtendedData().getChannelId().getDeviceNumber();

            // only pages 0 and 7 are passed on to the service handler
            switch (mpdPageBuffer[0])
            {
                case 0:
                case 7:
                    invokeServiceCallback_onMpdPageReceived(antId, mpdPageBuffer);
                    break;

                default:
                    Log.w(TAG, "Scanned non-zero page from device number " + Integer.toString(antId));
                    Log.w(TAG, "  " + DataConverters.byteArrayToHexStringAntStyle(mpdPageBuffer));
            }
        }

        // Scanning starts only after the controller reports the channel ready, which follows
        // configureChannel in setupScanningChannel.
        public void onChannelReady()
        {
            mScanningChannelController.startScan();
        }

        // Both references are cleared so that acquireScanningChannel requests a fresh channel
        // instead of warning that one is already held.
        public void onConnectionLost()
        {
            // cannot use scanning channel anymore

            mScanningChannelController = null;
            if (mAntScanningChannel != null)
            {
                mAntScanningChannel = null;
            }

            // if service is continuously scanning, try to scan again
            if (mScanning)
            {
                Log.d(TAG, "Restarting background scan");
                // Cleared first because restartScan does nothing while mScanning is true.
                mScanning = false;
                restartScan();
            }

            // else, just abandon the channel.
        }

        // Unlike onConnectionLost, this reports a failure and makes no attempt to scan again.
        public void onChannelDeath()
        {
            // channel has died. no more scanning for MPD devices.

            invokeServiceCallback_onServiceFailed(MpdServiceFailureCode.SCANNING_CHANNEL_FAILED);
        }
    };

    /**
     * Starts a scan by acquiring the scanning channel and configuring a controller for it; the
     * scan itself begins in onChannelReady. A failure calls die, which releases both channels and
     * unbinds, not just the scanning channel.
     */
    private void restartScan()
    {
        if (!mScanning)
        {
            try
            {
                acquireScanningChannel();
                // Device number 0 here, and the other fields come from the MPD constants, using
                // MPD_ANT_FREQUENCY instead of the ANT-FS frequency.
                ChannelInfo scanningChannelInfo = new ChannelInfo(0, // Use wild card in the search
                        MPD_ANT_DEVICE_TYPE,
                        MPD_ANT_TRANS_TYPE,
                        false,
                        MPD_ANT_FREQUENCY,
                        MPD_ANT_CHANNEL_PERIOD,
                        0);
                setupScanningChannel(scanningChannelInfo);
                // Set only after acquisition and setup return without an exception.
                mScanning = true;
            }
            catch (ChannelNotAvailableException e)
            {
                die(e);
            }
            catch (RemoteException e)
            {
                die(e);
            }
        }
        else
        {
            Log.w(TAG, "AntMpdService already scanning.");
        }
    }

    private AntChannel mAntScanningChannel; // for scanning channel (background scan)
    /**
     * Acquires a background-scanning channel on the ANT_FS predefined network; a channel that is
     * already held is kept and only a warning is logged.
     */
    private void acquireScanningChannel() throws ChannelNotAvailableException, RemoteException
    {
        Log.d(TAG, "acquireScanningChannel...");
        // Requires an active radio service connection; callers reach this only through
        // restartScan.
        Assert.assertTrue(mAntChannelProvider != null);

        if (mAntScanningChannel == null)
        {
            // Assign this channel in the background scanning mode
            Capabilities backgroundScanningCapabilities = new Capabilities();
            backgroundScanningCapabilities.supportBackgroundScanning(true);
            mAntScanningChannel = mAntChannelProvider.acquireChannel(this, PredefinedNetwork.ANT_FS, backgroundScanningCapabilities);

            // A failure to turn off the event buffer is logged but not treated as fatal; the
            // channel stays acquired and in use.
            try
            {
                // configure the scanning channel to receive events as they are sent.  do not buffer the events.
                mAntScanningChannel.disableEventBuffer();
            }
            catch (AntCommandFailedException e)
            {
                Log.e(TAG, "Failed to disable event buffering");
                e.printStackTrace();
            }
        }
        else
        {
            Log.w(TAG, "Scanning channel has already been acquired.");
        }
        Log.d(TAG, "...acquireScanningChannel");
    }

    /**
     * Held from the acquisition on connection until cleanUpResources; it is not cleared when a
     * controller is dropped, so setupDedicatedChannel can reuse it.
     */
    private AntChannel mAntDedicatedChannel; // for dedicated channel
    MpdDedicatedChannelController mDedicatedChannelController;
    /**
     * Drives the dedicated channel's sequence: configureChannel leads to onChannelConfigured,
     * which opens the channel, and onChannelOpened then reports onChannelReady to the client.
     */
    MpdDedicatedChannelController.MpdDedicatedChannelEventHandler mDedicatedChannelEventHandler = new MpdDedicatedChannelController.MpdDedicatedChannelEventHandler()
    {
        public void onChannelConfigured()
        {
            mDedicatedChannelController.openChannel();
        }
        public void onChannelOpened()
        {
            invokeChannelCallback_onChannelReady();
        }
        public void onMessageReceived(DataMessage receivedMessage)
        {
            // Unlike the scan handler, the page is not copied at all when no channel handler is
            // registered.
            if (mChannelEventHandler != null)
            {
                byte[] rxBuffer = receivedMessage.getMessageContent();
                byte[] mpdPageBuffer = new byte[8];
                // copy rxBuffer into MPD command storage buffer, minus the first byte, which is the channel number if this is a Channel ID broadcast
                System.arraycopy(rxBuffer, 1, mpdPageBuffer, 0, mpdPageBuffer.length);

                invokeChannelCallback_onMpdPageReceived(mpdPageBuffer);
            }
        }
        public void onPageSendSuccessful()
        {
            invokeChannelCallback_onPageSendSuccessful();
        }
        public void onConnectionLost()
        {
            invokeChannelCallback_onConnectionLost();
        }

        // Dropping the controller lets openDedicatedChannel be called again, though the
        // service-level handler also hears ANT_SERVICE_LOST.
        public void onChannelDeath()
        {
            // channel has died. no more communicating with this MPD device.

            mDedicatedChannelController = null;
            invokeServiceCallback_onServiceFailed(MpdServiceFailureCode.ANT_SERVICE_LOST);
        }
    };

    /**
     * Stores the acquired channel in mAntDedicatedChannel; both exceptions propagate so the caller
     * can set mServiceReady or call die.
     */
    private void acquireDedicatedChannel() throws ChannelNotAvailableException, RemoteException
    {
        Log.d(TAG, "acquireDedicatedChannel...");

        if (mAntChannelProvider != null)
        {
            mAntDedicatedChannel = mAntChannelProvider.acquireChannel(this, PredefinedNetwork.ANT_FS);
        }
        else
        {
            Log.v(TAG, "Dedicated channel has already been acquired.");
        }
        Log.d(TAG, "...acquireDedicatedChannel");
    }

    /**
     * Builds a background scan controller around the acquired scanning channel and starts its
     * configuration; onChannelReady in mBackgroundScanEventHandler continues from there.
     */
    public ChannelInfo setupScanningChannel(ChannelInfo channelInfo)
    {
        synchronized (mCreateChannel_LOCK)
        {
            Log.d(TAG, "setupScanningChannel...");

            Assert.assertTrue(mAntScanningChannel != null);

            // 1 enables background scanning
            ExtendedAssignment extendedAssignment = new ExtendedAssignment(1);

            // This overwrites the caller's ChannelInfo object, not a copy of it.
            channelInfo.mExtendedAssignment = extendedAssignment;
            mScanningChannelController = new MpdBackgroundScanController(mAntScanningChannel, channelInfo, mBackgroundScanEventHandler);
            mScanningChannelController.configureChannel();

            Log.d(TAG, "...setupScanningChannel");
        }

        return (mScanningChannelController == null) ? null : mScanningChannelController.getCurrentInfo();
    }

    /**
     * Requires mAntDedicatedChannel from acquireDedicatedChannel, so openDedicatedChannel only
     * works once isServiceReady is true. A new controller replaces any earlier one.
     */
    public ChannelInfo setupDedicatedChannel(ChannelInfo channelInfo)
    {
        synchronized (mCreateChannel_LOCK)
        {
            Log.d(TAG, "setupDedicatedChannel...");

            Assert.assertTrue(mAntDedicatedChannel != null);

            mDedicatedChannelController = new MpdDedicatedChannelController(mAntDedicatedChannel, channelInfo, mDedicatedChannelEventHandler);
            mDedicatedChannelController.configureChannel();

            Log.d(TAG, "...setupDedicatedChannel");
        }

        return (mDedicatedChannelController == null) ? null : mDedicatedChannelController.getCurrentInfo();
    }

    /**
     * Releases through the controller when one exists and deregisters its handler so no further
     * scan events arrive; otherwise the raw channel is released directly. Clearing the field makes
     * a second call do nothing.
     */
    private void releaseScanningChannel()
    {
        Log.d(TAG, "releaseScanningChannel...");

        Assert.assertTrue(mAntChannelProvider != null);

        if (mAntScanningChannel != null)
        {
            if (mScanningChannelController != null)
            {
                mScanningChannelController.release();
                mScanningChannelController.deregisterEventHandler();
                mScanningChannelController = null;
            }
            else
            {
                mAntScanningChannel.release();
            }

            mAntScanningChannel = null;
        }
        Log.d(TAG, "...releaseScanningChannel");
    }

    /**
     * Same pattern as releaseScanningChannel, but through closeChannel; afterwards
     * mAntDedicatedChannel is null, so setupDedicatedChannel would fail its assertion until a new
     * channel is acquired.
     */
    private void releaseDedicatedChannel()
    {
        Log.d(TAG, "releaseDedicatedChannel...");

        Assert.assertTrue(mAntChannelProvider != null);

        if (mAntDedicatedChannel != null)
        {
            if (mDedicatedChannelController != null)
            {
                mDedicatedChannelController.closeChannel();
                mDedicatedChannelController.deregisterEventHandler();
                mDedicatedChannelController = null;
            }
            else
            {
                mAntDedicatedChannel.release();
            }

            mAntDedicatedChannel = null;
        }
        Log.d(TAG, "...releaseDedicatedChannel");
    }



    private MpdAntFsChannelController mAntFsChannelController;


    /**
     * Inner, non-static exception thrown by MpdServiceComm when a dedicated-channel call cannot
     * proceed; the code says why.
     */
    public class MpdServiceException extends Exception
    {
        private static final long serialVersionUID = 1L;
        public MpdServiceException(MpdServiceFailureCode failureCode)
        {
            mFailureCode = failureCode;
        }

        private MpdServiceFailureCode mFailureCode;
        public MpdServiceFailureCode getFailureCode()
        {
            return mFailureCode;
        }
    }

    /**
     * Binder returned to clients by onBind; each instance reads and writes the enclosing service's
     * fields directly, so all binders share one state.
     */
    public class MpdServiceComm extends Binder
    {
        // register event handlers
        public void setServiceEventHandler(IMpdServiceEventHandler eventHandler)
        {
            // A second registration fails the assertion. A failure stored before any handler
            // existed is delivered at once.
            Log.d(TAG, "MpdServiceComm.setServiceEventHandler");

            Assert.assertTrue(mServiceEventHandler == null);
            mServiceEventHandler = eventHandler;
            if (mUndeliveredFailure != null)
            {
                invokeServiceCallback_onServiceFailed(mUndeliveredFailure);
            }
        }

        public boolean isServiceReady()
        {
            return mServiceReady;
        }

        /**
         * Delegates to restartScan, so calling it while a scan runs only logs a warning.
         */
        public void startBackgroundScan()
        {
            Log.d(TAG, "MpdServiceComm.startBackgroundScan...");
            restartScan();
            Log.d(TAG, "...MpdServiceComm.startBackgroundScan");
        }

        public void stopBackgroundScan()
        {
            Log.d(TAG, "MpdServiceComm.stopBackgroundScan...");

            // Releases the scanning channel only while a scan is active; the next start acquires a
            // new one.
            if (mScanning)
            {
                releaseScanningChannel();
                mScanning = false;
            }
            else
            {
                Log.w(TAG, "AntMpdService had no scan running.");
            }

            Log.d(TAG, "...MpdServiceComm.stopBackgroundScan");
        }
        public boolean isScanning()
        {
            return mScanning;
        }

        /**
         * Throws DEDICATED_CHANNEL_ALREADY_IN_USE while a controller exists. The channel handler
         * is replaced before setup starts, so configuration events go to the new handler.
         */
        public void openDedicatedChannel(int deviceNumber, IMpdChannelEventHandler eventHandler) throws MpdServiceException
        {
            if (mDedicatedChannelController != null)
            {
                Log.w(TAG, "Dedicated channel already in use. Cannot open.");
                throw new MpdServiceException(MpdServiceFailureCode.DEDICATED_CHANNEL_ALREADY_IN_USE);
           }

            mChannelEventHandler = eventHandler;

            ChannelInfo dedicatedChannelInfo = new ChannelInfo(deviceNumber, // treat 0 as wild card in the search
                                                                MPD_ANT_DEVICE_TYPE,
                                                                MPD_ANT_TRANS_TYPE,
                                                                false,
                                                                MPD_ANTFS_FREQUENCY,
                                                                MPD_ANT_CHANNEL_PERIOD,
                                                                0);

            setupDedicatedChannel(dedicatedChannelInfo);
        }
        /**
         * Closes only a channel that is open, optionally silencing its events first; the
         * controller reference is dropped either way, which re-enables openDedicatedChannel.
         * Without deregistration, mChannelEventHandler stays registered.
         */
        public void closeDedicatedChannel(boolean deregisterEventHandler)
        {
            if (mDedicatedChannelController != null)
            {
                if (mDedicatedChannelController.isChannelOpen())
                {
                    // Deregistered before closeChannel, so the close runs without this service's
                    // handler attached.
                    if (deregisterEventHandler)
                    {
                        mDedicatedChannelController.deregisterEventHandler();
                    }

                    mDedicatedChannelController.closeChannel();
                }

                if (deregisterEventHandler)
                {
                    mChannelEventHandler = null;
                }

                mDedicatedChannelController = null;
            }
            else
            {
                Log.w(TAG, "Dedicated channel already closed.");
            }
        }
        /**
         * False when no controller exists, as after closeDedicatedChannel or onChannelDeath.
         */
        public boolean isConnected()
        {
            return (mDedicatedChannelController == null) ? false : mDedicatedChannelController.isChannelOpen();
        }

        /**
         * Builds an 8-byte page with fixed values in bytes 0, 1, 2, 4, 5 and 7 and sends it over
         * the dedicated channel. Both numbers are cut to their low 8 bits; for example, a
         * subPageNumber of 300 is sent as 44 in byte 3.
         */
        public void requestPage(int pageNumber, int subPageNumber) throws MpdServiceException
        {
            if (mDedicatedChannelController == null)
            {
                Log.w(TAG, "Dedicated channel not connected. Cannot request page.");
                throw new MpdServiceException(MpdServiceFailureCode.DEDICATED_CHANNEL_NOT_CONNECTED);
            }

            byte[] antMsg = new byte[8];
            antMsg[0] = REQUEST_DATA_PAGE;
            antMsg[1] = (byte) 0xFF;
            antMsg[2] = (byte) 0xFF;
            antMsg[3] = (byte) subPageNumber;
            antMsg[4] = (byte) 0xFF;
            antMsg[5] = NUM_TRANSMISSIONS;
            antMsg[6] = (byte) pageNumber;
            antMsg[7] = REQUEST_DATA_COMMAND;


            mDedicatedChannelController.sendAntPage(antMsg);
        }

        /**
         * Sends the caller's bytes unchanged; the length and content are not checked here.
         */
        public void sendPage(byte[] pageData) throws MpdServiceException
        {
            if (mDedicatedChannelController == null)
            {
                Log.w(TAG, "Dedicated channel not connected. Cannot request page.");
                throw new MpdServiceException(MpdServiceFailureCode.DEDICATED_CHANNEL_NOT_CONNECTED);
            }

            mDedicatedChannelController.sendAntPage(pageData);
        }

        /**
         * Acquires a separate ANT_FS channel on each call and starts the controller's transport
         * connection. On either exception the given handler hears onConnectionLost, and then it
         * and the controller are cleared.
         */
        public void openAntFsChannel(int deviceNumber, IMpdChannelEventHandler eventHandler)
        {
            mChannelEventHandler = eventHandler;

            ChannelInfo antFsChannelInfo = new ChannelInfo(deviceNumber, // treat 0 as wild card in the search
                                                            MPD_ANT_DEVICE_TYPE,
                                                            MPD_ANT_TRANS_TYPE,
                                                            false,
                                                            MPD_ANTFS_FREQUENCY,
                                                            MPD_ANT_CHANNEL_PERIOD,
                                                            0);
            
            AntChannel antFsAntChannel;

            try
            {
                // Needs a connected radio service, since mAntChannelProvider is only set while
                // bound.
                antFsAntChannel = mAntChannelProvider.acquireChannel(AntMpdService.this, PredefinedNetwork.ANT_FS, null, null);

                mAntFsChannelController = new MpdAntFsChannelController(antFsAntChannel, antFsChannelInfo, mAntFsEventHandler, getApplicationContext());
                mAntFsChannelController.openChannelAndConnectToTransport();
            }
            catch (ChannelNotAvailableException e)
            {
                // cannot connect...

                invokeChannelCallback_onConnectionLost();

                mAntFsChannelController = null;
                mChannelEventHandler = null;
            }
            catch (RemoteException e)
            {
                e.printStackTrace();

                invokeChannelCallback_onConnectionLost();

                mAntFsChannelController = null;
                mChannelEventHandler = null;
            }
        }
        public void closeAntFsChannel()
        {
            // Null after a lost connection, which already dropped the controller.
            if (mAntFsChannelController != null)
            {
                mAntFsChannelController.closeChannel();
            }
            mAntFsChannelController = null;
            mChannelEventHandler = null;
        }

        /**
         * Needs a controller from a successful openAntFsChannel that has not lost its connection;
         * the file arrives later through onFileDownloaded as onMpdTestDataReceived.
         */
        public void requestTestData()
        {
            mAntFsChannelController.getLatestFile();
        }

    }






    // MPD Service setup
    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind gets a new MpdServiceComm, but every instance works on this service's shared
        // fields.
        Log.d(TAG, "onBind");
        return new MpdServiceComm();
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        Log.d(TAG, "onUnbind");
        // Stopping on the last unbind leads to onDestroy and cleanUpResources; returning false
        // requests no onRebind.
        stopSelf();
        return false;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        Log.d(TAG, "onCreate...");

        // Registered before binding so that a provider-state change during the bind is not missed;
        // cleanUpResources unregisters it.
        IntentFilter filter = new IntentFilter(ACTION_CHANNEL_PROVIDER_STATE_CHANGED);
        registerReceiver(mChannelAvailableListener, filter);

        // Cleared before binding so that doUnbindAntRadioService skips unbinding if the bind
        // attempt fails.
        mAntRadioServiceBound = false;

        doBindAntRadioService();

        Log.d(TAG, "...onCreate");
    }

    @Override
    public void onDestroy()
    {
        Log.d(TAG, "onDestroy...");
        cleanUpResources();
        Log.d(TAG, "...onDestroy");
        super.onDestroy();
    }

    /**
     * Tears down all resources first, then reports the failure code matching the reason. A reason
     * code not listed in the switch reports nothing.
     */
    private void die(ChannelNotAvailableException e)
    {
        e.printStackTrace();
        cleanUpResources();

        switch (e.reasonCode)
        {
            case UNKNOWN:
            case SERVICE_INITIALIZING:
                Assert.assertTrue(false); // this should never happen.  We should not be launching operations
                // except on completion of Ant Radio Service connection.  if an error code of this nature
                // is encountered, report this as a catastrophic failure.
                break;

            case NO_ADAPTERS_EXIST:
                invokeServiceCallback_onServiceFailed(MpdServiceFailureCode.NO_ADAPTER);
                break;

            case ANT_DISABLED_AIRPLANE_MODE_ON:
            case ANT_NOT_ENABLED:
                invokeServiceCallback_onServiceFailed(MpdServiceFailureCode.ANT_NOT_ENABLED);
                break;

            case ALL_CHANNELS_IN_USE_LEGACY:
            case ALL_CHANNELS_IN_USE:
            case NO_CHANNELS_MATCH_CRITERIA:
            case RELEASE_PROCESSING:
            case NETWORK_NOT_AVAILABLE:
                invokeServiceCallback_onServiceFailed(MpdServiceFailureCode.ANT_RESOURCES_IN_USE);
                break;
        }
    }
    /**
     * Any RemoteException is reported as ANT_SERVICE_LOST, after every resource has been released.
     */
    private void die(RemoteException e)
    {
        e.printStackTrace();
        cleanUpResources();

        invokeServiceCallback_onServiceFailed(MpdServiceFailureCode.ANT_SERVICE_LOST);
    }
    /**
     * Logs the code's ordinal, not its name; for example, NO_ADAPTER logs as 3.
     */
    private void die(MpdServiceFailureCode failureCode)
    {
        Log.w(TAG, "ANT MPD Service failing with code " + Integer.toString(failureCode.ordinal()));
        cleanUpResources();

        invokeServiceCallback_onServiceFailed(failureCode);
    }

    private void cleanUpResources()
    {
        // Only the first call releases: onDestroy follows a die().
        if (mResourcesCleanedUp)
        {
            return;
        }
        // Set before releasing, so a later call returns at once even if this cleanup fails
        // partway.
        mResourcesCleanedUp = true;
        // Both channels must be released before doUnbindAntRadioService, because the release
        // methods assert that mAntChannelProvider is non-null and the unbind clears it. Without a
        // provider (the bind failed, or the radio service is gone) nothing can be released.
        if (mAntChannelProvider != null)
        {
            releaseScanningChannel();
            releaseDedicatedChannel();
        }
        doUnbindAntRadioService();
        // Unregistered last, so a provider-state broadcast could still arrive during the release
        // and unbind above.
        unregisterReceiver(mChannelAvailableListener);
    }
}
