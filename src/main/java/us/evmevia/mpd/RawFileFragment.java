package us.evmevia.mpd;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import us.evmevia.mpd.utility.DataConverters;

// Display the contents of a data file in human readable format
public class RawFileFragment extends Fragment
{
	private static final String TAG = RawFileFragment.class.getName();
	private static final String ARG_MPD_ID = "mpdId";
	private static final String ARG_TEST_NAME = "testName";
	private static final String ARG_TIMESTAMP = "timestamp";
	
	private MpdTestDataDBHelper.TestID mTestID;
	private MainActivity mRoot;
	// The framework re-creates the fragment with this constructor; onCreateView reads the test id
	// back from the arguments.
	public RawFileFragment()
	{
		super();
	}

	public RawFileFragment(MpdTestDataDBHelper.TestID testID)
	{
		super();
		Log.d(TAG,"constructor");
		Bundle args = new Bundle();
		args.putInt(ARG_MPD_ID, testID.mpdId);
		args.putString(ARG_TEST_NAME, testID.testName);
		args.putInt(ARG_TIMESTAMP, testID.timestamp);
		setArguments(args);
	}
	
	@Override
	public void onAttach(Activity activity) 
	{	
		Log.d(TAG, "onAttach");
		// Later calls use mRoot as MainActivity, so the host activity must be a MainActivity or
		// this cast throws. It is set here, before onCreateView runs.
		mRoot = (MainActivity) activity; 
		super.onAttach(activity);
	}
	
	@Override
	public View onCreateView(
			LayoutInflater inflater, 
			ViewGroup container,
			Bundle savedInstanceState) 
	{
		Log.d(TAG,"onCreateView...");
		mTestID = new MpdTestDataDBHelper(mRoot).new TestID();
		mTestID.mpdId = getArguments().getInt(ARG_MPD_ID);
		mTestID.testName = getArguments().getString(ARG_TEST_NAME);
		mTestID.timestamp = getArguments().getInt(ARG_TIMESTAMP);
		View view = inflater.inflate(R.layout.raw_file_frame, container, false);
		
		// Use listener to leave the file view
		Button backButton = (Button) view.findViewById(R.id.fileViewBackButton);
		// Raises the button above its sibling views so they cannot cover it.
		backButton.bringToFront();
		backButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				mRoot.exitFileView();
			}});
		
		// Set text of test name header
		TextView testNameHeaderText = (TextView) view.findViewById(R.id.fileViewTestNameHeader);
		testNameHeaderText.setText(mTestID.testName);
		// Set text of date header
		String dateString = DataConverters.dateStringFromUnixTime(mTestID.timestamp,mRoot);
		TextView dateTimeHeaderText =  (TextView) view.findViewById(R.id.fileViewDateHeader);
		dateTimeHeaderText.setText(dateString);
		
		// Convert file to readable string and display
		TextView rawFileText = (TextView) view.findViewById(R.id.rawFileTextView);
		MpdFileManager fileManager = new MpdFileManager(mRoot);
		MpdFileManager.HumanReadableFileResult fileData = fileManager.getFileAsHumanReadableText(mTestID);
		// The limit warning shows by default. It is hidden only when the file stays within the
		// readings limit.
		if (!fileData.mExceedsReadingsLimit) {
			// Readings limit not exceeded, hide the warning
			TextView warningText = (TextView) view.findViewById(R.id.limit100Warning);
			warningText.setVisibility(View.GONE);
		}
		rawFileText.setText(fileData.mFileText);
		
		Log.d(TAG,"...onCreateView");
		return view;
	}
}
