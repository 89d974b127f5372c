/*
 * Shows the dialog used to start a test on one MpdInfiltrometer: it displays the device ID and
 * collects an initial soil moisture and a test name. The layout is inflated in onCreateDialog,
 * input filters and text watchers are attached in onActivityCreated, and onStart then styles the
 * buttons, computes the blank flags and starts GPS polling. The positive button stays disabled
 * while either field is empty. Without a GPS fix, confirming goes through a second dialog before
 * the listener's onStartTestPositiveClick runs, while a background Timer polls the listener's
 * latitude and hides the no-GPS warning once a fix appears.
 */
package us.evmevia.mpd;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import us.evmevia.mpd.utility.InputFilterAlphaNumeric;
import us.evmevia.mpd.utility.InputFilterMinMax;

public class MpdStartTestDialogFragment extends DialogFragment {
    private static final String TAG = MpdStartTestDialogFragment.class.getName();
    /**
     * Receives both button callbacks and supplies the latitude that is compared against
     * GPS_INVALID.
     */
    private MpdListFragment mListener;
    private EditText mInitMoistureText;
    private EditText mTestNameText;


    private String mInitMoistureString;
    /**
     * Static, so the last name entered outlives this instance and prefills the name field of the
     * next dialog in the same process.
     */
    private static String mSavedTestNameString = "";
    /**
     * Kept up to date by the text watchers; together they decide whether the positive button is
     * enabled.
     */
    private boolean mInitMoistureTextIsBlank;
    private boolean mTestNameTextIsBlank;
    private MpdInfiltrometer mDevice;

    private View mDialogContents;

    /**
     * Non-null only while polling for a GPS fix; the timer task clears it after cancelling itself.
     */
    private Timer mCheckGpsTimer;

