/*
 * Checks that a LocalFile's content Uri resolves through the application's ContentResolver to the
 * right MIME type, display name, size and bytes.
 */
package com.jrummyapps.android.files;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FileProviderTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void sharesALocalFileByContentUri() throws Exception {
    File file = tmp.newFile("shared note.txt");
    Files.write(file.toPath(), "shared".getBytes(StandardCharsets.UTF_8));

    // getUri must produce a content Uri rather than a file Uri, so readers go through the
    // provider.
    Uri uri = new LocalFile(file).getUri();
    assertEquals("content", uri.getScheme());

    ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    // The MIME type follows from the .txt extension.
    assertEquals("text/plain", resolver.getType(uri));
    try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
      cursor.moveToFirst();
      // The display name must come back with its space unchanged.
      assertEquals("shared note.txt", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
      // SIZE is the byte count of the six ASCII characters written above.
      assertEquals(6, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
    }
    try (InputStream in = resolver.openInputStream(uri)) {
      byte[] buffer = new byte[16];
      // A single read into the 16-byte buffer must return all 6 bytes.
      assertEquals("shared", new String(buffer, 0, in.read(buffer), StandardCharsets.UTF_8));
    }
  }

}
