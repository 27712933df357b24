/*
 * Notifies a listener which ad slot position has just received a loaded ad.
 */
package fm.cleao.utils.ads;

public interface AdFetchedListener {
    void onAdFetched(int position);
}
