package com.jrummyapps.android.roottools.commands;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shared helpers for turning one ls -l line into an LsEntry; subclasses supply the line regex.
 */
public abstract class LsCommandLineParser {

  static final Pattern SHORT_MONTH_DATETIME_PATTERN = Pattern.compile("([A-Z][a-z]{2})\\s+([0-9]{1,2})\\s+([0-9]{1,2}:[0-9]{1,2})");
  static final Pattern SHORT_MONTH_DATE_PATTERN = Pattern.compile("([A-Z][a-z]{2})\\s+([0-9]{1,2})\\s+([0-9]{4})");
  static final Pattern DATETIME_PATTERN = Pattern.compile("([0-9]{4}-[0-9]{2}-[0-9]{2})\\s+([0-9]{2}:[0-9]{2})");
  /**
   * These SimpleDateFormat instances are shared statics and are not thread-safe, so parsing from
   * several threads at once can corrupt results.
   */
  static final SimpleDateFormat SHORT_MONTH_DATETIME_FORMAT = new SimpleDateFormat("MMM d HH:mm", Locale.ENGLISH);
  static final SimpleDateFormat SHORT_MONTH_DATE_FORMAT = new SimpleDateFormat("MMM d yyyy", Locale.ENGLISH);
  static final SimpleDateFormat DATETIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);
  final boolean isDirectoryEntry;
  final Pattern lsCommandPattern;

  public LsCommandLineParser(Pattern lsCommandPattern, boolean listDirectoryEntries) {
    this.lsCommandPattern = lsCommandPattern;
    this.isDirectoryEntry = listDirectoryEntries;
  }

  public abstract LsEntry parse(String parentDir, String line) throws LineParseError;

  protected String getFilename(String filenameString, char type) {
    if (type == 'l') {
      // strip the ' -> target' part of a symlink
      int filenameEnd = filenameString.lastIndexOf(" -> ");
      if (filenameEnd != -1) {
        return filenameString.substring(0, filenameEnd);
      }
    }
    return filenameString;
  }

  protected long getInode(String inodeString, long defaultInode) {
    if (inodeString == null) {
      return defaultInode;
    }

    try {
      return Long.parseLong(inodeString);
    } catch (NumberFormatException e) {
      return defaultInode;
    }
  }

  /**
   * Gives a date of the 'Mmm DD HH:MM' form its year. ls prints that form for the last six months,
   * so it is this year's date unless that is more than a day ahead of now; then it is last year's.
   */
  static long inLastYear(Date date) {
    Calendar latest = Calendar.getInstance();
    latest.add(Calendar.DATE, 1);
    Calendar cal = Calendar.getInstance();
    cal.setTime(date);
    cal.set(Calendar.YEAR, latest.get(Calendar.YEAR));
    if (cal.after(latest)) {
      cal.add(Calendar.YEAR, -1);
    }
    return cal.getTime().getTime();
  }

  /**
   * Tries the three formats in order: 2016-01-31 12:00, then Jan 31 12:00 (the last year, see
   * inLastYear), then Jan 31 2016.
   */
  protected long getLastModified(String lastModified) throws ParseException {
    // Try with a date format that looks like 'YYYY-MM-DD HH:MM'.
    Matcher matcher = DATETIME_PATTERN.matcher(lastModified);
    if (matcher.matches()) {
      return DATETIME_FORMAT.parse(lastModified).getTime();
    }

    // Try with a date format that looks like 'Mmm DD HH:MM' (within the last year).
    matcher = SHORT_MONTH_DATETIME_PATTERN.matcher(lastModified);
    if (matcher.matches()) {
      String month = matcher.group(1);
      String day = matcher.group(2);
      String time = matcher.group(3);
      Date date = SHORT_MONTH_DATETIME_FORMAT.parse(month + " " + day + " " + time);
      return inLastYear(date);
    }

    // The date format looks like 'Mmm DD YYYY'.
    matcher = SHORT_MONTH_DATE_PATTERN.matcher(lastModified);
    if (!matcher.matches()) {
      throw new ParseException("Unknown date string: " + lastModified, 0);
    }
    String month = matcher.group(1);
    String day = matcher.group(2);
    String year = matcher.group(3);
    return SHORT_MONTH_DATE_FORMAT.parse(month + " " + day + " " + year).getTime();
  }

  protected String getPath(String parentDir, String lsLine) {
    // With -d the line describes the listed path itself, so the parent path is returned unchanged.
    if (isDirectoryEntry) {
      return parentDir;
    } else if (parentDir.endsWith(File.separator)) {
      return parentDir + lsLine;
    } else {
      return parentDir + File.separator + lsLine;
    }
  }

  /**
   * Missing or unparseable sizes become 0, as do sockets, character devices and directories.
   */
  protected long getSize(String sizeString, char type) {
    if (sizeString == null) {
      return 0;
    }

    if (type == 's') {
      return 0;
    }

    // character devices and directories report no file size
    if (type == 'c' || type == 'd') {
      return 0;
    }

    try {
      return Long.parseLong(sizeString);
    } catch (NumberFormatException e) {
      return 0;
    }
  }

  protected String getSymlink(String path, String filenameString, char type) {
    if (type == 'l') {
      int symlinkPointer = filenameString.lastIndexOf(" -> ");
      if (symlinkPointer != -1) {
        // Skips the 4 characters of " -> "; a relative target is resolved against the listed
        // directory, not the link's own directory.
        String symlinkTarget = filenameString.substring(symlinkPointer + 4);
        if (!symlinkTarget.startsWith("/")) {
          symlinkTarget = path + "/" + symlinkTarget;
        }
        return symlinkTarget;
      }
    }
    return null;
  }

  protected boolean isDirectory(String symlinkTarget, char type) {
    switch (type) {
      case 'd':
        return true;
      case 'l':
        if (symlinkTarget == null) {
          return false;
        }
        File symlinkFile = new File(symlinkTarget);
        // Follows the target on the local filesystem, so a target this process cannot see reports
        // false.
        return !symlinkFile.isFile() && symlinkFile.isDirectory();
      default:
        return false;
    }
  }

  public static class LineParseError extends Exception {

    public static final String REGEX_DOES_NOT_MATCH = "The line does not match the regex";

    public LineParseError(String detailMessage) {
      super(detailMessage);
    }

    public LineParseError(String detailMessage, Throwable throwable) {
      super(detailMessage, throwable);
    }
  }

}
