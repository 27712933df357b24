/*
 * Builds sort comparators for IFile lists from user preferences: an optional folders-first rule,
 * followed by one key chosen from size, time, type or name, each ascending or descending. The enum
 * holds the individual rules, and buildChainedComparator joins them so that each later rule only
 * decides ties left by earlier ones. Name order is a case-insensitive natural sort that compares
 * digit runs as numbers.
 */
package fm.cleao.storage;

import android.content.Context;

import fm.cleao.utils.Prefs;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Locale;

public class FileComparatorFactory {

    private FileComparatorFactory() {
    }

    /**
     * Tries the rules in the given order and returns the first non-zero result; it returns 0 only
     * when every rule ties or no rules were given.
     */
    private static Comparator<IFile> buildChainedComparator(final IFileComparator... multipleOptions) {
        return new Comparator<IFile>() {
            @Override
            public int compare(final IFile o1, final IFile o2) {
                for (final IFileComparator option : multipleOptions) {
                    final int result = option.compare(o1, o2);
                    if (result != 0) {
                        return result;
                    }
                }
                return 0;
            }
        };
    }

    /**
     * Reads the folders-first flag and the order and key for resultType from Prefs on each call,
     * so a changed preference only takes effect in a newly built comparator.
     */
    public static Comparator<IFile> getFileComparator(final Context context, final String resultType) {
        final boolean isDirectoryFirst = Prefs.listFoldersFirst(context);
        final boolean isAscOrder = Prefs.isAscendingOrder(context, resultType);
        final int sortBy = Prefs.getSortBy(context, resultType);
        final ArrayList<IFileComparator> tmpComps = new ArrayList<IFileComparator>();
        // Folders-first goes ahead of the key, so the key only orders items within the folders and
        // within the files.
        if (isDirectoryFirst) {
            tmpComps.add(IFileComparator.DIRECTORY);
        }
        // 1 = size, 2 = last modified, 3 = type, anything else = name
        switch (sortBy) {
            case 1:
                if (isAscOrder) {
                    tmpComps.add(IFileComparator.SIZE);
                } else {
                    tmpComps.add(IFileComparator.SIZE_REVERSE);
                }
                break;
            case 3:
                if (isAscOrder) {
                    tmpComps.add(IFileComparator.TYPE);
                } else {
                    tmpComps.add(IFileComparator.TYPE_REVERSE);
                }
                break;
            case 2:
                if (isAscOrder) {
                    tmpComps.add(IFileComparator.LAST_MODIFIED);
                } else {
                    tmpComps.add(IFileComparator.LAST_MODIFIED_REVERSE);
                }
                break;
            // Unknown sort codes fall back to name order.
            default:
                if (isAscOrder) {
                    tmpComps.add(IFileComparator.ALPHA_NUM);
                } else {
                    tmpComps.add(IFileComparator.ALPHA_NUM_REVERSE);
                }
                break;
        }
        return buildChainedComparator(tmpComps.toArray(new IFileComparator[tmpComps.size()]));
    }

