/*
 * Builds an options screen that reads its settings from the hosting MainActivity and writes each
 * edit straight back through its setters. The URL, username and password fields save when they
 * lose focus, and two tappable rows toggle whether a password is remembered and whether it is
 * masked. Three cascading sort spinners choose a primary, secondary and tertiary SortOrder: the
 * first lists every entry of the file_sort_options_array resource, and the later ones are rebuilt
 * from that list minus the entries already chosen. onAttach must run before onCreateView, because
 * it sets mRoot and mFullSortArray, which every later step reads. A burst of taps on a
 * hidden-sound button reveals the URL row and a button that dumps logcat to external storage.
 */
package us.evmevia.mpd;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Resources.NotFoundException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class OptionsFragment extends Fragment {
	private final static String TAG = OptionsFragment.class.getName();

	private MainActivity mRoot;
	/**
	 * True while the password field masks its characters; the constructor starts it true and the
	 * hide-typing row flips it.
	 */
	private boolean mPasswordTypingIsHidden;
	private ImageView mHideTypingImage;
	private ImageView mRememberPasswordImage;
	private LinearLayout mRememberPasswordLayout;
	private LinearLayout mPasswordLayout;
	private LinearLayout mUrlLayout;
	private EditText mPasswordEditText;
	private EditText mUrlEditText;
	private Spinner mSort1Spinner;
	private Spinner mSort2Spinner;
	private Spinner mSort3Spinner;
	private ArrayAdapter<CharSequence> mFileSortOrder1Adapter;
	private ArrayAdapter<String> mFileSortOrder2Adapter;
	private ArrayAdapter<String> mFileSortOrder3Adapter;
	/**
	 * Entries shown by the second and third spinners, index-aligned with spinner positions; they
	 * are rebuilt whenever an earlier level changes.
	 */
	private String[] mSort2Array;
	private String[] mSort3Array;
	/**
	 * Full list from the sort-options resource, loaded in onAttach; position i holds the label for
	 * the SortOrder with ordinal i.
	 */
	private String[] mFullSortArray;
	private LinearLayout mSort2Layout;
	private LinearLayout mSort3Layout;
	private Button mCopyLogcatButton;

	/**
	 * Non-null only during an open five-second tap window; mEnableDebugCount counts the taps
	 * inside it.
	 */
	private Timer mEnableDebugTimer = null;
	private int mEnableDebugCount = 0;

	/**
	 * Constant order is load-bearing: ordinals index the two SQL arrays below and the sort-options
	 * resource, and spinner positions are turned back into constants with values()[position].
	 */
	public enum SortOrder {
		NO_SELECTION,
		MPD_NUMBER,
		TEST_NAME,
		DATE_AND_TIME_ASCENDING,
		DATE_AND_TIME_DESCENDING;

		private static final String[] sqlColumnName = {"",
			"mpdId",
			"name",
			"performedDate",
			"performedDate"};

		private static final String[] sqlSortOrder = {"",
			" ASC",
			" ASC",
			" ASC",
			" DESC"};

		/**
		 * Joins the column and direction picked by ordinal, for example MPD_NUMBER gives "mpdId
		 * ASC" and DATE_AND_TIME_DESCENDING gives "performedDate DESC"; both arrays need one entry
		 * per constant in declaration order.
		 */
		public String toSqlOrderByClause() {
			return sqlColumnName[ordinal()] + sqlSortOrder[ordinal()];
		}
	}

	public OptionsFragment() {
		Log.d(TAG, "Constructor");
		mPasswordTypingIsHidden = true;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException if the host activity is not a MainActivity; every setting read
		// and write goes through this reference.
		mRoot = (MainActivity) activity;
		mFullSortArray = mRoot.getResources().getStringArray(R.array.file_sort_options_array);
		Log.d(TAG, "onAttach: attached to " + activity.getLocalClassName());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView...");

		String appVersionText;
		View fragmentView = inflater.inflate(R.layout.options_frame, container, false);

		try {
			// Either failure, a missing format string or an unknown package name, falls back to
			// the same fixed label.
			appVersionText = String.format(mRoot.getResources().getString(R.string.android_app_version_format),
					mRoot.getPackageManager().getPackageInfo(mRoot.getPackageName(), 0).versionName);
		} catch (NotFoundException e) {
			e.printStackTrace();
			appVersionText = "MPD Android Application";
		} catch (NameNotFoundException e) {
			e.printStackTrace();
			appVersionText = "MPD Android Application";
		}

		TextView appVersion = (TextView) fragmentView.findViewById(R.id.textViewAppVersion);
		appVersion.setText(appVersionText);

		Button appUpdateButton = (Button) fragmentView.findViewById(R.id.buttonCheckForUpdates);
		appUpdateButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AppUpdateManager updateManager = new AppUpdateManager(mRoot);

				updateManager.checkForUpdates();
			}
		});

		mUrlEditText = (EditText) fragmentView.findViewById(R.id.editTextUrl);
		mUrlEditText.setText(mRoot.getUrl());
		// Saves only on focus loss, so text still being typed is not stored until another view
		// takes focus.
		mUrlEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					mRoot.setUrl(((EditText) v).getText().toString());
				}
			}
		});
		mUrlLayout = (LinearLayout) fragmentView.findViewById(R.id.urlLayout);
		// Stays hidden until the debug tap sequence reveals it.
		mUrlLayout.setVisibility(View.GONE);

		EditText username = (EditText) fragmentView.findViewById(R.id.editTextUserName);
		username.setText(mRoot.getUsername());
		username.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					mRoot.setUsername(((EditText) v).getText().toString());
				}
			}
		});

		mRememberPasswordImage = (ImageView) fragmentView.findViewById(R.id.rememberPasswordImage);
		mRememberPasswordLayout = (LinearLayout) fragmentView.findViewById(R.id.rememberPasswordLayout);
		mRememberPasswordLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flips the stored flag first, because enableDisablePasswordTextBox reads it back
				// to redraw the row.
				if (mRoot.isPasswordAlwaysRequired()) {
					mRoot.setPasswordAlwaysRequired(false);
				} else {
					mRoot.setPasswordAlwaysRequired(true);
				}
				enableDisablePasswordTextBox();
			}
		});
		mPasswordLayout = (LinearLayout) fragmentView.findViewById(R.id.passwordLayout);
		mPasswordEditText = (EditText) fragmentView.findViewById(R.id.editTextPassword);
		mPasswordEditText.setText(mRoot.getPassword());
		mPasswordEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					mRoot.setPassword(((EditText) v).getText().toString());
				}
			}
		});
		mHideTypingImage = (ImageView) fragmentView.findViewById(R.id.hideTypingImage);
		LinearLayout hideTypingLayout = (LinearLayout)
				fragmentView.findViewById(R.id.hideTypingLayout);
		hideTypingLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dropping TYPE_TEXT_VARIATION_PASSWORD shows the typed characters; the checked
				// image marks the masked state.
				if (mPasswordTypingIsHidden) {
					mPasswordTypingIsHidden = false;
					mHideTypingImage.setImageDrawable(mRoot.getDrawable(R.drawable.options_checkbox_unchecked));
					mPasswordEditText.setInputType(
							InputType.TYPE_CLASS_TEXT);
				} else {
					mPasswordTypingIsHidden = true;
					mHideTypingImage.setImageDrawable(mRoot.getDrawable(R.drawable.options_checkbox_checked));
					mPasswordEditText.setInputType(
							InputType.TYPE_TEXT_VARIATION_PASSWORD
							| InputType.TYPE_CLASS_TEXT);
				}
			}
		});
		// Syncs the remember-password row with the stored flag at creation; when a password is
		// always required, this also clears the stored password.
		enableDisablePasswordTextBox();

		mSort2Layout = (LinearLayout) fragmentView.findViewById(R.id.sort2Layout);
		mSort3Layout = (LinearLayout) fragmentView.findViewById(R.id.sort3Layout);

		mSort1Spinner = (Spinner) fragmentView.findViewById(R.id.spinnerFileSortOrder1);
		mSort2Spinner = (Spinner) fragmentView.findViewById(R.id.spinnerFileSortOrder2);
		mSort3Spinner = (Spinner) fragmentView.findViewById(R.id.spinnerFileSortOrder3);
		// Built from the same resource as mFullSortArray, so a position in this spinner equals the
		// SortOrder ordinal.
		mFileSortOrder1Adapter =
				ArrayAdapter.createFromResource(
						getActivity(),
						R.array.file_sort_options_array,
						R.layout.spinner_item);
		mFileSortOrder1Adapter.setDropDownViewResource(
				android.R.layout.simple_spinner_dropdown_item);
		mSort1Spinner.setAdapter(mFileSortOrder1Adapter);
		// Restores the saved primary order by ordinal, relying on that position-to-ordinal match.
		mSort1Spinner.setSelection(mRoot.getSortOrder1().ordinal());
		mSort1Spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent,
					View view,
					int position,
					long id) {
				// Each new primary choice rebuilds the second level, and through it the third.
				mRoot.setSortOrder1(SortOrder.values()[position]);
				updateSortOrderVisibilityLevel2();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				Log.d(TAG, "Nothing selected");
			}
		});
		// Builds levels two and three for the stored primary order before any selection event
		// arrives.
		updateSortOrderVisibilityLevel2();

		TextView helpUrl = (TextView) fragmentView.findViewById(R.id.mpdHelpUrl);
		helpUrl.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String url = mRoot.getResources().getString(R.string.options_help_url);
				Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url));
				mRoot.startActivity(intent);
			}
		});

		mCopyLogcatButton = (Button) fragmentView.findViewById(R.id.copyLogCat);
		mCopyLogcatButton.setVisibility(View.GONE);
		mCopyLogcatButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Date d = new Date();
				// The pattern has no colons or spaces, so the timestamp can sit in a file name;
				// Locale.US keeps the digits ASCII.
				SimpleDateFormat timeStampFormatter = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US);
				String timestamp = timeStampFormatter.format(d);
				String logFileName = "MPD-log_" + timestamp + ".txt";

				File filename = new File(
						Environment.getExternalStorageDirectory().getPath()
								+ "/" + logFileName);
				try {
					// A file that already exists makes createNewFile return false without
					// throwing, so the dump still goes ahead.
					filename.createNewFile();
					String cmd = "logcat -d -f " + filename.getAbsolutePath();
					// The logcat process starts without being awaited, so the toast confirms only
					// that the command was launched.
					Runtime.getRuntime().exec(cmd);
					Toast.makeText(mRoot, "Log file created", Toast.LENGTH_LONG).show();
				} catch (IOException e) {
					e.printStackTrace();
					Toast.makeText(mRoot, "Failed to create file", Toast.LENGTH_LONG).show();
				}
			}
		});

		// Ten taps within five seconds reveal the hidden debug options
		Button enableDebug = (Button) fragmentView.findViewById(R.id.enableDebugButton);
		enableDebug.setSoundEffectsEnabled(false);
		enableDebug.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The first tap starts a five-second window and counts as one. When the window
				// expires, the timer task ends its timer and has the UI thread, where the taps are
				// counted, reset the count and the timer, so the next tap starts a new window.
				if (mEnableDebugTimer == null) {
					// The timer thread cannot touch this fragment's state directly, so it cancels
					// its own timer and posts the reset to the button's UI thread.
					mEnableDebugTimer = new Timer();
					mEnableDebugTimer.schedule(new TimerTask() {
						@Override
						public void run() {
							mEnableDebugTimer.cancel();
							enableDebug.post(new Runnable() {
								@Override
								public void run() {
									mEnableDebugCount = 0;
									mEnableDebugTimer = null;
								}
							});
						}
					}, 5000);
					// The opening tap counts as the first of the ten.
					mEnableDebugCount = 1;
				} else {
					mEnableDebugCount++;
					// With the count starting at 1, the tenth tap in a window reaches 10 and
					// reveals the URL row and the log button.
					if (mEnableDebugCount >= 10) {
						((Button) mRoot.findViewById(R.id.enableDebugButton)).setVisibility(View.GONE);
						mUrlLayout.setVisibility(View.VISIBLE);
						mCopyLogcatButton.setVisibility(View.VISIBLE);
					}
				}
			}
		});

		Log.d(TAG, "...onCreateView");
		return fragmentView;
	}

	@Override
	public void onResume() {
		super.onResume();
		LinearLayout keyboardStopper = (LinearLayout) mRoot.findViewById(R.id.preventKeyboardPopup);
		// Moves focus to the activity's preventKeyboardPopup layout, so no edit field holds focus
		// when the screen returns.
		keyboardStopper.requestFocus();
	}

	@Override
	public void onDetach() {
		// Dropped so the fragment holds no reference to the activity once detached.
		mRoot = null;
		Log.d(TAG, "onDetach");
		super.onDetach();
	}

	/**
	 * When a password is always required, the row is made INVISIBLE rather than GONE, keeping its
	 * space, and the stored password is wiped; otherwise the row shows the stored password.
	 */
	private void enableDisablePasswordTextBox() {
		if (mRoot.isPasswordAlwaysRequired()) {
			mRememberPasswordImage.setImageDrawable(mRoot.getDrawable(R.drawable.options_checkbox_unchecked));
			mPasswordLayout.setVisibility(View.INVISIBLE);
			mPasswordLayout.invalidate();
			mRoot.setPassword("");
		} else {
			mRememberPasswordImage.setImageDrawable(mRoot.getDrawable(R.drawable.options_checkbox_checked));
			mPasswordLayout.setVisibility(View.VISIBLE);
			mPasswordLayout.invalidate();
			mPasswordEditText.setText(mRoot.getPassword());
		}
	}

	/**
	 * A date sort or no selection at level one ends the chain, so levels two and three are reset
	 * to NO_SELECTION and hidden; any other choice rebuilds level two without it.
	 */
	private void updateSortOrderVisibilityLevel2() {
		SortOrder sortOrder1 = mRoot.getSortOrder1();
		ArrayList<String> sort2List;
		switch (sortOrder1) {
			case NO_SELECTION:
			case DATE_AND_TIME_ASCENDING:
			case DATE_AND_TIME_DESCENDING:
				mRoot.setSortOrder2(SortOrder.NO_SELECTION);
				mRoot.setSortOrder3(SortOrder.NO_SELECTION);
				mSort2Layout.setVisibility(View.INVISIBLE);
				mSort3Layout.setVisibility(View.INVISIBLE);
				mSort2Layout.invalidate();
				mSort3Layout.invalidate();
				break;

			default:
				mSort2Layout.setVisibility(View.VISIBLE);
				mSort2Layout.invalidate();
				sort2List = getModifiableArrayList(mFullSortArray);
				// Removes the first list entry equal to the level-one label, for example dropping
				// MPD_NUMBER's label leaves no-selection, test name, date ascending and date
				// descending, so positions no longer equal ordinals.
				sort2List.remove(mFullSortArray[sortOrder1.ordinal()]);
				mSort2Array = sort2List.toArray(new String[sort2List.size()]);
				mFileSortOrder2Adapter = new ArrayAdapter<String>(
						mRoot,
						R.layout.spinner_item,
						mSort2Array);
				mFileSortOrder2Adapter.setDropDownViewResource(
						android.R.layout.simple_spinner_dropdown_item);
				mSort2Spinner.setAdapter(mFileSortOrder2Adapter);
				// A fresh adapter and listener are installed on every rebuild, and the listener
				// maps the reduced position back through the label string.
				mSort2Spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view,
							int position,
							long id) {
						mRoot.setSortOrder2(
								getSelectionFromReducedSpinner(mSort2Array, mSort2Spinner));
						updateSortOrderVisibilityLevel3();
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
						Log.d(TAG, "Nothing selected");
					}

				});
				// If the stored secondary order is no longer listed, for example because it now
				// equals the primary, the spinner falls back to position 0.
				setSelectionIntoReducedSpinner(mSort2Array, mRoot.getSortOrder2(), mSort2Spinner);
				updateSortOrderVisibilityLevel3();
				break;
		}
	}

	/**
	 * Mirrors level two one step down: the third spinner lists entries chosen at neither level one
	 * nor level two, and it is hidden when level two is empty or a date sort.
	 */
	private void updateSortOrderVisibilityLevel3() {
		SortOrder sortOrder1 = mRoot.getSortOrder1();
		SortOrder sortOrder2 = mRoot.getSortOrder2();
		ArrayList<String> sort3List;
		switch (sortOrder2) {
			case NO_SELECTION:
			case DATE_AND_TIME_ASCENDING:
			case DATE_AND_TIME_DESCENDING:
				mRoot.setSortOrder3(SortOrder.NO_SELECTION);
				mSort3Layout.setVisibility(View.INVISIBLE);
				mSort3Layout.invalidate();
				break;

			default:
				mSort3Layout.setVisibility(View.VISIBLE);
				mSort3Layout.invalidate();
				sort3List = getModifiableArrayList(mFullSortArray);
				// For MPD_NUMBER then TEST_NAME, both labels go, leaving no-selection, date
				// ascending and date descending.
				sort3List.remove(mFullSortArray[sortOrder1.ordinal()]);
				sort3List.remove(mFullSortArray[sortOrder2.ordinal()]);
				mSort3Array = sort3List.toArray(new String[sort3List.size()]);
				mFileSortOrder3Adapter = new ArrayAdapter<String>(
						mRoot,
						R.layout.spinner_item,
						mSort3Array);
				mFileSortOrder3Adapter.setDropDownViewResource(
						android.R.layout.simple_spinner_dropdown_item);
				mSort3Spinner.setAdapter(mFileSortOrder3Adapter);
				mSort3Spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view,
							int position,
							long id) {
						mRoot.setSortOrder3(
								getSelectionFromReducedSpinner(mSort3Array, mSort3Spinner));
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
						Log.d(TAG, "Nothing selected");
					}

				});
				setSelectionIntoReducedSpinner(mSort3Array, mRoot.getSortOrder3(), mSort3Spinner);
				break;
		}
	}

	// Selects the entry matching the given sort order in a spinner that shows only part of the full list
	private void setSelectionIntoReducedSpinner(String[] reducedSettings,
			SortOrder selection,
			Spinner modifiedSpinner) {
		// Works by label: a secondary order of TEST_NAME finds its label at reduced position 1
		// once MPD_NUMBER's label has been removed.
		String selectedString = mFullSortArray[selection.ordinal()];
		int position = 0;
		for (String setting : reducedSettings) {
			if (setting.equals(selectedString)) {
				modifiedSpinner.setSelection(position);
				return;
			}
			position++;
		}
		// Reached when the label is absent from the reduced list.
		modifiedSpinner.setSelection(0);
	}

	// Maps the selected entry of a reduced spinner back to its sort order in the full list
	private SortOrder getSelectionFromReducedSpinner(String[] reducedSettings, Spinner modifiedSpinner) {
		// The label at the spinner's reduced position is looked up in the full list, whose index
		// is the ordinal.
		String selection = reducedSettings[modifiedSpinner.getSelectedItemPosition()];
		int position = 0;
		for (String selectionString : mFullSortArray) {
			if (selectionString.equals(selection)) {
				return SortOrder.values()[position];
			}
			position++;
		}
		// Returned only when no full-list entry matches the label.
		return SortOrder.NO_SELECTION;
	}

	/**
	 * Returns a growable ArrayList because the callers remove entries; a list from Arrays.asList
	 * is fixed-size and would throw on remove.
	 */
	private ArrayList<String> getModifiableArrayList(String[] array) {
		ArrayList<String> returnValue = new ArrayList<String>();
		for (String string : array) {
			returnValue.add(string);
		}
		return returnValue;
	}
}
