/*
 * Sorts FileProxy lists with the same rules as the File comparator, reading isDirectory, getName,
 * lastModified and length from each proxy. A directory/file split decided by foldersFirst returns
 * before any sort-order logic runs. The static sort accepts any subtype list and sorts it in place
 * with a freshly configured comparator, and Collections.sort keeps equal elements in input order.
 */
package com.jrummyapps.android.files.comparator;

import android.support.annotation.NonNull;

import com.jrummyapps.android.files.FileProxy;
import com.jrummyapps.android.util.FileUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FileProxyComparator implements Comparator<FileProxy>, FileSortOrder {

    /**
     * An unknown code reaches the default branch, which orders by ascending name.
     */
    public int sortOrder = NAME_ASC;
    public boolean foldersFirst = true;

    /**
     * The wildcard type lets lists of FileProxy subclasses be sorted without copying them.
     */
    public static void sort(@NonNull List<? extends FileProxy> files, int sortOrder, boolean foldersFirst) {
        Collections.sort(files, new FileProxyComparator().setSortOrder(sortOrder).setFoldersFirst(foldersFirst));
    }

    @Override
    public int compare(FileProxy x, FileProxy y) {
        if (foldersFirst) {
            boolean xIsDir = x.isDirectory();
            boolean yIsDir = y.isDirectory();

            // Exactly one directory. For example, a directory against a file returns -1 whichever
            // argument the directory is.
            if ((xIsDir || yIsDir) && !(xIsDir && yIsDir)) {
                return xIsDir ? -1 : 1;
            }
        }

        switch (sortOrder) {
            case NAME_ASC:
                return AlphanumComparator.compare(x.getName(), y.getName());
            case NAME_DESC:
                // Descending order comes from swapping the arguments rather than negating the
                // result.
                return AlphanumComparator.compare(y.getName(), x.getName());
            case DATE_ASC:
                // Explicit comparisons avoid the int overflow that subtracting two millisecond
                // longs could cause.
                if (x.lastModified() > y.lastModified()) return 1;
                else if (x.lastModified() < y.lastModified()) return -1;
                else return 0;
            case DATE_DESC:
                if (x.lastModified() < y.lastModified()) return 1;
                else if (x.lastModified() > y.lastModified()) return -1;
                else return 0;
            // Two directories compare by name instead of by length(). A file and a directory reach
            // the length check only when foldersFirst is off.
            case SIZE_ASC: {
                if (x.isDirectory() && y.isDirectory()) {
                    return AlphanumComparator.compare(x.getName(), y.getName());
                }
                long xLength = x.length();
                long yLength = y.length();
                if (xLength > yLength) return 1;
                else if (xLength < yLength) return -1;
                else return AlphanumComparator.compare(x.getName(), y.getName());
            }
            // The direction of the length comparison is reversed from SIZE_ASC, while the
            // two-directory case still sorts names ascending.
            case SIZE_DESC: {
                if (x.isDirectory() && y.isDirectory()) {
                    return AlphanumComparator.compare(x.getName(), y.getName());
                }
                long xLength = x.length();
                long yLength = y.length();
                if (xLength < yLength) return 1;
                else if (xLength > yLength) return -1;
                // Equal sizes are ordered by name, as in SIZE_ASC.
                else return AlphanumComparator.compare(x.getName(), y.getName());
            }
            // Directories come first here even when foldersFirst is false. Two directories, or two
            // files with the same extension, compare as equal or by extension alone, not by name.
            case TYPE_ASC:
                if (y.isDirectory() && !x.isDirectory()) return 1;
                else if (x.isDirectory() && !y.isDirectory()) return -1;
                else
                    return AlphanumComparator.compare(FileUtils.getExtension(x.getName()), FileUtils.getExtension(y.getName()));
            case TYPE_DESC:
                if (y.isDirectory() && !x.isDirectory()) return 1;
                else if (x.isDirectory() && !y.isDirectory()) return -1;
                else
                    return AlphanumComparator.compare(FileUtils.getExtension(y.getName()), FileUtils.getExtension(x.getName()));
            default:
                return AlphanumComparator.compare(x.getName(), y.getName());
        }
    }

    /**
     * Returns this, so the setters can be chained as in sort.
     */
    public FileProxyComparator setFoldersFirst(boolean foldersFirst) {
        this.foldersFirst = foldersFirst;
        return this;
    }

    public FileProxyComparator setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
        return this;
    }
}
