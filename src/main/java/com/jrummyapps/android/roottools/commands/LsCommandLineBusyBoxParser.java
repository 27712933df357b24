package com.jrummyapps.android.roottools.commands;

import java.text.ParseException;
import java.util.Date;
import java.util.regex.Matcher;

/**
 * BusyBox output never uses the YYYY-MM-DD form, so only the two month-name formats are tried.
 */
public class LsCommandLineBusyBoxParser extends LsCommandLineToyBoxParser {

  public LsCommandLineBusyBoxParser(boolean listDirectoryEntries) {
    super(listDirectoryEntries);
  }

  @Override
  protected long getLastModified(String lastModifiedString) throws ParseException {
    // Try with a date format that looks like 'Mmm DD HH:MM' (within the last year).
    Matcher matcher = SHORT_MONTH_DATETIME_PATTERN.matcher(lastModifiedString);
    if (matcher.matches()) {
      String month = matcher.group(1);
      String day = matcher.group(2);
      String time = matcher.group(3);
      Date date = SHORT_MONTH_DATETIME_FORMAT.parse(month + " " + day + " " + time);
      // The 'Mmm DD HH:MM' form has no year; inLastYear gives it the one that puts it in the last
      // year, so e.g. Dec 31 23:59 read in January is last December's.
      return inLastYear(date);
    }

    // The date format looks like 'Mmm DD YYYY'.
    matcher = SHORT_MONTH_DATE_PATTERN.matcher(lastModifiedString);
    if (!matcher.matches()) {
      // Anything matching neither form is rejected with offset 0.
      throw new ParseException("Unknown date string: " + lastModifiedString, 0);
    }
    String month = matcher.group(1);
    String day = matcher.group(2);
    String year = matcher.group(3);
    return SHORT_MONTH_DATE_FORMAT.parse(month + " " + day + " " + year).getTime();
  }
}
