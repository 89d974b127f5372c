/*
 * Shows a dialog for ending a test on one MpdInfiltrometer and passes the user's choice back
 * through IMpdStopTestDialogListener. onCreateDialog builds the view and picks button labels and
 * warnings from whether the device's test is running and whether its data-point count is -1.
 * onActivityCreated then attaches an input filter and a text watcher to the moisture field, and
 * onStart sizes the standard buttons and sets the finalize button's enabled state. These steps
 * share the blank flag, which keeps finalize disabled until the field holds text. The neutral
 * button opens a second dialog that must be confirmed before the listener hears of a cancel or
 * delete.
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

import us.evmevia.mpd.utility.InputFilterMinMax;

public class MpdStopTestDialogFragment extends DialogFragment {
	
	private static final String TAG = MpdStopTestDialogFragment.class.getName();
	
	/**
	 * Each callback receives the device the dialog was built for, and the positive one also gets
	 * the parsed final moisture. Both the cancel and the delete confirmations report through
	 * onStopTestCancelTestClick.
	 */
	public interface IMpdStopTestDialogListener {
		void onStopTestPositiveClick(MpdInfiltrometer device, int finalMoisture);
		void onStopTestNegativeClick(MpdInfiltrometer device);
		void onStopTestCancelTestClick(MpdInfiltrometer device);
	}
	
	private MpdInfiltrometer mDevice;
	private IMpdStopTestDialogListener mListener;
	/**
	 * True while the moisture field is empty. onStart and the text watcher write it, and
	 * updatePositiveButtonEnableState reads it.
	 */
	private boolean mFinalMoistureTextIsBlank;
	private EditText mFinalMoisture;
	private View mDialogContents;
	
	// The framework re-creates a dialog that was showing with this constructor. Its device and
	// listener are not kept, so MpdListFragment closes such a dialog before it is built.
	public MpdStopTestDialogFragment() {
	}

	/**
	 * The device must not be null, since its id is read here for logging. onCreateDialog and every
	 * click handler also use both the device and the listener.
	 */
	public MpdStopTestDialogFragment(MpdInfiltrometer _device, IMpdStopTestDialogListener _listener) {
		Log.d(TAG, "Constructor: " + Integer.toString(_device.getDeviceId()));
		mDevice = _device;
		mListener = _listener;
	}
	
	@SuppressLint("InflateParams")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Log.d(TAG, "onCreateDialog...");

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        
        // Inflate and set the layout for the dialog
        mDialogContents = inflater.inflate(R.layout.mpd_stoptest_dialog, null);
        
        // The 12 is only the builder's starting capacity, so a longer prefix plus id just makes it
        // grow.
        StringBuilder sb = new StringBuilder(12);
		sb.append(getResources().getString(R.string.mpd_prefix))
		.append(mDevice.getDeviceId());
        TextView mpdIdHeader = (TextView) mDialogContents.findViewById(R.id.textViewMpdId);
		mpdIdHeader.setText(sb.toString());

		String pBtnText, nBtnText;
		TextView warning1 = (TextView) mDialogContents.findViewById(R.id.warningLine1);
		TextView warning2 = (TextView) mDialogContents.findViewById(R.id.warningLine2);
		TextView finalMoistLbl = (TextView) mDialogContents.findViewById(R.id.finalMoistureLabel);
		mFinalMoisture = (EditText) mDialogContents.findViewById(R.id.editTextFinalMoisture);
		TextView spacerTxtView = (TextView) mDialogContents.findViewById(R.id.spacer2);

		// There are four cases. A count of -1 keeps the warning lines, sets warningLine2's text
		// and uses finalize_test_anyway. Any other count hides both warnings and the spacer and
		// uses finalize_test. The neutral label is cancel_test while the test runs and delete_test
		// otherwise.
		if (mDevice.isTestRunning()) {
			if (mDevice.getNumDataPoints() == -1) {
				pBtnText = getResources().getString(R.string.finalize_test_anyway);
				nBtnText = getResources().getString(R.string.cancel_test);

				warning2.setText(R.string.stoptest_data_unknown);
			} else {
				warning1.setVisibility(View.GONE);
				warning2.setVisibility(View.GONE);
				spacerTxtView.setVisibility(View.GONE);

				pBtnText = getResources().getString(R.string.finalize_test);
				nBtnText = getResources().getString(R.string.cancel_test);
			}
		} else {
			if (mDevice.getNumDataPoints() == -1) {
				pBtnText = getResources().getString(R.string.finalize_test_anyway);
				nBtnText = getResources().getString(R.string.delete_test);

				warning2.setText(R.string.stoptest_data_unknown);
			} else {
				warning1.setVisibility(View.GONE);
				warning2.setVisibility(View.GONE);
				spacerTxtView.setVisibility(View.GONE);

				pBtnText = getResources().getString(R.string.finalize_test);
				nBtnText = getResources().getString(R.string.delete_test);
			}
		}

		Button finalizeTestButton = (Button) mDialogContents.findViewById(R.id.buttonFinalizeTest);
		finalizeTestButton.setText(pBtnText);

		finalizeTestButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The text is read before dismiss(). Finalize is enabled only when the field is
				// non-empty, so parseInt never sees an empty string from a normal click.
				String finalMoistureString = mFinalMoisture.getText().toString();

				MpdStopTestDialogFragment.this.dismiss();
				mListener.onStopTestPositiveClick(mDevice, Integer.parseInt(finalMoistureString));
			}
		});
		// AlertDialog closes this dialog when the neutral button is pressed. Which confirmation
		// appears depends on isTestRunning at click time, not on the label chosen above.
		builder.setNeutralButton(nBtnText, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				if (mDevice.isTestRunning()) {
					showCancelConfirmDialog();
				} else {
					showDeleteConfirmDialog();
				}
			}
		});
        // Exit reports onStopTestNegativeClick without reading the moisture field.
        builder.setView(mDialogContents)
	        .setNegativeButton(R.string.dialog_exit_button,
	        	new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						mListener.onStopTestNegativeClick(mDevice);
					}
				}
	        );
        
        Log.d(TAG, "...onCreateDialog");
        return builder.create();
	}

	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
	    
	    Log.d(TAG, "onViewCreated");
	    
	    // mFinalMoisture is assigned in onCreateDialog, which DialogFragment calls before
	    // onActivityCreated, so the field already exists here.
	    mFinalMoisture.setFilters(
	    	new InputFilter[]{ new InputFilterMinMax(0, 100, 3) });
	    
	    mFinalMoisture.addTextChangedListener(
	    	new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {}
		
				@Override
				public void afterTextChanged(Editable s) {
					// Each edit recomputes the flag and then the finalize button's state.
					mFinalMoistureTextIsBlank = s.length() == 0;
					updatePositiveButtonEnableState();
				}
			}
        );
	}
	
	@Override
    public void onStart() {
		// DialogFragment.onStart shows the dialog, and the AlertDialog buttons can only be looked
		// up after that, so super.onStart must run first.
		super.onStart();
		Log.d(TAG, "onStart");

		AlertDialog alertDialog = (AlertDialog) getDialog();
		Button but;
		but = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
		but.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_normal));
		but = alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
		but.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_normal));
		but = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
		but.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_normal));

		// The watcher fires only when the text changes, so the flag is set here from the current
		// text. For example, an empty field on first show leaves finalize disabled.
		if (mFinalMoisture.getText().length() == 0) {
			mFinalMoistureTextIsBlank = true;
		} else {
			mFinalMoistureTextIsBlank = false;
		}
		updatePositiveButtonEnableState();
    }
	
	// The finalize button lives in the custom layout, so enable it only when a moisture value is entered
	private void updatePositiveButtonEnableState() {
		AlertDialog alertDialog = (AlertDialog) getDialog();
		
		// Finalize is a view in the custom layout, not an AlertDialog button, so it is found by id
		// rather than through getButton.
		Button positive = (Button) alertDialog.findViewById(R.id.buttonFinalizeTest);
		if (mFinalMoistureTextIsBlank) {
			positive.setEnabled(false);
		} else {
			positive.setEnabled(true);
		}
	}
	
	/**
	 * The confirm button reports onStopTestCancelTestClick, and the exit button does nothing
	 * beyond the dialog's own dismissal.
	 */
	private void showCancelConfirmDialog() {
		AlertDialog.Builder dlgBldr = new AlertDialog.Builder(getActivity());
		dlgBldr.setTitle(R.string.cancel_test_confirm_title);
		dlgBldr.setMessage(R.string.cancel_test_confirm_message);
		dlgBldr.setPositiveButton(R.string.cancel_test_confirm_positive, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mListener.onStopTestCancelTestClick(mDevice);
			}
		});
		dlgBldr.setNegativeButton(R.string.dialog_exit_button, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		AlertDialog dlg = dlgBldr.create();
		// Text sizes are set after show() because the message and button views exist only then.
		// button1 and button2 are the framework ids for the positive and negative buttons.
		dlg.show();
		TextView messageText = (TextView)dlg.findViewById(android.R.id.message);
		messageText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_normal));
		TextView buttonText = (TextView)dlg.findViewById(android.R.id.button1);
		buttonText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_normal));
		buttonText = (TextView)dlg.findViewById(android.R.id.button2);
		buttonText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_normal));
	}
	
	private void showDeleteConfirmDialog() {
		AlertDialog.Builder dlgBldr = new AlertDialog.Builder(getActivity());
		dlgBldr.setTitle(R.string.delete_test_confirm_title);
		dlgBldr.setMessage(R.string.delete_test_confirm_message);
		dlgBldr.setPositiveButton(R.string.delete_test_confirm_positive, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Deleting reports the same callback as cancelling, so the listener gets no flag
				// that tells the two apart.
				mListener.onStopTestCancelTestClick(mDevice);
			}
		});
		dlgBldr.setNegativeButton(R.string.dialog_exit_button, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		AlertDialog dlg = dlgBldr.create();
		dlg.show();
		TextView messageText = (TextView)dlg.findViewById(android.R.id.message);
		messageText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_normal));
		TextView buttonText = (TextView)dlg.findViewById(android.R.id.button1);
		buttonText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_normal));
		buttonText = (TextView)dlg.findViewById(android.R.id.button2);
		buttonText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_normal));
	}
}
