/*
 * Sorts java.io.File lists for display. The folders-first check runs before the sort-order switch,
 * so with foldersFirst set, a directory beats a file whatever the order. The static sort helper
 * builds a configured comparator through the chaining setters and hands it to Collections.sort,
 * which is stable, so ties keep their input order.
 */
package com.jrummyapps.android.files.comparator;

import android.support.annotation.NonNull;

import com.jrummyapps.android.util.FileUtils;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FileComparator implements Comparator<File>, FileSortOrder {

    /**
     * Holds one of the FileSortOrder codes. Any other value falls to the default branch and sorts
     * by ascending name.
     */
    public int sortOrder = NAME_ASC;
    public boolean foldersFirst = true;

    /**
     * Sorts the list in place and returns nothing.
     */
    public static void sort(@NonNull List<File> files, int sortOrder, boolean showFoldersFirst) {
        Collections.sort(files, new FileComparator().setSortOrder(sortOrder).setFoldersFirst(showFoldersFirst));
    }

    @Override
    public int compare(File x, File y) {
        if (foldersFirst) {
            boolean xIsDir = x.isDirectory();
            boolean yIsDir = y.isDirectory();

            // True only when exactly one of the two is a directory. When both or neither are, the
            // comparison falls through to the switch.
            if ((xIsDir || yIsDir) && !(xIsDir && yIsDir)) {
                return xIsDir ? -1 : 1;
            }
        }

        switch (sortOrder) {
            case NAME_ASC:
                return AlphanumComparator.compare(x.getName(), y.getName());
            case NAME_DESC:
                return AlphanumComparator.compare(y.getName(), x.getName());
            case DATE_ASC:
                // Compares the lastModified longs explicitly, because subtracting them and casting
                // to int could overflow and flip the sign.
                if (x.lastModified() > y.lastModified()) return 1;
                else if (x.lastModified() < y.lastModified()) return -1;
                else return 0;
            case DATE_DESC:
                if (x.lastModified() < y.lastModified()) return 1;
                else if (x.lastModified() > y.lastModified()) return -1;
                else return 0;
            // Two directories compare by name, because their length() says nothing useful about
            // their contents. Otherwise the smaller length comes first and equal lengths fall back
            // to name. With foldersFirst off, a directory and a file are compared by length.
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
            // Unlike SIZE_ASC, equal lengths return 0 here, so such files keep their input order
            // under the stable sort.
            case SIZE_DESC: {
                if (x.isDirectory() && y.isDirectory()) {
                    return AlphanumComparator.compare(x.getName(), y.getName());
                }
                long xLength = x.length();
                long yLength = y.length();
                if (xLength < yLength) return 1;
                else if (xLength > yLength) return -1;
                return 0;
            }
            // Directories go before files even when foldersFirst is false. Files then order by the
            // extension from FileUtils.getExtension, and TYPE_DESC swaps the arguments to reverse
            // only that part.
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
     * Both setters return this, so a configured comparator can be built in one expression as sort
     * does.
     */
    public FileComparator setFoldersFirst(boolean foldersFirst) {
        this.foldersFirst = foldersFirst;
        return this;
    }

    public FileComparator setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
        return this;
    }
}
