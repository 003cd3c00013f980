/*
 * Shows and hides a modal progress dialog wrapped in a DialogFragment. The fragment is found again
 * by its tag, so hideLoading needs only the FragmentManager that showLoading used.
 */
package com.gallara.util;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.gallara.rxlocalmobile.R;

/**
 * The loading indicator shown while a web service call runs.
 */
public class AsyncIntefaceUtil {
    private static final String LOADING = "loading";

    public static void showLoading(FragmentManager fragmentManager) {
        new LoadingDialogFragment().show(fragmentManager, LOADING);
    }

    public static void hideLoading(FragmentManager fragmentManager) {
        Fragment loading = fragmentManager.findFragmentByTag(LOADING);
        // With nothing showing this does nothing; dismissAllowingStateLoss then closes the dialog
        // even after the activity has saved its state, where a plain dismiss would throw.
        if (loading != null) {
            ((DialogFragment) loading).dismissAllowingStateLoss();
        }
    }

    public static class LoadingDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            ProgressDialog dialog = new ProgressDialog(getActivity());
            dialog.setMessage(getString(R.string.loading));
            return dialog;
        }
    }
}
