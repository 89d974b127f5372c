/*
 * Drives the Files tab of a freshly started MainActivity. Each test stores device files through
 * MpdFileManager.addTest, shows the tab, lets AppHost run the main looper so the lists load, and
 * then reads the visible texts and the checkbox drawables. Rows are found by child index in each
 * sub-tab's ListView, so the stored tests and the chosen sort orders decide what each index means.
 * Every click is followed by a short run, so posted UI work is applied before the next assertion.
 * The last two tests check deletion against the database file itself, and the ORDER BY text built
 * from the activity's sort settings.
 */
package us.evmevia.mpd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import us.evmevia.mpd.OptionsFragment.SortOrder;

/** The Files tab on tests stored through the app's own MpdFileManager. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1600dp")
public class FilesTabTest
{
    /** 2020-06-15 12:00 UTC in ANT seconds (since 1989-12-31); one day more per test. */
    private static final int DAY1 = 961156800;

    private MainActivity activity;

    @Before
    public void setUp()
    {
        activity = AppHost.start().get();
    }

    /**
     * Stores one test and returns its id, failing at once unless the result is SUCCESS. day shifts
     * the device time by whole days of 86400 s, so day 2 gives DAY1 + 172800, and each later call
     * stores a newer test. The final moisture 34, firmware 12 and hardware 2 passed here are what
     * the raw-file view shows later.
     */
    private MpdTestDataDBHelper.TestID store(int mpdId, int day, String name, int readings)
    {
        MpdTestDataDBHelper.DatabaseOperationResult r = new MpdFileManager(activity)
                .addTest(mpdId, AppHost.deviceFile(DAY1 + day * 86400, name, readings), (short) 34, (short) 12, (byte) 2);
        assertEquals(MpdTestDataDBHelper.DatabaseOperationResultCode.SUCCESS, r.mResultCode);
        return r.mTestID;
    }

    private View row(int position)
    {
        // getChildAt counts laid-out children, so the index equals the list position only while
        // the first row is at the top.
        return ((ListView) activity.findViewById(R.id.files_tab1).findViewById(android.R.id.list)).getChildAt(position);
    }

    private static void click(View view, int id)
    {
        view.findViewById(id).performClick();
        // 100 ms lets the work the click posts on the main looper run before the caller looks at
        // the views.
        AppHost.run(100);
    }

    private int drawableOf(View view, int id)
    {
        // Compares by the resource id that Robolectric's shadow records for the shown drawable, so
        // each assertion names which checkbox image is current.
        return shadowOf(((ImageView) view.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void listsBothSubTabsInSortOrderAndSelects()
    {
        // Four tests in all: three stay not uploaded, and the fourth, MPD 5, is marked uploaded,
        // so it shows only in the second sub-tab.
        store(7, 0, "north", 2);
        store(3, 1, "south", 2);
        store(3, 2, "east", 2);
        new MpdFileManager(activity).markFilesAsUploaded(new MpdTestDataDBHelper.TestID[] { store(5, 3, "west", 2) });
        // By MPD number and then by name, the two MPD 3 tests order as east before south, and both
        // come ahead of MPD 7.
        activity.setSortOrder1(SortOrder.MPD_NUMBER);
        activity.setSortOrder2(SortOrder.TEST_NAME);
        AppHost.showTab(activity, "files");
        AppHost.run(200);

        View tab1 = activity.findViewById(R.id.files_tab1);
        // The header texts come first, then each row's date, MPD number and name.
        assertEquals("Tests not yet uploaded\nDelete\nUpload\n"
                + "06/17/2020\nMPD 3\neast\n06/16/2020\nMPD 3\nsouth\n06/15/2020\nMPD 7\nnorth\n", AppHost.texts(tab1));
        TabHost files = (TabHost) activity.findViewById(R.id.filesTabHost);
        files.setCurrentTabByTag(FilesTabHostFragment.TAB_UPLOADED);
        AppHost.run(200);
        assertEquals("Uploaded tests\nDelete\nUpload\n06/18/2020\nMPD 5\nwest\n",
                AppHost.texts(activity.findViewById(R.id.files_tab2)));
        files.setCurrentTabByTag(FilesTabHostFragment.TAB_NOT_UPLOADED);
        AppHost.run(200);

        // Each row's box selects it; the toggle-all box follows, and clears or selects all.
        click(row(0), R.id.fileCboxLayout);
        // Selecting one of three rows leaves the toggle-all box unchecked; it turns checked only
        // once all three rows are selected.
        assertEquals(R.drawable.file_checkbox_selected, drawableOf(row(0), R.id.imageFileCheckbox));
        assertEquals(R.drawable.file_checkbox_not_selected, drawableOf(row(1), R.id.imageFileCheckbox));
        assertEquals(R.drawable.files_toggle_unchecked, drawableOf(tab1, R.id.fileToggleAllCboxImage));
        click(row(1), R.id.fileCboxLayout);
        click(row(2), R.id.fileCboxLayout);
        assertEquals(R.drawable.files_toggle_checked, drawableOf(tab1, R.id.fileToggleAllCboxImage));
        // With every row selected the toggle clears them all, and a second click selects them all
        // again.
        click(tab1, R.id.toggleAllLayout);
        assertEquals(R.drawable.file_checkbox_not_selected, drawableOf(row(0), R.id.imageFileCheckbox));
        assertEquals(R.drawable.files_toggle_unchecked, drawableOf(tab1, R.id.fileToggleAllCboxImage));
        click(tab1, R.id.toggleAllLayout);
        assertEquals(R.drawable.file_checkbox_selected, drawableOf(row(2), R.id.imageFileCheckbox));
    }

    @Test
    public void rowTextOpensRawFileViewAndBackReturns()
    {
        // short has 3 readings and long has 101, one more than the view lists.
        store(7, 0, "short", 3);
        store(8, 1, "long", 101);
        AppHost.showTab(activity, "files");
        AppHost.run(200);

        // Row 1 is the long test here, as the shown name confirms; tapping its text area opens the
        // raw file view in the app_tab2 container.
        click(row(1), R.id.fileStatusLayout);
        View tab2 = activity.findViewById(R.id.app_tab2);
        String text = AppHost.texts(tab2);
        assertTrue(text, text.startsWith("long\n06/16/2020\nOnly the first 100 readings are shown.\nName: long\n"
                + "Date: 06/16/2020 "));
        // Cylinder type 3 and initial moisture 21 come from the device file, and final moisture 34
        // and versions 12 and 2 come from the addTest call. 101 readings 10 s apart give 1010 s,
        // shown as 0:16:50, and 1<<29 and -(1<<30) show as 45° and -90°.
        assertTrue(text, text.contains("MPD ID: 8\nFirmware version: 12\nHardware version: 2\nApp version: 1.0\n"
                + "Latitude: 45° 0' 0.0000\"\nLongitude: -90° 0' 0.0000\"\nCylinder type: 3 liter\n"
                + "Initial soil moisture: 21 %\nFinal soil moisture: 34 %\nNumber of readings: 101\nTotal time: 0:16:50\n"));
        // The first reading's raw values 150, 2345 and 10132 are shown divided by 100: 1.5 kPa,
        // 23.45 C and 101.32 kPa.
        assertTrue(text, text.contains("Elapsed time: 0:00:10\nTemperature: 23.45 C\nBarometric pressure: 101.32 kPa\n"
                + "Water pressure: 1.5 kPa\n"));
        // split with limit -1 keeps trailing empty parts, so the part count minus one is the
        // number of occurrences; only 100 of the 101 readings are listed.
        assertEquals(100, text.split("Elapsed time: ", -1).length - 1);

        // Back returns to the file list in the same container; the three-reading test then opens
        // with no cap notice and with all three readings.
        click(tab2, R.id.fileViewBackButton);
        assertTrue(AppHost.texts(tab2).contains("MPD 7\nshort\n"));
        click(row(0), R.id.fileStatusLayout);
        assertFalse(AppHost.texts(tab2).contains("Only the first 100"));
        assertEquals(3, AppHost.texts(tab2).split("Elapsed time: ", -1).length - 1);
    }

    @Test
    public void deleteConfirmsAndRemovesTestsWithReadings_noSelectionDialog()
    {
        // gone is kept so it can be deleted a second time at the end.
        MpdTestDataDBHelper.TestID gone = store(1, 0, "a", 4);
        store(2, 1, "b", 5);
        store(3, 2, "c", 6);
        AppHost.showTab(activity, "files");
        AppHost.run(200);
        View tab1 = activity.findViewById(R.id.files_tab1);

        // Both buttons check for a selection first and answer with the same alert when there is
        // none.
        for (int id : new int[] { R.id.deleteFilesButton, R.id.uploadFilesButton })
        {
            click(tab1, id);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("No tests are selected.", shadowOf(dialog).getMessage().toString());
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }

        // Rows 0 and 2 are the first and last of three, so MPD 2, the middle row, is the one kept.
        click(row(0), R.id.fileCboxLayout);
        click(row(2), R.id.fileCboxLayout);
        click(tab1, R.id.deleteFilesButton);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete tests", shadowOf(dialog).getTitle().toString());
        // Only the confirmation's positive button deletes.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.run(100);

        String text = AppHost.texts(tab1);
        assertTrue(text, text.contains("MPD 2\nb\n") && !text.contains("MPD 1\n") && !text.contains("MPD 3\n"));
        // The database file is read directly, and the counts show that the readings of deleted
        // tests go too: one test is left, with b's 5 readings.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(activity.getDatabasePath(MpdTestDataDBHelper.DATABASE_NAME).getPath(),
                null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(1, DatabaseUtils.queryNumEntries(db, MpdTestDataDBHelper.MPD_TESTS_TABLE_NAME));
        assertEquals(5, DatabaseUtils.queryNumEntries(db, MpdTestDataDBHelper.MPD_READINGS_TABLE_NAME));
        db.close();

        // A test already deleted is deleted again as nothing; the rest stays and the database is usable.
        new MpdFileManager(activity).deleteFiles(new MpdTestDataDBHelper.TestID[] { gone });
        assertEquals(1, new MpdFileManager(activity).getFileList(false).length);
    }

    /** Coming back to the Files tab, a test stored meanwhile takes its sorted place; selections stay. */
    @Test
    public void refreshPutsNewTestInSortedPlaceAndKeepsSelection()
    {
        // Newest first, so a test added later takes row 0.
        activity.setSortOrder1(SortOrder.DATE_AND_TIME_DESCENDING);
        store(1, 0, "a", 2);
        store(2, 1, "b", 2);
        AppHost.showTab(activity, "files");
        AppHost.run(200);
        // Row 0 is b, the newer of the two tests.
        click(row(0), R.id.fileCboxLayout);
        AppHost.showTab(activity, "mpd");
        // Stored while the Files tab is hidden, so only the switch back can bring it into the
        // list.
        store(3, 2, "c", 2);
        AppHost.showTab(activity, "files");
        AppHost.run(200);

        assertTrue(AppHost.texts(activity.findViewById(R.id.files_tab1))
                .endsWith("\nMPD 3\nc\n06/16/2020\nMPD 2\nb\n06/15/2020\nMPD 1\na\n"));
        // The selection follows test b, now at row 1, not the position b had; c at row 0 starts
        // unselected.
        assertEquals(R.drawable.file_checkbox_selected, drawableOf(row(1), R.id.imageFileCheckbox));
        assertEquals(R.drawable.file_checkbox_not_selected, drawableOf(row(0), R.id.imageFileCheckbox));
    }

    /** The first NO_SELECTION ends the ORDER BY chain; later orders join with ", ". */
    @Test
    public void orderByChainStopsAtFirstNoSelection()
    {
        // The helper reads the activity's sort orders each time getOrderByClause is called, so one
        // helper serves every setting below.
        MpdTestDataDBHelper db = new MpdTestDataDBHelper(activity);
        activity.setSortOrder1(SortOrder.NO_SELECTION);
        activity.setSortOrder2(SortOrder.TEST_NAME);
        // An empty level 1 gives no clause at all, so level 2's TEST_NAME is ignored.
        assertNull(db.getOrderByClause());
        activity.setSortOrder1(SortOrder.MPD_NUMBER);
        activity.setSortOrder2(SortOrder.NO_SELECTION);
        activity.setSortOrder3(SortOrder.TEST_NAME);
        assertEquals("mpdId ASC", db.getOrderByClause());
        activity.setSortOrder1(SortOrder.TEST_NAME);
        activity.setSortOrder2(SortOrder.DATE_AND_TIME_DESCENDING);
        activity.setSortOrder3(SortOrder.MPD_NUMBER);
        // Each order maps to a column and direction: TEST_NAME to name ASC,
        // DATE_AND_TIME_DESCENDING to performedDate DESC, MPD_NUMBER to mpdId ASC.
        assertEquals("name ASC, performedDate DESC, mpdId ASC", db.getOrderByClause());
    }
}
