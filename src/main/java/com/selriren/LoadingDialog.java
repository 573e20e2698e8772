/*
 * Builds a dialog that shows one message and cannot be cancelled while a request runs.
 */
package com.selriren;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Shows a message while a request is under way.
 */
public class LoadingDialog extends DialogFragment {

    public static LoadingDialog newInstance(String message) {
        LoadingDialog dialog = new LoadingDialog();
        Bundle args = new Bundle();
        // The message goes in the arguments bundle, not a field, so it survives when the framework
        // recreates the fragment through its empty constructor.
        args.putString("message", message);
        dialog.setArguments(args);
        // Back and outside taps don't dismiss it, so the caller must dismiss it when the work
        // ends.
        dialog.setCancelable(false);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity()).setMessage(getArguments().getString("message")).create();
    }
}
