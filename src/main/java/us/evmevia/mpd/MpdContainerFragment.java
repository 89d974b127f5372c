/*
 * Holds the MPD list in a container layout that has a blocker view over it. onAttach reads the
 * identifier from the arguments; onCreateView inflates the container, hides the blocker and adds
 * an MpdListFragment to the child fragment manager when the list frame is empty. blockListView and
 * unblockListView show and hide the blocker.
 */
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

public class MpdContainerFragment extends Fragment
{
    private static final String TAG = MpdContainerFragment.class.getName();

    private static final String ARG_IDENTIFIER = "identifier";

    private Activity mRoot;

    private MpdListFragment mListFragment;

    private String mFragmentIdentifier;

    /**
     * The framework re-creates the fragment with this constructor; onAttach reads the identifier
     * back from the arguments.
     */
    public MpdContainerFragment()
    {
        super();
    }

    public MpdContainerFragment(String thisFragmentIdentifier)
    {
        super();
        Log.d(TAG, "Constructor: " + thisFragmentIdentifier);
        Bundle args = new Bundle();
        args.putString(ARG_IDENTIFIER, thisFragmentIdentifier);
        setArguments(args);
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        mRoot = activity;
        // Read in onAttach, so the identifier is set before onCreateView uses it for logging and
        // for the list fragment.
        mFragmentIdentifier = getArguments().getString(ARG_IDENTIFIER);
        Log.d(TAG, mFragmentIdentifier + " onAttach: attached to " + activity.getLocalClassName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.d(TAG, mFragmentIdentifier + " onCreateView...");
        /* Create the container view that holds the list fragment and the list view blocker. */
        View view = inflater.inflate(R.layout.mpd_content_container, container, false);

        RelativeLayout blocker = (RelativeLayout) view.findViewById(R.id.listViewBlocker);
        // The blocker starts hidden in each new view.
        blocker.setVisibility(View.GONE);

        FragmentManager fm = getChildFragmentManager();

        /* Create and add the list fragment, unless the child fragment manager still holds it (a
         * view made again) or brought it back (the fragment re-created). */
        if (fm.findFragmentById(R.id.frameContainer) == null)
        {
            // setParentFragment hands the list this container before the list is added.
            mListFragment = new MpdListFragment(mFragmentIdentifier);
            mListFragment.setParentFragment(this);
            fm.beginTransaction().add(R.id.frameContainer, mListFragment).commit();
        }

        Log.d(TAG, mFragmentIdentifier + " ...onCreateView");
        return view;
    }

    public void blockListView()
    {
        // Posting through runOnUiThread lets callers on other threads change the view; the blocker
        // is looked up in the activity's hierarchy when the task runs, so the current view is
        // used.
        mRoot.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                RelativeLayout blocker = (RelativeLayout) mRoot.findViewById(R.id.listViewBlocker);
                blocker.setVisibility(View.VISIBLE);
            }
        });
    }

    public void unblockListView()
    {
        // Mirror of blockListView: hides the blocker on the UI thread.
        mRoot.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                RelativeLayout blocker = (RelativeLayout) mRoot.findViewById(R.id.listViewBlocker);
                blocker.setVisibility(View.GONE);
            }
        });
    }
}