    /**
     * Each constant is a stateless rule, and each reverse variant negates its base rule.
     */
    public enum IFileComparator implements Comparator<IFile> {
        /**
         * Directories come before files; two items of the same kind give 0, which lets the next
         * rule decide.
         */
        DIRECTORY {
            @Override
            public int compare(final IFile file1, final IFile file2) {
                if (file1.isDirectory() && !file2.isDirectory()) {
                    return -1;
                } else if (!file1.isDirectory() && file2.isDirectory()) {
                    return 1;
                } else {
                    return 0;
                }
            }
        },
        /**
         * Uses < and > instead of subtraction, so long lengths never have to fit into the int
         * result.
         */
        SIZE {
            @Override
            public int compare(final IFile file1, final IFile file2) {
                if (file1.length() < file2.length()) {
                    return -1;
                } else if (file1.length() > file2.length()) {
                    return 1;
                } else {
                    return 0;
                }
            }
        },
        SIZE_REVERSE {
            @Override
            public int compare(final IFile file1, final IFile file2) {
                return SIZE.compare(file1, file2) * -1;
            }
        },
        /**
         * Orders by extension ignoring case, breaking ties by natural name order, so all "jpg"
         * files sort by name.
         */
        TYPE {
            @Override
            public int compare(final IFile file1, final IFile file2) {
                final int result = file1.getFileExtension().compareToIgnoreCase(file2.getFileExtension());
                if (result == 0) {
                    return ALPHA_NUM.compare(file1, file2);
                } else {
                    return result;
                }
            }
        },
        TYPE_REVERSE {
            @Override
            public int compare(final IFile file1, final IFile file2) {
                return TYPE.compare(file1, file2) * -1;
            }
        },
        /**
         * Older items come first; items with lastModified 0 come before every dated item.
         */
        LAST_MODIFIED {
            @Override
            public int compare(final IFile file1, final IFile file2) {
                if (file1.lastModified() < file2.lastModified()) {
                    return -1;
                }
                if (file1.lastModified() > file2.lastModified()) {
                    return 1;
                }
                return 0;
            }
        },
        LAST_MODIFIED_REVERSE {
            @Override
            public int compare(final IFile file1, final IFile file2) {
                return LAST_MODIFIED.compare(file1, file2) * -1;
            }
        },
        ALPHA_NUM {
            private final boolean isDigit(final char ch) {
                return ch >= '0' && ch <= '9';
            }

            // Returns the longest run, starting at marker, of only digits or only non-digits,
            // matching the class of the first character; for "img12a" from index 3 it gives "12".
            // marker must be below slength, or charAt throws.
            private final String getChunk(final String s, final int slength, final int marker) {
                final StringBuilder chunk = new StringBuilder();
                char c = s.charAt(marker);
                chunk.append(c);
                int i = marker + 1;
                if (isDigit(c)) {
                    while (i < slength) {
                        c = s.charAt(i);
                        if (!isDigit(c)) {
                            break;
                        }
                        chunk.append(c);
                        i++;
                    }
                } else {
                    while (i < slength) {
                        c = s.charAt(i);
                        if (isDigit(c)) {
                            break;
                        }
                        chunk.append(c);
                        i++;
                    }
                }
                return chunk.toString();
            }

            // Natural order of lowercased names: both names are walked chunk by chunk, two digit
            // chunks compare as numbers, and any other pair compares with String.compareTo. A null
            // file on either side counts as equal.
            @Override
            public int compare(final IFile file1, final IFile file2) {
                if (file1 == null || file2 == null) {
                    return 0;
                }
                int thisMarker = 0;
                int thatMarker = 0;
                final String s1 = file1.getName().toLowerCase(Locale.US);
                final String s2 = file2.getName().toLowerCase(Locale.US);
                final int thisLength = s1.length();
                final int thatLength = s2.length();

                while (thisMarker < thisLength && thatMarker < thatLength) {
                    final String thisChunk = getChunk(s1, thisLength, thisMarker);
                    thisMarker += thisChunk.length();
                    final String thatChunk = getChunk(s2, thatLength, thatMarker);
                    thatMarker += thatChunk.length();
                    int result;
                    // If both chunks contain numeric characters, sort them numerically
                    if (isDigit(thisChunk.charAt(0)) && isDigit(thatChunk.charAt(0))) {
                        // Simple chunk comparison by length.
                        final int thisChunkLength = thisChunk.length();
                        // A longer digit run is the larger number, so "file2" against "file10"
                        // compares "2" with "10" and returns 1 - 2 = -1. Leading zeros count
                        // toward the length, so "007" sorts after "10".
                        result = thisChunkLength - thatChunk.length();
                        // If equal, the first different number counts
                        if (result == 0) {
                            for (int i = 0; i < thisChunkLength; i++) {
                                // With equal lengths the first differing digit decides; "12"
                                // against "19" returns '2' - '9' = -7.
                                result = thisChunk.charAt(i) - thatChunk.charAt(i);
                                if (result != 0) {
                                    return result;
                                }
                            }
                        }
                    } else {
                        result = thisChunk.compareTo(thatChunk);
                    }
                    if (result != 0) {
                        return result;
                    }
                }
                // When all compared chunks are equal, the shorter name comes first, as with "file"
                // before "file1".
                return thisLength - thatLength;
            }
        },
        ALPHA_NUM_REVERSE {
            @Override
            public int compare(final IFile file1, final IFile file2) {
                return ALPHA_NUM.compare(file1, file2) * -1;
            }
        }
    }
}
