/*
 * Integer sort-order codes shared by both file comparators, each as an ascending/descending pair.
 */
package com.jrummyapps.android.files.comparator;

public interface FileSortOrder {

    int NAME_ASC = 0;
    int NAME_DESC = 1;
    int DATE_ASC = 2;
    int DATE_DESC = 3;
    int SIZE_ASC = 4;
    int SIZE_DESC = 5;
    int TYPE_ASC = 6;
    int TYPE_DESC = 7;
}
