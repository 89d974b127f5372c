/*
 * Rebuilds the typed characters keeping letters and digits only, and returns null to accept
 * unchanged input.
 */
package us.evmevia.mpd.utility;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Keeps only the letters and digits of what is typed.
 */
public class InputFilterAlphaNumeric implements InputFilter {

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        StringBuilder kept = new StringBuilder(end - start);
        for (int i = start; i < end; i++) {
            if (Character.isLetterOrDigit(source.charAt(i))) {
                kept.append(source.charAt(i));
            }
        }
        // Null keeps the source as typed. For example, typing "a-b" becomes "ab", while typing
        // "ab" returns null.
        return kept.length() == end - start ? null : kept;
    }
}
