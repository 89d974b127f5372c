/*
 * IntentService handles each intent on its worker thread, one intent at a time. The service
 * downloads the body at the given URL as UTF-8 text, and broadcasts either that text or the
 * failure message under the "checkVersionResponseMessage" extra.
 */
package us.evmevia.mpd.service;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import android.app.IntentService;
import android.content.Intent;

import us.evmevia.mpd.AppUpdateManager;

/**
 * Fetches the version file named by the "checkVersionRequest" extra off the main thread and
 * broadcasts its body, or a readable error, to AppUpdateManager's AppVersionCheckReceiver.
 */
public class AppVersionCheckService extends IntentService {

    private static final int TIMEOUT_MS = 15000;

    public AppVersionCheckService() {
        super("AppVersionCheckService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String responseMessage;
        try {
            // A malformed URL throws MalformedURLException, which is an IOException, so it is
            // reported through the same failure message.
            HttpURLConnection connection = (HttpURLConnection) new URL(intent.getStringExtra("checkVersionRequest")).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // HttpURLConnection throws IOException here for error statuses such as 404, so an
            // error page is never returned as the body.
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                // Reads in 1024-byte chunks until read returns -1 at the end of the stream.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
                responseMessage = body.toString("UTF-8");
            } finally {
                // Runs after the stream is closed, on success and on failure alike.
                connection.disconnect();
            }
        } catch (IOException e) {
            responseMessage = "Version check failed: " + e;
        }

        Intent broadcastIntent = new Intent(AppUpdateManager.AppVersionCheckReceiver.PROCESS_RESPONSE);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("checkVersionResponseMessage", responseMessage);
        sendBroadcast(broadcastIntent);
    }
}
