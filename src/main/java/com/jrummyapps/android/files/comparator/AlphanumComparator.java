/*
 * Orders strings so that embedded numbers compare by value rather than character by character.
 * compare walks both strings in step, taking one chunk from each with getChunk and returning at
 * the first chunk pair that differs. Both file comparators use it for name and extension ordering.
 */
package com.jrummyapps.android.files.comparator;

/**
 * Compares strings by splitting them into runs of digits and non-digits. Digit runs are compared
 * numerically (shorter run first, then character by character), other runs case-insensitively.
 */
public class AlphanumComparator {

  /**
   * Example: "file2" vs "file10" gives equal "file" chunks, then "2" against "10"; the shorter
   * digit run wins, so the result is -1. Non-digit chunks that differ only in case count as equal.
   */
  public static int compare(String str1, String str2) {
    int len1 = str1.length();
    int len2 = str2.length();
    int i = 0, j = 0;

    while (i < len1 && j < len2) {
      final String chunk1, chunk2;
      chunk1 = getChunk(str1, len1, i);
      i += chunk1.length();

      chunk2 = getChunk(str2, len2, j);
      j += chunk2.length();

      int result;
      if (isDigit(chunk1.charAt(0)) && isDigit(chunk2.charAt(0))) {
        // Leading zeros count toward length, so "007" sorts after "7".
        result = chunk1.length() - chunk2.length();
        if (result == 0) {
          for (int n = 0; n < chunk1.length(); n++) {
            result = chunk1.charAt(n) - chunk2.charAt(n);
            if (result != 0) {
              return result;
            }
          }
        }
      }
      else {
        result = chunk1.compareToIgnoreCase(chunk2);
      }

      if (result != 0) {
        return result;
      }
    }

    // Reached only when one string runs out with every chunk so far equal. For example, "a1" vs
    // "a1b" gives 2 - 3 = -1, and empty input skips the loop entirely.
    return len1 - len2;
  }

  private static boolean isDigit(char d) {
    return d >= '0' && d <= '9';
  }

  /**
   * Precondition: marker < slength. The first character decides whether the chunk is a digit run
   * or a non-digit run, which then extends to the first character of the other kind.
   */
  private static String getChunk(String s, int slength, int marker) {
    StringBuilder chunk = new StringBuilder();
    char c = s.charAt(marker);
    chunk.append(c);
    marker++;
    if (!isDigit(c)) {
      while (marker < slength) {
        c = s.charAt(marker);
        if (isDigit(c)) {
          break;
        }
        chunk.append(c);
        marker++;
      }
    }
    else {
      while (marker < slength) {
        c = s.charAt(marker);
        if (!isDigit(c)) {
          break;
        }
        chunk.append(c);
        marker++;
      }
    }
    return chunk.toString();
  }
}
