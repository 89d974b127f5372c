package us.evmevia.mpd;

import android.app.Activity;
import android.app.ListFragment;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import junit.framework.Assert;

import us.evmevia.mpd.utility.DataConverters;

/**
 * List of test files for one tab, uploaded or not uploaded. Entries are kept across refreshes so a
 * file's selected state survives reloads from the database.
 */
public class FilesListFragment extends ListFragment {
	// Fields
	private static final String   TAG                   = FilesListFragment.class.getName();
	private static final String   ARG_IDENTIFIER        = "identifier";
	private MainActivity mRoot;
	private LayoutInflater mInflater;
	private FilesContainerFragment mParentFragment;
	private String                mFragmentIdentifier;
	private TestFileArrayAdapter  mFileAdapter;
	private ArrayList<TestFileInfo> mFiles;
	private boolean               mIsUploadedFileView;

	// Internal class to collect information about test files:
	public class TestFileInfo {
		// Fields
		private MpdTestDataDBHelper.TestID mTestID;
		private boolean              mIsSelected;

		// Constructor
		public TestFileInfo(MpdTestDataDBHelper.TestID testID) {
			mTestID = testID;
			mIsSelected = false;
		}

		public MpdTestDataDBHelper.TestID getTestID() {
			return mTestID;
		}

		public void setSelected(boolean isSelected) {
			mIsSelected = isSelected;
		}

		public void toggleSelected() {
			mIsSelected = !mIsSelected;
		}

		public boolean isSelected() {
			return mIsSelected;
		}
	}

	// Subclassed array adapter for the test files list
	private class TestFileArrayAdapter extends ArrayAdapter<TestFileInfo> {
		public TestFileArrayAdapter(Context context, ArrayList<TestFileInfo> fileInfoList) {
			super(context, R.layout.files_list_item, R.id.fileMpdIdTextView, fileInfoList);
		}

		class ViewHolder {
			LinearLayout statusLayout;
			LinearLayout cboxLayout;
			ImageView    cboxImage;
			TextView     deviceId;
			TextView     timestamp;
			TextView     testName;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Construct view:
			TestFileInfo fileInfo  = getItem(position);
			View         rowView   = convertView;
			ViewHolder   rowViewHolder;

			if (rowView == null) {
				rowView = mInflater.inflate(R.layout.files_list_item, parent, false);

				// Every cell must have both the main text, a timestamp
				// and two areas that are clickable:
				// One for de/selecting the respective item and
				// one for the rest of the list item (which leads to
				// the detail view of the test)
				rowViewHolder = new ViewHolder();
				LinearLayout statusLayout = (LinearLayout) rowView.findViewById(R.id.fileStatusLayout);
				LinearLayout cboxLayout   = (LinearLayout) rowView.findViewById(R.id.fileCboxLayout);
				rowViewHolder.statusLayout = statusLayout;
				rowViewHolder.cboxLayout   = cboxLayout;
				ImageView cboxImage     = (ImageView) rowView.findViewById(R.id.imageFileCheckbox);
				rowViewHolder.cboxImage = cboxImage;

				TextView deviceId  = (TextView) rowView.findViewById(R.id.fileMpdIdTextView);
				TextView timestamp = (TextView) rowView.findViewById(R.id.fileTimestampTextView);
				TextView testName  = (TextView) rowView.findViewById(R.id.fileTestNameTextView);
				rowViewHolder.deviceId  = deviceId;
				rowViewHolder.timestamp = timestamp;
				rowViewHolder.testName  = testName;

				rowView.setTag(rowViewHolder);

				// After assigning the rowView.setOnClickListener would
				// result in the same callback for the whole view.
				// To separate the clickable areas we need to set
				// individual listeners:
				statusLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The position comes from the view's tag, not from getView's argument. A
						// recycled row keeps this listener but is rebound to other positions, and
						// the tag is refreshed on every bind.
						int position = (Integer) v.getTag();
						Log.d(TAG, "onClick: Status area, position = " + position);
						MpdTestDataDBHelper.TestID testID = mFiles.get(position).getTestID();
						mParentFragment.switchToFileView(testID);
					}
				});

				cboxLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int position = (Integer) v.getTag();
						Log.d(TAG, "onClick: Checkbox area, position = " + position);
						TestFileInfo testFileInfo = mFiles.get(position);
						testFileInfo.toggleSelected();

