/*
 * Parses one line of toybox-style `ls -l` output into an LsEntry. It differs from the toolbox
 * parser only by the hard-link count after the mode. That column shifts every later group number
 * by one, and its value is stored with setLinks. LsCommandLineBusyBoxParser extends this class and
 * keeps its pattern and parse(), overriding only date parsing.
 */
package com.jrummyapps.android.roottools.commands;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LsCommandLineToyBoxParser extends LsCommandLineParser {

  /**
   * Groups: 1 inode, 2 mode, 3 links, 4 uid, 5 gid, 6 size, 7 ignored number, 8 date, 9 rest of
   * line. The date is either YYYY-MM-DD HH:MM or Mmm D followed by HH:MM or a year.
   */
  private static final Pattern TOYBOX_LS_COMMAND_PATTERN = Pattern.compile("^\\s*" + // leading whitespace
                                                                           "(\\d+)?" + // inodes
                                                                           "\\s?" + // optional whitespace
                                                                           "([rwxSTstdcb\\-lp?]{10})" + // file mode
                                                                           "\\s+" + // whitespace
                                                                           "(\\d+)?" + // number of hard links
                                                                           "\\s?" + // optional whitespace
                                                                           "(\\S+)" + // uid
                                                                           "\\s+" + // whitespace
                                                                           "(\\S+)" + // gid
                                                                           "\\s+" + // whitespace
                                                                           "([0-9,]+)?" + // optional size
                                                                           "\\s+" + // whitespace
                                                                           "(\\d+)?" + // optional number (ignored)
                                                                           "\\s?" + // optional whitespace
                                                                           "([0-9\\-]{10}\\s+[0-9:]{5}|[A-Z][a-z]{2}\\s+[0-9]{1,2}\\s+[0-9:]{4,5})" + // last
                                                                           // modified
                                                                           "\\s" + // whitespace
                                                                           "(.*)"); // filename

  public LsCommandLineToyBoxParser(boolean listDirectoryEntries) {
    super(TOYBOX_LS_COMMAND_PATTERN, listDirectoryEntries);
  }

  /**
   * Returns defaultLinks when the column was absent (null) or is not a valid int, such as a value
   * above Integer.MAX_VALUE; parse() passes -1.
   */
  private int getLinks(String linksString, int defaultLinks) {
    if (linksString == null) {
      return defaultLinks;
    }

    try {
      return Integer.parseInt(linksString);
    } catch (NumberFormatException e) {
      return defaultLinks;
    }
  }

  @Override
  public LsEntry parse(String parentDir, String line) throws LineParseError {
    try {
      Matcher matcher = lsCommandPattern.matcher(line);
      if (!matcher.matches()) {
        throw new LineParseError(LineParseError.REGEX_DOES_NOT_MATCH);
      }

      String inodeString = matcher.group(1);
      String permissions = matcher.group(2);
      String linksString = matcher.group(3);
      String uid = matcher.group(4);
      String gid = matcher.group(5);
      String sizeString = matcher.group(6);
      String lastModified = matcher.group(8);
      String filenameString = matcher.group(9);

      // The first mode character is the file type, and it decides how name, size, symlink and
      // directory flag are derived.
      char type = permissions.charAt(0);

      String filename = getFilename(filenameString, type);
      // A relative target is joined to parentDir without normalising: "lib -> ../lib" read under
      // /vendor gives /vendor/../lib.
      String symlink = getSymlink(parentDir, filenameString, type);

      // Missing inode and link columns both become -1. Character devices and directories get size
      // 0 whatever the line shows.
      return LsEntry.newBuilder()
          .setPath(getPath(parentDir, filename))
          .setPermissions(permissions)
          .setFilename(filename)
          .setSymlink(symlink)
          .setUid(uid)
          .setGid(gid)
          .setSize(getSize(sizeString, type))
          .setLastModified(getLastModified(lastModified))
          .setInode(getInode(inodeString, -1L))
          .setLinks(getLinks(linksString, -1))
          .setIsDirectory(isDirectory(symlink, type))
          .setIsSymlink(type == 'l')
          .setType(type)
          .build();
    } catch (Exception e) {
      // Any failure is rethrown wrapped with the raw line text, including the no-match error
      // thrown above and a ParseException from getLastModified. LsCommand.list prints it and skips
      // that line.
      throw new LineParseError("Error parsing line: '" + line + "'", e);
    }
  }
}
