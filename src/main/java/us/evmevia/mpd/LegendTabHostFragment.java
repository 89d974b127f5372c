/*
 * Shows a legend as an inner tab host of five tabs, each filled by a LegendFragment whose
 * identifier and fragment tag are the tab's tag. onCreateView inflates the container, builds the
 * tab host with its five tabs and selects the first. That first selection and every later
 * onTabChanged go through updateTab, which recolours the indicators and places the tab's
 * LegendFragment in the child fragment manager only if none with that tag exists yet. The
 * identifier is kept in the arguments bundle. mTabHost is cleared in onDestroyView, so each new
 * view gets its own tabs.
 */
package us.evmevia.mpd;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

public class LegendTabHostFragment extends Fragment implements TabHost.OnTabChangeListener
{
    private static final String TAG = LegendTabHostFragment.class.getName();

    /**
     * Tab tags: each is the TabSpec tag, the LegendFragment identifier and its tag in the child
     * fragment manager, so each tag maps to at most one fragment.
     */
    public static final String LEGEND_TAB_1 = "legend_tab_1";

    public static final String LEGEND_TAB_2 = "legend_tab_2";

    public static final String LEGEND_TAB_3 = "legend_tab_3";

    public static final String LEGEND_TAB_4 = "legend_tab_4";

    public static final String LEGEND_TAB_5 = "legend_tab_5";

    /**
     * Key of the identifier in the arguments bundle written by the one-argument constructor.
     */
    private static final String ARG_IDENTIFIER = "identifier";

    /**
     * Inflater from the latest onCreateView; newTab uses it to inflate indicators, so newTab only
     * works after onCreateView has set it.
     */
    private LayoutInflater mInflater;

    private TabHost mTabHost;

    private String mFragmentIdentifier;

    /**
     * The framework re-creates the fragment with this constructor; onCreateView reads the
     * identifier back from the arguments.
     */
    public LegendTabHostFragment()
    {
        super();
    }

    /**
     * Puts the identifier into the arguments bundle, where onCreateView finds it after either
     * construction path.
     */
    public LegendTabHostFragment(String thisFragmentIdentifier)
    {
        super();
        Log.d(TAG, "Constructor: " + thisFragmentIdentifier);
        Bundle args = new Bundle();
        args.putString(ARG_IDENTIFIER, thisFragmentIdentifier);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Needs arguments to be present: the one-argument constructor sets them and the framework
        // restores them on re-creation.
        mFragmentIdentifier = getArguments().getString(ARG_IDENTIFIER);
        Log.d(TAG, mFragmentIdentifier + " onCreateView...");
        mInflater = inflater;

        View fragmentView = mInflater.inflate(R.layout.legend_content_container, container, false);

        // The tabs are built for each new view: onDestroyView drops the host of the view before. The
        // legend fragments stay in the child fragment manager and come back into the new view.
        if (mTabHost == null)
        {
            Log.d(TAG, "mTabHost is null");
            mTabHost = (TabHost) fragmentView.findViewById(R.id.legendTabHost);
            // setup() must run before addTab when the TabHost is found by id in a layout.
            mTabHost.setup();

            mTabHost.addTab(newTab(fragmentView, LEGEND_TAB_1, R.id.legend_tab1));
            mTabHost.addTab(newTab(fragmentView, LEGEND_TAB_2, R.id.legend_tab2));
            mTabHost.addTab(newTab(fragmentView, LEGEND_TAB_3, R.id.legend_tab3));
            mTabHost.addTab(newTab(fragmentView, LEGEND_TAB_4, R.id.legend_tab4));
            mTabHost.addTab(newTab(fragmentView, LEGEND_TAB_5, R.id.legend_tab5));

            mTabHost.setOnTabChangedListener(this);

            // Tab 0 is already current after the first addTab, so this call does not reach the
            // listener; updateTab is called directly to colour the tabs and create the first
            // legend fragment.
            mTabHost.setCurrentTab(0);
            updateTab(LEGEND_TAB_1, R.id.legend_tab1, true);
        }

        Log.d(TAG, mFragmentIdentifier + " ...onCreateView");
        return fragmentView;
    }

    @Override
    public void onDestroyView()
    {
        // Cleared before the superclass call, since the host belongs to the view now being torn
        // down.
        mTabHost = null;
        super.onDestroyView();
    }

