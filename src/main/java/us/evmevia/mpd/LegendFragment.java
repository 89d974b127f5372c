/*
 * Shows one legend page whose layout and images are chosen by an identifier string given at
 * construction. The identifier is kept in the fragment's arguments so it survives re-creation.
 * onAttach reads it back, and onCreateView then picks the layout and drawables from it.
 */
package us.evmevia.mpd;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class LegendFragment extends Fragment {
	// Fields

	private static final String TAG = LegendFragment.class.getName();
	private static final String ARG_IDENTIFIER = "identifier";

	// Private members:
	private Activity    mRoot;
	private String      mFragmentIdentifier;

	// The framework re-creates the fragment with this constructor; onAttach reads the identifier
	// back from the arguments.
	public LegendFragment() {
	}

	/**
	 * The identifier goes into the arguments bundle rather than a field, so a copy built by the
	 * no-argument constructor still finds it in onAttach.
	 */
	public LegendFragment(String fragmentIdentifier) {
		Log.d(TAG, "Constructor: " + fragmentIdentifier);
		Bundle args = new Bundle();
		args.putString(ARG_IDENTIFIER, fragmentIdentifier);
		setArguments(args);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mRoot = activity;
		// Precondition: arguments must already be set, as the String constructor does.
		mFragmentIdentifier = getArguments().getString(ARG_IDENTIFIER);
		Log.d(TAG, "onAttach: attached to " + activity.getLocalClassName());
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(TAG, mFragmentIdentifier + " onCreateView...");

		View rootView;
		// Only "legend_tab_4" inflates legend_frame2, which holds the second image view used
		// below; every other identifier uses legend_frame.
		if ("legend_tab_4".equals(mFragmentIdentifier)) {
			rootView = inflater.inflate(R.layout.legend_frame2, container, false);
		} else {
			rootView = inflater.inflate(R.layout.legend_frame, container, false);
		}

		ImageView image = (ImageView) rootView.findViewById(R.id.imageScrollingGuide);
		// An identifier matching none of these branches leaves the image as the layout defines it.
		if ("legend_tab_1".equals(mFragmentIdentifier)) {
			image.setImageDrawable(mRoot.getDrawable(R.drawable.legend_1));
		} else if ("legend_tab_2".equals(mFragmentIdentifier)) {
			image.setImageDrawable(mRoot.getDrawable(R.drawable.legend_2));
		} else if ("legend_tab_3".equals(mFragmentIdentifier)) {
			image.setImageDrawable(mRoot.getDrawable(R.drawable.legend_3));
		} else if ("legend_tab_4".equals(mFragmentIdentifier)) {
			// Looked up only here, since only legend_frame2 is inflated for this identifier.
			ImageView image2 = (ImageView) rootView.findViewById(R.id.imageScrollingGuide2);
			image.setImageDrawable(mRoot.getDrawable(R.drawable.legend_4_1));
			image2.setImageDrawable(mRoot.getDrawable(R.drawable.legend_4_2));
		} else if ("legend_tab_5".equals(mFragmentIdentifier)) {
			image.setImageDrawable(mRoot.getDrawable(R.drawable.legend_5));
		}

		Log.d(TAG, mFragmentIdentifier + " ...onCreateView");
		return rootView;
	}
}
