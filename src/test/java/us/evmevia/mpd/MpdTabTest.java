/*
 * Runs MainActivity's MPD tab against AntRadioStandIn, the simulated ANT radio. AppHost lets real
 * time pass for the radio thread and the same time on the main looper. Tests put devices in range,
 * wait for list rows, tap a device row to open the start or stop dialog, fill its fields and then
 * wait for the toast that reports the device's answer. Every wait is a bounded poll through
 * runUntil, because radio replies come from another thread after a varying delay. Stored tests are
 * read back through MpdFileManager, and radio failures end in an alert whose OK closes the app.
 */
package us.evmevia.mpd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.FutureTask;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.dsi.ant.channel.AntRadioStandIn;
import com.dsi.ant.channel.ChannelNotAvailableReason;

/** The MPD tab against simulated devices. */
@RunWith(RobolectricTestRunner.class)
public class MpdTabTest
{
    private MainActivity activity;

    /**
     * The list counts its header row, so a count of 2 means the one device is listed.
     */
    private void startWithDevice(int deviceNumber)
    {
        activity = AppHost.start().get();
        AntRadioStandIn.setTimeScale(5);
        AntRadioStandIn.putInRange(deviceNumber, 3.9);
        AppHost.runUntil("device row", 10000, () -> list().getCount() == 2);
    }

    private ListView list()
    {
        return (ListView) activity.findViewById(android.R.id.list);
    }

    private String screen()
    {
        return AppHost.texts(activity.getWindow().getDecorView());
    }

