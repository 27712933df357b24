package com.jrummyapps.android.directorypicker;

import android.app.DialogFragment;
import android.os.Bundle;

/**
 * A dialog fragment that keeps its instance, and its dialog, when the activity is recreated.
 */
public class RetainedDialogFragment extends DialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without it the fragment, and the dialog kept in onDestroyView, would be rebuilt for the
        // new activity.
        setRetainInstance(true);
    }

    @Override
    public void onDestroyView() {
        // The platform dismisses a retained fragment's dialog when its view goes; clearing the
        // dismiss message keeps it for the recreated activity.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        // Called after the message is cleared, since super is what closes the dialog.
        super.onDestroyView();
    }
}
