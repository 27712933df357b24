package com.jrummyapps.android.preferences.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OpenSourceLibrariesActivityTest {

    @Test
    public void aboutOpensTheLibrariesWithAvatarsFromTheUsersApi() throws Exception {
        Bitmap red = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.PNG, 100, png);
        UsersApiServer github = new UsersApiServer(Collections.singletonMap("box", png.toByteArray()));
        System.setProperty("github.api.url", github.getUrl());
        try {
            MainPreferenceActivity preferences = PreferenceTabs.start();
            PreferenceTabs.click(PreferenceTabs.tab(preferences, AboutPreferenceFragment.class), "open_source_licenses");
            Intent intent = shadowOf(preferences).getNextStartedActivity();
            assertEquals(OpenSourceLibrariesActivity.class.getName(), intent.getComponent().getClassName());

            OpenSourceLibrariesActivity activity = Robolectric.buildActivity(OpenSourceLibrariesActivity.class, intent).setup().get();
            ListView list = (ListView) activity.findViewById(android.R.id.list);
            // raw/open_source_libraries sorted by name: two Apache Commons projects, then Box (github.com/box/...)
            View box = list.getChildAt(2);
            assertEquals("Apache Commons Compress", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText());
            assertEquals("Box Java SDK", ((TextView) box.findViewById(R.id.title)).getText());
            assertTrue(((TextView) box.findViewById(R.id.license_info)).getText().toString().contains("Box, Inc."));
            ImageView avatar = (ImageView) box.findViewById(R.id.avatar);
            Idle.until("Box's avatar", () -> avatar.getDrawable() != null);
            assertEquals(Color.RED, ((BitmapDrawable) avatar.getDrawable()).getBitmap().getPixel(4, 4));
            assertNull(((ImageView) list.getChildAt(0).findViewById(R.id.avatar)).getDrawable());
        } finally {
            System.clearProperty("github.api.url");
            github.stop();
        }
    }
}
