/*
 * Orders bookmarks by name, lower-casing both names so that letter case does not affect the order.
 */
package fm.cleao.adapters;

import java.util.Comparator;

public class BookmarksComparator implements Comparator<Bookmark> {

    @Override
    public int compare(Bookmark lhs, Bookmark rhs) {
        return lhs.getName().toLowerCase().compareTo(rhs.getName().toLowerCase());
    }
}
