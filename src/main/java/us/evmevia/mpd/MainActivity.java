/*
 * Hosts the app's five top-level tabs and holds the app's settings. onCreate loads each setting
 * from a private SharedPreferences file, falling back to the defaults, then builds the tab host
 * and shows the first tab. Fragments read and change the settings through the getters and setters;
 * each setter marks the settings as changed, and saveSharedPreferences writes them only then, on
 * each tab change and in onDestroy. updateTab creates a tab's fragment the first time it is shown
 * and finds it again by tag. switchToFileView and exitFileView put a raw file view over the Files
 * tab through the back stack and take it off.
 */
package us.evmevia.mpd;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;

import junit.framework.Assert;

import us.evmevia.mpd.service.AntMpdService;

public class MainActivity extends Activity implements TabHost.OnTabChangeListener
{
    private static final String TAG = MainActivity.class.getName();

    public static final String DEFAULT_URL = "http://uploads.example/Tests/Upload";

    private static final String DEFAULT_USERNAME = "";

    private static final String DEFAULT_PASSWORD = "";

    private static final boolean DEFAULT_REQUIRE_PASSWORD_SETTING = true;

    private static final int DEFAULT_READING_INTERVAL = 10;

    private static final int DEFAULT_NUM_READINGS_FOR_TEST_COMPLETION = 30;

    /**
     * Sort orders are stored as enum ordinals, so these defaults are ordinals too; reordering
     * SortOrder would change what stored numbers mean.
     */
    private static final int DEFAULT_SORT_ORDER_1 = OptionsFragment.SortOrder.DATE_AND_TIME_ASCENDING.ordinal();

    private static final int DEFAULT_SORT_ORDER_2 = OptionsFragment.SortOrder.NO_SELECTION.ordinal();

    private static final int DEFAULT_SORT_ORDER_3 = OptionsFragment.SortOrder.NO_SELECTION.ordinal();

    /**
     * The cylinder type is written with getNumVal() and read back with fromNumVal(), so these two
     * must map the same numbers.
     */
    private static final int DEFAULT_CYLINDER_TYPE = MpdInfiltrometer.CylinderType.THREE_LITER.getNumVal();

    /**
     * Tab tags double as fragment tags in the activity's fragment manager, which is how updateTab
     * and switchToFileView find a tab's fragment.
     */
    private static final String TAB_MPD = "mpd";

    private static final String TAB_FILES = "files";

    private static final String TAB_LEGEND = "legend";

    private static final String TAB_SOILTYPE = "soiltype";

    private static final String TAB_OPTIONS = "options";

    /* This tag is used when reading from and writing to the Android SharedPreferences, i.e.,
     * the values stored in the solution's XML files.
     */
    private static final String SHARED_PREFERENCES_TAG = "MpdSharedPrefs";

    /* The following keys are used when reading from and writing to the Android SharedPreferences, i.e.,
     * accessing the solution's XML files.
     */
    private static final String NUM_READINGS_FOR_TEST_COMPLETION_KEY = "numReadings";

    private static final String READING_INTERVAL_KEY = "readingInterval";

    private static final String OPTIONS_URL_KEY = "url";

    private static final String OPTIONS_USERNAME_KEY = "username";

    private static final String OPTIONS_PASSWORD_KEY = "password";

    private static final String OPTIONS_ALWAYS_REQUIRE_PASSWORD_KEY = "alwaysRequirePassword";

    private static final String OPTIONS_SORT_ORDER_1_KEY = "sortOrder1";

    private static final String OPTIONS_SORT_ORDER_2_KEY = "sortOrder2";

    private static final String OPTIONS_SORT_ORDER_3_KEY = "sortOrder3";

    private static final String OPTIONS_CYLINDER_TYPE_KEY = "cylinderType";

    /**
     * Set in onCreate and returned by the static getAppContext; null until the first onCreate.
     */
    private static Context mAppContext;

    /**
     * Dirty flag: set by every setter, cleared after loading in onCreate and after each save.
     */
    private boolean mSettingChanged = false;

