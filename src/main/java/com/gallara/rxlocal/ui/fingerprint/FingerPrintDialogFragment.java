/*
 * Builds a message-only alert through the platform DialogFragment. It has no buttons, so it stays
 * up until it is cancelled or its host dismisses it.
 */
package com.gallara.rxlocal.ui.fingerprint;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.gallara.rxlocalmobile.R;

/**
 * Asks the user to touch the fingerprint sensor.
 */
public class FingerPrintDialogFragment extends DialogFragment {

    public static FingerPrintDialogFragment newInstance() {
        return new FingerPrintDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity()).setMessage(R.string.fingerprint_touch).create();
    }
}
