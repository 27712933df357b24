/*
 * Builds a folder with a 12-byte text file, a 3-byte hidden file, a subfolder and a relative
 * symlink. It then checks that both the toybox and the busybox line parsers read a real ls listing
 * of that folder into the same entries. Further tests cover a listing with no shell on the PATH,
 * dates that omit the year, an unreadable empty folder, and getEntry on a single file.
 */
package com.jrummyapps.android.roottools.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.jrummyapps.android.files.LocalFile;
import com.jrummyapps.android.storage.Storage;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LsCommandTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private File dir;

  @Before
  public void makeFolder() throws Exception {
    // The space in the folder name checks that paths with spaces survive the listing.
    dir = tmp.newFolder("list me");
    Files.write(new File(dir, "notes.txt").toPath(), "twelve bytes".getBytes(StandardCharsets.UTF_8));
    Files.write(new File(dir, ".hidden").toPath(), new byte[3]);
    new File(dir, "sub").mkdir();
    // The link target is relative, so the parser must resolve it against the folder to give the
    // absolute path checked below.
    Files.createSymbolicLink(new File(dir, "link").toPath(), new File("notes.txt").toPath());
  }

  private Map<String, LsEntry> list(LsCommandLineParser parser) throws Exception {
    // No utility box is set; the given parser turns each output line into an entry.
    LsCommand command = LsCommand.newBuilder().withUtilityBox(null).withLineParser(parser).build();
    List<LsEntry> entries = command.list(false, dir.getAbsolutePath());
    Map<String, LsEntry> byName = new HashMap<>();
    for (LsEntry entry : entries) {
      // Entries are keyed by file name, so a duplicate name would keep only the last entry.
      byName.put(entry.filename, entry);
    }
    return byName;
  }

  private void checkListing(Map<String, LsEntry> entries) {
    // Four entries means .hidden is listed, and . and .. are left out.
    assertEquals(entries.keySet().toString(), 4, entries.size());
    LsEntry notes = entries.get("notes.txt");
    assertEquals(12, notes.size);
    assertEquals(new File(dir, "notes.txt").getAbsolutePath(), notes.path);
    assertFalse(notes.isDirectory);
    assertEquals('-', notes.type);
    // The uid column is compared as text with the JVM's own numeric uid.
    assertEquals(String.valueOf(new com.sun.security.auth.module.UnixSystem().getUid()), notes.uid);
    assertEquals(3, entries.get(".hidden").size);
    assertTrue(entries.get("sub").isDirectory);
    LsEntry link = entries.get("link");
    assertTrue(link.isSymlink);
    assertEquals(dir.getAbsolutePath() + "/notes.txt", link.symlink);
    // modification times are read to the minute
    long modified = new File(dir, "notes.txt").lastModified();
    // ls shows times to the minute, so any difference under 60000 ms is accepted.
    assertTrue(Math.abs(notes.lastModified - modified) < 60_000);
  }

  @Test
  public void toyBoxParserReadsRealListing() throws Exception {
    checkListing(list(new LsCommandLineToyBoxParser(false)));
  }

  @Test
  public void busyBoxParserReadsRealListing() throws Exception {
    checkListing(list(new LsCommandLineBusyBoxParser(false)));
  }

  @Test
  public void listsNothingWithoutAShell() {
    // Storage.PATH is edited in place and copied back in finally, so other tests keep their shell.
    String[] path = Storage.PATH.clone();
    try {
      for (int i = 0; i < Storage.PATH.length; i++) {
        if (new File(Storage.PATH[i], "sh").exists()) {
          Storage.PATH[i] = "/nonexistent";
        }
      }
      // With no sh on the PATH, the listing must come back empty rather than throw.
      assertTrue(LsCommand.ls(false, dir.getAbsolutePath()).isEmpty());
    } finally {
      System.arraycopy(path, 0, Storage.PATH, 0, path.length);
    }
  }

  @Test
  public void aDateWithoutAYearIsOneOfTheLastYear() throws Exception {
    // ls leaves out the year for the last six months: a day still ahead this year was last year's
    Calendar ahead = Calendar.getInstance();
    // A day two days ahead, formatted as month, day and time with no year, must be read as falling
    // in the previous year.
    ahead.add(Calendar.DATE, 2);
    String date = new SimpleDateFormat("MMM d HH:mm", Locale.ENGLISH).format(ahead.getTime());
    long now = System.currentTimeMillis();
    for (LsCommandLineParser parser : new LsCommandLineParser[]{new LsCommandLineToyBoxParser(false), new LsCommandLineBusyBoxParser(false)}) {
      long modified = parser.getLastModified(date);
      // The parsed time must be before now and within 366 days of it, which holds only if the
      // parser put the date in last year.
      assertTrue(date, modified < now && modified > now - 366L * 24 * 60 * 60 * 1000);
    }
  }

  @Test
  public void anEmptyFolderListedAsRootListsNoEntries() throws Exception {
    // as root every folder can be read; this one stands for one the app can't read, listed through su
    LocalFile empty = new LocalFile(tmp.newFolder("empty")) {
      @Override
      public boolean canRead() {
        // Reporting canRead as false makes the folder look unreadable to the app, and listFiles
        // must still return an empty array rather than null.
        return false;
      }
    };
    assertEquals(0, empty.listFiles().length);
  }

  @Test
  public void getEntryListsThePathItself() {
    LsEntry entry = LsCommand.getEntry(new File(dir, "notes.txt").getAbsolutePath());
    assertNotNull(entry);
    // Only the last path segment is compared, so the check holds whether filename carries a path
    // or not.
    assertEquals("notes.txt", new File(entry.filename).getName());
    assertEquals(12, entry.size);
  }

}
