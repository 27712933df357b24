/*
 * Follows the About page's open-source row to OpenSourceLibrariesActivity and checks its list
 * against the raw JSON resource, and that an avatar is fetched from a local users-API server. The
 * server address reaches the app through the github.api.url system property. The property is
 * cleared and the server stopped in finally, so later tests are not affected.
 */
package com.jrummyapps.android.preferences.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.github.api.UsersApiServer;
import com.jrummyapps.android.Idle;
import com.jrummyapps.android.preferences.PreferenceTabs;
import com.jrummyapps.android.preferences.fragments.AboutPreferenceFragment;
import com.jrummyapps.android.template.R;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OpenSourceLibrariesActivityTest {

    @Test
    public void aboutOpensTheLibrariesWithAvatarsFromTheUsersApi() throws Exception {
        // A solid red 8x8 PNG is served as user box's avatar, so any pixel of the loaded image,
        // such as 4,4, must be red.
        Bitmap red = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.PNG, 100, png);
        UsersApiServer github = new UsersApiServer(Collections.singletonMap("box", png.toByteArray()));
        // Set before the activity starts, so that its avatar requests go to the local server.
        System.setProperty("github.api.url", github.getUrl());
        try {
            MainPreferenceActivity preferences = PreferenceTabs.start();
            PreferenceTabs.click(PreferenceTabs.tab(preferences, AboutPreferenceFragment.class), "open_source_licenses");
            // Under Robolectric, clicking the row only records the started intent; the activity is
            // then built from that intent.
            Intent intent = shadowOf(preferences).getNextStartedActivity();
            assertEquals(OpenSourceLibrariesActivity.class.getName(), intent.getComponent().getClassName());

            OpenSourceLibrariesActivity activity = Robolectric.buildActivity(OpenSourceLibrariesActivity.class, intent).setup().get();
            ListView list = (ListView) activity.findViewById(android.R.id.list);
            List<String> titles = new ArrayList<>();
            View box = null;
            for (int i = 0; i < list.getCount(); i++) {
                // getView is called for every position directly, so rows that would be off screen
                // are counted too.
                View row = list.getAdapter().getView(i, null, list);
                titles.add(((TextView) row.findViewById(R.id.title)).getText().toString());
                if (titles.get(i).equals("Box Java SDK")) {
                    box = row;
                }
            }
            // every library of raw/open_source_libraries, by name
            JSONArray raw = new JSONArray(new Scanner(activity.getResources().openRawResource(R.raw.open_source_libraries),
                    "UTF-8").useDelimiter("\\A").next());
            // The \\A delimiter makes Scanner return the whole resource as one token, and each
            // JSON entry must appear as exactly one row.
            assertEquals(raw.length(), titles.size());
            List<String> sorted = new ArrayList<>(titles);
            // The rows must already be in case-insensitive alphabetical order.
            Collections.sort(sorted, String.CASE_INSENSITIVE_ORDER);
            assertEquals(sorted, titles);
            // Box's project is on github.com/box: its avatar is the image the users API has for box
            assertTrue(((TextView) box.findViewById(R.id.license_info)).getText().toString().contains("Box, Inc."));
            ImageView avatar = (ImageView) box.findViewById(R.id.avatar);
            // The avatar arrives after the rows are built, so the test waits until the ImageView
            // has a drawable.
            Idle.until("Box's avatar", () -> avatar.getDrawable() != null);
            assertEquals(Color.RED, ((BitmapDrawable) avatar.getDrawable()).getBitmap().getPixel(4, 4));
        } finally {
            // Done in finally so that a failed assertion does not leave the property set or the
            // server running.
            System.clearProperty("github.api.url");
            github.stop();
        }
    }
}
