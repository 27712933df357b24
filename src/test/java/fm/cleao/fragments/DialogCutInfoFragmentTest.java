/*
 * Shows the cut help dialog in a bare FragmentActivity and checks that it is attached under its
 * TAG to that activity, showing the help message, and that OK both closes the dialog and removes
 * the fragment. The main looper is idled after showing and after clicking, because the fragment
 * transaction and the dismissal are posted rather than run at once.
 */
package fm.cleao.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import fm.cleao.R;

@RunWith(RobolectricTestRunner.class)
public class DialogCutInfoFragmentTest {

    @Test
    public void showsTheCutHelpAndOkDismissesIt() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FragmentManager fm = activity.getSupportFragmentManager();
        DialogCutInfoFragment fragment = DialogCutInfoFragment.newInstance();
        fragment.show(fm, DialogCutInfoFragment.TAG);
        // show commits the fragment transaction without running it, so the looper must run before
        // the tag lookup can find the fragment.
        ShadowLooper.idleMainLooper();

        assertSame(fragment, fm.findFragmentByTag(DialogCutInfoFragment.TAG));
        assertSame(activity, fragment.getActivity());
        AlertDialog dialog = (AlertDialog) fragment.getDialog();
        assertTrue(dialog.isShowing());
        // AlertDialog puts its message text in the platform message view, so the text can be read
        // from there.
        TextView message = (TextView) dialog.findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.dialog_help_cut_message), message.getText().toString());

        // The positive button is the dialog's OK.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertFalse(dialog.isShowing());
        // Dismissing must also remove the fragment, not only hide the dialog.
        assertNull(fm.findFragmentByTag(DialogCutInfoFragment.TAG));
    }
}