						// Redraws the row so the checkbox image follows the new state, then
						// reports the all-selected state to the parent.
						mFileAdapter.notifyDataSetChanged();
						updateToggleAllCheckbox();
					}
				});

			} else {
				rowViewHolder = (ViewHolder) rowView.getTag();
			}

			// Both tags must be reset on every bind, new or recycled. Otherwise a click acts on
			// whichever item the row showed before.
			rowViewHolder.statusLayout.setTag(Integer.valueOf(position));
			rowViewHolder.cboxLayout.setTag(Integer.valueOf(position));

			if (mIsUploadedFileView) {
				rowViewHolder.statusLayout.setBackgroundColor(getResources().getColor(R.color.uploaded_file_listitem_color));
				rowViewHolder.cboxLayout.setBackgroundColor(  getResources().getColor(R.color.uploaded_file_listitem_color));
			} else {
				rowViewHolder.statusLayout.setBackgroundColor(getResources().getColor(R.color.active_file_listitem_color));
				rowViewHolder.cboxLayout.setBackgroundColor(  getResources().getColor(R.color.active_file_listitem_color));
			}

			if (fileInfo.isSelected()) {
				rowViewHolder.cboxImage.setImageDrawable(getResources().getDrawable(R.drawable.file_checkbox_selected, null));
			} else {
				rowViewHolder.cboxImage.setImageDrawable(getResources().getDrawable(R.drawable.file_checkbox_not_selected, null));
			}

			// 12 is only the initial capacity; the builder grows for longer prefixes or IDs.
			StringBuilder sb = new StringBuilder(12);
			sb.append(getResources().getString(R.string.mpd_prefix));
			sb.append(fileInfo.getTestID().mpdId);
			rowViewHolder.deviceId.setText(sb.toString());

			// Uses mRoot as the context, so this needs the fragment to be attached.
			String dateString = DataConverters.dateStringFromUnixTime(
					fileInfo.getTestID().timestamp, mRoot
			);
			rowViewHolder.timestamp.setText(dateString);
			rowViewHolder.testName.setText(fileInfo.getTestID().testName);

			return rowView;
		}
	}


	// The framework re-creates the fragment with this constructor; onAttach reads the identifier
	// back from the arguments.
	public FilesListFragment() {
		mFiles = new ArrayList<>();
	}

	// Constructor
	public FilesListFragment(String fragmentIdentifier) {
		this();
		Log.d(TAG, "Constructor: " + fragmentIdentifier);
		Bundle args = new Bundle();
		args.putString(ARG_IDENTIFIER, fragmentIdentifier);
		setArguments(args);
	}


	// Public methods
	public void setParentFragment(FilesContainerFragment parentFragment) {
		mParentFragment = parentFragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mRoot = (MainActivity) activity;
		mFragmentIdentifier = getArguments().getString(ARG_IDENTIFIER);

		if (mFragmentIdentifier.equals(FilesTabHostFragment.TAB_NOT_UPLOADED)) {
			mIsUploadedFileView = false;
		} else {
			mIsUploadedFileView = true;
		}

		// The container that added this fragment; a re-created one gets no setParentFragment call.
		mParentFragment = (FilesContainerFragment) getParentFragment();
		Log.d(TAG, mFragmentIdentifier + " onAttach: attached to " + activity.getLocalClassName());
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.d(TAG, mFragmentIdentifier + " onActivityCreated");

		// If onActivityCreated runs again, the existing adapter and mFiles are reused, so the
		// current selection is kept.
		if (mFileAdapter == null) {
			mInflater    = mRoot.getLayoutInflater();
			mFileAdapter = new TestFileArrayAdapter(mRoot, mFiles);
		} else {
			Log.w(TAG, "Adapter was already created.");
		}
		setListAdapter(mFileAdapter);

		// Remove the dividers between the list elements.
		ListView thisListView = getListView();
		// A null divider with height 0 removes both the line and its spacing.
		thisListView.setDivider(null);
		thisListView.setDividerHeight(0);
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.d(TAG, mFragmentIdentifier + " onStart");
		updateList();
	}

	@Override
	public void onDetach() {
		mRoot = null;
		Log.d(TAG, mFragmentIdentifier + " onDetach");
		super.onDetach();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// This method is never called because we are using layers of
		// onClickListeners for views constructed from a list entry layout.
		// If a click position is detected, it is first routed to listener
		// interfaces in the TestFileArrayAdapter subclass.
		// To enable onListItemClick events, remove the whole code for
		// onClickListener registration inside getView(...) above.
		Log.w(TAG, "onListItemClick: This callback should be blocked by higher leven OnClickListeners");
	}

	// Methods for de/selecting all file checkboxes
	public void setAllCheckboxes(boolean isChecked) {
		for (TestFileInfo fileInfo : mFiles) {
			fileInfo.setSelected(isChecked);
		}

		mFileAdapter.notifyDataSetChanged();
	}

	// Update accesses the database and pulls information on the
	// test files for this tab (uploaded or not uploaded).
	public void updateList() {
		Log.d(TAG, mFragmentIdentifier + " updateList");

		// Needs mRoot, so this must only run while the fragment is attached.
		MpdFileManager fileManager  = new MpdFileManager(mRoot);
		int            sortPosition = 0;

		// This method searches through the list of active/uploaded files
		// gotten from the database and checks it against the list file
		// that we currently show in the list view, which may contain
		// selected files that are not present in the above list.
		MpdTestDataDBHelper.TestID[] testIDList = fileManager.getFileList(mIsUploadedFileView);

		// We iterate through the database list of files and check
		// whether a file with the respective testID is already shown.
		// If yes, the existing list entry is moved to that position,
		// otherwise a new list entry is inserted at that position.
		//
		// In order to preserve the selected state of those entries that
		// have been in the list before, we have to remove the existing
		// entry that was found and add it in the new position.
		for (MpdTestDataDBHelper.TestID testID : testIDList) {

			// Worked example: shown [A,B,C] and database [C,A]. C moves to index 0, giving
			// [C,A,B]; A is then at index 1, so the result is [C,A,B]. Database entries take
			// indices 0..n-1 in database order. Entries the database no longer lists, like B, stay
			// after them with their selection kept. IDs seen for the first time are inserted at
			// their database position as well.
			boolean foundIt = false;

			for (TestFileInfo fileInfo : mFiles) {
				if (!fileInfo.getTestID().equals(testID)) {
					continue;
				}
				foundIt = true;
				// The break right after remove/add is required. Continuing the for-each over a
				// modified mFiles would throw ConcurrentModificationException.
				mFiles.remove(fileInfo);
				mFiles.add(sortPosition, fileInfo);
				break;
			}

			if (!foundIt) {
				mFiles.add(sortPosition, new TestFileInfo(testID));
			}

			sortPosition++;
		}

		mFileAdapter.notifyDataSetChanged();
		updateToggleAllCheckbox();
	}

	/**
	 * Clearing first drops every selection, and the list is rebuilt purely in database order.
	 */
	public void repopulateList() {
		mFiles.clear();
		updateList();
	}

	// Method returns selected files in a TestID array
	public MpdTestDataDBHelper.TestID[] getSelectionList() {
		int numberOfSelection = 0;

		for (TestFileInfo fileInfo : mFiles) {
			if (!fileInfo.isSelected()) {
				continue;
			}
			numberOfSelection++;
		}

		MpdTestDataDBHelper.TestID[] returnedIDs = new MpdTestDataDBHelper.TestID[numberOfSelection];
		int resultIndex = 0;

		for (TestFileInfo fileInfo : mFiles) {
			if (!fileInfo.isSelected()) {
				continue;
			}
			returnedIDs[resultIndex] = fileInfo.getTestID();
			resultIndex++;
		}

		// Both passes see the same list, so the counts must match; junit's Assert throws if they
		// do not.
		Assert.assertTrue(resultIndex == numberOfSelection);
		return returnedIDs;
	}

	// This method will select items in the list view, that have a TestID
	// present in the parameter list.
	public void setSelected(MpdTestDataDBHelper.TestID[] testIDs) {
		// Only ever sets selection and never clears it. IDs not in the list are ignored. No
		// notifyDataSetChanged is done here, so the rows show the change on their next redraw.
		for (MpdTestDataDBHelper.TestID testID : testIDs) {
			for (TestFileInfo fileInfo : mFiles) {
				if (!fileInfo.getTestID().equals(testID)) {
					continue;
				}
				fileInfo.setSelected(true);
				break;
			}
		}
	}

	private void updateToggleAllCheckbox() {
		boolean isMarkedAllSelected = false;

		// An empty list reports "not all selected".
		if (mFiles.size() > 0) {
			// Determine whether or not we should populate a positive
			// value to the parent:
			isMarkedAllSelected = true;
			for (TestFileInfo fileInfo : mFiles) {
				if (!fileInfo.isSelected()) {
					isMarkedAllSelected = false;
					break;
				}
			}
		}

		// onAttach (or setParentFragment) must have set the parent before any list update or
		// checkbox click reaches here.
		mParentFragment.setToggleAllCheckbox(isMarkedAllSelected);
	}
}
