/*
 * Shows a single-line text field in an alert dialog. On OK it posts the trimmed name as an event
 * on the default EventBus. Making the folder is left to whichever subscriber receives the event.
 */
package com.jrummyapps.android.directorypicker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import org.greenrobot.eventbus.EventBus;

/**
 * Asks for a folder name and posts it on the default EventBus for the directory picker, which
 * creates the folder in the directory it shows.
 */
public class NewFolderDialog extends RetainedDialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final EditText editText = new EditText(getActivity());
        editText.setSingleLine();
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.new_folder)
                .setView(editText)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Trimming turns "  docs " into "docs". A name that is empty or only
                        // spaces posts nothing, and the dialog simply closes.
                        String filename = editText.getText().toString().trim();
                        if (!filename.isEmpty()) {
                            EventBus.getDefault().post(new CreateFolderFromDirectoryPickerEvent(filename));
                        }
                    }
                })
                .create();
    }

    /**
     * Carries only the name, so the receiver supplies the parent directory. Its constructor is
     * package-private, so only this package creates it.
     */
    public static class CreateFolderFromDirectoryPickerEvent {

        public final String filename;

        CreateFolderFromDirectoryPickerEvent(String filename) {
            this.filename = filename;
        }
    }
}
