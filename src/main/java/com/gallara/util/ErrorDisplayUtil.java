/*
 * Both handleError overloads reduce their input to one message string. show logs that message and
 * hands it, as fragment arguments, to an alert with an error title and an OK button. The strings
 * travel in the arguments Bundle, so onCreateDialog can rebuild the alert after the fragment is
 * recreated.
 */
package com.gallara.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import com.gallara.rxlocal.service.contract.ServiceResult;
import com.gallara.rxlocalmobile.R;

import retrofit.RetrofitError;

/**
 * Shows the user what went wrong with a web service call: the service's own message for a
 * result flagged isError, the failure's message for a call that failed.
 */
public class ErrorDisplayUtil {

    public static void handleError(Context context, FragmentManager fragmentManager, ServiceResult result) {
        // errorMessage is read straight from the result, and isError is not checked here.
        show(context, fragmentManager, result.errorMessage);
    }

    public static void handleError(Context context, FragmentManager fragmentManager, RetrofitError error) {
        show(context, fragmentManager, error.getMessage());
    }

    private static void show(Context context, FragmentManager fragmentManager, String message) {
        RxLocalLogger.log("Error shown: " + message);
        Bundle args = new Bundle();
        args.putString("title", context.getString(R.string.error));
        args.putString("message", message);
        ErrorDialogFragment dialog = new ErrorDialogFragment();
        dialog.setArguments(args);
        // Each call adds another dialog under the tag "error".
        dialog.show(fragmentManager, "error");
    }

    public static class ErrorDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity())
                    .setTitle(getArguments().getString("title"))
                    .setMessage(getArguments().getString("message"))
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
    }
}