    /** The system calls this only when creating the layout in a dialog. */
    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Log.d(TAG, "onCreateDialog...");
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());


        LayoutInflater inflater = this.getActivity().getLayoutInflater();

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because it's going in the dialog layout
        mDialogContents = inflater.inflate(R.layout.mpd_starttest_dialog, null);

        // Header text is the mpd_prefix string followed by the device ID; 12 is only an initial
        // capacity.
        StringBuilder sb = new StringBuilder(12);
        sb.append(getResources().getString(R.string.mpd_prefix)).append(mDevice.getDeviceId());

        TextView mpdIdHeader = mDialogContents.findViewById(R.id.textViewMpdId);

        mpdIdHeader.setText(sb.toString());

        builder.setView(mDialogContents)
                .setPositiveButton(R.string.mpd_starttest_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        // Both values are copied into fields because showNoGpsConfirmDialog reads
                        // them later, after this dialog has closed.
                        mInitMoistureString = mInitMoistureText.getText().toString();

                        mSavedTestNameString = mTestNameText.getText().toString();

                        if(MpdListFragment.GPS_INVALID == mListener.getLatitude())
                        {
                            showNoGpsConfirmDialog();
                        }
                        else {
                            // parseInt relies on the field being non-empty, which the disabled
                            // positive button enforces.
                            mListener.onStartTestPositiveClick(mDevice, Integer.parseInt(mInitMoistureString), mSavedTestNameString);
                        }
                    }
                })
                .setNegativeButton(R.string.dialog_exit_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        mListener.onStartTestNegativeClick(mDevice);
                    }
                });


        // Setting the text here fires no watcher, because none is attached until
        // onActivityCreated.
        mTestNameText = mDialogContents.findViewById(R.id.editTextTestName);
        mTestNameText.setText(mSavedTestNameString);

        Log.d(TAG, "...onCreateDialog");
        // Create the AlertDialog object and return it
        return builder.create();
    }

    /**
     * Uses GONE so the two warning lines and their spacer take no space in the layout.
     */
    private void hideWarningText()
    {
        // Hide the no-GPS warning on the UI thread, since this may be called from the timer thread
        MpdStartTestDialogFragment.this.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView warningLine1 = mDialogContents.findViewById(R.id.warningLine1);
                TextView warningLine2 = mDialogContents.findViewById(R.id.warningLine2);
                TextView spacer = mDialogContents.findViewById(R.id.spacer2);
                warningLine1.setVisibility(View.GONE);
                warningLine2.setVisibility(View.GONE);
                spacer.setVisibility(View.GONE);
            }
        });
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        Log.d(TAG, "onActivityCreated");
        // Runs after onCreateDialog, so mDialogContents and mTestNameText are already set.
        mInitMoistureText = mDialogContents.findViewById(R.id.editTextInitialMoisture);

        InputFilter[] filterArray = new InputFilter[1];

        // Moisture input is limited by an InputFilterMinMax built with 0, 100 and 3.
        filterArray[0] = new InputFilterMinMax(0, 100, 3);


        mInitMoistureText.setFilters(filterArray);

        mInitMoistureText.addTextChangedListener(new TextWatcher() {

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Recomputes the blank flag on every edit and re-evaluates the positive button.
            public void afterTextChanged(Editable s) {
                if(s.length() == 0) {
                    mInitMoistureTextIsBlank = true;
                }
                else {
                    mInitMoistureTextIsBlank = false;
                }
                updatePositiveButtonEnableState();
            }
        });


        // Name input passes the alphanumeric filter and then a 24-character limit, which matches
        // the 24-byte name field read by MpdFileManager.addTest.
        InputFilter[] testNameFilterArray = new InputFilter[2];
        testNameFilterArray[0] = new InputFilterAlphaNumeric();
        testNameFilterArray[1] = new InputFilter.LengthFilter(24);


        mTestNameText.setFilters(testNameFilterArray);

        mTestNameText.addTextChangedListener(new TextWatcher() {

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                if(s.length() == 0) {
                    mTestNameTextIsBlank = true;
                }
                else {
                    mTestNameTextIsBlank = false;
                }
                updatePositiveButtonEnableState();
            }
        });
    }


    // The framework re-creates a dialog that was showing with this constructor. Its device is not
    // kept, so MpdListFragment closes such a dialog before it is built.
    public MpdStartTestDialogFragment() {
    }

    /**
     * mDevice must be non-null, because onCreateDialog and both button handlers read it.
     */
    public MpdStartTestDialogFragment(MpdInfiltrometer device, MpdListFragment listener) {
        //Non-default constructor
        Log.d(TAG, "Constructor: " + Integer.toString(device.getDeviceId()));
        mDevice = device;
        mListener = listener;
    }


    /**
     * Button callbacks: the positive callback receives the device, the parsed moisture and the
     * entered name, and the negative callback receives only the device.
     */
    public interface IMpdStartTestDialogListener {
        void onStartTestPositiveClick(MpdInfiltrometer device, int initialSoilMoisture, String testName);
        void onStartTestNegativeClick(MpdInfiltrometer device);
    }


    @Override
    public void onStart()
    {
        // super.onStart shows the dialog, and the AlertDialog buttons exist only after that.
        super.onStart();

        Log.d(TAG, "onStart");

        AlertDialog dialog = (AlertDialog) getDialog();

        Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        positiveButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_normal));

        Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        negativeButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_normal));

        Log.d(TAG, "Init moisture text length = " + mInitMoistureText.getText().length());
        // The initial flags are computed here because the text set in onCreateDialog arrived
        // before the watchers were attached. For example, a saved name makes mTestNameTextIsBlank
        // false, while an empty moisture field still leaves the button disabled.
        if(mInitMoistureText.getText().length() == 0)
        {
            Log.d(TAG, "Setting mInitMoistureTextIsBlank to true");
            mInitMoistureTextIsBlank = true;
        }
        else
        {
            Log.d(TAG, "Setting mInitMoistureTextIsBlank to false");
            mInitMoistureTextIsBlank = false;
        }
        Log.d(TAG, "Test name text length = " + mTestNameText.getText().length());

        if(mTestNameText.getText().length() == 0)
        {
            Log.d(TAG, "Setting mTestNameTextIsBlank to true");
            mTestNameTextIsBlank = true;
        }
        else
        {
            Log.d(TAG, "Setting mTestNameTextIsBlank to false");
            mTestNameTextIsBlank = false;
        }
        updatePositiveButtonEnableState();

        // Without a GPS fix, poll for one and hide the warning once it arrives

        if(MpdListFragment.GPS_INVALID == mListener.getLatitude()) {
            // Polls once a second after a one-second delay, on the Timer's own thread. When a fix
            // appears, the task cancels and purges the timer, clears the field and hides the
            // warning; until then it does nothing.
            mCheckGpsTimer = new Timer();
            mCheckGpsTimer.scheduleAtFixedRate(new TimerTask() {
                public void run() {
                    Log.d(TAG, "Checking for GPS");
                    if (MpdListFragment.GPS_INVALID == mListener.getLatitude()) {

                    } else {
                        mCheckGpsTimer.cancel();
                        mCheckGpsTimer.purge();
                        mCheckGpsTimer = null;
                        hideWarningText();
                    }
                }
            }, 1000, 1000);
        }
        else
        {
            // With a fix already present, the warning is hidden at once and no timer is created.
            mCheckGpsTimer = null;
            hideWarningText();
        }
    }

    @Override
    public void onStop()
    {
        Log.d(TAG, "onStop");
        // Stops polling when the dialog leaves the screen; onStart creates a new timer if the fix
        // is still missing when the dialog returns.
        if(mCheckGpsTimer != null) {
            Log.d(TAG, "Canceling GPS check timer");
            mCheckGpsTimer.cancel();
            mCheckGpsTimer.purge();
        }
        super.onStop();
    }

    /**
     * Enabled only when both fields have text; for example, moisture "25" with an empty name
     * leaves it disabled.
     */
    private void updatePositiveButtonEnableState() {
        AlertDialog dialog = (AlertDialog) getDialog();
        Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);

        if (mInitMoistureTextIsBlank || mTestNameTextIsBlank) {
            positiveButton.setEnabled(false);
        }
        else {
            positiveButton.setEnabled(true);
        }
    }

    /**
     * Its positive button starts the test with the values saved when the first dialog was
     * confirmed; its negative button just closes it.
     */
    private void showNoGpsConfirmDialog()
    {

        AlertDialog.Builder dlgBldr = new AlertDialog.Builder(getActivity());

        dlgBldr.setTitle(R.string.start_without_gps_confirm);
        dlgBldr.setMessage(R.string.start_without_gps_message);
        dlgBldr.setPositiveButton(R.string.start_without_gps_positive, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Start test
                mListener.onStartTestPositiveClick(mDevice, Integer.parseInt(mInitMoistureString), mSavedTestNameString);
            }
        });
        dlgBldr.setNegativeButton(R.string.dialog_exit_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Do nothing
            }
        });

        AlertDialog dlg = dlgBldr.create();
        dlg.show();

        // findViewById on the message and buttons works only after show(); button1 and button2 are
        // the platform IDs of the positive and negative buttons.
        TextView messageView = dlg.findViewById(android.R.id.message);
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_normal));

        TextView button1View = dlg.findViewById(android.R.id.button1);
        button1View.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_normal));

        TextView button2View = dlg.findViewById(android.R.id.button2);
        button2View.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_normal));
    }
}
