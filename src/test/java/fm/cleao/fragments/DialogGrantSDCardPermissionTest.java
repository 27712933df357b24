/*
 * Checks that DialogGrantSDCardPermission.show adds one dialog however often it is asked, and that
 * the dialog's positive button starts the system folder picker for a result. The looper is idled
 * after each call so that the first dialog is attached before the second call and the started
 * activity is recorded before it is read.
 */
package fm.cleao.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DialogGrantSDCardPermissionTest {

    @Test
    public void askingTwiceShowsOneDialogWhoseOkOpensTheFolderPicker() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();

        DialogGrantSDCardPermission.show(activity.getSupportFragmentManager());
        ShadowLooper.idleMainLooper();
        // The second request comes after the first dialog is attached under TAG.
        DialogGrantSDCardPermission.show(activity.getSupportFragmentManager());
        ShadowLooper.idleMainLooper();

        // The shadow counts every dialog shown during the test, so a count of one means the second
        // call added none.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        DialogGrantSDCardPermission fragment = (DialogGrantSDCardPermission)
                activity.getSupportFragmentManager().findFragmentByTag(DialogGrantSDCardPermission.TAG);
        AlertDialog dialog = (AlertDialog) fragment.getDialog();
        assertTrue(dialog.isShowing());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Started for a result, so the picked folder returns to the activity together with the
        // request code asserted below.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("android.intent.action.OPEN_DOCUMENT_TREE", started.intent.getAction());
        assertEquals(10069, started.requestCode);
    }
}
