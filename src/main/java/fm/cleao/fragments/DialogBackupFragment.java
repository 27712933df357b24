/*
 * Asks the user to confirm backing up one or more installed applications. On confirmation it
 * clears the selection mode of the calling InstalledAppsFragment and hands the list to
 * Tools.backupApps. The list travels in the arguments bundle as parcelables, and the caller is
 * stored as the target fragment, so both can be recovered after the dialog is recreated.
 */
package fm.cleao.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import fm.cleao.R;
import fm.cleao.utils.DialogUtils;
import fm.cleao.utils.Tools;

import java.util.ArrayList;

public class DialogBackupFragment extends DialogFragment implements DialogInterface.OnCancelListener {
    public static final String TAG = "backup_apps_dialog";

    /**
     * Package-private, so only code in this package builds it; applications must be non-null,
     * since onCreateDialog reads its size.
     */
    static DialogBackupFragment newInstance(final InstalledAppsFragment targetFragment,
                                            final ArrayList<ApplicationInfo> applications) {
        DialogBackupFragment backupFragment = new DialogBackupFragment();
        backupFragment.setTargetFragment(targetFragment, 0);
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("apps", applications);
        backupFragment.setArguments(bundle);
        return backupFragment;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final ArrayList<ApplicationInfo> apps = getArguments().getParcelableArrayList("apps");

        final String message;
        // A list of exactly one uses the singular text; any other size, zero included, fills the
        // plural text with the count as a string, so 4 apps gives the argument "4".
        if (apps.size() == 1) {
            message = getString(R.string.message_backup_app);
        } else {
            message = getString(R.string.message_backup_apps, "" + apps.size());
        }

        AlertDialog backupDialog = new AlertDialog.Builder(getActivity()).setMessage(message)
                                                                         .setPositiveButton(android.R.string.ok,
                                             new DialogInterface.OnClickListener() {
                                                 @Override
                                                 public void onClick(final DialogInterface dialog,
                                                                     final int which) {
                                                     // The target may be gone or detached after
                                                     // recreation, so its presence, attachment and type
                                                     // are checked before the action mode is reset; the
                                                     // backup starts in either case.
                                                     if (getTargetFragment() != null && getTargetFragment().isAdded()
                                                         && getTargetFragment() instanceof InstalledAppsFragment) {
                                                         ((InstalledAppsFragment) getTargetFragment()).resetActionMode();
                                                     }
                                                     Tools.backupApps(getActivity(), apps);
                                                 }
                                             })
                                                                         .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                             // AlertDialog closes itself after either button, so
                                             // no cleanup is needed here.
                                             @Override
                                             public void onClick(final DialogInterface dialog, final int which) {
                                                 // do nothing
                                             }
                                         }).create();
        DialogUtils.hideDialogHeaderOnApiLower21(backupDialog);
        return backupDialog;
    }
}
