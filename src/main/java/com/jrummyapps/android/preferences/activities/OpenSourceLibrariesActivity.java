package com.jrummyapps.android.preferences.activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jrummyapps.android.radiant.activity.RadiantAppCompatActivity;
import com.jrummyapps.android.template.R;
import com.jrummyapps.android.util.Intents;
import com.jrummyapps.android.util.Jot;
import com.jrummyapps.android.util.OkHttp;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This view shows all the open source libraries used by this app
 */
public class OpenSourceLibrariesActivity extends RadiantAppCompatActivity {

    private static final String GITHUB_ACCESS_TOKEN = "YOUR_GITHUB_ACCESS_TOKEN";
    static final Pattern GITHUB_PROFILE_PATTERN = Pattern.compile("^(http[s]?://github\\.com/[\\w-]+)/[\\w-]+$");
    static final Pattern GITHUB_PAGES_PATTERN = Pattern.compile("^http[s]?://([\\w-]+).github.io/.*$");

    /**
     * The {@link OpenSourceLibrary}s to display.
     */
    final ArrayList<OpenSourceLibrary> libraries = new ArrayList<>();

    @Override
    public int getThemeResId() {
        // Uses the theme's action bar variant, since this screen calls getSupportActionBar and
        // shows an up arrow.
        return getRadiant().getActionBarTheme();
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restoring first keeps avatar URLs fetched before recreation, because they are parcelled
        // with each library.
        if (savedInstanceState != null) {
            List<OpenSourceLibrary> libraries = savedInstanceState.getParcelableArrayList("libraries");
            if (libraries != null) {
                this.libraries.addAll(libraries);
            }
        }
        setContentView(R.layout.activity_open_source_libraries);
        //noinspection ConstantConditions
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // A caller may pass another raw JSON file under EXTRA_RAW_ID; without it the app's own
        // list is shown.
        int rawId = getIntent().getIntExtra(EXTRA_RAW_ID, R.raw.open_source_libraries);
        // Also true when the restored list was empty, so the file is read again then.
        if (libraries.isEmpty()) {
            libraries.addAll(OpenSourceLibrary.getLibraries(this, rawId));
        }
        ListView listView = (ListView) findViewById(android.R.id.list);
        listView.setAdapter(new LibrariesAdapter());
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow just closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the whole list, including any avatar URL filled in by loadAvatar since the file
        // was read.
        outState.putParcelableArrayList("libraries", libraries);
    }

    /**
     * Binds the outer libraries list to rows; the rows themselves are disabled, only their buttons
     * and avatar react to taps.
     */
    private final class LibrariesAdapter extends BaseAdapter {

        private final LayoutInflater layoutInflater;

        LibrariesAdapter() {
            this.layoutInflater = LayoutInflater.from(OpenSourceLibrariesActivity.this);
        }

