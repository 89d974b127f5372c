package us.evmevia.mpd;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

/**
 * Hosts two tabs. Each tab gets a FilesContainerFragment in the child fragment manager, tagged
 * with the tab id, so lookups by tab tag find it.
 */
public class FilesTabHostFragment extends Fragment implements TabHost.OnTabChangeListener {
	// Fields
	private static final String TAG            = FilesTabHostFragment.class.getName();
	public  static final String TAB_NOT_UPLOADED = "not_uploaded";
	public  static final String TAB_UPLOADED = "uploaded";
	private Activity   mRoot;
	private LayoutInflater mInflater;
	private TabHost    mTabHost;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mRoot = activity;
		Log.d(TAG, "onAttach: attached to " + activity.getLocalClassName());
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			                 ViewGroup container,
			                 Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView...");
		mInflater = inflater;

		View fragmentView = mInflater.inflate(R.layout.files_content_container, container, false);

		RelativeLayout listViewBlocker = (RelativeLayout) fragmentView.findViewById(R.id.filesViewBlocker);
		listViewBlocker.setVisibility(View.GONE);

		// Here we make a distinction between two different situations:
		// 1. The tabhost has never been initialized or
		// 2. The tabhost has been initialized and now a recreation of the view
		//    occurs.
		//
		// If the tabhost has never been initialized, create and initialize the
		// tab host by adding two tabs to it and make the first tab the active
		// one.
		//
		// In case the view is recreated we need to
		// 1. remember the currently selected tab
		// 2. get a reference to the new tab host in the recreated layout
		//    (which is empty and needs to be populated)
		// 3. re-instantiate and repopulate the new tab host
		// 4. set the active tab to what has been remembered
		if (mTabHost == null) {
			Log.d(TAG, "mTabHost is null");
			mTabHost = (TabHost) fragmentView.findViewById(R.id.filesTabHost);
			// A TabHost found by id needs setup() before tabs can be added.
			mTabHost.setup();

			mTabHost.addTab(newTab(fragmentView, TAB_NOT_UPLOADED, R.id.files_tab1));
			mTabHost.addTab(newTab(fragmentView, TAB_UPLOADED,     R.id.files_tab2));

			mTabHost.setOnTabChangedListener(this);
			mTabHost.setCurrentTab(0);
			updateTab(TAB_NOT_UPLOADED, R.id.files_tab1, true);
		} else {
			Log.d(TAG, "mTabHost is not null");
			// Read the tab from the old TabHost before the reference is replaced by the new, empty
			// one.
			int currentTab = mTabHost.getCurrentTab();

			mTabHost = (TabHost) fragmentView.findViewById(R.id.filesTabHost);
			mTabHost.setup();

			mTabHost.addTab(newTab(fragmentView, TAB_NOT_UPLOADED, R.id.files_tab1));
			mTabHost.addTab(newTab(fragmentView, TAB_UPLOADED,     R.id.files_tab2));

			mTabHost.setCurrentTab(currentTab);
			if (currentTab == 0) {
				updateTab(TAB_NOT_UPLOADED, R.id.files_tab1, false);
			} else {
				updateTab(TAB_UPLOADED, R.id.files_tab2, false);
			}
			// The listener is attached only after the remembered tab is restored. That way
			// restoring goes through updateTab with updateList false instead of a full refresh.
			mTabHost.setOnTabChangedListener(this);
		}

