/*
 * Shows six soil types in a list, each with a default number of readings and an interval between
 * them, and lets the user pick one to set those two values on the host MainActivity. onAttach
 * keeps the activity and the identifier. onActivityCreated then reads the current pair from the
 * activity, builds one row item per index of the parallel arrays, and adds a header row above
 * them. The adapter draws each row with formatted counts and durations and highlights the row
 * whose pair matches the current one. A click updates the pair, redraws the list and writes the
 * pair back to the activity.
 */
package us.evmevia.mpd;

import android.app.Activity;
import android.app.ListFragment;
import android.content.Context;
import android.graphics.Color;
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

public class SoilTypeListFragment extends ListFragment {
    /**
     * Log tag for every message from this fragment.
     */
    private static final String TAG = SoilTypeListFragment.class.getName();
    /**
     * Bundle key under which the tag constructor stores the identifier and onAttach reads it back.
     */
    private static final String ARG_IDENTIFIER = "identifier";

    // Data Members
    private MainActivity mRoot;
    /**
     * Set in onActivityCreated from the host activity; getView inflates rows with it, so rows
     * cannot be drawn before that call.
     */
    private LayoutInflater mInflater;
    /**
     * Only used to prefix log messages.
     */
    private String mFragmentIdentifier;

    // Descriptions of the pond types corresponding to each soil type
    private String[] mPondDescriptions = {
            "New pond\nbefore\nlandscaping",
            "New pond\nafter landscaping\nand plants",
            "Young\npond",
            "Middle aged\npond",
            "Old\npond",
            "Old or\nunmaintained\npond"
    };

    // Soil type descriptions, 0->5 top is sandy to bottom is clayey
    private String[] mSoilTypeDescriptions = {
            "Sand &\nGravel",
            "Sandy\nLoam",
            "Sandy\nLoam\nSilt",
            "Silt\nLoam",
            "Silt\nClay\nLoam",
            "Clay"
    };

    // Current settings - reading interval and number of readings 
    // as determined by user selection and/or defaults
    private int mCurrentNumReadingsThreshold;
    /**
     * Together these two values pick the highlighted row: a row is highlighted only when both
     * match it, so a pair that fits no default leaves every row plain.
     */
    private int mCurrentReadingInterval;

    // Soil type default settings -  number of samples to collect and the 
    // interval between samples, each set corresponds to the descriptions above
    private int[] mSoilTypeNumReadings =       { 20,  30,  60,  60, 80, 160 };
    /**
     * Parallel arrays: index i in every array describes the same soil type, and intervals are in
     * seconds, so index 5 means 160 readings, 180 seconds apart. The build loop runs over
     * mSoilTypeDescriptions.length, so every other array must be at least that long.
     */
    private int[] mSoilTypeReadingInterval =   {  5,  10,  30,  60, 180, 180 };

    // IDs for the resource images for each soil type, the order corresponds to the descriptions
    private int[] mSoilTypeDrawableIds = {
            R.drawable.soil_01_sand_gravel,
            R.drawable.soil_02_sandy_loam,
            R.drawable.soil_03_sandy_loam_silt,
            R.drawable.soil_04_silt_loam,
            R.drawable.soil_05_silt_clay_loam,
            R.drawable.soil_06_clay
    };

    // List of descriptions for display
    private ArrayList<SoilTypeListItem> mSoilTypes;

    // ListView adapter for the above data
    private SoilTypeArrayAdapter mSoilTypeAdapter;

    // Inner class for the data description represented in the list view
    public class SoilTypeListItem {
        /**
         * Public fields are read directly by the adapter and the click handler.
         */
        public String mDescriptor;
        public String mPondDescriptor;
        public int mNumReadings;
        public int mReadingInterval;
        public int mDrawableId;

        /**
         * Copies the values unchanged; no range checks are made.
         */
        public SoilTypeListItem(
                String descriptor,
                String pondDescriptor,
                int numReadings,
                int readingInterval,
                int drawableId
        ) {
            mDescriptor = descriptor;
            mPondDescriptor = pondDescriptor;
            mNumReadings = numReadings;
            mReadingInterval = readingInterval;
            mDrawableId = drawableId;
        }
    }

