package fm.cleao.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;
import java.util.Comparator;

public class AppsComparatorFactory {
    private AppsComparatorFactory() {}

    static final Comparator<ApplicationInfo> NAME_INSENSITIVE_COMPARATOR = ascendingAppNameComparator();
    static final Comparator<ApplicationInfo> NAME_INSENSITIVE_REVERSE = descendingAppNameComparator();
    static final Comparator<ApplicationInfo> SIZE_COMPARATOR = ascendingSizeComparator();
    static final Comparator<ApplicationInfo> SIZE_REVERSE = descendingSizeComparator();
    static final Comparator<ApplicationInfo> LASTMODIFIED_COMPARATOR = ascendingLastInstallTimeComparator();
    static final Comparator<ApplicationInfo> LASTMODIFIED_REVERSE = descendingLastInstallTimeComparator();

    /**
     * Set only by getAppsComparator(Context). While it is null, the install-time comparators
     * report every pair of non-null entries as equal, so a stable sort with them keeps the input
     * order.
     */
    private static PackageManager pm;

    /**
     * Orders by nonLocalizedLabel upper-cased with the default locale, so "alpha" against "Beta"
     * compares "ALPHA" with "BETA" and gives a negative result; null entries sort first.
     */
    @NonNull
    private static Comparator<ApplicationInfo> ascendingAppNameComparator() {
        return new Comparator<ApplicationInfo>() {
            @Override public int compare(ApplicationInfo object1, ApplicationInfo object2) {
                if (object1 == null) {
                    return -1;
                }

                if (object2 == null) {
                    return 1;
                }

                // A null nonLocalizedLabel throws on toString and is caught, so such an entry
                // compares as equal to anything.
                try {
                    return object1.nonLocalizedLabel.toString().toUpperCase().compareTo(object2.nonLocalizedLabel.toString().toUpperCase());
                } catch (Exception e) {
                    return 0;
                }
            }
        };
    }

    /**
     * Same key as the ascending name order with the operands swapped, and null entries placed last
     * instead of first.
     */
    @NonNull
    private static Comparator<ApplicationInfo> descendingAppNameComparator() {
        return new Comparator<ApplicationInfo>() {
            @Override public int compare(ApplicationInfo object1, ApplicationInfo object2) {
                if (object1 == null) {
                    return 1;
                }

                if (object2 == null) {
                    return -1;
                }

                try {
                    return object2.nonLocalizedLabel.toString().toUpperCase().compareTo(object1.nonLocalizedLabel.toString().toUpperCase());
                } catch (Exception e) {
                    return 0;
                }
            }
        };
    }

    /**
     * Orders by the byte length of the file at sourceDir, e.g. a 5 MB APK before a 12 MB one.
     * File.length() gives 0 for a file that does not exist or cannot be read, so such apps sort as
     * the smallest.
     */
    @NonNull
    private static Comparator<ApplicationInfo> ascendingSizeComparator() {
        return new Comparator<ApplicationInfo>() {
            @Override public int compare(ApplicationInfo object1, ApplicationInfo object2) {
                if (object1 == null) {
                    return -1;
                }

                if (object2 == null) {
                    return 1;
                }

                try {
                    // A null sourceDir makes the File constructor throw; the catch then reports
                    // the pair as equal.
                    File file1 = new File(object1.sourceDir);
                    File file2 = new File(object2.sourceDir);

                    if (file1.length() < file2.length()) {
                        return -1;
                    } else if (file1.length() > file2.length()) {
                        return 1;
                    }
                } catch (Exception e) {
                    return 0;
                }

                return 0;
            }
        };
    }

    /**
     * Mirror of the ascending size order: file2 is tested against file1, so larger files come
     * first and nulls go last.
     */
    @NonNull
    private static Comparator<ApplicationInfo> descendingSizeComparator() {
        return new Comparator<ApplicationInfo>() {
            @Override public int compare(ApplicationInfo object1, ApplicationInfo object2) {
                if (object1 == null) {
                    return 1;
                }

                if (object2 == null) {
                    return -1;
                }

                try {
                    File file1 = new File(object1.sourceDir);
                    File file2 = new File(object2.sourceDir);

                    if (file2.length() < file1.length()) {
                        return -1;
                    } else if (file2.length() > file1.length()) {
                        return 1;
                    }
                } catch (Exception e) {
                    return 0;
                }

                return 0;
            }
        };
    }

