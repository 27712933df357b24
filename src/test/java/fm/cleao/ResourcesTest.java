/*
 * Checks that resources match what the app's code expects: layouts inflate with views at the ids
 * the code uses and of the classes it casts to, action mode menus hold exactly the handled items,
 * preference XMLs hold the keys the fragments read, and format strings accept the code's
 * arguments. Most layout checks go through check, which inflates the layout against a FrameLayout
 * parent without attaching it and hands the root to checkViews. checkViews walks (id, class) pairs
 * and asserts each view is found and of that class, with messages naming layout and id.
 * Notification layouts go through RemoteViews.apply instead, and the preference XMLs load into a
 * bare fragment attached to a plain Activity.
 */
package fm.cleao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.preference.ListPreference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.TwoStatePreference;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.TextView;

import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;

import com.google.android.gms.ads.formats.NativeContentAdView;
import com.jrummyapps.android.colorpicker.ColorPreference;
import com.jrummyapps.android.widget.jazzylistview.JazzyListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import fm.cleao.adapters.holders.AppViewHolder;
import fm.cleao.adapters.holders.NativeAdHolder;

/**
 * Each test reads resources from the application Robolectric builds; only the preference test
 * needs an activity.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    /**
     * The application context shared by every check; its resources turn layout and id values back
     * into entry names for assertion messages.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Every layout the code names inflates with the views its code looks up, of the classes it
     * casts them to. Not here while its view class is not in the build: tabbarview (TabBarView).
     */
    @Test
    public void layoutsInflateWithTheViewsTheirCodeLooksUp() {
        // Short alias for TextView.class, the class most pairs below expect.
        Class<?> tv = TextView.class;
        // Arguments after the layout go in (id, class) pairs; the view at each id must be an
        // instance of the class, so View.class only demands that the id exists, as for
        // close_button here.
        check(R.layout.classic_dialog, R.id.close_button, View.class, R.id.download_classic_button, tv,
                R.id.title, tv, R.id.themes, tv, R.id.multi_window, tv, R.id.custom_layout, tv,
                R.id.cloud, tv, R.id.media_player, tv);
        // Here close_button must be an ImageView, while in classic_dialog any View passes.
        check(R.layout.upgrade_dialog, R.id.close_button, ImageView.class, R.id.remove_ads_button, tv,
                R.id.upgrade_to_pro_button, tv, R.id.title, tv, R.id.themes, tv,
                R.id.media_player, tv, R.id.cloud, tv, R.id.remove_ads, tv);
        check(R.layout.custom_themes_dialog, R.id.close_button, ImageView.class,
                R.id.download_button, tv, R.id.title, tv, R.id.message, tv);
        check(R.layout.customizable_upgrade_dialog, R.id.iv_close_button, View.class,
                R.id.tv_action, tv, R.id.tv_title, tv, R.id.tv_body, tv, R.id.iv_icon, ImageView.class);
        // Both promo game layouts must hold the same four TextView ids, so one loop checks them
        // alike.
        for (int layout : new int[] {R.layout.custom_memory_games_dialog, R.layout.custom_promo_game_dialog}) {
            check(layout, R.id.tv_action, tv, R.id.tv_close, tv, R.id.tv_title, tv, R.id.tv_body, tv);
        }
        check(R.layout.dialog_add_store, R.id.root_layout, View.class, R.id.layout_top, View.class,
                R.id.btn_close, ImageView.class, R.id.textView4, tv, R.id.listView, ListView.class);
        // btn_click must be a LinearLayout; MainScreen.addStorage clicks this view in a row the
        // chooser's adapter builds.
        check(R.layout.item_add_store, R.id.imageView, ImageView.class, R.id.btn_click, LinearLayout.class);
        // Same frame as dialog_add_store, but its last view is an upgrade Button instead of a
        // list.
        check(R.layout.dialog_audio, R.id.root_layout, View.class, R.id.layout_top, View.class,
                R.id.btn_close, ImageView.class, R.id.textView4, tv, R.id.btn_upgrade, Button.class);
        check(R.layout.dialog_apps_info, R.id.apps_info_number_textview, tv, R.id.apps_number, tv);
        // Only root_layout is demanded of the two permission dialogs.
        check(R.layout.dialog_ask_write_permission, R.id.root_layout, View.class);
        check(R.layout.dialog_ask_usb_write_permission, R.id.root_layout, View.class);
        // progressBar1 recurs across several dialogs, so each layout must keep it as a
        // ProgressBar.
        check(R.layout.dialog_extract, R.id.progressBar1, ProgressBar.class,
                R.id.file_password, EditText.class, R.id.message, tv);
        check(R.layout.dialog_file_collision, R.id.file_collision_textview, tv,
                R.id.apply_all_checkBox, CheckBox.class);
        check(R.layout.dialog_file_info, R.id.layoutFileDetails, LinearLayout.class,
                R.id.file_info_size_textview, tv, R.id.file_info_md5_textview, tv,
                R.id.progressBar1, ProgressBar.class, R.id.file_info_md5_layout, View.class,
                R.id.file_info_size_layout, View.class, R.id.file_info_path_textview, tv,
                R.id.file_info_type_textview, tv, R.id.file_info_date_textview, tv,
                R.id.file_info_permissions_textview, tv);
        check(R.layout.dialog_file_rename, R.id.progressBar1, ProgressBar.class, R.id.file_edit, EditText.class);
        check(R.layout.dialog_files_info, R.id.layoutFileDetails, LinearLayout.class,
                R.id.file_info_size_textview, tv, R.id.progressBar1, ProgressBar.class);
        // With no pairs, check only proves that the layout inflates.
        check(R.layout.dialog_progress);
        check(R.layout.dialog_progress_determinate, R.id.progressBar1, ProgressBar.class,
                R.id.textView1, tv, R.id.textView2, tv);
        check(R.layout.dialog_progress_title, R.id.textView1, tv);
        // The three help footers need only footerHelpTextView, of any View class.
        for (int layout : new int[] {R.layout.footer_help, R.layout.footer_help_apps, R.layout.footer_help_search}) {
            check(layout, R.id.footerHelpTextView, View.class);
        }
        check(R.layout.fragment_bookmarks, R.id.root_layout, View.class, R.id.transparent_layout, View.class,
                R.id.layoutLoading, LinearLayout.class, android.R.id.list, ListView.class);
        check(R.layout.listitem_bookmark, R.id.bookmarkImage, ImageView.class, R.id.bookmarkName, tv,
                R.id.bookmarkSeparator, tv, R.id.bookmarkSubtitle, tv, R.id.txt_new, tv,
                R.id.bookmarkRow, View.class, R.id.bookmarkSeparatorDivider, View.class);
        check(R.layout.listitem_suggestion, android.R.id.text1, tv);
        // The folder, search and installed-apps layouts share one set of ids and classes;
        // MainScreen.waitForList reads layoutLoading's visibility in whichever tab is shown.
        for (int layout : new int[] {R.layout.fragment_folder, R.layout.fragment_search, R.layout.fragment_installed_apps}) {
            check(layout, android.R.id.list, ListView.class, R.id.layoutLoading, LinearLayout.class,
                    R.id.layoutError, View.class, R.id.errorTextView, tv, R.id.layoutEmpty, LinearLayout.class,
                    R.id.swipe_container, SwipeRefreshLayout.class, R.id.root_layout, View.class);
        }

        // check returns the inflated root, kept here to build an AppViewHolder on the file row.
        View fileRow = check(R.layout.listitem_file, R.id.fileName, tv, R.id.fileInfo, tv,
                R.id.folderImage, ImageView.class, R.id.fileImage, ImageView.class,
                R.id.fileCached, ImageView.class, R.id.itemClick, View.class,
                R.id.fileCopied, View.class, R.id.fileCut, View.class);
        // Each field the holder fills from this row must be non-null once it is constructed.
        AppViewHolder app = new AppViewHolder(fileRow);
        assertNotNull(app.iconView);
        assertNotNull(app.selectedView);
        assertNotNull(app.title);
        assertNotNull(app.size);
        assertNotNull(app.itemClick);

        // ad_unit_fail has no pairs to check, but its root must be a NativeContentAdView, or the
        // cast throws ClassCastException.
        NativeContentAdView ad = (NativeContentAdView) check(R.layout.ad_unit_fail);
        NativeAdHolder adHolder = new NativeAdHolder(ad);
        // After NativeAdHolder is built, the ad view must report a TextView headline and body and
        // an ImageView logo; instanceof also fails on null.
        assertTrue(adHolder.mAdView.getHeadlineView() instanceof TextView);
        assertTrue(adHolder.mAdView.getBodyView() instanceof TextView);
        assertTrue(adHolder.mAdView.getLogoView() instanceof ImageView);

        // The notification layouts go through RemoteViews, with NotificationService's own calls.
        for (int layout : new int[] {R.layout.status_bar, R.layout.status_bar_expanded}) {
            // RemoteViews records each setter call and replays it on the inflated views during
            // apply, so a setter that the view at an id does not support fails there.
            RemoteViews views = new RemoteViews(context.getPackageName(), layout);
            // The collapsed layout toggles the icon and the album art, while the expanded one gets
            // an album art bitmap.
            if (layout == R.layout.status_bar) {
                views.setViewVisibility(R.id.status_bar_icon, View.VISIBLE);
                views.setViewVisibility(R.id.status_bar_album_art, View.GONE);
            } else {
                // An 8 by 8 ARGB bitmap is enough to exercise setImageViewBitmap on the album art
                // view.
                views.setImageViewBitmap(R.id.status_bar_album_art, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
            }
            views.setImageViewResource(R.id.status_bar_play, R.drawable.button_pause);
            views.setTextViewText(R.id.status_bar_track_name, "song.mp3");
            // apply inflates against a fresh FrameLayout parent and returns the layout's view with
            // the recorded actions applied.
            View shown = views.apply(context, new FrameLayout(context));
            // The previous, next and collapse controls must exist in both layouts.
            for (int id : new int[] {R.id.status_bar_prev, R.id.status_bar_next, R.id.status_bar_collapse}) {
                assertNotNull(shown.findViewById(id));
            }
            // Reading the track name back proves that setTextViewText reached a TextView at that
            // id.
            assertEquals("song.mp3", ((TextView) shown.findViewById(R.id.status_bar_track_name)).getText().toString());
        }

        // Library layouts are checked with the library's own R classes, since their ids are
        // generated there.
        check(com.jrummyapps.android.template.R.layout.activity_open_source_libraries,
                android.R.id.list, ListView.class);
        check(com.jrummyapps.android.template.R.layout.list_item_open_source_license,
                com.jrummyapps.android.template.R.id.title, tv,
                com.jrummyapps.android.template.R.id.license_info, tv,
                com.jrummyapps.android.template.R.id.avatar, ImageView.class,
                com.jrummyapps.android.template.R.id.btn1, tv,
                com.jrummyapps.android.template.R.id.btn2, tv);
        check(com.jrummyapps.android.template.R.layout.activity_radiant_drawer,
                com.jrummyapps.android.template.R.id.drawer_layout, DrawerLayout.class,
                com.jrummyapps.android.template.R.id.toolbar, Toolbar.class);
        check(com.jrummyapps.android.template.R.layout.viewpager,
                com.jrummyapps.android.template.R.id.pager, ViewPager.class);
        // dp_sheet is a merge layout, inflated into DirectoryPickerSheetView (a frame).
        int sheet = com.jrummyapps.android.directorypicker.R.layout.dp_sheet;
        // A merge root cannot be inflated without attaching it, so true is required, and the root
        // returned is the FrameLayout holding the merged children.
        checkViews(LayoutInflater.from(context).inflate(sheet, new FrameLayout(context), true), sheet,
                android.R.id.list, JazzyListView.class,
                com.jrummyapps.android.directorypicker.R.id.title, tv,
                com.jrummyapps.android.directorypicker.R.id.add_folder, ImageButton.class,
                com.jrummyapps.android.directorypicker.R.id.button_cancel, Button.class,
                com.jrummyapps.android.directorypicker.R.id.button_select, Button.class);
        check(com.jrummyapps.android.directorypicker.R.layout.dp_list_item_iconic,
                com.jrummyapps.android.directorypicker.R.id.image, ImageView.class,
                com.jrummyapps.android.directorypicker.R.id.title, tv);
    }

    /** The action mode menus hold every item id the fragments' arrays and click switches name. */
    @Test
    public void actionModeMenusHoldTheItemsTheCodeHandles() {
        // The twelve ids each file selection menu must hold.
        int[] fileItems = {R.id.menu_rename, R.id.menu_copy, R.id.menu_cut, R.id.menu_delete,
                R.id.menu_share_link, R.id.menu_share, R.id.menu_compress, R.id.menu_info,
                R.id.menu_add_bookmark, R.id.menu_add_shortcut, R.id.menu_set_wallpaper, R.id.menu_select_all};
        // The seven ids each app selection menu must hold.
        int[] appItems = {R.id.menu_launch, R.id.menu_open_market, R.id.menu_backup, R.id.menu_delete,
                R.id.menu_share, R.id.menu_info, R.id.menu_select_all};
        // menus[i] pairs the dark and light variants, and items[i] is the list both must hold: row
        // 0 checks the file menus against fileItems, row 1 the app menus against appItems.
        int[][] menus = {{R.menu.selected_file_dark, R.menu.selected_file_light},
                {R.menu.selected_app_dark, R.menu.selected_app_light}};
        int[][] items = {fileItems, appItems};
        for (int i = 0; i < menus.length; i++) {
            for (int menuRes : menus[i]) {
                // getMenu of a PopupMenu supplies a real Menu to inflate into, with no activity or
                // action mode needed.
                Menu menu = new PopupMenu(context, new View(context)).getMenu();
                new android.view.MenuInflater(context).inflate(menuRes, menu);
                for (int id : items[i]) {
                    // The message is the id's entry name, for example menu_backup, so a failure
                    // names the missing item.
                    assertNotNull(context.getResources().getResourceEntryName(id), menu.findItem(id));
                }
                // With every listed id found, an equal size means the menu has no extra top-level
                // item.
                assertEquals(items[i].length, menu.size());
            }
        }
    }

    /** The preference screens hold the keys their fragments look up, of the types they cast to. */
    @Test
    public void preferenceScreensHoldTheKeysTheirFragmentsRead() {
        // addPreferencesFromResource needs the fragment's preference manager, created in onCreate,
        // so the bare Screen is added to a plain Activity with commitNow before any XML loads.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PreferenceFragment fragment = new Screen();
        activity.getFragmentManager().beginTransaction().add(fragment, null).commitNow();
        // Each call adds its XML's preferences to the same screen, so all four files' keys are
        // searched together, and a key found proves only that one of them holds it.
        fragment.addPreferencesFromResource(com.jrummyapps.android.template.R.xml.prefs_about);
        fragment.addPreferencesFromResource(com.jrummyapps.android.template.R.xml.prefs_help);
        fragment.addPreferencesFromResource(com.jrummyapps.android.template.R.xml.prefs_radiant);
        fragment.addPreferencesFromResource(R.xml.settings_all);
        // The last two keys come from string resources, so the XML must use those strings' values
        // as keys.
        for (String key : new String[] {"copyright", "version", "rate_the_app", "facebook", "twitter",
                "google_plus", "instagram", "open_source_licenses", "privacy_policy", "terms_of_service",
                "tutorials_and_help", "faq", "support", "send_feedback", "report_a_bug", "application_theme",
                activity.getString(R.string.settings_clear_search_history_key),
                activity.getString(R.string.settings_cache_clear_key)}) {
            // The key is the message, so a failure names the missing preference.
            assertNotNull(key, fragment.findPreference(key));
        }
        for (String key : new String[] {"primary_color", "accent_color", "background_color"}) {
            // instanceof is false for null, so each key must both exist and be a ColorPreference.
            assertTrue(key, fragment.findPreference(key) instanceof ColorPreference);
        }
        assertTrue(fragment.findPreference("color_navigation_bar") instanceof TwoStatePreference);
        assertTrue(fragment.findPreference("appearance") instanceof PreferenceCategory);
        // The theme key must name a ListPreference, or the cast throws.
        ListPreference theme = (ListPreference) fragment.findPreference(activity.getString(R.string.settings_theme_key));
        // SettingsFragment sets a white background for index 0 and a dark one for index 1.
        assertEquals(0, theme.findIndexOfValue("light"));
        // findIndexOfValue returns -1 for a value not in the list, so both values must exist at
        // exactly these indexes.
        assertEquals(1, theme.findIndexOfValue("dark"));
    }

    /** Strings take the arguments the code formats them with (a %d given a String would throw). */
    @Test
    public void formatStringsTakeTheCodesArguments() {
        // The arguments follow the order of the expected sentence: the current file first, then
        // the total.
        assertEquals("Copying file 3 of 5", context.getString(R.string.message_copied_files, 3, 5));
        assertEquals("2 items moved", context.getString(R.string.message_moved_ok, 2));
        // Sizes arrive already formatted as strings, so both placeholders must accept a String.
        assertEquals("1.0 GB free of 8.0 GB", context.getString(R.string.message_bytes_card, "1.0 GB", "8.0 GB"));
        // The counts are passed as the strings "2" and "3", so a %d here would throw
        // IllegalFormatConversionException.
        assertEquals("Compress the 2 selected files and 3 folders?",
                context.getString(R.string.message_compress_files_and_dirs, "2", "3"));
        // A bare int count, formatted into "4 items".
        assertEquals("4 items", context.getString(R.string.folder_subtitle_items, 4));
        // The result count also arrives as a string, "0", followed by the query.
        assertEquals("0 results for \"cat\"", context.getString(R.string.message_search_results, "0", "cat"));
        // A string from the common library, taking the storage name first and then the app name.
        assertEquals("To write to SD card, File Manager needs access to it. On the next screen, open SD card and tap Select.",
                context.getString(com.jrummyapps.android.common.R.string.storage_manager_permission_message,
                        "SD card", "File Manager"));
        // pay_vat is looked up by name through getIdentifier rather than an R field, then filled
        // by String.format; an unknown name gives id 0, and getString then throws
        // Resources.NotFoundException.
        assertEquals("Pay 1.99 EUR plus VAT 0.30", String.format(
                context.getString(context.getResources().getIdentifier("pay_vat", "string", context.getPackageName())),
                "1.99 EUR", "0.30"));
    }

    /** A bare preference fragment to load the screens into. */
    public static class Screen extends PreferenceFragment {
    }

    /** Inflates the layout and checks each (id, class) pair in it; returns the root. */
    private View check(int layout, Object... idsAndClasses) {
        // Inflating against a parent with attachToRoot false gives the root layout params from
        // that parent without adding it, and returns the layout's own root.
        return checkViews(LayoutInflater.from(context).inflate(layout, new FrameLayout(context), false),
                layout, idsAndClasses);
    }

    /**
     * idsAndClasses must alternate an Integer id and a Class, so its length must be even.
     */
    private View checkViews(View root, int layout, Object... idsAndClasses) {
        // The layout's entry name heads every message, as in upgrade_dialog/close_button.
        String name = context.getResources().getResourceEntryName(layout);
        for (int i = 0; i < idsAndClasses.length; i += 2) {
            int id = (Integer) idsAndClasses[i];
            Class<?> cls = (Class<?>) idsAndClasses[i + 1];
            String what = name + "/" + context.getResources().getResourceEntryName(id);
            // findViewById also matches the root itself, so a pair may name the root's own id, as
            // root_layout does.
            View view = root.findViewById(id);
            assertNotNull(what, view);
            // The message adds the class actually found, for example a FrameLayout where an
            // ImageView was expected.
            assertTrue(what + " is " + view.getClass().getName(), cls.isInstance(view));
        }
        // The root is returned so callers can check more, as with the AppViewHolder and the ad
        // view above.
        return root;
    }
}