    // Inner class for the Array Adapter for the above data
    private class SoilTypeArrayAdapter extends ArrayAdapter<SoilTypeListItem>{
        /**
         * The layout and text view ids go to ArrayAdapter, but getView below does its own
         * inflation and binding of every field.
         */
        public SoilTypeArrayAdapter(Context context, ArrayList<SoilTypeListItem> objects) {
            super(
                context,
                R.layout.soiltype_list_item,
                R.id.soilDescriptionText,
                objects
            );
        }

        /**
         * Position is an index into the soil types only, without the header; onListItemClick
         * subtracts one before calling.
         */
        public SoilTypeListItem getSoilType(int position) {
            return mSoilTypes.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled convertView still shows the previous row's text and colours, so every
            // field and background below is set on each call.
            View rowView = convertView;
            SoilTypeListItem soilType = getItem(position);
            if(rowView == null) {
                // Inflate new widget
                rowView = mInflater.inflate(R.layout.soiltype_list_item, parent, false);
            }

            // The image comes from the item's drawable id, loaded with no theme.
            ImageView soilImageView = (ImageView) rowView.findViewById(R.id.imageSoil);
            soilImageView.setImageDrawable(
                getResources().getDrawable(soilType.mDrawableId, null)
            );
            
            TextView descriptionText = (TextView) rowView.findViewById(R.id.soilDescriptionText);
            TextView pondDescriptionText = (TextView) rowView.findViewById(R.id.pondDescriptionText);
            TextView numReadingsText = (TextView) rowView.findViewById(R.id.soilNumReadingsText);
            TextView readingIntervalText = (TextView) rowView.findViewById(R.id.soilReadingIntervalText);
            TextView totalTimeText = (TextView) rowView.findViewById(R.id.soilTotalTimeText);

            descriptionText.setText(soilType.mDescriptor);
            pondDescriptionText.setText(soilType.mPondDescriptor);
            // The numeric fields go through the formatters below, which put each value and its
            // unit on separate lines.
            numReadingsText.setText(createNumReadingsText(soilType.mNumReadings));
            readingIntervalText.setText(createTimeIntervalText(soilType.mReadingInterval));
            totalTimeText.setText(createTotalTimeText(soilType.mNumReadings, soilType.mReadingInterval));

            // Highlight any row that matches our current selection
            LinearLayout col1Layout = (LinearLayout) rowView.findViewById(R.id.soilTypeItemCol1);
            LinearLayout col2Layout = (LinearLayout) rowView.findViewById(R.id.soilTypeItemCol2);
            LinearLayout col3Layout = (LinearLayout) rowView.findViewById(R.id.soilTypeItemCol3);
            LinearLayout col4Layout = (LinearLayout) rowView.findViewById(R.id.soilTypeItemCol4);
            LinearLayout col5Layout = (LinearLayout) rowView.findViewById(R.id.soilTypeItemCol5);
            LinearLayout col6Layout = (LinearLayout) rowView.findViewById(R.id.soilTypeItemCol6);
            // Both the count and the interval must match; for example 60 readings at 60 seconds
            // highlights Silt Loam but not Sandy Loam Silt, which also has 60 readings.
            if (
                    soilType.mNumReadings == mCurrentNumReadingsThreshold &&
                    soilType.mReadingInterval == mCurrentReadingInterval
            ) {
                col1Layout.setBackgroundColor(getResources().getColor(R.color.soiltype_selected));
                col2Layout.setBackgroundColor(getResources().getColor(R.color.soiltype_selected));
                col3Layout.setBackgroundColor(getResources().getColor(R.color.soiltype_selected));
                col4Layout.setBackgroundColor(getResources().getColor(R.color.soiltype_selected));
                col5Layout.setBackgroundColor(getResources().getColor(R.color.soiltype_selected));
                col6Layout.setBackgroundColor(getResources().getColor(R.color.soiltype_selected));
                
            } else {
                // The else branch resets all six columns to white, so a recycled row that was
                // highlighted does not keep the colour.
                col1Layout.setBackgroundColor(Color.parseColor("white"));
                col2Layout.setBackgroundColor(Color.parseColor("white"));
                col3Layout.setBackgroundColor(Color.parseColor("white"));
                col4Layout.setBackgroundColor(Color.parseColor("white"));
                col5Layout.setBackgroundColor(Color.parseColor("white"));
                col6Layout.setBackgroundColor(Color.parseColor("white"));
            }

            return rowView;
        }


