/*
 * Keeps folder bookmarks in one SQLite table and serves them through the ContentProvider calls.
 * onCreate only builds the open helper, which creates the table the first time the database is
 * opened. query, insert, delete and update hand their selections straight to the database. Each
 * write notifies observers of the URI it was given, so cursors returned by query for that URI are
 * told to reload.
 */
package fm.cleao.providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The user's bookmarks, content://fm.cleao.providers.BookmarksProvider/bookmarks, one row a folder:
 * column 0 the path (one row per path), column 1 the name, under Bookmark's PATH and NAME.
 * Selections come with their values as arguments.
 */
public class BookmarksProvider extends ContentProvider {

    /**
     * Column names that callers use as ContentValues keys and in selections; PATH is also read
     * back in insert to build the returned URI.
     */
    private static final String TABLE = "bookmarks";
    private static final String PATH = "bookmark_path";
    private static final String NAME = "bookmark_name";

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        // Version 1 of bookmarks.db; the database file is created or opened only when
        // getReadableDatabase or getWritableDatabase is first called.
        helper = new SQLiteOpenHelper(getContext(), "bookmarks.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // Making the path the primary key is what lets insert's CONFLICT_REPLACE swap out
                // an existing row for the same folder.
                db.execSQL("CREATE TABLE " + TABLE + " (" + PATH + " TEXT PRIMARY KEY, "
                        + NAME + " TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // A null projection asks for both columns in a fixed order, so column 0 is the path and
        // column 1 the name.
        if (projection == null) {
            projection = new String[]{PATH, NAME};
        }
        Cursor cursor = helper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs,
                null, null, sortOrder);
        // Ties the cursor to the URI that notifyChange signals after each write, so it hears
        // changes made through that same URI.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    /**
     * A path bookmarked again keeps one row, with the new name.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = helper.getWritableDatabase().insertWithOnConflict(TABLE, null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
        // insertWithOnConflict gives -1 on failure; then no change is signalled and the caller
        // gets null.
        if (id < 0) {
            return null;
        }
        notifyChange(uri);
        // The path is encoded as a single segment, slashes included, so "/sdcard/Music" becomes
        // ".../bookmarks/%2Fsdcard%2FMusic".
        return Uri.withAppendedPath(uri, Uri.encode(values.getAsString(PATH)));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().delete(TABLE, selection, selectionArgs);
        // Observers are notified even when count is 0.
        notifyChange(uri);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().update(TABLE, values, selection, selectionArgs);
        notifyChange(uri);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // Every URI gets the same directory type, because the provider has only this one table.
        return "vnd.android.cursor.dir/vnd.fm.cleao.bookmark";
    }

    private void notifyChange(Uri uri) {
        Context context = getContext();
        context.getContentResolver().notifyChange(uri, null);
    }
}
