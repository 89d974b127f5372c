package us.evmevia.mpd;

import static org.robolectric.Shadows.shadowOf;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.dsi.ant.channel.AntRadioStandIn;

/**
 * The host's part for the launcher and the tests: GPS and Android id set on the host, the radio
 * stand-in reset, MainActivity started, and time let run for the radio thread and the main looper.
 */
final class AppHost
{
    private static final long STEP_MS = 20;

    static ActivityController<MainActivity> start()
    {
        Context app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        AntRadioStandIn.reset();
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Real time for the radio's thread, the same time on the main looper's clock. */
    static void run(long ms)
    {
        for (long t = 0; t < ms; t += STEP_MS)
        {
            try
            {
                Thread.sleep(STEP_MS);
            }
            catch (InterruptedException e)
            {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
        }
    }

    /** Lets time run until the condition holds; fails after maxMs. */
    static void runUntil(String what, long maxMs, BooleanSupplier condition)
    {
        for (long t = 0; !condition.getAsBoolean(); t += STEP_MS)
        {
            if (t > maxMs)
            {
                throw new AssertionError("timed out waiting for " + what);
            }
            run(STEP_MS);
        }
    }

    static void gpsFix(double latitude, double longitude)
    {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(location);
        run(STEP_MS);
    }

    static void showTab(MainActivity activity, String tag)
    {
        ((TabHost) activity.findViewById(R.id.tabHost)).setCurrentTabByTag(tag);
        run(STEP_MS);
    }

    /** The texts of the shown TextViews below view, one a line. */
    static String texts(View view)
    {
        StringBuilder sb = new StringBuilder();
        collectTexts(view, sb);
        return sb.toString();
    }

    private static void collectTexts(View view, StringBuilder sb)
    {
        if (view.getVisibility() != View.VISIBLE)
        {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
        {
            sb.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                collectTexts(((ViewGroup) view).getChildAt(i), sb);
            }
        }
    }

    /** A device file in the layout MpdFileManager.addTest reads, readings 10 s apart. */
    static byte[] deviceFile(int antTime, String name, int readings)
    {
        ByteBuffer b = ByteBuffer.allocate(150 + 8 * readings).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(43, antTime).putInt(88, 1 << 29).putInt(92, -(1 << 30)); // 45 N, 90 W
        b.position(96);
        b.put(name.getBytes());
        b.putShort(120, (short) 3).putShort(130, (short) 21);
        for (int i = 0; i < readings; i++)
        {
            b.position(150 + 8 * i);
            b.put((byte) 0).putShort((short) (150 + i)).putShort((short) 10132).putShort((short) 2345).put((byte) 10);
        }
        return b.array();
    }
}