        /**
         * For example 20 gives "20" and "Readings" on two lines.
         */
        private String createNumReadingsText(int numReadings) {
            StringBuilder sb = new StringBuilder(16);
            sb.append(Integer.toString(numReadings));
            sb.append('\n');
            sb.append("Readings");

            return sb.toString();
        }

        /**
         * Intervals up to 60 inclusive stay in seconds, so 60 gives "60 second interval"; larger
         * ones switch to minutes, so 180 gives "3 minute interval".
         */
        private String createTimeIntervalText(int readingInterval) {
            StringBuilder sb = new StringBuilder(16);

            // measure the interval between readings in seconds
            // (this is the simple case)
            if (readingInterval <= 60) {
                sb.append(Integer.toString(readingInterval));
                sb.append('\n');
                sb.append("second");
                sb.append('\n');
                sb.append("interval");

            // measure the interval between readings in minutes
            } else {
                // Dividing by 60.0 keeps the fraction, so 90 seconds would print as 1.5, while
                // whole minutes print without a decimal point.
                double readingIntervalMinutes = readingInterval / 60.0;
                int iPart = (int) readingIntervalMinutes;
                double fPart = readingIntervalMinutes - iPart;
                if( 0.0 == fPart ) {
                    sb.append(Integer.toString(iPart));
                } else {
                    sb.append(Double.toString(readingIntervalMinutes));
                }
                sb.append('\n');
                sb.append("minute");
                sb.append('\n');
                sb.append("interval");
            }

            return sb.toString();
        }

        private String createTotalTimeText(int numReadings, int readingInterval) {
            StringBuilder sb = new StringBuilder(16);

            // Total run time is the count times the interval in seconds. With the defaults:
            // 20×5=100 stays "100 Seconds"; 30×10=300 is "5 Minutes"; 60×60=3600 is exactly 60.0
            // and still "60 Minutes"; 80×180=14400 is "4 Hours"; 160×180=28800 is "8 Hours".
            int totalSeconds = numReadings * readingInterval;

            // Seconds
            if (totalSeconds <= 100) {
                sb.append(Integer.toString(totalSeconds) );
                sb.append('\n');
                sb.append("Seconds");
         
            } else {
                double totalMinutes = totalSeconds / 60.0;
                // Minutes
                if (totalMinutes <= 60.0) {
                    int iPart = (int) totalMinutes;
                    double fPart = totalMinutes - iPart;
                    if ( 0.0 == fPart ) {
                        sb.append(Integer.toString(iPart));
                    } else {
                        sb.append(Double.toString(totalMinutes));
                    }
                    sb.append('\n');
                    sb.append("Minutes");

                // Hours
                } else {
                    // Whole hours drop the decimal point; otherwise Double.toString prints the
                    // full fraction, for example 1.5.
                    double totalHours = totalMinutes / 60.0;
                    int iPart = (int) totalHours;
                    double fPart = totalHours - iPart;
                    if (  0.0 == fPart ) {
                        sb.append(Integer.toString(iPart));
                    } else {
                        sb.append(Double.toString(totalHours));
                    }
                    sb.append('\n');
                    sb.append("Hours");
                }

            }

            return sb.toString();

        }

    }
    // end of Inner class


    // The framework re-creates the fragment with this constructor; onAttach reads the tag back
    // from the arguments.
    public SoilTypeListFragment() {
    }

    // Constructor
    public SoilTypeListFragment(String tag) {
        // The tag is kept in the arguments Bundle, not in a field, so it survives when the
        // framework recreates the fragment through the no-argument constructor.
        Log.d(TAG, "Constructor: " + tag);

        Bundle args = new Bundle();
        args.putString(ARG_IDENTIFIER, tag);
        setArguments(args);
    }

