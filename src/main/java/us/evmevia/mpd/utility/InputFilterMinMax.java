/*
 * Judges each edit on the field text it would produce and rejects the whole edit by returning an
 * empty replacement.
 */
package us.evmevia.mpd.utility;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Accepts only digits whose whole value stays within min..max and no longer than maxLength.
 */
public class InputFilterMinMax implements InputFilter {

    private final int mMin;
    private final int mMax;
    private final int mMaxLength;

    public InputFilterMinMax(int min, int max, int maxLength) {
        mMin = min;
        mMax = max;
        mMaxLength = maxLength;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // For example, dest "12" with the cursor at the end and "3" typed gives "123".
        String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
                + dest.subSequence(dend, dest.length());
        // Clearing the field is allowed even though empty text would fail the digit check.
        if (result.isEmpty()) {
            return null;
        }
        if (result.length() > mMaxLength || !result.matches("[0-9]+")) {
            return "";
        }
        int value = Integer.parseInt(result);
        // With min 1, max 255 and maxLength 3, "256" parses but is refused.
        return value >= mMin && value <= mMax ? null : "";
    }
}
