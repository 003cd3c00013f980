/*
 * Shows the try-again text as an alert with no buttons. newInstance() takes no arguments, so a
 * dialog rebuilt after rotation needs nothing saved, because the text comes from a resource.
 */
package com.gallara.rxlocal.ui.fingerprint;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.gallara.rxlocalmobile.R;

/**
 * Tells the user that the finger was not recognised, and to try again.
 */
public class FingerPrintTryAgainDialogFragment extends DialogFragment {

    public static FingerPrintTryAgainDialogFragment newInstance() {
        return new FingerPrintTryAgainDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity()).setMessage(R.string.fingerprint_try_again).create();
    }
}
