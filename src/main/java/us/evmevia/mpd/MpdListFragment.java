package us.evmevia.mpd;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ListFragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import us.evmevia.mpd.service.AntMpdService;
import us.evmevia.mpd.utility.DataConverters;

public class MpdListFragment extends ListFragment
		implements MpdStartTestDialogFragment.IMpdStartTestDialogListener,
							MpdInfiltrometer.IMpdInfiltrometerEventHandler,
							MpdStopTestDialogFragment.IMpdStopTestDialogListener {
	
	private static final String TAG = MpdListFragment.class.getName();
	private static final String ARG_IDENTIFIER = "identifier";
	
	// GPS constant for invalid/not acquired
	public static final int GPS_INVALID = 0;

	protected AntMpdService.MpdServiceComm mAntMpdServiceComm;
	
	// Whether we are currently bound to the ANT service
	private boolean mAntMpdServiceBound = false;

	/**
	 * Service events reach this fragment only after onServiceConnected installs mEventHandler.
	 * mAntMpdServiceComm is null before that and after a disconnect, which the checks in onResume
	 * and onPause test for.
	 */
	protected ServiceConnection mAntMpdServiceConnection = new ServiceConnection() {
		// ServiceConnection Overridden Methods
		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.v(TAG, "mAntMpdServiceConnection.onServiceDisconnected...");

			mAntMpdServiceComm = null;

			Log.v(TAG, "...mAntMpdServiceConnection.onServiceDisconnected");
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
			Log.v(TAG, "mAntMpdServiceConnection.onServiceConnected...");

			mAntMpdServiceComm = (AntMpdService.MpdServiceComm) serviceBinder;
			mAntMpdServiceComm.setServiceEventHandler(mEventHandler);

			Log.v(TAG, "...mAntMpdServiceConnection.onServiceConnected");
		}
	};

	private static final int MPD_STATUS_LINE_1 = 45;
	private static final int MPD_STATUS_LINE_2 = 46;
	private static final int MPD_STATUS_LINE_3 = 47;

	private LayoutInflater mInflater;
	private MainActivity mRoot;
	private MpdContainerFragment mParentFragment;
	private String mFragmentIdentifier;
	
	private ArrayList<MpdInfiltrometer> mMpds;
	private MpdArrayAdapter mMpdAdapter;
	
	// MPD device id for device we're currently connected to
	private int mConnectedMpdId = -1;
	/**
	 * Action waiting for the device whose channel is being opened. onChannelConnected carries it
	 * out, and IDLE means nothing is waiting, so a channel that connects is simply closed.
	 */
	private enum State {
		IDLE,
		STARTING_TEST,
		STOPPING_TEST,
		CANCELLING_TEST
	}
	/**
	 * Set to IDLE in onStart and on every failed channel open.
	 */
	private State mState;
	
	/**
	 * Non-null only while the post-operation delay is pending.
	 */
	private Timer mRepopulateDelayTimer;
	/**
	 * While true, onBeaconLost keeps devices in the list. It is set when an operation starts and
	 * cleared 2000 ms after the operation ends.
	 */
	private boolean mPreventRemovalFromList;
	
	/**
	 * Wi-Fi state read by blockListViewWrapper, so unblockListViewWrapper restores only what it
	 * switched off.
	 */
	private boolean mWifiEnabled;
	private WifiManager mWifiManager;
	
	/**
	 * Both stay 0.0 until the first GPS fix after onResume, so a test started before then records
	 * 0 for both coordinates.
	 */
	private double mLatitude;
	private double mLongitude;
	private LocationManager mLocationManager;

	// The framework re-creates the fragment with this constructor; onAttach reads the tag back
	// from the arguments.
	public MpdListFragment() {
		super();
	}

	// Constructor
	public MpdListFragment(String tag) {
		super();
		// The tag is used only in log messages.
		Log.d(TAG, "Constructor: " + tag);
		Bundle args = new Bundle();
		args.putString(ARG_IDENTIFIER, tag);
		setArguments(args);
	}
	
	public void setParentFragment(MpdContainerFragment parent) {
		mParentFragment = parent;
	}
	
	/*
	 * Last GPS position received from the location listener.
	 */
	public double getLatitude() {
		return mLatitude;
	}
	
	public double getLongitude() {
		return mLongitude;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must be a MainActivity; any other host throws ClassCastException here.
		mRoot = (MainActivity) activity;
		mFragmentIdentifier = getArguments().getString(ARG_IDENTIFIER);
		// The container that added this fragment; a re-created one gets no setParentFragment call.
		mParentFragment = (MpdContainerFragment) getParentFragment();
		Log.d(TAG, mFragmentIdentifier + " onAttach: attached to " + activity.getLocalClassName());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, mFragmentIdentifier + " onCreate...");
		
 		if (!mAntMpdServiceBound) {
			// Bind to ANT Channel Service so that we can talk to ANT radio
			doBindChannelService();
		}
		
		mPreventRemovalFromList = false;
		mRepopulateDelayTimer = null;
		
		Log.d(TAG, mFragmentIdentifier + " ...onCreate");
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.d(TAG, mFragmentIdentifier + " onActivityCreated");

		// Create new ArrayAdapter if we don't already have one
		if (mMpdAdapter == null) { 
			// mMpds is the adapter's backing list, and every later device change goes through it.
			mMpds = new ArrayList<MpdInfiltrometer>();
			mInflater = mRoot.getLayoutInflater();
			mMpdAdapter = new MpdArrayAdapter(mRoot, mMpds);

			// A start or stop dialog already in the child fragment manager was re-created by the
			// framework together with this fragment, and the device it held went with the old
			// list. It is closed before it is built; the device shows again once the scan hears it.
			FragmentManager fm = getChildFragmentManager();
			for (String dialogTag : new String[] { "startDialog", "stopDialog" }) {
				Fragment dialog = fm.findFragmentByTag(dialogTag);
				if (dialog != null) {
					fm.beginTransaction().remove(dialog).commit();
				}
			}
			fm.executePendingTransactions();
		} else {
			Log.w(TAG, "Adapter was already created.");
		}
		setListAdapter(mMpdAdapter);
	 
		ListView thisListView = getListView();
		
		// Make header row for display so columns have headings to identify them
		View listHeader = mInflater.inflate(R.layout.mpd_header, thisListView, false);
		thisListView.addHeaderView(listHeader);
		
		// Make it look like a solid background
		thisListView.setDivider(null);
		thisListView.setDividerHeight(0);
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.d(TAG, mFragmentIdentifier + " onStart");

		// No device action in progress yet
		mState = State.IDLE;
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, mFragmentIdentifier + " onResume");
		
		// Get Wi-Fi manager so we can disable it when needed
		mWifiManager = (WifiManager) mRoot.getSystemService(Context.WIFI_SERVICE);
		
		// Initialize GPS data
		mLatitude = GPS_INVALID;
		mLongitude = GPS_INVALID;
		
		// Estabolish GPS listener to pass status of current location
		mLocationManager = (LocationManager) mRoot.getSystemService(Context.LOCATION_SERVICE);
		// With GPS off no listener is registered. The alert is shown, and the text below stays in
		// the acquiring format.
		if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			// Request GPS updates every 5 seconds
			mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 0,
					mLocationListener);
		} else {
			showErrorAlert(R.string.alert_message_gps_title,
										R.string.alert_message_gps_disabled);
		}
		updateGpsCoordView(R.string.acquiring_gps_format);

		// If service is running, start background scanning again
		if ((mAntMpdServiceComm != null) && mAntMpdServiceComm.isServiceReady()) {
			mAntMpdServiceComm.startBackgroundScan();
		}
	}

	@Override
	public void onPause() {
		Log.d(TAG, mFragmentIdentifier + " onPause");
		
		// Stop GPS location updates while we don't need them
		mLocationManager.removeUpdates(mLocationListener);

		// Stop background scanning while paused
		if ((mAntMpdServiceComm != null) && mAntMpdServiceComm.isServiceReady()) {
			mAntMpdServiceComm.stopBackgroundScan();
		}

		super.onPause();
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, mFragmentIdentifier + " onDestroy");

		// Stop all internal devices from running
		for (MpdInfiltrometer mpd : mMpds) {
			// Devices are stopped before the service is unbound.
			mpd.stopOperations();
		}
		
		// Close ANT connection
		doUnbindChannelService();

		super.onDestroy();
	}
	
	@Override
	public void onDetach() {
		// After this, any method that uses mRoot needs the fragment attached again.
		mRoot = null;
		Log.d(TAG, mFragmentIdentifier + " onDetach");
		super.onDetach();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		
		Log.d(TAG, "onListItemClick...");
		
		// Position 0 is the header row, not a device
		if (position < 1) {
			return;
		}

		// The header view added in onActivityCreated sits at list position 0, so the first device
		// row is at position 1 and maps to index 0 of mMpds.
		MpdInfiltrometer selectedItem = mMpdAdapter.getDevice(position - 1);// Account for header row
		Log.d(TAG, "  Item device id = " + Integer.toString(selectedItem.getDeviceId()));

		// A running test or files left on the device both lead to the stop dialog. Only a device
		// with neither can start a new test.
		if (selectedItem.isTestRunning()) {
			
			// Bring up stop or cancel test dialog
			DialogFragment stopTestDialog = new MpdStopTestDialogFragment(selectedItem, this);
			stopTestDialog.show(getChildFragmentManager(), "stopDialog");
		} else if (selectedItem.hasFiles()) {
			// Bring up stop or cancel test dialog
			DialogFragment stopTestDialog = new MpdStopTestDialogFragment(selectedItem, this);
			stopTestDialog.show(getChildFragmentManager(), "stopDialog");
		} else {
			// Bring up start or cancel test dialog
			DialogFragment startTestDialog = new MpdStartTestDialogFragment(selectedItem, this);
			startTestDialog.show(getChildFragmentManager(), "startDialog");
		}
		
		Log.d(TAG, "...onListItemClick");

	}

	/**
	 * Called by the start test dialog when the user confirms the test start
	 */
	@Override
	public void onStartTestPositiveClick(MpdInfiltrometer device, int moistureReading, String testName) {
		Log.d(TAG, "onStartTestPositiveClick...");

		// Scale location in degrees to a signed 32-bit range
		int latitude = (int) ((mLatitude/180)*2147483648.0);
		int longitude = (int) ((mLongitude/180)*2147483648.0);
		
		// Prepare the device for the test start
		device.setLatitude(latitude);
		device.setLongitude(longitude);
		device.setCylinderType(mRoot.getCylinderType());
		// The short cast keeps only the low 16 bits, so 40000 becomes -25536.
		device.setSoilInitialMoisture((short) moistureReading);
		device.setTestName(testName);
		device.setReadingInterval((short) mRoot.getReadingInterval());
		
		// The result callbacks compare against mState and mConnectedMpdId, and the connect may
		// report on another thread at once, so both are set before the channel is opened.
		mState = State.STARTING_TEST;
		mConnectedMpdId = device.getDeviceId();
		// Wait for one of the following:
		//	1. Channel is opened (onChannelConnected event fires. [OR]
		//	2. Channel fails to open (onChannelConnectFail event fires)
		// The list is blocked first, as a failed open reports (and unblocks) at once.
		blockListViewWrapper();
		// Set up to (re)open channel and (re)start test
		device.connectServiceAndOpenChannel(mAntMpdServiceComm);
		
		Log.d(TAG, "...onStartTestPositiveClick");
	}

	/**
	 * Called by the start test dialog when the user declines the test start
	 */
	@Override
	public void onStartTestNegativeClick(MpdInfiltrometer device) {
		Log.d(TAG, "onStartTestNegativeClick");
	}

	@Override
	public void onStopTestPositiveClick(MpdInfiltrometer device, int moistureReading) {
		Log.d(TAG, "onStopTestPositiveClick...");

		// Set before the channel is opened: the connect may report on another thread at once, and
		// the stop sequence sends the final moisture.
		mState = State.STOPPING_TEST;
		mConnectedMpdId = device.getDeviceId();
		
		device.setSoilFinalMoisture((short) moistureReading);
		// Wait for one of the following:
		//	1. Channel is opened (onChannelConnected event fires. [OR]
		//	2. Channel fails to open (onChannelConnectFail event fires)
		// The list is blocked first, as a failed open reports (and unblocks) at once.
		blockListViewWrapper();
		// Set up to (re)open channel and stop test
		device.connectServiceAndOpenChannel(mAntMpdServiceComm);
		
		Log.d(TAG, "...onStopTestPositiveClick");
	}

	@Override
	public void onStopTestCancelTestClick(MpdInfiltrometer device) {
		Log.d(TAG, "onStopTestCancelTestClick...");
		
		// Set before the channel is opened: the connect may report on another thread at once.
		mState = State.CANCELLING_TEST;
		mConnectedMpdId = device.getDeviceId();
		// Wait for one of the following:
		//	1. Channel is opened (onChannelConnected event fires. [OR]
		//	2. Channel fails to open (onChannelConnectFail event fires)
		// The list is blocked first, as a failed open reports (and unblocks) at once.
		blockListViewWrapper();
		// Set up to (re)open channel and cancel test
		device.connectServiceAndOpenChannel(mAntMpdServiceComm);
		
		Log.d(TAG, "...onStopTestCancelTestClick");
	}

	@Override
	public void onStopTestNegativeClick(MpdInfiltrometer device) {
		Log.d(TAG, "onStopTestNegativeClick");
	}
	
	@Override
	public void onElapsedTimeUpdated(MpdInfiltrometer device) {
		// runOnUiThread runs at once when already on the UI thread and posts otherwise, so the
		// refresh always happens there.
		mRoot.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mMpdAdapter.notifyDataSetChanged();
			}});
	}

	@Override
	public void onBeaconLost(final MpdInfiltrometer device) {
		Log.d(TAG, "Device " + Integer.toString(device.getDeviceId()) + " has gone out of range.");
		
		// Only delete if no test is running and removal is not being prevented
		if ( (!device.isTestRunning()) && (!mPreventRemovalFromList) ) {
			// Delete device from list
			mRoot.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// remove edits mMpds, the adapter's backing list, so it stays on the UI thread
					// like the other list edits.
					mMpdAdapter.remove(device);
					mMpdAdapter.notifyDataSetChanged();
					}});
		}
	}
	
	@Override
	public void onChannelConnected(MpdInfiltrometer device) {
		Log.d(TAG, "onChannelConnected...");
		
		// mConnectedMpdId holds the id set by the dialog handlers, or -1 when no operation was
		// started.
		if (device.getDeviceId() != mConnectedMpdId) {
			// technically shouldn't ever happen, but test in case
			if (-1 == mConnectedMpdId) {
				Log.w(TAG, "  Device " + Integer.toString(device.getDeviceId())
						+ " reported connection but there should be no active connection");
			} else {
				Log.w(TAG, "  Device " + Integer.toString(device.getDeviceId())
						+ " reported connection but we should be connecting to device "
						+ Integer.toString(mConnectedMpdId));
			}

			Log.w(TAG, "  Closing unexpected connection");
			device.closeChannelAndDisconnectService();
			// The pending action is for the expected device, whose own connect carries it out.
			return;
		}
		
		// Take action on device based on current state
		switch (mState) {
		case STARTING_TEST:
			device.submitAndBeginTest();
			break;
		case STOPPING_TEST:
			device.stopTestAndCollectData();
			break;
		case CANCELLING_TEST:
			device.cancelTestAndDeleteData();
			break;
		default:
			// No action pending. Close it down and clear state variables
			device.closeChannelAndDisconnectService();
			mState = State.IDLE;
			mConnectedMpdId = -1;
			break;
		}
		
		Log.d(TAG, "...onChannelConnected");
	}

	@Override
	public void onChannelConnectFail(MpdInfiltrometer device) {
		Log.d(TAG, "onChannelConnectFail...");
		
		if (device.getDeviceId() != mConnectedMpdId) {
			// technically shouldn't ever happen, but test in case
			if (-1 == mConnectedMpdId) {
				Log.w(TAG, "  Device " + Integer.toString(device.getDeviceId())
						+ " reported disconnection but there should have been no active connection");
			} else {
				Log.w(TAG, "  Device " + Integer.toString(device.getDeviceId())
						+ " reported disconnection but we should be connected to device "
						+ Integer.toString(mConnectedMpdId));
			}
		}
		
		// Notify User of failure based on state
		switch (mState) {
		case STARTING_TEST:
			// Report start failed and clear state variables
			mState = State.IDLE;
			showErrorAlert(R.string.alert_message_title,
					R.string.alert_message_start_failed);
			break;
		case STOPPING_TEST:
			// Report stop failed and clear state variables
			mState = State.IDLE;
			showErrorAlert(R.string.alert_message_title,
					R.string.alert_message_stop_failed);
			break;
		case CANCELLING_TEST:
			// Report cancel failed and clear state variables
			mState = State.IDLE;
			showErrorAlert(R.string.alert_message_title,
					R.string.alert_message_cancel_failed);
			break;
		default:
			mState = State.IDLE;
			break;
		}

		// Every failure path re-enables the list, the scan and Wi-Fi, whatever state was pending.
		unblockListViewWrapper();
		
		Log.d(TAG, "...onChannelConnectFail");
	}

	@Override
	public void onStartTestSuccess(MpdInfiltrometer device) {
		Log.d(TAG, "onStartTestSuccess...");
		
		// The toast appears only when the reporting device is the expected one. The channel is
		// closed and the list unblocked either way.
		if (device.getDeviceId() != mConnectedMpdId) {
			// technically shouldn't ever happen, but test in case
			if (-1 == mConnectedMpdId) {
				Log.w(TAG, "  Device " + Integer.toString(device.getDeviceId())
						+ " reported test start successful but there should have been no active connection");
			} else {
				Log.w(TAG, "  Device " + Integer.toString(device.getDeviceId())
						+ " reported test start successful but we should be connected to device "
						+ Integer.toString(mConnectedMpdId));
			}
		} else {
			// Tell the user that the request was successful
			Toast.makeText(mRoot,
					mRoot.getResources().getString(R.string.message_start_success),
					Toast.LENGTH_LONG).show();
		}
			
		// Clean up channel and service connection
		device.closeChannelAndDisconnectService();

		// Allow another action to occur
		unblockListViewWrapper();
		
		Log.d(TAG, "...onStartTestSuccess");
	}

	@Override
	public void onStartTestFailed(MpdInfiltrometer device) {
		Log.d(TAG, "onStartTestFailed...");
		
		if (device.getDeviceId() != mConnectedMpdId) {
			// technically shouldn't ever happen, but test in case
			if (-1 == mConnectedMpdId) {
				Log.w(TAG, "  Device " + Integer.toString(device.getDeviceId())
						+ " reported test start failed but there should have been no active connection");
			} else {
				Log.w(TAG, "  Device " + Integer.toString(device.getDeviceId())
						+ " reported test start failed but we should be connected to device "
						+ Integer.toString(mConnectedMpdId));
			}
		} else {
			// Tell user that something went wrong
			showErrorAlert(R.string.alert_message_title,
										 R.string.alert_message_start_failed);
		}

		// Allow another action to occur
		unblockListViewWrapper();
			
		Log.d(TAG, "...onStartTestFailed");
	}

	@Override
	public void onStopTestSuccess(MpdInfiltrometer device, MpdInfiltrometer.StopSuccessCode successCode,
			MpdTestDataDBHelper.TestID testID) {
		Log.d(TAG, "onStopTestSuccess...");
		
		if (device.getDeviceId() != mConnectedMpdId) {
			// technically shouldn't ever happen, but test in case
			if (-1 == mConnectedMpdId) {
				Log.w(TAG, "  Device " + Integer.toString(device.getDeviceId())
						+ " reported test start successful but there should have been no active connection");
			} else {
				Log.w(TAG, "  Device " + Integer.toString(device.getDeviceId())
						+ " reported test start successful but we should be connected to device "
						+ Integer.toString(mConnectedMpdId));
			}
		} else {
			// Update display based on return code to let user know what happened
			switch (successCode) {
			case SUCCESS:
			// A stop that did not overwrite the file still counts as completed and gets the same
			// success message.
			case SUCCESS_BUT_FILE_NOT_OVERWRITTEN:
				// Everything worked. Display success message
				Toast.makeText(mRoot,
						mRoot.getResources().getString(R.string.message_stop_success),
						Toast.LENGTH_LONG).show();
				break;

			case FINALIZE_SUCCEEDED_BUT_ERASE_FAILED:
				// End of test data transfer succeeded, but erase failed.
				// Warn user that test name needs to be changed.
				String title = getActivity().getResources().getString(R.string.alert_message_title);
				String errorMessage = String.format(getActivity().getResources().getString(
						R.string.alert_message_stop_success_erase_failed),
						testID.testName);
				showErrorAlert(title, errorMessage);
				break;

			case SUCCESS_NO_DATA:
				// End of test happened while there was no data, so no file was created.
				showErrorAlert(R.string.alert_message_title,
											 R.string.no_data_error);
				break;

			case DATABASE_ERROR:
				// We weren't able to write data to the database.
				showDatabaseFailureAlert();
				break;
				
			// Any other code shows nothing. The channel is still closed below.
			default:
				break;
			}
		}
		
		// Clean up channel and service connection
		device.closeChannelAndDisconnectService();

		// Allow another action to occur
		unblockListViewWrapper();
		
		Log.d(TAG, "...onStopTestSuccess");
	}

	@Override
	public void onStopTestFailed(MpdInfiltrometer device) {
		Log.d(TAG, "onStopTestFailed...");
		
		if (device.getDeviceId() != mConnectedMpdId) {
			// technically shouldn't ever happen, but test in case
			if (-1 == mConnectedMpdId) {
				Log.w(TAG, "  Device " + Integer.toString(device.getDeviceId())
						+ " reported test stop failed but there should have been no active connection");
			} else {
				Log.w(TAG, "  Device " + Integer.toString(device.getDeviceId())
						+ " reported test stop failed but we should be connected to device "
						+ Integer.toString(mConnectedMpdId));
			}
		} else {
			// Tell user that something went wrong
			showErrorAlert(R.string.alert_message_title,
										 R.string.alert_message_stop_failed);
		}

		// Allow another action to occur
		unblockListViewWrapper();
			
		Log.d(TAG, "...onStopTestFailed");
	}

	@Override
	public void onCancelTestSuccess(MpdInfiltrometer device) {
		Log.d(TAG, "onCancelTestSuccess...");
		
		if (device.getDeviceId() != mConnectedMpdId) {
			// technically shouldn't ever happen, but test in case
			if (-1 == mConnectedMpdId) {
				Log.w(TAG, "  Device " + Integer.toString(device.getDeviceId())
						+ " reported cancel test successful but there should have been no active connection");
			} else {
				Log.w(TAG, "  Device " + Integer.toString(device.getDeviceId())
						+ " reported cancel test successful but we should be connected to device "
						+ Integer.toString(mConnectedMpdId));
			}
		} else {
			// Cancel completed; tell the user
			Toast.makeText(mRoot,
					mRoot.getResources().getString(R.string.message_cancel_success),
					Toast.LENGTH_LONG).show();
		}
		
		// Clean up channel and service connection
		device.closeChannelAndDisconnectService();

		// Allow another action to occur
		unblockListViewWrapper();
		
		Log.d(TAG, "...onCancelTestSuccess");
	}

	@Override
	public void onCancelTestFailed(MpdInfiltrometer device) {
		Log.d(TAG, "onCancelTestFailed...");
		
		if (device.getDeviceId() != mConnectedMpdId) {
			// technically shouldn't ever happen, but test in case
			if (-1 == mConnectedMpdId) {
				Log.w(TAG, "  Device " + Integer.toString(device.getDeviceId())
						+ " reported cancel test failed but there should have been no active connection");
			} else {
				Log.w(TAG, "  Device " + Integer.toString(device.getDeviceId())
						+ " reported cancel test failed but we should be connected to device "
						+ Integer.toString(mConnectedMpdId));
			}
		} else {
			// Tell the user that we couldn't cancel the test
			showErrorAlert(R.string.alert_message_title,
										 R.string.alert_message_cancel_failed);
		}
		
		// Allow another action to occur
		unblockListViewWrapper();

		Log.d(TAG, "...onCancelTestFailed");
	}

	/**
	 * Puts the fragment into single-operation mode before a device channel is opened. It stops the
	 * shared scan, turns Wi-Fi off, blocks the list and keeps beacon loss from removing devices.
	 * Every operation started here ends in unblockListViewWrapper, which undoes each step.
	 * mAntMpdServiceComm, mWifiManager and mParentFragment must already be set.
	 */
	public void blockListViewWrapper() {
		mAntMpdServiceComm.stopBackgroundScan();
		
		// Turn off Wi-Fi, remembering whether it was on
		mWifiEnabled = mWifiManager.isWifiEnabled();
		if (mWifiEnabled) {
			mWifiManager.setWifiEnabled(false);
		}
		
		mParentFragment.blockListView();
		
		// Don't let any beacon timeouts get mis-interpreted as a
		// device no longer being available
		mPreventRemovalFromList = true;
		
		// Stop current enforced delay from running so that a delayed
		// thread doesn't toggle the block list boolean before this operation timeout
		if (mRepopulateDelayTimer != null) {
			mRepopulateDelayTimer.cancel();
			mRepopulateDelayTimer.purge();
			mRepopulateDelayTimer = null;
		}
	}
	
	/**
	 * Reverses blockListViewWrapper. The UI part and the beacon timer resets are posted to the UI
	 * thread, where mMpds is edited, so they may run after the scan restart below, which runs on
	 * the calling thread.
	 */
	public void unblockListViewWrapper() {
		mRoot.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Enable list view access.
				mParentFragment.unblockListView();
				// Update status info, since we've finished an operation
				mMpdAdapter.notifyDataSetChanged();
				
				// Start timer to delay removal of devices after finishing an operation
				mRepopulateDelayTimer = new Timer();
				mRepopulateDelayTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						// Runs on the Timer's own thread 2000 ms after the operation ends.
						// Clearing mPreventRemovalFromList lets onBeaconLost drop out-of-range
						// devices again. If another blockListViewWrapper comes first, it cancels
						// this task and the flag stays set.
						mRepopulateDelayTimer = null;
						mPreventRemovalFromList = false;
					}}, 2000);
				
				// Re-enable Wi-Fi
				if (mWifiEnabled) {
					// Wi-Fi is turned back on only if it was on when blockListViewWrapper ran, so
					// a user who had it off keeps it off.
					mWifiManager.setWifiEnabled(true);
				}

				// Go through all the devices in our internal list and restart their timers.
				for (MpdInfiltrometer mpd : mMpds) {
					// Restarting every device's beacon timer once the scan resumes measures each
					// timeout from this point.
					mpd.restartBeaconTimeoutTimer();
				}
			}});
		
		// Re-start reading ANTs so that we start getting data for our internal
		// MPDs and can pass it through to them
		mAntMpdServiceComm.startBackgroundScan();
	}
	
	private void updateGpsCoordView(int formatStringId) {
		String latitudeString = DataConverters.latLongToDMS(mLatitude, 4);
		String longitudeString = DataConverters.latLongToDMS(mLongitude, 4);
		
		// Locale.US keeps digits and separators fixed whatever the device locale.
		String gpsString = String.format(Locale.US,
												mRoot.getResources().getString(formatStringId),
												latitudeString, longitudeString);
		
		TextView gpsStatusTextView = (TextView) mRoot.findViewById(R.id.gpsStatus);
		gpsStatusTextView.setText(gpsString);
	}

	/**
	 * Starting the service before binding makes it a started service, so it does not stop when the
	 * last binding goes away. onDestroy releases only the binding. If the bind fails the flag
	 * stays false, and the unbind call below does nothing.
	 */
	private void doBindChannelService() {
		Log.v(TAG, "doBindChannelService...");

		/*
		 * Start and bind to ANT Channel Service
		 */
		Intent bindIntent = new Intent(mRoot, AntMpdService.class);
		
		ComponentName retVal = mRoot.startService(bindIntent);
		if (retVal != null) {
			Log.v(TAG, "startService returned " + retVal.getClassName());
		} else {
			Log.v(TAG, "startService returned null");
		}

		mAntMpdServiceBound = mRoot.bindService(bindIntent, mAntMpdServiceConnection, Context.BIND_AUTO_CREATE);

		if (!mAntMpdServiceBound) {
			Log.v(TAG, "bindService returned false");

			doUnbindChannelService();
		} else {
			Log.v(TAG, "bindService returned true");
		}

		Log.i(TAG, "  Channel Service binding = " + mAntMpdServiceBound);

		Log.v(TAG, "...doBindChannelService");
	}

	/**
	 * Repeated calls do nothing once mAntMpdServiceBound is false.
	 */
	private void doUnbindChannelService() {
		Log.v(TAG, "doUnbindChannelService...");

		if (mAntMpdServiceBound) {
			mRoot.unbindService(mAntMpdServiceConnection);
			mAntMpdServiceBound = false;
		}

		Log.v(TAG, "...doUnbindChannelService");
	}
	
	/**
	 * Posts to the UI thread, so service callbacks can call it directly. The dialog cannot be
	 * cancelled; only OK closes it.
	 */
	public void showErrorAlert(final String title, final String msg) {
		mRoot.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder dlgBldr = new AlertDialog.Builder(MpdListFragment.this.getActivity());
				dlgBldr.setTitle(title);
				dlgBldr.setMessage(msg);
				dlgBldr.setPositiveButton("OK", new DialogInterface.OnClickListener(){

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}});

				AlertDialog dlg = dlgBldr.create();
				dlg.setCancelable(false);
				dlg.show();

				// Increase message text size
				TextView tv = (TextView) dlg.findViewById(android.R.id.message);
				tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, MpdListFragment.this.getResources().getDimension(R.dimen.text_size_normal));
				// Increase button text size
				TextView tv1 = (TextView) dlg.findViewById(android.R.id.button1);
				tv1.setTextSize(TypedValue.COMPLEX_UNIT_PX, MpdListFragment.this.getResources().getDimension(R.dimen.text_size_normal));
				// Increase button text size
				TextView tv2 = (TextView) dlg.findViewById(android.R.id.button2);
				tv2.setTextSize(TypedValue.COMPLEX_UNIT_PX, MpdListFragment.this.getResources().getDimension(R.dimen.text_size_normal));
				}});
	}
	
	/**
	 * Resolves both ids on the calling thread through getActivity, so the fragment must be
	 * attached.
	 */
	public void showErrorAlert(int titleId, int msgId) {
		String title = getActivity().getResources().getString(titleId);
		String msg = getActivity().getResources().getString(msgId);

		showErrorAlert(title, msg);
	}
	
	public void showDatabaseFailureAlert() {
		mRoot.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder dlgBldr = new AlertDialog.Builder(MpdListFragment.this.getActivity());
				dlgBldr.setTitle(R.string.database_failure_title);
				dlgBldr.setMessage(R.string.database_failure_message);
				dlgBldr.setPositiveButton("OK", new DialogInterface.OnClickListener(){

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}});

				AlertDialog dlg = dlgBldr.create();
				dlg.setCancelable(false);
				dlg.show();

				// Increase message text size
				TextView tv = (TextView) dlg.findViewById(android.R.id.message);
				tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, MpdListFragment.this.getResources().getDimension(R.dimen.text_size_normal));
				// Increase button text size
				TextView tv1 = (TextView) dlg.findViewById(android.R.id.button1);
				tv1.setTextSize(TypedValue.COMPLEX_UNIT_PX, MpdListFragment.this.getResources().getDimension(R.dimen.text_size_normal));
				// Increase button text size
				TextView tv2 = (TextView) dlg.findViewById(android.R.id.button2);
				tv2.setTextSize(TypedValue.COMPLEX_UNIT_PX, MpdListFragment.this.getResources().getDimension(R.dimen.text_size_normal));
				}});
	}
	
	/**
	 * Like showErrorAlert, this posts to the UI thread, so service callbacks can call it from their
	 * own threads. It needs the fragment attached for getActivity. Its OK button closes the
	 * activity.
	 */
	public void showFinalAlert(final int msgId) {
		mRoot.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder dlgBldr = new AlertDialog.Builder(getActivity());
				dlgBldr.setMessage(msgId);
				dlgBldr.setPositiveButton("OK", new DialogInterface.OnClickListener(){

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Close application when user acknowledges the error
						getActivity().finish();
					}});

				AlertDialog dlg = dlgBldr.create();
				dlg.setCancelable(false);
				dlg.show();

				// Increase message text size
				TextView tv = (TextView) dlg.findViewById(android.R.id.message);
				tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_normal));
				// Increase button text size
				TextView tv1 = (TextView) dlg.findViewById(android.R.id.button1);
				tv1.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_normal));
				// Increase button text size
				TextView tv2 = (TextView) dlg.findViewById(android.R.id.button2);
				tv2.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_normal));
				}});
	}

	private class MpdArrayAdapter extends ArrayAdapter<MpdInfiltrometer> {
		public MpdArrayAdapter(Context context, ArrayList<MpdInfiltrometer> objects) {
			super(context, R.layout.mpd_list_item, R.id.mpdIdView, objects);
		}
		
		/**
		 * All reads and writes of mMpds here happen inside the posted runnable, on the UI thread.
		 * Pages of other types from a device not yet listed are ignored. pageData must hold at
		 * least one byte.
		 */
		public void addOrUpdateDevice(final int deviceId, final byte[] pageData) {
			mRoot.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// See if a matching device is in the list and update if necessary
					for (int i = 0; i < mMpds.size(); i++) {
						// A device is added only when no match exists, so ids are unique and the
						// first match is the only one.
						if (mMpds.get(i).getDeviceId() == deviceId) {
							// Match found - update fields from page data and force adapter update
							mMpds.get(i).updateFieldsFromPageData(pageData);
							notifyDataSetChanged();
							return;
						}
					}
					
					// If we got here, no match was found. Create new device as long as
					// the packet type is 0x00
					if (pageData[0] == 0) {
						Log.d(TAG, "New device in range: " + deviceId);
						MpdInfiltrometer newDevice =
								new MpdInfiltrometer(mRoot,
														deviceId,
														pageData,
														MpdListFragment.this);
						mMpds.add(newDevice);
						notifyDataSetChanged();
					}
				}});
		}
		
		public MpdInfiltrometer getDevice(int position) {
			return mMpds.get(position);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
			
			// Get MPD data for this row
			MpdInfiltrometer device = getItem(position);
			
			// Link UI variables
			LinearLayout statusLayout;
			
			if (rowView == null) {
				// Create row view from layout xml
				rowView = mInflater.inflate(R.layout.mpd_list_item, parent, false);
				statusLayout = (LinearLayout) rowView.findViewById(R.id.statusLayout);
			} else {
				statusLayout = (LinearLayout) rowView.findViewById(R.id.statusLayout);
				
				// Remove old views from status layout so we can use it as a template for the new one
				if (device.isTestRunning()) {
					if (!"mpd_testing".equals(statusLayout.getTag())) {
						statusLayout.removeAllViews();
					}
				} else if (device.hasFiles()) {
					if (! "mpd_stopped".equals(statusLayout.getTag())) {
						statusLayout.removeAllViews();
					}
				} else if (! "mpd_ready".equals(statusLayout.getTag())){
					statusLayout.removeAllViews();
				}
			}
			
			// Set device ID in our row view
			TextView deviceId = (TextView) rowView.findViewById(R.id.mpdIdView);
			deviceId.setText(Integer.toString(device.getDeviceId()));
					
			// Set the icon for battery
			LinearLayout idLayout = (LinearLayout) rowView.findViewById(R.id.idLayout);
			ImageView battImageView = (ImageView) idLayout.findViewById(R.id.imageBattery);
			
			switch (device.getBattCondition()) {
			case NEW:
				battImageView.setImageDrawable(getResources().getDrawable(R.drawable.battery_100, null));
				break;
			case GOOD:
				battImageView.setImageDrawable(getResources().getDrawable(R.drawable.battery_80, null));
				break;
			case OK:
				battImageView.setImageDrawable(getResources().getDrawable(R.drawable.battery_60, null));
				break;
			case LOW:
				battImageView.setImageDrawable(getResources().getDrawable(R.drawable.battery_40, null));
				break;
			// Any condition other than NEW, GOOD, OK or LOW shows the lowest battery icon.
			default:
				battImageView.setImageDrawable(getResources().getDrawable(R.drawable.battery_20, null));
				break;
			}

			if (device.isTestRunning()) {
				// If a test is running, use color orange and show current status
				TextView statusLine1 = createOrFindStatusLineTextView(MPD_STATUS_LINE_1, statusLayout);
				TextView statusLine2 = createOrFindStatusLineTextView(MPD_STATUS_LINE_2, statusLayout);
				TextView statusLine3 = createOrFindStatusLineTextView(MPD_STATUS_LINE_3, statusLayout);
				statusLine1.setText(R.string.mpd_testing_line1);
				statusLine2.setText(device.getTestStatusString(mRoot));
				statusLine3.setText(R.string.mpd_testing_line3);

				idLayout.setBackgroundColor(getResources().getColor(R.color.mpd_testing_orange));
				statusLayout.setBackgroundColor(getResources().getColor(R.color.mpd_testing_orange));
				statusLayout.setTag("mpd_testing");

			} else if (device.hasFiles()) {
				// If the device still has files, use color red and show current status
				TextView statusLine1 = createOrFindStatusLineTextView(MPD_STATUS_LINE_1, statusLayout);
				TextView statusLine2 = createOrFindStatusLineTextView(MPD_STATUS_LINE_2, statusLayout);
				TextView statusLine3 = createOrFindStatusLineTextView(MPD_STATUS_LINE_3, statusLayout);
				statusLine1.setText(R.string.mpd_hasfiles_line1);
				statusLine2.setText(device.getTestStatusString(mRoot));
				statusLine3.setText(R.string.mpd_hasfiles_line3);
				
				idLayout.setBackgroundColor(getResources().getColor(R.color.mpd_error_red));
				statusLayout.setBackgroundColor(getResources().getColor(R.color.mpd_error_red));
				statusLayout.setTag("mpd_stopped");

			} else {
				// If no test is running and no files are present, use green
				// and show the ready status
				TextView statusLine1 = createOrFindStatusLineTextView(MPD_STATUS_LINE_1, statusLayout);
				TextView statusLine2 = createOrFindStatusLineTextView(MPD_STATUS_LINE_2, statusLayout);
				statusLine1.setText(R.string.mpd_ready_line1);
				statusLine2.setText(R.string.mpd_ready_line2);
				
				idLayout.setBackgroundColor(getResources().getColor(R.color.mpd_ready_green));
				statusLayout.setBackgroundColor(getResources().getColor(R.color.mpd_ready_green));
				statusLayout.setTag("mpd_ready");

			}
					
			return rowView;
		}
		
		/**
		 * Looks up a status line by view id inside parent and creates it only if absent, so
		 * recycled rows reuse their lines. The MPD_STATUS_LINE constants serve as these view ids.
		 * Lines are appended in call order, so callers request line 1 before lines 2 and 3.
		 */
		private TextView createOrFindStatusLineTextView(int id, ViewGroup parent) {
			TextView statusView = (TextView) parent.findViewById(id);
			
			if (statusView == null) {
				// Make view object and add it to parent
				statusView = new TextView(mRoot);
				statusView.setId(id);
				// TableLayout.LayoutParams is a LinearLayout.LayoutParams subclass, so the weight
				// of 1 gives each line an equal share of statusLayout.
				statusView.setLayoutParams(new TableLayout.LayoutParams(
						TableLayout.LayoutParams.MATCH_PARENT,
						TableLayout.LayoutParams.MATCH_PARENT,
						1f));
				statusView.setGravity(Gravity.CENTER);
				statusView.setTextColor(Color.WHITE);
				// Line 1 gets the large text size and the other lines the normal size.
				if (MPD_STATUS_LINE_1 == id) {
					statusView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_large));
				} else {
					statusView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_normal));
				}

				parent.addView(statusView);
			}
			
			return statusView;
		}

	}
	
	// Object for interacting with the location services
	LocationListener mLocationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			mLatitude = location.getLatitude();
			mLongitude = location.getLongitude();
			
			updateGpsCoordView(R.string.gps_acquired_format);
		}
		
		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}};
	
	// This defines an event handler which listens for any events which
	// may occur during the searching process
	private AntMpdService.IMpdServiceEventHandler mEventHandler = new AntMpdService.IMpdServiceEventHandler() {

		// Called when ANT Radio Service startup complete
		@Override
		public void onServiceReady() {
			Log.d(TAG, "mEventHandler.onServiceReady...");

			// First scan start after binding. Later starts come from onResume and
			// unblockListViewWrapper.
			mAntMpdServiceComm.startBackgroundScan();

			Log.d(TAG, "...mEventHandler.onServiceReady");
		}

		// Called when device responds
		@Override
		public void onMpdPageReceived(final int deviceNumber, final byte[] rxBuffer) {
			// Show the updated status page for selected sensor
			mMpdAdapter.addOrUpdateDevice(deviceNumber, rxBuffer);
		}
		
		@Override
		public void onServiceFailed(AntMpdService.MpdServiceFailureCode failureCode) {
			// Every failure code ends in a dialog whose OK button finishes the activity.
			// ANT_SERVICE_LOST and SCANNING_CHANNEL_FAILED share one message.
			switch (failureCode) {
				case FAILED_TO_START_SERVICE:
					showFinalAlert(R.string.fatal_message_service_failed);
					break;
				case ANT_RESOURCES_IN_USE:
					showFinalAlert(R.string.fatal_message_resources_unavailable);
					break;
				case ANT_NOT_ENABLED:
					showFinalAlert(R.string.fatal_message_not_enabled);
					break;
				case NO_ADAPTER:
					showFinalAlert(R.string.fatal_message_no_adapter);
					break;
				case ANT_SERVICE_LOST:
				case SCANNING_CHANNEL_FAILED:
					showFinalAlert(R.string.fatal_message_service_lost);
					break;
				default:
					showFinalAlert(R.string.fatal_message_unknown);
					break;
			}
		}
	};
}