    /**
     * Orders by PackageInfo.firstInstallTime, looked up through pm twice per comparison. The field
     * needs API 9, which the SDK check in getAppsComparator(int, boolean) guards, hence the lint
     * suppression.
     */
    @SuppressLint("NewApi")
    @NonNull
    private static Comparator<ApplicationInfo> ascendingLastInstallTimeComparator() {
        return new Comparator<ApplicationInfo>() {
            @Override public int compare(ApplicationInfo object1, ApplicationInfo object2) {
                if (object1 == null) {
                    return -1;
                }

                if (object2 == null) {
                    return 1;
                }

                try {
                    if (pm != null) {
                        // getPackageInfo throws NameNotFoundException for a package that is no
                        // longer installed; the catch makes that pair compare equal.
                        PackageInfo packageInfo1 = pm.getPackageInfo(object1.packageName, 0);
                        PackageInfo packageInfo2 = pm.getPackageInfo(object2.packageName, 0);
                        if (packageInfo1.firstInstallTime < packageInfo2.firstInstallTime) {
                            return -1;
                        } else if (packageInfo1.firstInstallTime > packageInfo2.firstInstallTime) {
                            return 1;
                        }
                    }
                } catch (Exception e) {
                    return 0;
                }

                return 0;
            }
        };
    }

    /**
     * Descending install time puts the newest first and nulls last, with the same dependence on
     * pm.
     */
    @SuppressLint("NewApi")
    @NonNull
    private static Comparator<ApplicationInfo> descendingLastInstallTimeComparator() {
        return new Comparator<ApplicationInfo>() {
            @Override public int compare(ApplicationInfo object1, ApplicationInfo object2) {
                if (object1 == null) {
                    return 1;
                }

                if (object2 == null) {
                    return -1;
                }

                try {
                    if (pm != null) {
                        PackageInfo packageInfo1 = pm.getPackageInfo(object1.packageName, 0);
                        PackageInfo packageInfo2 = pm.getPackageInfo(object2.packageName, 0);
                        if (packageInfo2.firstInstallTime < packageInfo1.firstInstallTime) {
                            return -1;
                        } else if (packageInfo2.firstInstallTime > packageInfo1.firstInstallTime) {
                            return 1;
                        }
                    }
                } catch (Exception e) {
                    return 0;
                }

                return 0;
            }
        };
    }


    /**
     * Maps the stored sort code to a comparator: 1 is size, 2 is install time, anything else is
     * name. For example, sortBy 2 with ascendingOrder false gives LASTMODIFIED_REVERSE; below
     * Gingerbread the same input falls through to NAME_INSENSITIVE_REVERSE.
     */
    private static Comparator<ApplicationInfo> getAppsComparator(final int sortBy, final boolean ascendingOrder) {
        switch (sortBy) {
            case 1: // sort by size
                return ascendingOrder ? SIZE_COMPARATOR : SIZE_REVERSE;

            case 2: // sort by install time
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                    return ascendingOrder ? LASTMODIFIED_COMPARATOR : LASTMODIFIED_REVERSE;
                }
                // else fall through to name sorting

            default:
                return ascendingOrder ? NAME_INSENSITIVE_COMPARATOR : NAME_INSENSITIVE_REVERSE;
        }
    }

    /**
     * A null context yields the ascending name comparator without reading any preference and
     * leaves pm as it was.
     */
    public static Comparator<ApplicationInfo> getAppsComparator(@Nullable Context context) {
        if (context != null) {
            boolean ascendingOrder = Prefs.isAscendingOrder(context, "apps://installed");
            int sortBy = Prefs.getSortBy(context, "apps://installed");
            // Has to happen before the comparator is used, since the install-time comparators read
            // pm on every comparison; a later call with another context replaces it for all of
            // them.
            pm = context.getPackageManager();
            return getAppsComparator(sortBy, ascendingOrder);
        } else {
            return NAME_INSENSITIVE_COMPARATOR;
        }
    }
}