    /**
     * Builds one tab: a tab_selector TextView from the shared indicator layout, labelled from the
     * string resource for the tag and coloured unselected. An unknown tag keeps the layout's
     * default text.
     */
    private TabHost.TabSpec newTab(View view, String tag, int tabContentId)
    {
        Log.d(TAG, "buildTab(): tag=" + tag);

        TabHost.TabSpec tabSpec = mTabHost.newTabSpec(tag);

        /*
         * Create/inflate the layout that is used in the tab (indicator).
         * The legend tabs reuse the fileview_tab_selector layout.
         */
        View indicator = mInflater
                .inflate(R.layout.fileview_tab_selector, (ViewGroup) view.findViewById(android.R.id.tabs), false);

        TextView tabSelector = (TextView) indicator.findViewById(R.id.tab_selector);

        tabSelector.setBackgroundColor(getResources().getColor(R.color.tab_unselected));

        if (tag.equals(LEGEND_TAB_1))
        {
            tabSelector.setText(R.string.legend_tab_1);
        }
        else if (tag.equals(LEGEND_TAB_2))
        {
            tabSelector.setText(R.string.legend_tab_2);
        }
        else if (tag.equals(LEGEND_TAB_3))
        {
            tabSelector.setText(R.string.legend_tab_3);
        }
        else if (tag.equals(LEGEND_TAB_4))
        {
            tabSelector.setText(R.string.legend_tab_4);
        }
        else if (tag.equals(LEGEND_TAB_5))
        {
            tabSelector.setText(R.string.legend_tab_5);
        }

        tabSpec.setIndicator(indicator);
        // Content is an existing frame id in the layout, the same id updateTab later places the
        // tab's fragment into.
        tabSpec.setContent(tabContentId);

        return tabSpec;
    }

    @Override
    public void onTabChanged(String tabId)
    {
        Log.d(TAG, "onTabChanged(): tabId=" + tabId);

        // Maps each tag to its content frame id; an unknown tabId changes nothing.
        if (LEGEND_TAB_1.equals(tabId))
        {
            updateTab(tabId, R.id.legend_tab1, true);
        }
        else if (LEGEND_TAB_2.equals(tabId))
        {
            updateTab(tabId, R.id.legend_tab2, true);
        }
        else if (LEGEND_TAB_3.equals(tabId))
        {
            updateTab(tabId, R.id.legend_tab3, true);
        }
        else if (LEGEND_TAB_4.equals(tabId))
        {
            updateTab(tabId, R.id.legend_tab4, true);
        }
        else if (LEGEND_TAB_5.equals(tabId))
        {
            updateTab(tabId, R.id.legend_tab5, true);
        }
    }

    /**
     * First recolours every indicator by comparing its index with getCurrentTab(), then makes sure
     * the tab has a fragment. Because the lookup is by tag, returning to a tab reuses its
     * fragment; commit() runs the transaction later, not at once.
     */
    private void updateTab(String tabId, int placeHolder, boolean allowListUpdate)
    {
        Log.d(TAG, "Switched to " + tabId + " tab");

        int selectedTabIndex = mTabHost.getCurrentTab();

        TabWidget tabs = mTabHost.getTabWidget();

        // Example: with tab 2 current, index 2 gets tab_selected and indices 0, 1, 3 and 4 get
        // tab_unselected.
        for (int i = 0; i < tabs.getTabCount(); i++)
        {
            View tabView = tabs.getChildTabViewAt(i);

            TextView textView = (TextView) tabView.findViewById(R.id.tab_selector);

            if (i == selectedTabIndex)
            {
                textView.setBackgroundColor(getResources().getColor(R.color.tab_selected));
            }
            else
            {
                textView.setBackgroundColor(getResources().getColor(R.color.tab_unselected));
            }
        }

        /* Look to see if a fragment has been assigned to a tag name. If the fragment
         * has already been created, that last time that fragment was active, it will
         * be returned. */
        FragmentManager fm = getChildFragmentManager();
        Fragment childFragment = fm.findFragmentByTag(tabId);

        // replace empties only placeHolder; each tab has its own frame, so the other tabs'
        // fragments stay.
        if (childFragment == null)
        {
            if (LEGEND_TAB_1.equals(tabId))
            {
                LegendFragment fragment = new LegendFragment(tabId);
                fm.beginTransaction().replace(placeHolder, fragment, tabId).commit();
            }
            else if (LEGEND_TAB_2.equals(tabId))
            {
                LegendFragment fragment = new LegendFragment(tabId);
                fm.beginTransaction().replace(placeHolder, fragment, tabId).commit();
            }
            else if (LEGEND_TAB_3.equals(tabId))
            {
                LegendFragment fragment = new LegendFragment(tabId);
                fm.beginTransaction().replace(placeHolder, fragment, tabId).commit();
            }
            else if (LEGEND_TAB_4.equals(tabId))
            {
                LegendFragment fragment = new LegendFragment(tabId);
                fm.beginTransaction().replace(placeHolder, fragment, tabId).commit();
            }
            else if (LEGEND_TAB_5.equals(tabId))
            {
                LegendFragment fragment = new LegendFragment(tabId);
                fm.beginTransaction().replace(placeHolder, fragment, tabId).commit();
            }
        }
    }
}
