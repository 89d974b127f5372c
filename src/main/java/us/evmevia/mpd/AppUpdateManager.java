/*
 * Checks whether a newer build of the app has been published and, if the user agrees, downloads it
 * and opens it with the package installer. checkForUpdates registers AppVersionCheckReceiver and
 * starts AppVersionCheckService with the URL of a JSON version file. The receiver parses the reply
 * and compares latestVersion with the installed version code read in the constructor, then offers
 * an upgrade dialog. Accepting registers downloadReceiver and enqueues the package with
 * DownloadManager. The id kept in mDownloadReference lets downloadReceiver pick out its own
 * completion broadcast before it launches the install.
 */
package us.evmevia.mpd;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.util.TypedValue;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import us.evmevia.mpd.service.AppVersionCheckService;
import us.evmevia.mpd.utility.NetworkChecker;

public class AppUpdateManager {
	private static final String TAG = AppUpdateManager.class.getName();
	/**
	 * Base URL that both the version file path and the package path from the reply are appended
	 * to.
	 */
	private static final String APP_UPGRADE_URL = "https://updates.example/mpd/app/";
	private static final String JSON_FILE_NAME = "version.json";
	/**
	 * Registered for one check only and unregistered once the first reply has been handled.
	 */
	private AppVersionCheckReceiver mReceiver;
	private DownloadManager mDownloadManager;
	private MainActivity mRoot;
	/**
	 * Version code of the installed build; 0 when the lookup fails, so any published version above
	 * 0 counts as newer.
	 */
	private int mVersionCode;
	private String mAppUrl;
	/**
	 * Id returned by enqueue; completion broadcasts whose id differs from it are ignored.
	 */
	private long mDownloadReference;
	/**
	 * Registered only when the user accepts the upgrade, and it unregisters itself once its own
	 * download has finished.
	 */
	private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// DOWNLOAD_COMPLETE is broadcast for downloads from any app, so the id comparison
			// below filters out the others.
			long referenceId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
			if (mDownloadReference == referenceId) {
				Log.v(TAG, "Downloading of the new app version complete");
				
				//start the installation of the latest version
				// release the download receiver
				mRoot.unregisterReceiver(downloadReceiver);
				// Queries the row for the saved id to read its status and its local file name.
				Cursor q = mDownloadManager.query(new DownloadManager.Query().setFilterById(mDownloadReference));
				
				// A download that failed has no file, and one the user removed has no row.
				if (q == null || !q.moveToFirst()
						|| q.getInt(q.getColumnIndex(DownloadManager.COLUMN_STATUS)) != DownloadManager.STATUS_SUCCESSFUL)
				{
					Toast.makeText(MainActivity.getAppContext(), "FAILED: Unable to read downloaded file", Toast.LENGTH_LONG).show();
				}
				else {
					String filename = "file://" + q.getString(q.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
					Uri uri = Uri.parse(filename);
					Log.d(TAG, "dm query: " + filename);
					
					// A VIEW intent with the package-archive MIME type hands the file to the
					// installer, started in a new task.
					Intent intent1 = new Intent(Intent.ACTION_VIEW);
					intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent1.setDataAndType(uri, "application/vnd.android.package-archive");
					mRoot.startActivity(intent1);
				}
				// The cursor is closed on both the failure and the install branch.
				if (q != null) {
					q.close();
				}
			}
		}
	};

	
	/**
	 * Constructor
	 */
	public AppUpdateManager(MainActivity activity) {
		mRoot = activity;
		// Get the version code of the currently installed version of the application
		try {
			mVersionCode = mRoot.getPackageManager().getPackageInfo(mRoot.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			mVersionCode = 0;
		}
	}
	
	public void checkForUpdates() {
		// Without a network, only the error dialog is shown and no receiver is registered, so
		// nothing needs unregistering later.
		if (NetworkChecker.isNetworkAvailable()) {
			// Registered before the service starts, so its reply cannot arrive while no receiver
			// is listening; the action must match the one the service broadcasts.
			IntentFilter filter = new IntentFilter(AppVersionCheckReceiver.PROCESS_RESPONSE);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			mReceiver = new AppVersionCheckReceiver();
			mRoot.registerReceiver(mReceiver, filter);
			
			// Call the service to check the version of the latest release of the app
			Intent msgIntent = new Intent(mRoot, AppVersionCheckService.class);
			// The extra key must match the one AppVersionCheckService reads; the value is the full
			// URL of version.json.
			msgIntent.putExtra("checkVersionRequest", APP_UPGRADE_URL + JSON_FILE_NAME);
			mRoot.startService(msgIntent);
			
			// Let the broadcast receiver take it from here
		}
		else {
			showErrorDialog(R.string.alert_message_title, R.string.network_not_connected);
		}
	}
	
	
	public class AppVersionCheckReceiver extends BroadcastReceiver
	{
	    public static final String PROCESS_RESPONSE = "AppVersionCheckReceiver.PROCESS_RESPONSE";
	    
	    @Override
	    public void onReceive(Context context, Intent intent) 
	    {        	    	
	    	// The reply must be JSON with an integer latestVersion and a string appURL relative to
	    	// APP_UPGRADE_URL, e.g. appURL "x.apk" yields APP_UPGRADE_URL + "x.apk".
	    	String responseMessage = intent.getStringExtra("checkVersionResponseMessage");
	    	Log.v(TAG, responseMessage);
	               	
			// A reply that is not JSON, or lacks either key, throws JSONException and is shown to
			// the user verbatim.
			try {
				JSONObject responseObj = new JSONObject(responseMessage);
				int latestVersion = responseObj.getInt("latestVersion");
			    mAppUrl = APP_UPGRADE_URL + responseObj.getString("appURL");
				// Strictly greater: with 5 installed, latestVersion 6 prompts for the upgrade,
				// while 5 shows the no-new-version dialog.
				if (latestVersion > mVersionCode) {
					// Prompt user for update
					AlertDialog.Builder builder = new AlertDialog.Builder(mRoot);
					builder.setTitle(R.string.app_upgrade_title);
					builder.setMessage(R.string.app_upgrade_message)
			    	.setPositiveButton(R.string.app_upgrade_positive, new DialogInterface.OnClickListener() {
			    		   public void onClick(DialogInterface dialog, int id) {
			    			   mRoot.saveSharedPreferences();
			    			   IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
			    			   
			    				// The completion receiver is registered before enqueue, so a fast
			    				// download cannot finish unheard.
			    				mRoot.registerReceiver(downloadReceiver, filter);
		
			    				mDownloadManager = (DownloadManager) mRoot.getSystemService(Context.DOWNLOAD_SERVICE);
			    				Uri Download_Uri = Uri.parse(mAppUrl);
			    				DownloadManager.Request request = new DownloadManager.Request(Download_Uri);
			    				//Restrict the types of networks over which this download may proceed.
			    				request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
			    				//Set the title of this download, to be displayed in notifications (if enabled).
			    				request.setTitle("MPD App Download");
			    				//Set the local destination for the downloaded file to a path
			    				//within the application's external files directory
			    				request.setDestinationInExternalFilesDir(mRoot, Environment.DIRECTORY_DOWNLOADS, "MPD Infiltrometer.apk");
				
			    				//Enqueue a new download and save the referenceId
			    				mDownloadReference = mDownloadManager.enqueue(request);
			    		   }
					   })
					   .setNegativeButton(R.string.app_upgrade_negative, new DialogInterface.OnClickListener() {
			    		   public void onClick(DialogInterface dialog, int id) {
			    			   // User cancelled the dialog
			    		   }
					   });
					AlertDialog dlg = builder.create();
					dlg.show();
					
					// The dialog's views are looked up after show(), once the dialog has built
					// them.
					TextView tv = (TextView)dlg.findViewById(android.R.id.message);
					tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, mRoot.getResources().getDimension(R.dimen.text_size_normal));
					TextView tv1 = (TextView)dlg.findViewById(android.R.id.button1);
					tv1.setTextSize(TypedValue.COMPLEX_UNIT_PX, mRoot.getResources().getDimension(R.dimen.text_size_normal));
					TextView tv2 = (TextView)dlg.findViewById(android.R.id.button2);
					tv2.setTextSize(TypedValue.COMPLEX_UNIT_PX, mRoot.getResources().getDimension(R.dimen.text_size_normal));

				}
				else {
					showErrorDialog(R.string.alert_message_title, R.string.app_upgrade_no_new_version);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				showErrorDialog(R.string.alert_message_title, responseMessage);
			}
			// Unregister the BroadcastReceiver
			mRoot.unregisterReceiver(mReceiver);
	    }
	}
	
	/**
	 * Show the user an error message given as a string resource
	 * @param titleId
	 * @param messageId
	 */
	private void showErrorDialog(final int titleId, int messageId) {
		// Resolves the resource to text and hands it to the string overload.
		String messageString = mRoot.getResources().getString(messageId);
		showErrorDialog(titleId, messageString);
	}
	
	private void showErrorDialog(final int titleId, String messageString) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mRoot);
		builder.setTitle(titleId);
		// Pads the message with two blank lines above and below; 24 is only the starting capacity,
		// and the builder grows for longer text.
		StringBuilder sb = new StringBuilder(24);
		sb.append("\n\n");
		sb.append(messageString);
		sb.append("\n\n");
		String message = sb.toString();
		builder.setMessage(message);
    	builder.setNegativeButton(R.string.dialog_ok_button, new DialogInterface.OnClickListener() {
 		   public void onClick(DialogInterface dialog, int id) {
 			   // User cancelled the dialog
 		   }
    	});
		AlertDialog dlg = builder.create();
       	dlg.show();
		
		TextView tv = (TextView)dlg.findViewById(android.R.id.message);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, mRoot.getResources().getDimension(R.dimen.text_size_normal));
		TextView tv1 = (TextView)dlg.findViewById(android.R.id.button1);
		tv1.setTextSize(TypedValue.COMPLEX_UNIT_PX, mRoot.getResources().getDimension(R.dimen.text_size_normal));
		TextView tv2 = (TextView)dlg.findViewById(android.R.id.button2);
		tv2.setTextSize(TypedValue.COMPLEX_UNIT_PX, mRoot.getResources().getDimension(R.dimen.text_size_normal));
	}
}