        /**
         * Tags the image with its library, then either loads the known avatar or starts an async
         * lookup that fills library.avatar and shows it only if the tag still matches.
         */
        private void loadAvatar(final OpenSourceLibrary library, final ImageView imageView) {
            // The row's library, so a late answer for another library is not shown in it.
            imageView.setTag(library);
            if (TextUtils.isEmpty(library.avatar)) {
                imageView.setImageDrawable(null);

                // Only https github.com project URLs can be looked up; other rows stay without an
                // image.
                if (!library.projectUrl.startsWith("https://github.com/")) return;

                try {
                    String[] pathSegments = Uri.parse(library.projectUrl).getPathSegments().toArray(new String[0]);
                    String user = pathSegments[0];
                    String apiUrl = System.getProperty("github.api.url", "https://api.github.com") + "/users/" + user + "?access_token=" + GITHUB_ACCESS_TOKEN;

                    Request request = new Request.Builder()
                            .url(apiUrl)
                            .build();

                    OkHttp.enqueue(request, 2, new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            Jot.d(e);
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            try {
                                String bodyString = response.body().string();
                                JSONObject jsonObject = new JSONObject(bodyString);

                                Resources resources = imageView.getContext().getResources();
                                int dimension = resources.getDimensionPixelSize(R.dimen.github_avatar);
                                // Appends the avatar size in pixels, e.g. a 96 px dimension adds
                                // "&s=96"; storing it on the shared object makes later binds take
                                // the direct Picasso branch with no new request.
                                library.avatar = jsonObject.getString("avatar_url") + "&s=" + String.valueOf(dimension);

                                System.out.println(library.avatar);

                                // The image is set from the UI thread, since the network answer
                                // arrives through a callback.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // A recycled row may already show another library by the
                                        // time this runs; then it is left alone.
                                        if (imageView.getTag() == library) {
                                            Picasso.with(imageView.getContext()).load(library.avatar).into(imageView);
                                        }
                                    }
                                });

                            } catch (Exception ignored) {}
                        }
                    });
                } catch (Exception ignored) {}
            } else {
                // The avatar came from the JSON or an earlier lookup, so no request is needed.
                Picasso.with(imageView.getContext()).load(library.avatar).into(imageView);
            }
        }

        @Override
        public int getCount() {
            return OpenSourceLibrariesActivity.this.libraries.size();
        }

        @Override
        public OpenSourceLibrary getItem(int position) {
            return OpenSourceLibrariesActivity.this.libraries.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View item, ViewGroup parent) {
            // Recycled rows are reused; every text, listener, tag and image below is set again, so
            // nothing from the previous library remains.
            if (item == null) {
                item = layoutInflater.inflate(R.layout.list_item_open_source_license, parent, false);
            }

            TextView projectName = (TextView) item.findViewById(R.id.title);
            TextView projectInfo = (TextView) item.findViewById(R.id.license_info);
            ImageView projectAvatar = (ImageView) item.findViewById(R.id.avatar);
            TextView licenseBtn = (TextView) item.findViewById(R.id.btn1);
            TextView projectBtn = (TextView) item.findViewById(R.id.btn2);

            OpenSourceLibrary library = getItem(position);
            projectName.setText(library.projectName);
            projectInfo.setText(library.getCopyrightInfo(getApplicationContext()));
            // Each bind makes new listeners holding this library's URLs, replacing those of a
            // recycled row.
            licenseBtn.setOnClickListener(new ButtonClickListener(library.licenseUrl));
            projectBtn.setOnClickListener(new ButtonClickListener(library.projectUrl));

            setAvatarClickListener(library, projectAvatar);
            loadAvatar(library, projectAvatar);

            return item;
        }

        @Override
        public boolean isEnabled(int position) {
            // No row is selectable, which stops the whole row from highlighting or reacting to
            // taps.
            return false;
        }
    }

    private void setAvatarClickListener(OpenSourceLibrary library, final ImageView projectAvatar) {
        // A github.com project links to its owner; a GitHub Pages site links to github.com plus
        // its user name; any other URL leaves the avatar inert.
        final Matcher githubMatcher = GITHUB_PROFILE_PATTERN.matcher(library.projectUrl);
        final Matcher pagesMatcher = GITHUB_PAGES_PATTERN.matcher(library.projectUrl);
        final String url;
        if (githubMatcher.matches()) {
            url = githubMatcher.group(1);
        } else if (pagesMatcher.matches()) {
            url = "https://github.com/" + pagesMatcher.group(1);
        } else {
            // Making it unclickable stops a recycled row from still opening the previous library's
            // profile through its old listener.
            projectAvatar.setClickable(false);
            return;
        }

        projectAvatar.setClickable(true);
        projectAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    startActivity(Intents.newOpenWebBrowserIntent(url));
                } catch (ActivityNotFoundException ignored) {
                }
            }
        });
    }

    /**
     * One list entry, read from JSON or a Parcel; every field is final except avatar, which
     * loadAvatar may fill in later.
     */
    private static class OpenSourceLibrary implements Parcelable {

        /**
         * The url to the license agreement.
         */
        final String licenseUrl;

        /**
         * The name of the project.
         */
        final String projectName;

        /**
         * The name of the license.
         */
        final String license;

        /**
         * The authors of this project.
         */
        final String authors;

        /**
         * The url to the project.
         */
        final String projectUrl;

        /**
         * The avatar URL; optString gives an empty string when the JSON has no "avatar" key, which
         * is what triggers the GitHub lookup.
         */
        String avatar;

        /**
         * The year of the copyright.
         */
        final int year;

        /**
         * Using a JSONObject, create an OpenSourceLibrary
         */
        private OpenSourceLibrary(JSONObject jsonObject) throws JSONException {
            this.licenseUrl = jsonObject.getString("license_url");
            this.projectName = jsonObject.getString("project");
            this.license = jsonObject.getString("license");
            this.authors = jsonObject.getString("authors");
            this.projectUrl = jsonObject.getString("url");
            // Year is optional; 0 marks it absent and getCopyrightInfo then leaves it out.
            this.year = jsonObject.optInt("year", 0);
            this.avatar = jsonObject.optString("avatar");
        }

        /**
         * The read order must match writeToParcel exactly.
         */
        OpenSourceLibrary(Parcel in) {
            this.projectName = in.readString();
            this.projectUrl = in.readString();
            this.licenseUrl = in.readString();
            this.authors = in.readString();
            this.license = in.readString();
            this.year = in.readInt();
            this.avatar = in.readString();
        }

        /**
         * Using a JSON file, convert it to a {@link List} of objects.
         *
         * @param context The context to use
         * @param rawId   The raw id of the JSON file
         * @return A {@link List} of {@link OpenSourceLibrary}s.
         */
        static List<OpenSourceLibrary> getLibraries(Context context, int rawId) {
            List<OpenSourceLibrary> libraries = new ArrayList<>();

            // Reads the raw resource in 4 KB chunks and decodes it with the platform default
            // charset; any read error, malformed JSON or missing required key becomes a
            // RuntimeException, so a bad file fails onCreate.
            try {
                ByteArrayOutputStream streamBuilder = new ByteArrayOutputStream();
                InputStream inputStream = context.getResources().openRawResource(rawId);
                int bytesRead;
                byte[] buffer = new byte[4096];
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    streamBuilder.write(buffer, 0, bytesRead);
                }
                inputStream.close();
                streamBuilder.close();
                String jsonString = streamBuilder.toString();
                JSONArray jsonArray = new JSONArray(jsonString);
                int jsonArraySize = jsonArray.length();
                for (int i = 0; i < jsonArraySize; i++) {
                    libraries.add(new OpenSourceLibrary(jsonArray.getJSONObject(i)));
                }
            } catch (IOException | JSONException e) {
                throw new RuntimeException(e);
            }

            // Case is ignored, so "okhttp" sorts before "Picasso".
            Collections.sort(libraries, new Comparator<OpenSourceLibrary>() {
                @Override
                public int compare(OpenSourceLibrary lhs, OpenSourceLibrary rhs) {
                    return lhs.projectName.compareToIgnoreCase(rhs.projectName);
                }
            });

            return libraries;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The order written here must match the reads in the Parcel constructor.
            dest.writeString(projectName);
            dest.writeString(projectUrl);
            dest.writeString(licenseUrl);
            dest.writeString(authors);
            dest.writeString(license);
            dest.writeInt(year);
            dest.writeString(avatar);
        }

        /**
         * Needed by getParcelableArrayList to rebuild the list from the saved bundle.
         */
        public static final Parcelable.Creator<OpenSourceLibrary> CREATOR = new Parcelable.Creator<OpenSourceLibrary>() {
            public OpenSourceLibrary createFromParcel(Parcel in) {
                return new OpenSourceLibrary(in);
            }

            public OpenSourceLibrary[] newArray(int size) {
                return new OpenSourceLibrary[size];
            }
        };

        String getCopyrightInfo(Context context) {
            StringBuilder sb = new StringBuilder();
            sb.append(context.getString(R.string.copyright)).append(" \u00A9 ");
            if (year > 0) {
                sb.append(year).append(' ');
            }
            sb.append(authors).append('\n');
            sb.append(license);
            return sb.toString();
        }
    }

    /**
     * Opens its URL with ACTION_VIEW; used for the license and project buttons of a row.
     */
    private final class ButtonClickListener implements View.OnClickListener {

        /**
         * The url to navigate to when clicked.
         */
        private final String url;

        /**
         * Create a new click listener for the given url.
         *
         * @param url The url to navigate to when clicked.
         */
        ButtonClickListener(String url) {
            this.url = url;
        }

        @Override
        public void onClick(View v) {
            try {
                // If no app can open the URL, the tap does nothing.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (ActivityNotFoundException ignored) {
            }
        }
    }

    /**
     * An intent extra storing the raw resource id. If no id is supplied, then <code>R.raw.open_source_libraries</code> is
     * used to show licenses for this project.
     */
    public static final String EXTRA_RAW_ID = "id";
}
