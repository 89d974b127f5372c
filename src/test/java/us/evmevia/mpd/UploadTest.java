package us.evmevia.mpd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import servers.UploadServer;

/** Upload in the Files tab posts the selected tests to the upload service (stand-in). */
@RunWith(RobolectricTestRunner.class)
public class UploadTest
{
    private UploadServer mServer;
    private MainActivity mActivity;
    private String mAsked;

    @Before
    public void setUp() throws Exception
    {
        mServer = UploadServer.start(0, "alice", "pa55word?");
        mActivity = AppHost.start().get();
    }

    @After
    public void tearDown()
    {
        mServer.stop();
    }

    /** URL (behind the hidden button), user and remembered password set in Options; two of three tests sent. */
    @Test
    public void uploadsTheSelectedTestsToTheUrlSetInOptions() throws Exception
    {
        storeTests(3);
        AppHost.showTab(mActivity, "options");
        for (int i = 0; i < 10; i++)
        {
            mActivity.findViewById(R.id.enableDebugButton).performClick();
        }
        type(R.id.editTextUrl, mServer.url());
        type(R.id.editTextUserName, "alice");
        mActivity.findViewById(R.id.rememberPasswordLayout).performClick();
        type(R.id.editTextPassword, "pa55word?");
        AppHost.showTab(mActivity, "files");
        select(R.id.files_tab1, 0, 2);

        assertEquals("Upload complete", upload(R.id.files_tab1, null));
        List<String> bodies = mServer.acceptedBodies();
        assertEquals(2, bodies.size());
        assertTrue(bodies.get(0), bodies.get(0).contains("\"mpdId\":1001") && bodies.get(0).contains("\"name\":\"Tést1\""));
        assertTrue(bodies.get(1), bodies.get(1).contains("\"mpdId\":1003") && bodies.get(1).contains("\"name\":\"Tést3\""));
        String left = AppHost.texts(mActivity.findViewById(R.id.files_tab1));
        assertTrue(left, left.contains("Tést2") && !left.contains("Tést1") && !left.contains("Tést3"));
        ((TabHost) mActivity.findViewById(R.id.filesTabHost)).setCurrentTabByTag(FilesTabHostFragment.TAB_UPLOADED);
        AppHost.run(200);
        String moved = AppHost.texts(mActivity.findViewById(R.id.files_tab2));
        assertTrue(moved, moved.contains("Tést1") && moved.contains("Tést3") && !moved.contains("Tést2"));
    }

    /** "Always require password" (the default): the password dialog asks, a wrong one is refused. */
    @Test
    public void asksForThePasswordAndReportsAWrongOne() throws Exception
    {
        mActivity.setUrl(mServer.url());
        mActivity.setUsername("alice");
        storeTests(1);
        AppHost.showTab(mActivity, "files");
        select(R.id.files_tab1, 0);

        assertEquals(failed("The user name or password is not valid."), upload(R.id.files_tab1, "wrong"));
        assertTrue(mAsked, mAsked.contains("Enter the password for alice"));
        assertEquals(0, mServer.acceptedCount());
        // the test that failed stays selected
        assertEquals("Upload complete", upload(R.id.files_tab1, "pa55word?"));
        assertEquals(1, mServer.acceptedCount());
    }

    /** A test already uploaded, an HTTP error, a server that is down, a malformed URL, no network. */
    @Test
    public void reportsWhyAnUploadFailed() throws Exception
    {
        mActivity.setUrl(mServer.url());
        mActivity.setUsername("alice");
        storeTests(1);
        AppHost.showTab(mActivity, "files");
        select(R.id.files_tab1, 0);
        assertEquals("Upload complete", upload(R.id.files_tab1, "pa55word?"));
        ((TabHost) mActivity.findViewById(R.id.filesTabHost)).setCurrentTabByTag(FilesTabHostFragment.TAB_UPLOADED);
        AppHost.run(200);
        select(R.id.files_tab2, 0);

        String duplicate = upload(R.id.files_tab2, "pa55word?");
        assertTrue(duplicate, duplicate.startsWith(failed("The server rejected the test: A test already exists for MPD 1001")));
        mActivity.setUrl(mServer.url() + "/x");
        assertEquals(failed("The server answered HTTP 404 Not Found"), upload(R.id.files_tab2, "pa55word?"));
        UploadServer down = UploadServer.start(0, "alice", "pa55word?");
        down.stop();
        mActivity.setUrl(down.url());
        assertEquals(failed("Could not connect to " + down.url()), upload(R.id.files_tab2, "pa55word?"));
        mActivity.setUrl("127.0.0.1/Tests/Upload");
        assertEquals(failed("The upload URL is not valid: 127.0.0.1/Tests/Upload"), upload(R.id.files_tab2, "pa55word?"));
        shadowOf((ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals(failed("No network connection."), upload(R.id.files_tab2, "pa55word?"));
        assertEquals(1, mServer.acceptedCount());
    }

    private static String failed(String reason)
    {
        return "1 test(s) could not be uploaded.\n\n" + reason;
    }

    /** Stores tests Tést1..TéstN of MPDs 1001.. as the device files MpdFileManager.addTest reads. */
    private void storeTests(int count)
    {
        MpdFileManager files = new MpdFileManager(mActivity);
        for (int i = 1; i <= count; i++)
        {
            files.addTest(1000 + i, AppHost.deviceFile(1_000_000_000 + 3600 * i, "Tést" + i, 1), (short) 30, (short) 1, (byte) 1);
        }
    }

    /** Focuses an Options field, types the text and leaves the field, as a user does. */
    private void type(int field, String text)
    {
        EditText edit = mActivity.findViewById(R.id.app_tab5).findViewById(field);
        edit.requestFocus();
        edit.setText(text);
        mActivity.findViewById(R.id.preventKeyboardPopup).requestFocus();
    }

    /** Taps the check box area of the given rows of the list in a Files sub-tab. */
    private void select(int tab, int... rows)
    {
        AppHost.run(200);
        ListView list = mActivity.findViewById(tab).findViewById(android.R.id.list);
        for (int row : rows)
        {
            list.getChildAt(row).findViewById(R.id.fileCboxLayout).performClick();
        }
    }

    /**
     * Clicks Upload in a Files sub-tab and OK in the dialog that asks (typing the password when it
     * is asked for); returns the toast's text, or else the failure dialog's message.
     */
    private String upload(int tab, String password)
    {
        ShadowToast.reset();
        mActivity.findViewById(tab).findViewById(R.id.uploadFilesButton).performClick();
        AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
        mAsked = AppHost.texts(asked.getWindow().getDecorView());
        if (password != null)
        {
            ((EditText) asked.findViewById(R.id.editTextPassword)).setText(password);
        }
        asked.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.runUntil("the upload's end", 30000,
                () -> ShadowToast.getLatestToast() != null || ShadowAlertDialog.getLatestAlertDialog() != asked);
        return ShadowToast.getLatestToast() != null ? ShadowToast.getTextOfLatestToast()
                : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }
}