		Log.d(TAG, "...onCreateView");
		return fragmentView;
	}

	@Override
	public void onDetach() {
		mRoot = null;
		Log.d(TAG, "onDetach");
		super.onDetach();
	}

	private TabHost.TabSpec newTab(View content, String tag, int contentId) {
		Log.d(TAG, "buildTab(): tag=" + tag);
		TabHost.TabSpec tab = mTabHost.newTabSpec(tag);

		// Each tab view contains a TextView
		ViewGroup       rootView = (ViewGroup) content.findViewById(android.R.id.tabs);
		// attachToRoot is false so the tabs widget supplies layout params; setIndicator adds the
		// view itself.
		View            tabview  = mInflater.inflate(R.layout.fileview_tab_selector, rootView, false);
		TextView        tabTV    = ((TextView)tabview.findViewById(R.id.tab_selector));

		// Every tab starts unselected; updateTab highlights the current one.
		tabTV.setBackgroundColor(getResources().getColor(R.color.tab_unselected));
		if (tag.equals(TAB_NOT_UPLOADED)) {
			tabTV.setText(R.string.files_active_tab);
		} else {
			tabTV.setText(R.string.files_uploaded_tab);
		}

		tab.setIndicator(tabview);
		tab.setContent(contentId);
		return tab;
	}

	@Override
	public void onTabChanged(String tabId) {
		Log.d(TAG, "onTabChanged(): tabId=" + tabId);
		// Tab ids other than the two known ones are ignored.
		if (TAB_NOT_UPLOADED.equals(tabId)) {
			updateTab(tabId, R.id.files_tab1, true);
		} else if (TAB_UPLOADED.equals(tabId)) {
			updateTab(tabId, R.id.files_tab2, true);
		}
	}

	private void updateTab(String tabId, int placeholder, boolean updateList) {
		Log.d(TAG, "Switched to " + tabId + " tab");

		// Reset all tab text views back to the unselected color,
		// except for the selected tab, which gets the highlighting color.
		int       currentTab   = mTabHost.getCurrentTab();
		TabWidget tabWidget    = mTabHost.getTabWidget();
		for (int i = 0; i < tabWidget.getTabCount(); i++){
			TextView currentTextView = (TextView) tabWidget.getChildTabViewAt(i).findViewById(R.id.tab_selector);

			if (i == currentTab) {
				currentTextView.setBackgroundColor(getResources().getColor(R.color.tab_selected));
			} else {
				currentTextView.setBackgroundColor(getResources().getColor(R.color.tab_unselected));
			}
		}

		FragmentManager fm = getChildFragmentManager();
		Fragment        fragment =  fm.findFragmentByTag(tabId);

		// This tab is being initiated for the first time
		// (e.g. upon startup or rotation)
		if (fragment == null) {
			// Create and initialize the container fragment for this tab.
			FilesContainerFragment tabFragment;

			if (TAB_NOT_UPLOADED.equals(tabId)) {
				tabFragment = new FilesContainerFragment(tabId);
				tabFragment.setParentFragment(this);
				fm.beginTransaction().replace(placeholder, tabFragment, tabId).commit();
			} else {
				tabFragment = new FilesContainerFragment(tabId);
				tabFragment.setParentFragment(this);
				fm.beginTransaction().replace(placeholder, tabFragment, tabId).commit();
			}
		} else if (updateList) {
			// If the fragment is not a FilesContainerFragment, the
			// exception is caught and only logged as a warning.
			try {
				FilesContainerFragment listFragment = (FilesContainerFragment) fragment;
				listFragment.updateList();
			} catch (ClassCastException e) {
				Log.w(TAG, "Cannot get access to list view for update operation. Raw file view is active.");
			}
		}
	}

	public void updateListOnActiveTab() {
		String currentTabTag = mTabHost.getCurrentTabTag();

		FragmentManager fm = getChildFragmentManager();
		FilesContainerFragment tabFragment = (FilesContainerFragment) fm.findFragmentByTag(currentTabTag);

		// Null until the tab's first commit has run; the refresh is then skipped.
		if (tabFragment != null) {
			tabFragment.updateList();
		}
	}

	public void switchToFileView(MpdTestDataDBHelper.TestID testID) {
		((MainActivity) mRoot).switchToFileView(testID);
	}

	public void blockFilesView() {
		// May be called off the UI thread; the work is posted to it. getActivity() must be
		// non-null when called.
		getActivity().runOnUiThread( new Runnable() {
			@Override
			public void run() {
				RelativeLayout listViewBlocker = (RelativeLayout) getActivity().findViewById(R.id.filesViewBlocker);
				listViewBlocker.setVisibility(View.VISIBLE);
				// Raises the blocker above the list so it takes the touches.
				listViewBlocker.bringToFront();
			}
		} );
	}

	public void unblockFilesView() {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				RelativeLayout listViewBlocker = (RelativeLayout) getActivity().findViewById(R.id.filesViewBlocker);
				listViewBlocker.setVisibility(View.GONE);
			}
		});
	}
}
