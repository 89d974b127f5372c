/*
 * Drives MainActivity through AppHost under Robolectric. The tests check that settings load with
 * their defaults, are written to the preferences file when the tab changes or the activity is
 * destroyed, and are read back by a new activity. They also check that the Legend sub-tabs and the
 * Soil type list show their images, rows and selection, and that fragments shown before a
 * re-creation come back with their state. Each test starts its own activity with AppHost.start and
 * advances queued work with AppHost.run or runUntil. Results are read from views, from the
 * activity's getters, or from the file that prefs opens.
 */
package us.evmevia.mpd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import com.dsi.ant.channel.AntRadioStandIn;

import us.evmevia.mpd.OptionsFragment.SortOrder;

/**
 * The settings, the tabs' fragments when the system re-creates the activity, the Legend tab and
 * the Soil type tab.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1600dp")
public class SettingsAndTabsTest
{
    /**
     * Opens the preferences file directly, so a test can see what was actually persisted rather
     * than what the activity's getters hold in memory.
     */
    private static SharedPreferences prefs(Context context)
    {
        return context.getSharedPreferences("MpdSharedPrefs", Context.MODE_PRIVATE);
    }

    @Test
    public void settingsLoadDefaultsAreSavedOnTabChangeAndDestroyAndComeBack()
    {
        ActivityController<MainActivity> controller = AppHost.start();
        MainActivity activity = controller.get();
        AppHost.run(1000); // the service connects to the ANT radio before the activity goes
        assertEquals("mpd", ((TabHost) activity.findViewById(R.id.tabHost)).getCurrentTabTag());
        // With no saved preferences, the defaults are 30 readings at a 10 second interval, which
        // the Soil type test below shows as the highlighted row.
        assertEquals(30, activity.getNumReadingsThreshold());
        assertEquals(10, activity.getReadingInterval());
        assertEquals(MainActivity.DEFAULT_URL, activity.getUrl());
        assertEquals("", activity.getUsername());
        assertTrue(activity.isPasswordAlwaysRequired());
        assertEquals(SortOrder.DATE_AND_TIME_ASCENDING, activity.getSortOrder1());
        assertEquals(SortOrder.NO_SELECTION, activity.getSortOrder2());
        assertEquals(MpdInfiltrometer.CylinderType.THREE_LITER, activity.getCylinderType());

        activity.setUrl("http://other.example/up");
        activity.setPasswordAlwaysRequired(false);
        activity.setPassword("secret");
        activity.setSortOrder1(SortOrder.TEST_NAME);
        activity.setSortOrder2(SortOrder.MPD_NUMBER);
        // Setters alone write nothing: the URL is still absent from the file until a save point is
        // reached.
        assertNull(prefs(activity).getString("url", null));
        // A tab change is a save point, so after it the URL set above is in the file.
        AppHost.showTab(activity, "legend");
        assertEquals("http://other.example/up", prefs(activity).getString("url", null));

        // The user name changes after the last tab switch, so it can only reach the file through
        // the save on destroy.
        activity.setUsername("alice");
        controller.pause().stop().destroy();
        // Lets the work posted during teardown finish before the file is read.
        AppHost.run(200);
        assertEquals("alice", prefs(activity).getString("username", null));

        // A second activity started in the same application context must load every value changed
        // above, including the password and the cleared password-required flag.
        MainActivity next = AppHost.start().get();
        assertEquals("http://other.example/up", next.getUrl());
        assertEquals("alice", next.getUsername());
        assertEquals("secret", next.getPassword());
        assertFalse(next.isPasswordAlwaysRequired());
        assertEquals(SortOrder.TEST_NAME, next.getSortOrder1());
        assertEquals(SortOrder.MPD_NUMBER, next.getSortOrder2());
    }

    @Test
    public void legendSubTabsShowTheirImages()
    {
        MainActivity activity = AppHost.start().get();
        AppHost.showTab(activity, "legend");
        TabHost legend = (TabHost) activity.findViewById(R.id.legendTabHost);
        // The two arrays are parallel. Entry i is the container and the expected main image for
        // sub-tab tag legend_tab_(i+1); for example, i = 3 gives legend_tab4 with legend_4_1.
        int[] containers = { R.id.legend_tab1, R.id.legend_tab2, R.id.legend_tab3, R.id.legend_tab4, R.id.legend_tab5 };
        int[] images = { R.drawable.legend_1, R.drawable.legend_2, R.drawable.legend_3, R.drawable.legend_4_1, R.drawable.legend_5 };
        for (int i = 0; i < 5; i++)
        {
            legend.setCurrentTabByTag("legend_tab_" + (i + 1));
            // Gives the tab change time to put the sub-tab's view in place before it is looked up.
            AppHost.run(100);
            View tab = activity.findViewById(containers[i]);
            assertEquals(images[i], drawableOf(tab, R.id.imageScrollingGuide));
        }
        // The fourth sub-tab also has a second image view, which is checked after the loop.
        assertEquals(R.drawable.legend_4_2, drawableOf(activity.findViewById(R.id.legend_tab4), R.id.imageScrollingGuide2));
    }

    private static int drawableOf(View view, int id)
    {
        // Compares resource ids, taken from Robolectric's drawable shadow, instead of comparing
        // bitmaps.
        return shadowOf(((ImageView) view.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static boolean highlighted(ListView list, int position)
    {
        // The row counts as highlighted when its first column's ColorDrawable has exactly the
        // soiltype_selected color. The position is a child index, so it matches the list position
        // only while the list is not scrolled.
        int color = list.getResources().getColor(R.color.soiltype_selected, null);
        return ((ColorDrawable) list.getChildAt(position).findViewById(R.id.soilTypeItemCol1).getBackground()).getColor() == color;
    }

    @Test
    public void soilTypeRowSetsReadingsAndIntervalSavedAndHighlighted()
    {
        MainActivity activity = AppHost.start().get();
        AppHost.showTab(activity, "soiltype");
        AppHost.run(200);
        View tab = activity.findViewById(R.id.app_tab4);
        String text = AppHost.texts(tab);
        // Each row's cell texts are joined by newlines, as AppHost.texts returns them, and are
        // listed in the order they must appear.
        String[] rows = { "Sand &\nGravel\nNew pond\nbefore\nlandscaping\n5\nsecond\ninterval\n20\nReadings\n100\nSeconds\n",
            "Sandy\nLoam\nNew pond\nafter landscaping\nand plants\n10\nsecond\ninterval\n30\nReadings\n5\nMinutes\n",
            "Sandy\nLoam\nSilt\nYoung\npond\n30\nsecond\ninterval\n60\nReadings\n30\nMinutes\n",
            "Silt\nLoam\nMiddle aged\npond\n60\nsecond\ninterval\n60\nReadings\n60\nMinutes\n",
            "Silt\nClay\nLoam\nOld\npond\n3\nminute\ninterval\n80\nReadings\n4\nHours\n",
            "Clay\nOld or\nunmaintained\npond\n3\nminute\ninterval\n160\nReadings\n8\nHours\n" };
        int at = 0;
        for (String row : rows)
        {
            // Each search starts where the previous row was found, so rows found out of this order
            // fail the check.
            at = text.indexOf(row, at);
            assertTrue(row + " in\n" + text, at >= 0);
        }

        ListView list = (ListView) tab.findViewById(android.R.id.list);
        // List positions run one ahead of the rows above. Position 2 is the second row (10 second
        // interval, 30 readings), matching the defaults, and position 6 is the Clay row.
        assertTrue(highlighted(list, 2));
        // Clicking the Clay row sets 160 readings and a 3 minute interval, which is stored as 180
        // seconds.
        list.performItemClick(list.getChildAt(6), 6, list.getItemIdAtPosition(6));
        AppHost.run(100);
        assertEquals(160, activity.getNumReadingsThreshold());
        assertEquals(180, activity.getReadingInterval());
        assertTrue(highlighted(list, 6));
        assertFalse(highlighted(list, 2));
        // Leaving the tab saves the new values, which the two reads below confirm.
        AppHost.showTab(activity, "mpd");
        assertEquals(160, prefs(activity).getInt("numReadings", 0));
        assertEquals(180, prefs(activity).getInt("readingInterval", 0));
    }

    /** Rotation or process restore: the framework re-creates every fragment shown so far. */
    @Test
    public void recreatedActivityBringsBackTheTabsFragments()
    {
        ActivityController<MainActivity> controller = AppHost.start();
        MainActivity activity = controller.get();
        AntRadioStandIn.setTimeScale(5);
        // Puts device 1001 in range, so the MPD tab's device list later gets rows to open a start
        // dialog from.
        AntRadioStandIn.putInRange(1001, 3.9);
        // Stores one test for MPD 7 named north, which the Files tab lists and opens below.
        new MpdFileManager(activity).addTest(7, AppHost.deviceFile(961070400, "north", 2), (short) 34, (short) 12, (byte) 2);
        // Visiting every tab creates its fragment, so the re-creation has each of them to bring
        // back.
        for (String tag : new String[] { "legend", "soiltype", "options", "files" })
        {
            AppHost.showTab(activity, tag);
        }
        // After this run, the first file's detail view is opened by tapping its status area; the
        // re-created activity must still show that view.
        AppHost.run(200);
        ((ListView) activity.findViewById(R.id.files_tab1).findViewById(android.R.id.list)).getChildAt(0)
                .findViewById(R.id.fileStatusLayout).performClick();
        AppHost.run(200);

        // Re-creates the activity as a rotation does, handing the saved state to the new instance.
        controller.recreate();
        activity = controller.get();
        AppHost.run(1000);
        AppHost.showTab(activity, "files"); // the TabHost keeps no current tab: the app comes back on MPD
        assertTrue(AppHost.texts(activity.findViewById(R.id.app_tab2)).contains("Name: north\n"));
        // Back from the restored detail view must return to the list, which still shows the test's
        // row.
        activity.findViewById(R.id.fileViewBackButton).performClick();
        AppHost.run(200);
        assertTrue(AppHost.texts(activity.findViewById(R.id.app_tab2)).contains("MPD 7\nnorth\n"));
        AppHost.showTab(activity, "legend");
        ((TabHost) activity.findViewById(R.id.legendTabHost)).setCurrentTabByTag("legend_tab_4");
        AppHost.run(100);
        assertEquals(R.drawable.legend_4_2, drawableOf(activity.findViewById(R.id.legend_tab4), R.id.imageScrollingGuide2));
        AppHost.showTab(activity, "soiltype");
        // The soil type selection at position 2 is restored as well.
        assertTrue(highlighted((ListView) activity.findViewById(R.id.app_tab4).findViewById(android.R.id.list), 2));

        // A start dialog shown at the time lost its device with the old list: it is closed.
        AppHost.showTab(activity, "mpd");
        ListView devices = (ListView) activity.findViewById(R.id.app_tab1).findViewById(android.R.id.list);
        // Waits, with a limit of 10000, for two device rows, then taps position 1 to open the
        // start dialog.
        AppHost.runUntil("device row", 10000, () -> devices.getCount() == 2);
        shadowOf(devices).performItemClick(1);
        AppHost.run(100);
        controller.recreate();
        activity = controller.get();
        AppHost.run(100);
        // The latest dialog is still the one opened before the re-creation, so this asserts that
        // it was closed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        ListView restored = (ListView) activity.findViewById(R.id.app_tab1).findViewById(android.R.id.list);
        // The new device list must find the device again by itself.
        AppHost.runUntil("device row again", 10000, () -> restored.getCount() == 2);
    }
}
