package fm.cleao.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jrummyapps.android.preferences.activities.MainPreferenceActivity;
import com.jrummyapps.android.theming.RadiantThemesActivity;

import fm.cleao.R;
import fm.cleao.fragments.DialogUpgradeVersion;
import fm.cleao.utils.Prefs;

/**
 * The theme chooser: the ready-made themes, and after them custom themes (colours of one's own
 * choosing), which come with the Pro upgrade; without it the upgrade dialog is shown, which
 * prices its products through this activity's getInAppBillingService.
 */
public class ChangeThemeActivity extends AbstractRadiantFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.radiant_themes);
        ListView list = RadiantThemesActivity.newThemeList(this);
        // The list is passed as parent only for its layout params. addFooterView attaches the
        // view.
        TextView custom = (TextView) getLayoutInflater().inflate(android.R.layout.simple_list_item_1, list, false);
        custom.setText(R.string.promo_custom_themes_title);
        custom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Either premium flag unlocks custom themes.
                if (Prefs.isPremium(ChangeThemeActivity.this) || Prefs.isPremiumNew(ChangeThemeActivity.this)) {
                    startActivity(new Intent(ChangeThemeActivity.this, MainPreferenceActivity.class));
                } else {
                    DialogUpgradeVersion.show(ChangeThemeActivity.this);
                }
            }
        });
        // Not selectable, so the list's own item click never fires for the footer; its click
        // listener handles taps.
        list.addFooterView(custom, null, false);
        setContentView(list);
    }
}
