/*
 * Stand-in for the support library's android.support.v4.app.FragmentManager: a view of the
 * platform's fragment manager that deals in support fragments.
 */
package android.support.v4.app;

public class FragmentManager {

    final android.app.FragmentManager platform;

    FragmentManager(android.app.FragmentManager platform) {
        this.platform = platform;
    }

    static FragmentManager of(android.app.FragmentManager platform) {
        // A new view each call, unlike the library's one manager per activity.
        return platform == null ? null : new FragmentManager(platform);
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(platform.beginTransaction());
    }

    public Fragment findFragmentByTag(String tag) {
        return Fragment.of(platform.findFragmentByTag(tag));
    }

    /** Two views of one platform manager are the same manager (Glide keys pending work by it). */
    @Override
    public boolean equals(Object o) {
        return o instanceof FragmentManager && ((FragmentManager) o).platform == platform;
    }

    @Override
    public int hashCode() {
        return platform.hashCode();
    }
}
