/*
 * Parses one line of toolbox `ls -l` output into an LsEntry. The regex captures the inode, mode,
 * uid, gid, size, date and name fields. parse() passes these to the shared helpers in
 * LsCommandLineParser, which derive the name, symlink target, path, size, time and directory flag.
 * This layout has no hard-link column, so parse() never calls setLinks.
 */
package com.jrummyapps.android.roottools.commands;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LsCommandLineToolBoxParser extends LsCommandLineParser {

  /**
   * Groups: 1 inode, 2 mode, 3 uid, 4 gid, 5 size, 6 ignored number, 7 date, 8 rest of line. The
   * date is either YYYY-MM-DD HH:MM or Mmm D followed by HH:MM or a year. When the size is absent,
   * the two \s+ around it need at least two spaces between gid and date.
   */
  private static final Pattern TOOLBOX_LS_COMMAND_PATTERN = Pattern.compile("^\\s*" + // leading whitespace
                                                                            "(\\d+)?" + // inodes
                                                                            "\\s?" + // optional whitespace
                                                                            "([rwxSTstdcb\\-lp?]{10})" + // file mode
                                                                            "\\s+" + // whitespace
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

  public LsCommandLineToolBoxParser(boolean listDirectoryEntries) {
    super(TOOLBOX_LS_COMMAND_PATTERN, listDirectoryEntries);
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
      String uid = matcher.group(3);
      String gid = matcher.group(4);
      String sizeString = matcher.group(5);
      String lastModified = matcher.group(7);
      String filenameString = matcher.group(8);

      // The first mode character is the file type ('-', 'd', 'l', 'c', ...), and it drives the
      // name, symlink, size and directory handling below.
      char type = permissions.charAt(0);

      String filename = getFilename(filenameString, type);
      // For example, the line ending "sh -> mksh" read under /system/bin gives filename sh,
      // symlink /system/bin/mksh and path /system/bin/sh. The path is /system/bin itself when the
      // parser lists directory entries.
      String symlink = getSymlink(parentDir, filenameString, type);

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
          .setIsDirectory(isDirectory(symlink, type))
          .setIsSymlink(type == 'l')
          .setType(type)
          .build();
    } catch (Exception e) {
      // Any failure is rethrown wrapped with the raw line text, including the no-match error
      // thrown above and a ParseException from the date. LsCommand.list prints it and skips that
      // line.
      throw new LineParseError("Error parsing line: '" + line + "'", e);
    }
  }
}
