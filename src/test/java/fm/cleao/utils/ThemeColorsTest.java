/*
 * Sets colours on the shared Radiant singleton and checks what BackgroundUtils and DialogUtils
 * derive from them. Because the instance is shared, each test sets every colour it reads before
 * asserting.
 */
package fm.cleao.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.jrummyapps.android.radiant.Radiant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The theme's colours and its light/dark rule, as the app's background and dialog helpers read them.
 */
@RunWith(RobolectricTestRunner.class)
public class ThemeColorsTest {

    @Test
    public void lightBackgroundGetsADarkerSecondaryShadeAndDarkOneALighter() {
        Radiant radiant = Radiant.getInstance();
        // the light theme, as the settings screen's first theme entry stores it
        Radiant.setBackgroundColor(radiant, 0xFFFFFFFF);
        assertTrue(Radiant.getInstance().isLight());
        // Consistent with blending 15% toward black: 0xFF × 0.85 = 216.75, which rounds to 217 =
        // 0xD9 for each channel.
        assertEquals(0xFFD9D9D9, BackgroundUtils.getSecondaryBackgroundColor());
        // The transparent variant keeps the background's RGB and sets alpha to 0x80.
        assertEquals(0x80FFFFFF, BackgroundUtils.getTransparentBackgroundColor());

        // the dark theme
        Radiant.setBackgroundColor(radiant, 0xFF212121);
        assertFalse(Radiant.getInstance().isLight());
        assertTrue(Radiant.getInstance().isDark());
        // 0x21 blended 15% toward 0xFF
        assertEquals(0xFF424242, BackgroundUtils.getSecondaryBackgroundColor());
        // Here too only the alpha changes, to 0x80.
        assertEquals(0x80212121, BackgroundUtils.getTransparentBackgroundColor());
    }

    @Test
    public void dialogButtonsTakeTheAccentColorWhenShown() {
        Radiant.setAccentColor(Radiant.getInstance(), 0xFF4CAF50);
        Activity activity = Robolectric.setupActivity(Activity.class);
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setMessage("m")
                .setPositiveButton("ok", null)
                .setNegativeButton("no", null)
                .create();
        // This is called before show(), when AlertDialog has not yet built its buttons, so the
        // colour has to be applied once the dialog shows. Idling the main looper runs any posted
        // work before the colours are read.
        DialogUtils.paintButtonsTextOnApiHeigher23(dialog);
        dialog.show();
        ShadowLooper.idleMainLooper();
        assertEquals(0xFF4CAF50, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getCurrentTextColor());
        assertEquals(0xFF4CAF50, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getCurrentTextColor());
    }
}
