/*
 * Shows one tab of the files screen: a header, a toggle-all checkbox image and delete and upload
 * buttons above a child FilesListFragment holding the file rows. The identifier kept in the
 * arguments chooses the header and is passed on to the list. The toggle-all state lives in
 * mIsToggleAllChecked, is pushed to the list on click and can be set back through
 * setToggleAllCheckbox. Delete and upload read the list's current selection and confirm it in a
 * dialog. An upload asks for a password first when MainActivity requires one. It then runs through
 * UploadManager while the parent tab host blocks the files view, and onUploadComplete unblocks it,
 * refreshes the list and reports the outcome.
 */
package us.evmevia.mpd;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

public class FilesContainerFragment extends Fragment 
	           					    implements UploadManager.UploadCompleteListener {
	private static final String TAG = FilesContainerFragment.class.getName();
	/**
	 * Tag under which the list is added to the child fragment manager, so a restored list can be
	 * found and reused rather than added twice.
	 */
	private static final String LIST_FRAGMENT_TAG = "list_fragment";
	/**
	 * Argument key; the identifier is kept in the arguments because they survive re-creation while
	 * fields do not.
	 */
	private static final String ARG_IDENTIFIER = "identifier";
	private String mFragmentIdentifier;
	private FilesTabHostFragment mParentFragment;
	private FilesListFragment mListFragment;
	/**
	 * Mirrors the toggle-all image: flipped by clicks and overwritten by setToggleAllCheckbox.
	 */
	private boolean mIsToggleAllChecked;
	private ImageView mToggleAllImage;
	/**
	 * The password dialog is kept in a field so its OK handler can read the password EditText from
	 * it.
	 */
	private AlertDialog mAlertDlg;
	/**
	 * Set in onAttach and cleared in onDetach.
	 */
	private MainActivity mRoot;

	// The framework re-creates the fragment with this constructor; onAttach reads the identifier
	// back from the arguments and onCreateView finds the list fragment the framework brought back.
	public FilesContainerFragment() {
	}

	public FilesContainerFragment(String identifier) {
		Log.d(TAG, "Constructor: " + identifier);
		Bundle args = new Bundle();
		args.putString(ARG_IDENTIFIER, identifier);
		setArguments(args);
		// Created here but only added to the child fragment manager in onCreateView.
		mListFragment = new FilesListFragment(identifier);
		mListFragment.setParentFragment(this);
		
		// Set the state of the mToggleAllCheckbox
		mIsToggleAllChecked = false;
	}
	
	public void setParentFragment(FilesTabHostFragment parent) {
		mParentFragment = parent;
	}
	
	@Override
	public void onAttach (Activity activity) {
		super.onAttach(activity);
		// The cast requires the host activity to be a MainActivity.
		mRoot = (MainActivity)activity;		
		// Reads the identifier from the arguments so a re-created instance, built with the
		// no-argument constructor, still knows which tab it is.
		mFragmentIdentifier = getArguments().getString(ARG_IDENTIFIER);
		// The tab host that added this fragment; a re-created one gets no setParentFragment call.
		mParentFragment = (FilesTabHostFragment) getParentFragment();
		Log.d(TAG, mFragmentIdentifier + " onAttach: " + "attached to " + activity.getLocalClassName());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, mFragmentIdentifier + " onCreateView..." );
		View retView;
		TextView headerTextView;
		RelativeLayout toggleAllLayout;
		Button deleteButton, uploadButton;

		// Create GUI
		retView = inflater.inflate(R.layout.files_frame, container, false);
		headerTextView = (TextView)retView.findViewById(R.id.fileHeader);
		// Only the exact value "not_uploaded" gives the active-files header; any other identifier
		// gets the uploaded header.
		if (mFragmentIdentifier.equals("not_uploaded")) {
	    	headerTextView.setText(R.string.files_active_header);
		}
		else {
	    	headerTextView.setText(R.string.files_uploaded_header);			
		}
		toggleAllLayout = (RelativeLayout)retView.findViewById(R.id.toggleAllLayout);
		mToggleAllImage = (ImageView)retView.findViewById(R.id.fileToggleAllCboxImage);
		// A click anywhere in the toggle-all row flips the state, e.g. unchecked becomes checked,
		// and then every row in the list is set to match.
		toggleAllLayout.setOnClickListener(new View.OnClickListener () {

			@Override
			public void onClick(View v) {
				// Flip the state of the toggle all checkbox and set all check
				// boxes to the new state
				if (mIsToggleAllChecked) {
					mToggleAllImage.setImageDrawable(mRoot.getDrawable(R.drawable.files_toggle_unchecked)); 
					mIsToggleAllChecked = false;
				}
				else {
					mToggleAllImage.setImageDrawable(mRoot.getDrawable(R.drawable.files_toggle_checked));
					mIsToggleAllChecked = true;
				}
				mListFragment.setAllCheckboxes(mIsToggleAllChecked);
			}
		});
	
		deleteButton = (Button)retView.findViewById(R.id.deleteFilesButton);
		deleteButton.setOnClickListener(new View.OnClickListener () {
			@Override
			public void onClick(View v) {
				deleteSelectedFiles();
			}
		});
		uploadButton = (Button)retView.findViewById(R.id.uploadFilesButton);
		uploadButton.setOnClickListener(new View.OnClickListener () {
			@Override
			public void onClick(View v) {
				uploadSelectedFiles();
			}
		});
		
		// Add the fragment to display the underlying list of files
		FragmentManager fm = getChildFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		
		// On first creation the list built in the constructor is added. After re-creation the
		// restored list is looked up and assigned to mListFragment, so later calls reach the list
		// that is on screen.
		if (fm.findFragmentByTag(LIST_FRAGMENT_TAG) == null) {
			Log.d(TAG, mFragmentIdentifier + " attaching child fragment");
			ft.add(R.id.fileListFrameContainer, mListFragment, LIST_FRAGMENT_TAG).commit();
		}
		else {
			Log.w(TAG, mFragmentIdentifier + " child fragment already attached");
			mListFragment = (FilesListFragment) fm.findFragmentByTag(LIST_FRAGMENT_TAG);
		}

		Log.d(TAG, mFragmentIdentifier + " ...onCreateView");
		return retView;
	}
	
	@Override
	public void onDetach() {
		// Cleared so the detached fragment does not keep a reference to the activity.
		mRoot = null;
		Log.d(TAG, mFragmentIdentifier + " onDetach" );
		super.onDetach();
	}
	
	public void updateList() {
		// A re-created container has no list before onCreateView; that list loads itself in
		// onStart.
		if (mListFragment != null) {
			mListFragment.updateList();
		}
	}
	
	/**
	 * Changes the image and stored state only; unlike the click handler, it leaves the list's
	 * checkboxes untouched.
	 */
	public void setToggleAllCheckbox(boolean newCheckedState) {
        // Set the state of the mToggleAllCheckbox
		if (newCheckedState) {
			mToggleAllImage.setImageDrawable(mRoot.getDrawable(R.drawable.files_toggle_checked)); 
		}
		else {
			mToggleAllImage.setImageDrawable(mRoot.getDrawable(R.drawable.files_toggle_unchecked));
		}
		mIsToggleAllChecked = newCheckedState;
	}
	
	/**
	 * Forwards to the tab host, which owns the switch between views.
	 */
	public void switchToFileView( MpdTestDataDBHelper.TestID testID) {
		mParentFragment.switchToFileView(testID);
	}

	/**
	 * Delete the selected files.
	 */
	public void deleteSelectedFiles() {
		AlertDialog.Builder dlgBldr = new AlertDialog.Builder(getActivity());
		// An empty selection gets a non-cancellable notice instead, so only its OK button
		// dismisses it.
		if (mListFragment.getSelectionList().length > 0 ) {
			dlgBldr.setTitle(R.string.file_delete_header);
	    	dlgBldr.setMessage(R.string.file_delete_message);
	    	dlgBldr.setPositiveButton(R.string.file_delete_positive, new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int id) {
	    			// The selection is read again when OK is pressed, not when the dialog opens,
	    			// and the list is rebuilt after the files are deleted.
	    			MpdFileManager fileManager = new MpdFileManager(mRoot);
	    			fileManager.deleteFiles(mListFragment.getSelectionList());
	    			mListFragment.repopulateList();
	    		}
	    	});
	    	dlgBldr.setNegativeButton(R.string.dialog_exit_button, new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int id) {
	    			// User cancelled the delete multi file dialog
	    		}
	    	});
			AlertDialog dlg = dlgBldr.create();
			dlg.show();
			
			// Text sizes are applied after show(), once the dialog's views exist.
			TextView tv = (TextView)dlg.findViewById(android.R.id.message);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_normal));
			TextView tv1 = (TextView)dlg.findViewById(android.R.id.button1);
			tv1.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_normal));
			TextView tv2 = (TextView)dlg.findViewById(android.R.id.button2);
			tv2.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_normal));

		}
		else {
	    	dlgBldr.setMessage(R.string.dialog_no_selection);
	    	dlgBldr.setPositiveButton(R.string.dialog_ok_button, new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int id) {
	    			// User acknowledged the message
	    		}
	    	});
	    	dlgBldr.setCancelable(false);
	    	AlertDialog dlg = dlgBldr.create();
	    	dlg.show();
	    	
			TextView tv = (TextView)dlg.findViewById(android.R.id.message);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_normal));
			TextView tv1 = (TextView)dlg.findViewById(android.R.id.button1);
			tv1.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_normal));
			TextView tv2 = (TextView)dlg.findViewById(android.R.id.button2);
			tv2.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_normal));
		}
	}
	
	/**
	 * Upload the selected files.
	 */
	public void uploadSelectedFiles() {
		AlertDialog.Builder dlgBldr = new AlertDialog.Builder(getActivity());
		// The builder is only used when nothing is selected; otherwise doUpload builds its own
		// dialogs.
		if (mListFragment.getSelectionList().length > 0 ) {
			doUpload();
		}
		else {
	    	dlgBldr.setMessage(R.string.dialog_no_selection);
	    	dlgBldr.setPositiveButton(R.string.dialog_ok_button, new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int id) {
	    			// User acknowledged the message
	    		}
	    	});
	    	dlgBldr.setCancelable(false);
	    	AlertDialog dlg = dlgBldr.create();
	    	dlg.show();
	    	
			TextView tv = (TextView)dlg.findViewById(android.R.id.message);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_normal));
			TextView tv1 = (TextView)dlg.findViewById(android.R.id.button1);
			tv1.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_normal));
			TextView tv2 = (TextView)dlg.findViewById(android.R.id.button2);
			tv2.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_normal));
		}
	}
	
	@SuppressLint("InflateParams")
	private void doUpload() {
		// The two branches differ in where the password comes from: typed in a dialog for each
		// upload, or taken from MainActivity.
		if (mRoot.isPasswordAlwaysRequired()) {
			AlertDialog.Builder dlgBldr = new AlertDialog.Builder(getActivity());
			dlgBldr.setTitle(R.string.password_title);
			View dialogView = mRoot.getLayoutInflater().inflate(R.layout.password_layout, null);
	    	dlgBldr.setView(dialogView);	    	
	    	
	    	dlgBldr.setPositiveButton(R.string.password_ok, new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int id) {
	    			// The files view is blocked before the upload starts and unblocked in
	    			// onUploadComplete.
	    			mParentFragment.blockFilesView();
	    			// The EditText belongs to the inflated password layout, so it is looked up
	    			// through mAlertDlg.
	    			EditText passwordEditText = (EditText)mAlertDlg.findViewById(R.id.editTextPassword);
	    			String password = passwordEditText.getText().toString();
	    			MpdTestDataDBHelper.TestID [] selectedFiles = mListFragment.getSelectionList();
	    			UploadManager uploadManager = new UploadManager(mRoot, mRoot.getUrl(), mRoot.getUsername(), password);
	    			// Registering this fragment makes UploadManager call onUploadComplete when the
	    			// batch finishes.
	    			uploadManager.registerListener(FilesContainerFragment.this);
	    			uploadManager.uploadFiles(selectedFiles);
	    		}
	    	});
	    	
	    	dlgBldr.setNegativeButton(R.string.password_cancel, new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int id) {
	    			// User decided not to enter password this time
	    		}
	    	});
	    	
	    	mAlertDlg = dlgBldr.create();
	    	mAlertDlg.show();
	    	
	    	// The label shows the password prompt formatted with the username; only the buttons
	    	// are resized, since the message area is the custom layout.
	    	TextView tv = (TextView)mAlertDlg.findViewById(R.id.labelPassword);
	    	String message = String.format(mRoot.getResources().getString(R.string.password_message_format), mRoot.getUsername());
	    	tv.setText(message);

			TextView tv2 = (TextView)mAlertDlg.findViewById(android.R.id.button1);
			tv2.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_normal));
			TextView tv3 = (TextView)mAlertDlg.findViewById(android.R.id.button2);
			tv3.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_normal));
		}
		else {
			AlertDialog.Builder dlgBldr = new AlertDialog.Builder(getActivity());
			dlgBldr.setTitle(R.string.file_upload_header);
	    	dlgBldr.setMessage(R.string.file_upload_message);
	    	dlgBldr.setPositiveButton(R.string.file_upload_positive, new DialogInterface.OnClickListener() {
	    		// We have OK'd the upload of the selected files
	    		public void onClick(DialogInterface dialog, int id) {
	    			// Same flow as the password branch, but the stored password from MainActivity
	    			// is used without asking.
	    			mParentFragment.blockFilesView();
	    			MpdTestDataDBHelper.TestID [] selectedFiles = mListFragment.getSelectionList();
	    			UploadManager uploadManager = new UploadManager(mRoot, mRoot.getUrl(), mRoot.getUsername(), mRoot.getPassword() );
	    			uploadManager.registerListener(FilesContainerFragment.this);
	    			uploadManager.uploadFiles(selectedFiles);
	    		}
	    	});
	    	dlgBldr.setNegativeButton(R.string.dialog_exit_button, new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int id) {
	    			// User cancelled the upload dialog
	    		}
	    	});
			AlertDialog dlg = dlgBldr.create();
	    	dlg.show();

	    	TextView tv2 = (TextView)dlg.findViewById(android.R.id.message);
			tv2.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_normal));
			TextView tv3 = (TextView)dlg.findViewById(android.R.id.button1);
			tv3.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_normal));
			TextView tv4 = (TextView)dlg.findViewById(android.R.id.button2);
			tv4.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_normal));
		}
	}

	
	@Override
	public void onUploadComplete(UploadManager.UploadResult result) {
		mParentFragment.unblockFilesView();
		mListFragment.repopulateList();
		mListFragment.setSelected(result.mTestsFailedUpload);
		// No failures gives a toast; otherwise a dialog is filled from the format string with the
		// failure count and reason, e.g. 2 and the reason text.
		if (result.mNumUploadsFailed == 0) {
			Toast.makeText(mRoot, mRoot.getResources().getString(R.string.upload_success), Toast.LENGTH_LONG).show();
		}
		else {
			String titleMessage = mRoot.getResources().getString(R.string.upload_fail_dialog_title);
			String formatString = mRoot.getResources().getString(R.string.upload_fail_dialog_message_format);
			String dialogMessage = String.format(formatString, result.mNumUploadsFailed, result.mFailureReason );
			AlertDialog.Builder dlgBldr = new AlertDialog.Builder(getActivity());
	    	dlgBldr.setTitle(titleMessage);
	    	dlgBldr.setMessage(dialogMessage);
	    	dlgBldr.setPositiveButton(R.string.dialog_ok_button, new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int id) {
	    			// User acknowledged the failure message
	    		}
	    	});
	    	dlgBldr.setCancelable(false);
	    	AlertDialog dlg = dlgBldr.create();
	    	dlg.show();
	    	
			TextView tv5 = (TextView)dlg.findViewById(android.R.id.message);
			tv5.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_normal));
			TextView tv6 = (TextView)dlg.findViewById(android.R.id.button1);
			tv6.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_normal));
			TextView tv7 = (TextView)dlg.findViewById(android.R.id.button2);
			tv7.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_normal));
		}
	}
}
