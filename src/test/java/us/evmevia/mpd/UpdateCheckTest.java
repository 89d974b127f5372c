/*
 * Runs the Options tab's Check for updates against a local HTTPS UpdateServer, which setUp starts
 * on port 443 for each test and tearDown stops. setUp also writes a small apk for the server to
 * offer, starts the activity and opens Options. Each test goes through checkForUpdates, which
 * clicks the button, runs by hand the service that the click started, and waits for a new alert
 * dialog. The update test then follows the download request to the install intent, and the others
 * check the message or toast that each outcome produces.
 */
package us.evmevia.mpd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import servers.UpdateServer;

/**
 * Check for updates (Options) against the update server stand-in on this machine's port
 * 443; the build maps updates.example here (jdk.net.hosts.file) and makes the trust store
 * (javax.net.ssl.trustStore) that holds the stand-in's certificate, the key pair beside it.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest
{
    /**
     * JUnit creates this folder for each test and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private Path mApk;
    private UpdateServer mServer;
    private MainActivity mActivity;

    @Before
    public void setUp() throws Exception
    {
        mApk = mFolder.newFile("mpd-app.apk").toPath();
        // The bytes are only compared with the downloaded copy and are never parsed.
        Files.write(mApk, new byte[] { 'P', 'K', 3, 4, 42 });
        // The server's key store, server.p12, sits beside the trust store and is opened with the
        // trust store's password.
        Path trustStore = Paths.get(System.getProperty("javax.net.ssl.trustStore"));
        // The server offers version 2, newer than the app's own version.
        mServer = UpdateServer.start(443, trustStore.resolveSibling("server.p12"),
                System.getProperty("javax.net.ssl.trustStorePassword").toCharArray(), 2, mApk);
        mActivity = AppHost.start().get();
        AppHost.showTab(mActivity, "options");
    }

    @After
    public void tearDown()
    {
        mServer.stop();
    }

    /** Version 2 on the server, 1 here: the prompt; Update enqueues the apk; its completion starts the installer. */
    @Test
    public void newerVersionIsDownloadedAndInstalled() throws Exception
    {
        AlertDialog prompt = checkForUpdates();
        assertEquals("Update available", shadowOf(prompt).getTitle().toString());
        // Update enqueues the download; the short run lets the click's work finish.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.run(20);

        ShadowDownloadManager downloads = shadowOf((DownloadManager) mActivity.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, downloads.getRequestCount());
        DownloadManager.Request request = downloads.getRequest(0); // the host numbers downloads from 0
        assertEquals("https://updates.example/mpd/app/mpd-app.apk", shadowOf(request).getUri().toString());
        // The destination is a fixed file name in the app's external Downloads folder.
        File apk = new File(mActivity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "MPD Infiltrometer.apk");
        assertEquals(apk.getPath(), shadowOf(request).getDestination().getPath());
        // The download manager's part, which the host does not do: fetch the address into the destination.
        try (InputStream in = new URL(shadowOf(request).getUri().toString()).openStream())
        {
            Files.copy(in, apk.toPath());
        }
        // An exact match shows that the request's URI reaches the file the server serves.
        assertArrayEquals(Files.readAllBytes(mApk), Files.readAllBytes(apk.toPath()));
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // Completion is reported by broadcast, with an id equal to the request's index, here 0;
        // only after that does the app start the installer.
        mActivity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        AppHost.run(20);

        // The installer is a VIEW intent on a file URI with the apk MIME type.
        Intent installer = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals("file", installer.getData().getScheme());
    }

    /** A download that failed, or that the user removed, still completes: the failure toast, no installer. */
    @Test
    public void failedOrRemovedDownloadIsNotInstalled() throws Exception
    {
        // Runs once with the download only failed, and once with it also removed from the manager;
        // both passes must end the same way.
        for (boolean removed : new boolean[] { false, true })
        {
            checkForUpdates().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            AppHost.run(20);
            DownloadManager downloads = (DownloadManager) mActivity.getSystemService(Context.DOWNLOAD_SERVICE);
            // The newest request's id is the count minus one. The first pass gets id 0 and the
            // second gets id 1, because requests pile up across passes.
            long id = shadowOf(downloads).getRequestCount() - 1;
            shadowOf(shadowOf(downloads).getRequest(id)).setStatus(DownloadManager.STATUS_FAILED);
            if (removed)
            {
                // After removal, the completion broadcast names an id the manager no longer holds.
                downloads.remove(id);
            }
            // Clears earlier toasts so the check sees only the one this completion shows.
            ShadowToast.reset();
            mActivity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
            AppHost.run(20);

            assertEquals("FAILED: Unable to read downloaded file", ShadowToast.getTextOfLatestToast());
            // No activity is started, so nothing is installed.
            assertNull(shadowOf(mActivity).getNextStartedActivity());
        }
    }

    @Test
    public void sameVersionIsNoNewVersion() throws Exception
    {
        // The server now offers the app's own version, so no update is offered.
        mServer.setLatestVersion(1);
        assertEquals("\n\nYou have the latest version.\n\n", shadowOf(checkForUpdates()).getMessage().toString());
    }

    @Test
    public void noNetworkOrServerDownShowsTheError() throws Exception
    {
        // With the server stopped the connection is refused, and the message carries the
        // exception's class name.
        mServer.stop();
        String down = shadowOf(checkForUpdates()).getMessage().toString();
        assertTrue(down, down.startsWith("\n\nVersion check failed: java.net.ConnectException"));
        // With no active network, the check reports the missing connection instead of a connection
        // error.
        shadowOf((ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals("\n\nNo network connection.\n\n", shadowOf(checkForUpdates()).getMessage().toString());
    }

    /**
     * Clicks Check for updates and, as the host does, runs the service it starts; returns the
     * dialog that then shows.
     */
    @SuppressWarnings("unchecked")
    private AlertDialog checkForUpdates() throws ClassNotFoundException
    {
        // Kept so the wait can tell when a different dialog object has become the latest.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // Cleared so that getNextStartedService returns the service started by this click, not an
        // earlier one.
        shadowOf(mActivity).clearStartedServices();
        mActivity.findViewById(R.id.buttonCheckForUpdates).performClick();
        Intent started = shadowOf(mActivity).getNextStartedService();
        // Robolectric does not run started services by itself, so the service named in the intent
        // is built, created and given one start command here. If no service was started, the wait
        // relies on a dialog shown by the click itself.
        if (started != null)
        {
            Robolectric.buildService((Class<? extends Service>) Class.forName(started.getComponent().getClassName()), started)
                    .create().startCommand(0, 1);
        }
        // Waits with a limit of 30000, since the check goes over the network.
        AppHost.runUntil("a dialog", 30000, () -> ShadowAlertDialog.getLatestAlertDialog() != before);
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