    private AlertDialog tapDevice()
    {
        // Position 1 is the first device row below the header; whether the start or the stop
        // dialog opens depends on whether a test runs on that device.
        shadowOf(list()).performItemClick(1);
        AppHost.run(100);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void awaitToast(int stringId, long maxMs)
    {
        String expected = activity.getString(stringId);
        // Polls the latest toast's text, so an earlier toast with other text does not end the
        // wait.
        AppHost.runUntil(expected, maxMs, () -> expected.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Starts a test on the one listed device with initial moisture 25, waiting up to 20 s for the
     * start toast and then for the row's testing line.
     */
    private void startTest(String name)
    {
        AlertDialog dialog = tapDevice();
        ((EditText) dialog.findViewById(R.id.editTextInitialMoisture)).setText("25");
        ((EditText) dialog.findViewById(R.id.editTextTestName)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.run(100);
        awaitToast(R.string.message_start_success, 20000);
        AppHost.runUntil("testing row", 10000, () -> screen().contains(activity.getString(R.string.mpd_testing_line1)));
    }

    @Test
    public void scanListsDevicesAndDropsSilentOnes()
    {
        startWithDevice(1001);
        AntRadioStandIn.putInRange(1002, 2.5);
        // Before any GPS fix the screen shows the acquiring text; only the part before the first %
        // is compared, because format arguments fill in the rest.
        assertTrue(screen().contains(activity.getString(R.string.acquiring_gps_format).split("%")[0]));
        // Three rows: the header and both devices.
        AppHost.runUntil("second row", 10000, () -> list().getCount() == 3);
        assertTrue(screen().contains("1001") && screen().contains("1002"));

        AppHost.gpsFix(40.4461, -79.9822);
        // 40.4461 in degrees, minutes and seconds: 0.4461 × 60 = 26.766 gives 26', and 0.766 × 60
        // = 45.96 gives 45.9600".
        assertTrue(screen(), screen().contains("40\u00B0 26' 45.9600\""));

        AntRadioStandIn.takeOutOfRange(1002);
        // Out of range, the device's row is dropped within 15 s, leaving the header and 1001.
        AppHost.runUntil("silent device leaves", 15000, () -> list().getCount() == 2);
        assertFalse(screen().contains("1002"));
    }

    @Test
    public void startDialogRulesThenTestRunsWithoutGpsOnceConfirmed()
    {
        startWithDevice(1001);
        shadowOf(list()).performItemClick(0); // the header row
        AppHost.run(100);
        // Tapping the header opens no dialog.
        assertNull(ShadowDialog.getLatestDialog());
        AlertDialog dialog = tapDevice();
        EditText moisture = (EditText) dialog.findViewById(R.id.editTextInitialMoisture);
        EditText name = (EditText) dialog.findViewById(R.id.editTextTestName);
        // The start button stays disabled until both fields hold accepted values.
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        moisture.setText("101");
        name.setText("Plot 7!");
        // The moisture field refuses 101 and stays empty, and the name field drops the space and
        // the "!".
        assertEquals("", moisture.getText().toString());
        assertEquals("Plot7", name.getText().toString());
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        moisture.setText("25");
        assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.run(100);
        // Without a GPS fix a second alert opens; confirming it starts the test with no location.
        AlertDialog noGps = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(noGps != dialog && noGps.isShowing());
        noGps.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        awaitToast(R.string.message_start_success, 20000);
        AppHost.runUntil("testing row", 10000, () -> screen().contains(activity.getString(R.string.mpd_testing_line1)));
    }

    @Test
    public void finalizeStoresTheTestAndErasesTheDevice()
    {
        startWithDevice(1001);
        AppHost.gpsFix(40.4461, -79.9822);
        startTest("Plot7");
        // The test runs for 4 s before the stop dialog is opened.
        AppHost.run(4000);

        AlertDialog dialog = tapDevice();
        ((EditText) dialog.findViewById(R.id.editTextFinalMoisture)).setText("40");
        // The finalize button is not one of the AlertDialog's own buttons, so it is found by id in
        // the dialog's layout.
        dialog.findViewById(R.id.buttonFinalizeTest).performClick();
        // Downloading and storing the readings can take long, hence the 60 s bound.
        awaitToast(R.string.message_stop_success, 60000);

        MpdTestDataDBHelper.TestID[] stored = new MpdFileManager(activity).getFileList(false);
        assertEquals(1, stored.length);
        assertEquals("Plot7", stored[0].testName);
        assertEquals(1001, stored[0].mpdId);
        assertEquals(System.currentTimeMillis() / 1000, stored[0].timestamp, 600); // the device's clock as the app set it
        // After the stop, the row goes back to the ready line.
        AppHost.runUntil("ready row", 10000, () -> screen().contains(activity.getString(R.string.mpd_ready_line1)));
    }

    @Test
    public void finalizeBeforeTheFirstReadingShowsTheDatabaseFailure()
    {
        startWithDevice(1001);
        AppHost.gpsFix(40.4461, -79.9822);
        // With this interval, the finalize comes before the first reading, so there is nothing to
        // store.
        activity.setReadingInterval(120);
        startTest("Early");

        AlertDialog dialog = tapDevice();
        ((EditText) dialog.findViewById(R.id.editTextFinalMoisture)).setText("40");
        dialog.findViewById(R.id.buttonFinalizeTest).performClick();
        String failure = activity.getString(R.string.database_failure_message);
        // Waits for an AlertDialog whose window shows the failure text; the check below shows
        // nothing was stored.
        AppHost.runUntil("database failure alert", 60000, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && AppHost.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(failure));
        assertEquals(0, new MpdFileManager(activity).getFileList(false).length);
    }

    /** On a screen of density 2, the stop dialog's text sizes are the dimension's pixels, scaled once. */
    @Test
    @Config(qualifiers = "xhdpi")
    public void cancelStopsAndErasesWithoutDownload()
    {
        startWithDevice(1001);
        AppHost.gpsFix(40.4461, -79.9822);
        startTest("Plot8");

        AlertDialog stop = tapDevice();
        // getDimension returns pixels already scaled by density 2, so an equal button text size
        // shows that the size was not scaled a second time.
        assertEquals(activity.getResources().getDimension(R.dimen.text_size_normal),
                stop.getButton(DialogInterface.BUTTON_NEUTRAL).getTextSize(), 0.01);
        // The neutral button cancels the test; its confirmation alert follows, and the positive
        // button there goes ahead.
        stop.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        AppHost.run(100);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitToast(R.string.message_cancel_success, 40000);

        // Cancelling downloads nothing, so no test is stored.
        assertEquals(0, new MpdFileManager(activity).getFileList(false).length);
        AppHost.runUntil("ready row", 10000, () -> screen().contains(activity.getString(R.string.mpd_ready_line1)));
    }

    /**
     * The final alert with the message shows, made on the UI thread whichever thread reported the
     * failure; its OK closes the app, which then goes without an error.
     */
    private void confirmFinalAlert(ActivityController<MainActivity> app, int messageId)
    {
        // Read from the controller's activity, which may differ from the activity field.
        String message = app.get().getString(messageId);
        AppHost.runUntil("final alert", 10000, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && AppHost.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(message));
        // Dialog's private mHandler is read through ReflectionHelpers; its looper being the main
        // looper shows that the alert was built on the UI thread.
        Handler dialogHandler = ReflectionHelpers.getField(ShadowDialog.getLatestDialog(), "mHandler");
        assertEquals(Looper.getMainLooper(), dialogHandler.getLooper());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // OK must set the activity finishing within 1 s. The controller then drives pause, stop
        // and destroy, and the last run lets posted work finish, so an error raised there fails
        // the test.
        AppHost.runUntil("app closing", 1000, app.get()::isFinishing);
        app.pause().stop().destroy();
        AppHost.run(100);
    }

    @Test
    public void radioFailureEndsInTheFinalAlert()
    {
        AntRadioStandIn.reset();
        AntRadioStandIn.setChannelsNotAvailable(ChannelNotAvailableReason.ANT_NOT_ENABLED);
        // ANT is not enabled, so no channel is available at start-up.
        confirmFinalAlert(Robolectric.buildActivity(MainActivity.class).setup(), R.string.fatal_message_not_enabled);

        AntRadioStandIn.reset();
        AntRadioStandIn.setBindFails(true);
        // Binding to the radio service fails.
        confirmFinalAlert(Robolectric.buildActivity(MainActivity.class).setup(), R.string.fatal_message_service_failed);

        // This case needs a running scan, so the service is lost only after the device row
        // appears.
        ActivityController<MainActivity> app = AppHost.start();
        activity = app.get();
        AntRadioStandIn.putInRange(1001, 3.9);
        AppHost.runUntil("device row", 10000, () -> list().getCount() == 2);
        AntRadioStandIn.loseService();
        // The radio service runs again while the alert waits for its OK.
        String lost = activity.getString(R.string.fatal_message_service_lost);
        AppHost.runUntil("alert", 10000, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && AppHost.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(lost));
        AntRadioStandIn.restartService();
        AppHost.run(500);
        // Although the service runs again, the same final alert is still the one confirmed.
        confirmFinalAlert(app, R.string.fatal_message_service_lost);
    }

    /** The same test stored again, as MpdInfiltrometer does off the UI thread; the user answers. */
    private MpdTestDataDBHelper.DatabaseOperationResult storeAgain(MpdFileManager files, int readings, int button)
            throws Exception
    {
        // addTest runs on its own thread because it waits for the overwrite answer; the test
        // thread keeps the main looper running through runUntil, so the question can be shown and
        // answered.
        FutureTask<MpdTestDataDBHelper.DatabaseOperationResult> add = new FutureTask<>(() ->
                files.addTest(1001, AppHost.deviceFile(900000000, "Plot9", readings), (short) 30, (short) 1, (byte) 1));
        new Thread(add).start();
        // The question becomes the latest dialog once the worker has posted it.
        AppHost.runUntil("overwrite question", 10000, () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // The worker ends after the answer, so get returns its result without blocking.
        AppHost.runUntil("stored", 10000, add::isDone);
        return add.get();
    }

    @Test
    public void storingATestAgainAsksToOverwriteOrKeep() throws Exception
    {
        activity = AppHost.start().get();
        MpdFileManager files = new MpdFileManager(activity);
        // The first store of device 1001's Plot9 file, with 3 readings; its id is used for later
        // reads.
        MpdTestDataDBHelper.TestID id = files.addTest(1001, AppHost.deviceFile(900000000, "Plot9", 3),
                (short) 30, (short) 1, (byte) 1).mTestID;

        // Same device, name and time again: the negative answer keeps the stored test and its 3
        // readings and returns TEST_ALREADY_PRESENT.
        assertEquals(MpdTestDataDBHelper.DatabaseOperationResultCode.TEST_ALREADY_PRESENT,
                storeAgain(files, 5, DialogInterface.BUTTON_NEGATIVE).mResultCode);
        assertEquals(3, new MpdTestDataDBHelper(activity).getFile(id, null).testReadings.length);

        // The positive answer replaces the readings with the new 5 and keeps one test under the
        // same id.
        assertEquals(MpdTestDataDBHelper.DatabaseOperationResultCode.SUCCESS,
                storeAgain(files, 5, DialogInterface.BUTTON_POSITIVE).mResultCode);
        assertEquals(5, new MpdTestDataDBHelper(activity).getFile(id, null).testReadings.length);
        assertEquals(1, files.getFileList(false).length);
    }
}
