package us.evmevia.mpd;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets the framework's own TabHost run (robolectric.properties names it): Robolectric's TabHost
 * shadow keeps the indicators out of the view tree and calls the tab change listener for a tab
 * that is already current, which the real TabHost does not.
 */
@Implements(TabHost.class)
public class FrameworkTabHost extends ShadowViewGroup
{
    @Implements(TabHost.TabSpec.class)
    public static class FrameworkTabSpec
    {
    }
}
