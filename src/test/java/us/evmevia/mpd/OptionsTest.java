/*
 * Exercises the Options tab of a fresh MainActivity through its views, checks each change in the
 * activity's getters, and tests Copy logcat. Typing is followed by moving the focus away, and
 * clicks and spinner selections are followed by a short AppHost run, so listeners and posted work
 * apply before the assertions. The three sort spinners are chained: each lower one lists only the
 * orders not taken above it. Stored orders are mapped to positions in those shorter lists and
 * back.
 */
package us.evmevia.mpd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Arrays;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import us.evmevia.mpd.OptionsFragment.SortOrder;

/** The Options tab and Copy logcat. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1600dp")
public class OptionsTest
{
    private MainActivity activity;

    /**
     * The Options tab's root view, set by showOptions, which every test calls first.
     */
    private View tab;

    private void showOptions()
    {
        // Starts the app from scratch, shows the options tab and lets it lay out.
        activity = AppHost.start().get();
        AppHost.showTab(activity, "options");
        AppHost.run(200);
        tab = activity.findViewById(R.id.app_tab5);
    }

    private void click(int id)
    {
        tab.findViewById(id).performClick();
        AppHost.run(20);
    }

    /** Types into a field and moves the focus away, as leaving the field does. */
    private void type(int id, String text)
    {
        EditText field = (EditText) tab.findViewById(id);
        // requestFocus must succeed, so that moving the focus afterwards is a real focus loss.
        assertTrue(field.requestFocus());
        field.setText(text);
        tab.findViewById(R.id.preventKeyboardPopup).requestFocus();
    }

    private void select(int spinnerId, int position)
    {
        ((Spinner) tab.findViewById(spinnerId)).setSelection(position);
        // 100 ms lets the spinner's selection listener run, since Spinner reports a new selection
        // through the looper.
        AppHost.run(100);
    }

    private String[] items(int spinnerId)
    {
        Spinner spinner = (Spinner) tab.findViewById(spinnerId);
        // getCount and getItemAtPosition read the adapter, so the texts are the choices the
        // spinner offers at that moment.
        String[] items = new String[spinner.getCount()];
        for (int i = 0; i < items.length; i++)
        {
            items[i] = spinner.getItemAtPosition(i).toString();
        }
        return items;
    }

    private int visibility(int id)
    {
        return tab.findViewById(id).getVisibility();
    }

    @Test
    public void optionsTabSetsEveryOption()
    {
        showOptions();
        assertTrue(AppHost.texts(tab).startsWith("MPD Android App, version 1.0\n"));

        // The user name is stored once the focus leaves the field.
        type(R.id.editTextUserName, "alice");
        assertEquals("alice", activity.getUsername());

        // The password field shows only while remember password is on.
        assertEquals(View.INVISIBLE, visibility(R.id.passwordLayout));
        click(R.id.rememberPasswordLayout);
        assertEquals(View.VISIBLE, visibility(R.id.passwordLayout));
        type(R.id.editTextPassword, "secret");
        assertEquals("secret", activity.getPassword());
        EditText password = (EditText) tab.findViewById(R.id.editTextPassword);
        // The hide-typing box switches the input type between plain text and the password
        // variation.
        click(R.id.hideTypingLayout);
        assertEquals(InputType.TYPE_CLASS_TEXT, password.getInputType());
        click(R.id.hideTypingLayout);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType());
        // Turning remember off again makes the password required every time; the stored password
        // is cleared and the field hidden.
        click(R.id.rememberPasswordLayout);
        assertTrue(activity.isPasswordAlwaysRequired());
        assertEquals("", activity.getPassword());
        assertEquals(View.INVISIBLE, visibility(R.id.passwordLayout));

        // A lower sort level shows only once the level above holds an order.
        assertEquals(View.INVISIBLE, visibility(R.id.sort2Layout));
        select(R.id.spinnerFileSortOrder1, 1);
        assertEquals(View.VISIBLE, visibility(R.id.sort2Layout));
        assertEquals(View.INVISIBLE, visibility(R.id.sort3Layout));
        // Position 1 at level 2 is TEST_NAME, so level 2's list lacks the order chosen at level 1.
        select(R.id.spinnerFileSortOrder2, 1);
        assertEquals(SortOrder.TEST_NAME, activity.getSortOrder2());
        // Level 3 lists only the choices left after the two levels above.
        assertEquals("[No selection, Date, oldest first, Date, newest first]", Arrays.toString(items(R.id.spinnerFileSortOrder3)));
        select(R.id.spinnerFileSortOrder3, 2);
        assertEquals(SortOrder.DATE_AND_TIME_DESCENDING, activity.getSortOrder3());
        // A new order at level 1 resets both lower levels to NO_SELECTION and hides level 2.
        select(R.id.spinnerFileSortOrder1, 4);
        assertEquals(SortOrder.DATE_AND_TIME_DESCENDING, activity.getSortOrder1());
        assertEquals(SortOrder.NO_SELECTION, activity.getSortOrder2());
        assertEquals(SortOrder.NO_SELECTION, activity.getSortOrder3());
        assertEquals(View.INVISIBLE, visibility(R.id.sort2Layout));

        // The help link starts a view intent that carries the help address as its data.
        click(R.id.mpdHelpUrl);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://help.example/mpd/", browser.getDataString());

        // Nine clicks leave the debug settings hidden; the tenth shows the URL field and Copy
        // logcat and hides the button.
        for (int i = 0; i < 9; i++)
        {
            click(R.id.enableDebugButton);
        }
        assertEquals(View.GONE, visibility(R.id.urlLayout));
        click(R.id.enableDebugButton);
        assertEquals(View.VISIBLE, visibility(R.id.urlLayout));
        assertEquals(View.VISIBLE, visibility(R.id.copyLogCat));
        assertEquals(View.GONE, visibility(R.id.enableDebugButton));
        // The URL field starts from DEFAULT_URL, and a typed address replaces it on focus loss.
        assertEquals(MainActivity.DEFAULT_URL, ((EditText) tab.findViewById(R.id.editTextUrl)).getText().toString());
        type(R.id.editTextUrl, "http://other.example/up");
        assertEquals("http://other.example/up", activity.getUrl());
    }

    /** Stored orders come back into the reduced spinners and map back to the same SortOrder. */
    @Test
    public void reducedSpinnersMapPositionsBackToSortOrder()
    {
        Context app = org.robolectric.RuntimeEnvironment.getApplication();
        // Writes the orders as ordinals under the keys the app reads, before the activity starts.
        app.getSharedPreferences("MpdSharedPrefs", Context.MODE_PRIVATE).edit()
                .putInt("sortOrder1", SortOrder.TEST_NAME.ordinal())
                .putInt("sortOrder2", SortOrder.MPD_NUMBER.ordinal())
                .putInt("sortOrder3", SortOrder.DATE_AND_TIME_DESCENDING.ordinal()).commit();
        showOptions();
        // Level 2 lacks TEST_NAME, which level 1 holds, so MPD_NUMBER sits at position 1; level 3
        // also lacks MPD_NUMBER, so DATE_AND_TIME_DESCENDING sits at 2.
        assertEquals("[No selection, MPD number, Date, oldest first, Date, newest first]",
                Arrays.toString(items(R.id.spinnerFileSortOrder2)));
        assertEquals(1, ((Spinner) tab.findViewById(R.id.spinnerFileSortOrder2)).getSelectedItemPosition());
        assertEquals(2, ((Spinner) tab.findViewById(R.id.spinnerFileSortOrder3)).getSelectedItemPosition());
        assertEquals(SortOrder.MPD_NUMBER, activity.getSortOrder2());
        assertEquals(SortOrder.DATE_AND_TIME_DESCENDING, activity.getSortOrder3());

        // Level 1 takes level 2's order: level 2 falls back to "no selection" and ends the chain.
        select(R.id.spinnerFileSortOrder1, 1);
        assertEquals(SortOrder.NO_SELECTION, activity.getSortOrder2());
        assertEquals(SortOrder.NO_SELECTION, activity.getSortOrder3());
        assertEquals(View.INVISIBLE, visibility(R.id.sort3Layout));
    }

    @Test
    public void copyLogcatWritesTheAppsLogToADatedFile()
    {
        showOptions();
        // Ten clicks open the debug settings, which is where the Copy logcat button shows.
        for (int i = 0; i < 10; i++)
        {
            click(R.id.enableDebugButton);
        }
        click(R.id.copyLogCat);
        assertEquals("Log file created", ShadowToast.getTextOfLatestToast());
        // Exactly one file is written to external storage, named with the date and time it was
        // made.
        File[] files = Environment.getExternalStorageDirectory().listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName(), files[0].getName().matches("MPD-log_\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.txt"));
        // logcat runs on its own; the line is the tab switch that showOptions made.
        AppHost.runUntil("the app's log in the file", 10000, () ->
        {
            try
            {
                // The file is read again on each poll; an IOException is wrapped because a
                // BooleanSupplier cannot throw checked exceptions.
                return new String(Files.readAllBytes(files[0].toPath())).contains("Switched to options tab");
            }
            catch (IOException e)
            {
                throw new UncheckedIOException(e);
            }
        });
    }
}
