package us.evmevia.mpd.utility;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import android.content.Context;

import us.evmevia.mpd.R;

/**
 * Conversions of times, coordinates and bytes into the strings the app shows, stores and sends.
 */
public class DataConverters {

    public static String dateStringFromUnixTime(int unixTime, Context context) {
        return formatUnixTime(unixTime, context.getResources().getString(R.string.date_display_format));
    }

    public static String dateTimeStringFromUnixTime(int unixTime, Context context) {
        return formatUnixTime(unixTime, context.getResources().getString(R.string.date_and_time_display_format));
    }

    public static String iso8601dateTimeStringFromUnixTime(long unixTime, Context context) {
        return formatUnixTime(unixTime, context.getResources().getString(R.string.iso_8601_datetime_format));
    }

    private static String formatUnixTime(long unixTime, String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(unixTime * 1000L));
    }

    /**
     * Degrees as degrees, minutes and seconds, the seconds with the given number of decimals;
     * a negative value keeps its sign on the degrees.
     */
    public static String latLongToDMS(double value, int decimals) {
        double absolute = Math.abs(value);
        int degrees = (int) absolute;
        double minutesWithFraction = (absolute - degrees) * 60;
        int minutes = (int) minutesWithFraction;
        double seconds = (minutesWithFraction - minutes) * 60;
        return String.format(Locale.US, "%s%d\u00B0 %d' %." + decimals + "f\"",
                value < 0 ? "-" : "", degrees, minutes, seconds);
    }

    /** Seconds as H:MM:SS. */
    public static String elapsedTimeToHMS(int seconds) {
        return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
    }

    /** Bytes as ANT logs them, each in brackets: [4E][00][FF]. */
    public static String byteArrayToHexStringAntStyle(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 4);
        for (byte b : bytes) {
            sb.append(String.format(Locale.US, "[%02X]", b & 0xFF));
        }
        return sb.toString();
    }

    /** Hex digits, two a byte, first byte first. */
    public static byte[] hexStringToByteArray(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
