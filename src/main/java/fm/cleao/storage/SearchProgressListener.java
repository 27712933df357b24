/*
 * Lets a search poll whether it has been cancelled.
 */
package fm.cleao.storage;

public interface SearchProgressListener {

	boolean isSearchCanceled();

}