    private TabHost mTabHost;

    private int mNumReadingsForTestCompletion;

    private int mReadingInterval;

    private String mUrl;

    private String mUsername;

    private String mPassword;

    /**
     * Static, unlike the other settings, so its value is shared by every instance of this
     * activity.
     */
    private static boolean mAlwaysRequirePassword;

    private OptionsFragment.SortOrder mSortOrder1;

    private OptionsFragment.SortOrder mSortOrder2;

    private OptionsFragment.SortOrder mSortOrder3;

    private MpdInfiltrometer.CylinderType mCylinderType;

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        /* No options menu is shown. */
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "onCreate...");

        mAppContext = getApplicationContext();

        // Same file name and mode as in saveSharedPreferences, so the loaded values are the ones
        // last saved.
        SharedPreferences settings = getSharedPreferences(SHARED_PREFERENCES_TAG, Context.MODE_PRIVATE);

        /* Apply defaults: */
        mNumReadingsForTestCompletion = settings.getInt(NUM_READINGS_FOR_TEST_COMPLETION_KEY,
                DEFAULT_NUM_READINGS_FOR_TEST_COMPLETION);

        mReadingInterval = settings.getInt(READING_INTERVAL_KEY, DEFAULT_READING_INTERVAL);

        mUrl = settings.getString(OPTIONS_URL_KEY, DEFAULT_URL);

        mUsername = settings.getString(OPTIONS_USERNAME_KEY, DEFAULT_USERNAME);

        mPassword = settings.getString(OPTIONS_PASSWORD_KEY, DEFAULT_PASSWORD);

        mAlwaysRequirePassword = settings.getBoolean(OPTIONS_ALWAYS_REQUIRE_PASSWORD_KEY,
                DEFAULT_REQUIRE_PASSWORD_SETTING);

        // The stored int indexes values(), so it must be a valid ordinal; the default
        // DATE_AND_TIME_ASCENDING.ordinal() maps back to DATE_AND_TIME_ASCENDING.
        mSortOrder1 = OptionsFragment.SortOrder.values()[settings.getInt(OPTIONS_SORT_ORDER_1_KEY, DEFAULT_SORT_ORDER_1)];
        mSortOrder2 = OptionsFragment.SortOrder.values()[settings.getInt(OPTIONS_SORT_ORDER_2_KEY, DEFAULT_SORT_ORDER_2)];
        mSortOrder3 = OptionsFragment.SortOrder.values()[settings.getInt(OPTIONS_SORT_ORDER_3_KEY, DEFAULT_SORT_ORDER_3)];

        mCylinderType = MpdInfiltrometer.CylinderType.fromNumVal(settings.getInt(OPTIONS_CYLINDER_TYPE_KEY,
                DEFAULT_CYLINDER_TYPE));

        if (MpdInfiltrometer.CylinderType.THREE_LITER != mCylinderType)
        {
            /* Reset any other stored cylinder type to the three liter cylinder. */
            setCylinderType(MpdInfiltrometer.CylinderType.THREE_LITER);
        }

        // Clears the flag, including when the cylinder reset above set it, so loading alone never
        // causes a write; the reset is instead repeated on every onCreate.
        mSettingChanged = false;

        setContentView(R.layout.activity_main);

        // The TabHost is found in the content view, so setContentView must come first, and setup()
        // must come before addTab.
        mTabHost = (TabHost) findViewById(R.id.tabHost);
        mTabHost.setup();

        mTabHost.addTab(newTab(TAB_MPD, R.id.app_tab1));
        mTabHost.addTab(newTab(TAB_FILES, R.id.app_tab2));
        mTabHost.addTab(newTab(TAB_LEGEND, R.id.app_tab3));
        mTabHost.addTab(newTab(TAB_SOILTYPE, R.id.app_tab4));
        mTabHost.addTab(newTab(TAB_OPTIONS, R.id.app_tab5));
        // Set after the tabs are added, so the first addTab selecting tab 0 does not call
        // onTabChanged.
        mTabHost.setOnTabChangedListener(this);

        /* Show the MPD tab first and create its fragment directly, since the
         * tab change listener is not called for the initially selected tab. */
        mTabHost.setCurrentTab(0);

        updateTab(TAB_MPD, R.id.app_tab1);

        Log.d(TAG, "...onCreate");
    }

    /**
     * Picks the indicator layout for the tag, colours its tab_selector view unselected and points
     * the content at the tab's frame. An unknown tag fails the assertion, which throws
     * AssertionFailedError before the null indicator is used.
     */
    private TabHost.TabSpec newTab(String tag, int tabContentId)
    {
        Log.d(TAG, "buildTab(): tag=" + tag);

        TabHost.TabSpec tabSpec = mTabHost.newTabSpec(tag);

        /* Create/inflate the layout that is used in the tab (indicator); each tab has its own layout. */
        View indicator = null;

        if (TAB_MPD.equals(tag))
        {
            indicator = LayoutInflater.from(this)
                    .inflate(R.layout.mpd_tab_selector, (ViewGroup) findViewById(android.R.id.tabs), false);
        }
        else if (TAB_FILES.equals(tag))
        {
            indicator = LayoutInflater.from(this)
                    .inflate(R.layout.files_tab_selector, (ViewGroup) findViewById(android.R.id.tabs), false);
        }
        else if (TAB_LEGEND.equals(tag))
        {
            indicator = LayoutInflater.from(this)
                    .inflate(R.layout.legend_tab_selector, (ViewGroup) findViewById(android.R.id.tabs), false);
        }
        else if (TAB_SOILTYPE.equals(tag))
        {
            indicator = LayoutInflater.from(this)
                    .inflate(R.layout.soiltype_tab_selector, (ViewGroup) findViewById(android.R.id.tabs), false);
        }
        else if (TAB_OPTIONS.equals(tag))
        {
            indicator = LayoutInflater.from(this)
                    .inflate(R.layout.options_tab_selector, (ViewGroup) findViewById(android.R.id.tabs), false);
        }
        else
        {
            /* All current tags should be handled above. */
            Assert.assertTrue(false);
        }

        // Each indicator layout must contain a LinearLayout with id tab_selector.
        LinearLayout tabSelector = (LinearLayout) indicator.findViewById(R.id.tab_selector);
        tabSelector.setBackgroundColor(getResources().getColor(R.color.tab_unselected));

        tabSpec.setIndicator(indicator);
        tabSpec.setContent(tabContentId);

        return tabSpec;
    }

    @Override
    public void onDestroy()
    {
        Log.d(TAG, "onDestroy...");
        // Stops AntMpdService before writing any changed settings.
        Intent i = new Intent(this, AntMpdService.class);
        stopService(i);

        saveSharedPreferences();

        Log.d(TAG, "...onDestroy");
        super.onDestroy();
    }

    @Override
    public void onTabChanged(String tabId)
    {
        Log.d(TAG, "onTabChanged(): tabId=" + tabId);

        // Saves before switching, so changes made on the tab being left are written now, not only
        // in onDestroy.
        saveSharedPreferences();

        if (TAB_MPD.equals(tabId))
        {
            updateTab(tabId, R.id.app_tab1);
        }
        else if (TAB_FILES.equals(tabId))
        {
            updateTab(tabId, R.id.app_tab2);
        }
        else if (TAB_LEGEND.equals(tabId))
        {
            updateTab(tabId, R.id.app_tab3);
        }
        else if (TAB_SOILTYPE.equals(tabId))
        {
            updateTab(tabId, R.id.app_tab4);
        }
        else if (TAB_OPTIONS.equals(tabId))
        {
            updateTab(tabId, R.id.app_tab5);
        }
    }

    /**
     * Recolours each indicator by index, then creates the tab's fragment on its first show; on
     * later shows only the Files tab is told to refresh its list.
     */
    private void updateTab(String tabId, int placeHolder)
    {
        Log.d(TAG, "Switched to " + tabId + " tab");

        int selectedTabIndex = mTabHost.getCurrentTab();

        TabWidget tabs = mTabHost.getTabWidget();

        for (int i = 0; i < tabs.getTabCount(); i++)
        {
            // Casts each indicator's root view to LinearLayout, so every indicator layout's root
            // must be one.
            LinearLayout tabView = (LinearLayout) tabs.getChildTabViewAt(i);

            if (i == selectedTabIndex)
            {
                tabView.setBackgroundColor(getResources().getColor(R.color.tab_selected));
            }
            else
            {
                tabView.setBackgroundColor(getResources().getColor(R.color.tab_unselected));
            }
        }

        /* Look to see if a fragment has been assigned to a tag name. If the fragment
         * has already been created, that last time that fragment was active, it will
         * be returned. */
        FragmentManager fm = getFragmentManager();
        Fragment childFragment = fm.findFragmentByTag(tabId);

        // The lookup is by tab tag, so each fragment is created once and then kept; the final else
        // branch covers TAB_OPTIONS and any other tag.
        if (childFragment == null)
        {
            if (TAB_MPD.equals(tabId))
            {
                // Only some fragments take the tag as identifier; FilesTabHostFragment and
                // OptionsFragment are created with no arguments.
                fm.beginTransaction().replace(placeHolder, new MpdContainerFragment(tabId), tabId).commit();
            }
            else if (TAB_FILES.equals(tabId))
            {
                fm.beginTransaction().replace(placeHolder, new FilesTabHostFragment(), tabId).commit();
            }
            else if (TAB_LEGEND.equals(tabId))
            {
                fm.beginTransaction().replace(placeHolder, new LegendTabHostFragment(tabId), tabId).commit();
            }
            else if (TAB_SOILTYPE.equals(tabId))
            {
                fm.beginTransaction().replace(placeHolder, new SoilTypeListFragment(tabId), tabId).commit();
            }
            else
            {
                fm.beginTransaction().replace(placeHolder, new OptionsFragment(), tabId).commit();
            }
        }
        else
        {
            /* For the Files tab, have the container fragment update the list
             * shown on its active tab. */
            if (TAB_FILES.equals(tabId))
            {
                try
                {
                    // switchToFileView registers a RawFileFragment under the same TAB_FILES tag,
                    // so while it is shown this lookup returns it and the cast throws into the
                    // catch below.
                    FilesTabHostFragment filesTabHostFragment = (FilesTabHostFragment) fm.findFragmentByTag(tabId);

                    if (filesTabHostFragment != null)
                    {
                        filesTabHostFragment.updateListOnActiveTab();
                    }
                }
                catch (ClassCastException e)
                {
                    /* The raw file view has replaced the Files tab container, so there is no list to update. */
                    Log.w(TAG, "Cannot get access to list view for update operation. Raw file view is active.");
                }
            }
        }
    }

    /* Show the raw file view of the given test in the Files tab, on the back stack. */
    public void switchToFileView(MpdTestDataDBHelper.TestID testID)
    {
        FragmentManager fm = getFragmentManager();
        RawFileFragment newFragment = new RawFileFragment(testID);
        // The TAB_FILES tag and app_tab2 make the raw view take the Files tab's place;
        // addToBackStack lets the pop in exitFileView bring the container back.
        fm.beginTransaction().replace(R.id.app_tab2, newFragment, TAB_FILES).addToBackStack(null).commit();
    }

    /* Leave the raw file view by popping it off the back stack. */
    public void exitFileView()
    {
        FragmentManager fm = getFragmentManager();
        // Pops the latest back-stack entry, which undoes switchToFileView's replace when that is
        // the latest entry.
        fm.popBackStack();
    }

    public static Context getAppContext()
    {
        // Returns the application context saved in onCreate, or null before it has run.
        return mAppContext;
    }

    /**
     * Writes every setting together, not just the changed one, under the keys onCreate reads; sort
     * orders go in as ordinals and the cylinder type as getNumVal().
     */
    public void saveSharedPreferences()
    {
        /* Persist the settings only when one of them has changed. */
        if (mSettingChanged)
        {
            SharedPreferences settings = getSharedPreferences(SHARED_PREFERENCES_TAG, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();

            editor.putInt(NUM_READINGS_FOR_TEST_COMPLETION_KEY, mNumReadingsForTestCompletion);
            editor.putInt(READING_INTERVAL_KEY, mReadingInterval);
            editor.putString(OPTIONS_URL_KEY, mUrl);
            editor.putString(OPTIONS_USERNAME_KEY, mUsername);
            editor.putString(OPTIONS_PASSWORD_KEY, mPassword);
            editor.putBoolean(OPTIONS_ALWAYS_REQUIRE_PASSWORD_KEY, mAlwaysRequirePassword);
            editor.putInt(OPTIONS_SORT_ORDER_1_KEY, mSortOrder1.ordinal());
            editor.putInt(OPTIONS_SORT_ORDER_2_KEY, mSortOrder2.ordinal());
            editor.putInt(OPTIONS_SORT_ORDER_3_KEY, mSortOrder3.ordinal());
            editor.putInt(OPTIONS_CYLINDER_TYPE_KEY, mCylinderType.getNumVal());

            // apply() updates the in-memory values at once and writes to disk in the background,
            // so it does not block the UI thread.
            editor.apply(); /* This causes the above items to be persisted to disk */

            // Cleared only after a write, so any later setter call marks the settings dirty again.
            mSettingChanged = false;
        }
    }

    public int getNumReadingsThreshold()
    {
        return mNumReadingsForTestCompletion;
    }

    /**
     * No range check: the value is kept as given and written on the next save.
     */
    public void setNumReadingsThreshold(int numReadings)
    {
        mNumReadingsForTestCompletion = numReadings;

        mSettingChanged = true;
    }

    public int getReadingInterval()
    {
        return mReadingInterval;
    }

    public void setReadingInterval(int readingInterval)
    {
        mReadingInterval = readingInterval;

        mSettingChanged = true;
    }

    public String getUrl()
    {
        return mUrl;
    }

    public void setUrl(String url)
    {
        mUrl = url;

        mSettingChanged = true;
    }

    public String getUsername()
    {
        return mUsername;
    }

    public void setUsername(String username)
    {
        mUsername = username;

        mSettingChanged = true;
    }

    public String getPassword()
    {
        return mPassword;
    }

    public void setPassword(String password)
    {
        mPassword = password;

        mSettingChanged = true;
    }

    public boolean isPasswordAlwaysRequired()
    {
        return mAlwaysRequirePassword;
    }

    public void setPasswordAlwaysRequired(boolean isRequired)
    {
        mAlwaysRequirePassword = isRequired;

        mSettingChanged = true;
    }

    public OptionsFragment.SortOrder getSortOrder1()
    {
        return mSortOrder1;
    }

    public void setSortOrder1(OptionsFragment.SortOrder sortOrder)
    {
        mSortOrder1 = sortOrder;

        mSettingChanged = true;
    }

    public OptionsFragment.SortOrder getSortOrder2()
    {
        return mSortOrder2;
    }

    public void setSortOrder2(OptionsFragment.SortOrder sortOrder)
    {
        mSortOrder2 = sortOrder;

        mSettingChanged = true;
    }

    public OptionsFragment.SortOrder getSortOrder3()
    {
        return mSortOrder3;
    }

    public void setSortOrder3(OptionsFragment.SortOrder sortOrder)
    {
        mSortOrder3 = sortOrder;

        mSettingChanged = true;
    }

    public MpdInfiltrometer.CylinderType getCylinderType()
    {
        return mCylinderType;
    }

    /**
     * Also called from onCreate to reset any other stored cylinder type.
     */
    public void setCylinderType(MpdInfiltrometer.CylinderType cylinderType)
    {
        mCylinderType = cylinderType;

        mSettingChanged = true;
    }
}