    //
    // Lifecycle Overrides
    //

    // Attach to parent activity
    @Override
    public void onAttach(Activity activity) {
        // The host must be MainActivity, because the activity is cast to it and later asked for
        // and given the readings settings.
        super.onAttach(activity);

        // get reference to the root activity
        mRoot = (MainActivity) activity;
        // Reads back the identifier the tag constructor stored.
        mFragmentIdentifier = getArguments().getString(ARG_IDENTIFIER);
        
        Log.d(TAG, mFragmentIdentifier + " onAttach: attached to " + activity.getLocalClassName());
    }

    // Initialize
    @Override 
    public void onActivityCreated(Bundle savedInstanceState) {
        // Setup runs here, after the activity exists, because it needs mRoot's settings and
        // inflater.
        super.onActivityCreated(savedInstanceState);
        Log.d(TAG, mFragmentIdentifier + " onActivityCreated");

        // Setup
        mCurrentNumReadingsThreshold = mRoot.getNumReadingsThreshold();
        // The current pair is read before the rows are built, so the first draw already highlights
        // the stored choice.
        mCurrentReadingInterval = mRoot.getReadingInterval();
        mInflater = mRoot.getLayoutInflater();
        
        // Create the data source and set it to the list adapter
        mSoilTypes = new ArrayList<SoilTypeListItem>();
        // The adapter wraps the empty list and is installed first; the items are then added
        // through the adapter.
        mSoilTypeAdapter = new SoilTypeArrayAdapter(mRoot, mSoilTypes);
        setListAdapter(mSoilTypeAdapter);
        // Builds one item per index of the parallel arrays, in order from sandy to clayey.
        for( int index = 0; index < mSoilTypeDescriptions.length; ++index ) {
            mSoilTypeAdapter.add(
                new SoilTypeListItem(
                    mSoilTypeDescriptions[index],
                    mPondDescriptions[index],
                    mSoilTypeNumReadings[index], 
                    mSoilTypeReadingInterval[index],
                    mSoilTypeDrawableIds[index]
                )
            );
        }

        // The header view takes list position 0 and shifts every soil row down by one, which
        // onListItemClick undoes.
        ListView thisListView = getListView();
        thisListView.setBackground(getResources().getDrawable(R.drawable.background, null));
        View listHeader = mInflater.inflate(R.layout.soiltype_header, thisListView, false);
        thisListView.addHeaderView(listHeader);
        // A null divider together with zero height removes the lines between rows.
        thisListView.setDivider(null);
        thisListView.setDividerHeight(0);
    }

    /**
     * Clicks on the header are ignored; for a soil row the click changes the selection and saves
     * it to the host activity.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {        
        // Position 0 is the header view, not a soil type
        if (position < 1) {
            return;
        }
        // For example, position 3 maps to index 2, Sandy Loam Silt, which sets 60 readings at a 30
        // second interval.
        SoilTypeListItem soilType = mSoilTypeAdapter.getSoilType( position - 1 );
        mCurrentNumReadingsThreshold = soilType.mNumReadings;
        mCurrentReadingInterval = soilType.mReadingInterval;
        // Redraws all visible rows, so getView moves the highlight to the new match.
        mSoilTypeAdapter.notifyDataSetChanged();

        // Sends the chosen pair to MainActivity, which keeps it and returns it the next time
        // onActivityCreated runs.
        mRoot.setNumReadingsThreshold(mCurrentNumReadingsThreshold);
        mRoot.setReadingInterval(mCurrentReadingInterval);

        Log.d(TAG, "onListItemClick");
        // The interval is logged in seconds, the same unit the arrays use.
        Log.d(TAG, "  Current threshold set to " + Integer.toString( mCurrentNumReadingsThreshold) + " readings.");
        Log.d(TAG, "  Current reading interval set to " + Integer.toString( mCurrentReadingInterval) + " seconds.");
    }

}
