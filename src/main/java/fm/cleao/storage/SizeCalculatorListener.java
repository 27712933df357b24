/*
 * Lets a size calculation poll whether it has been cancelled.
 */
package fm.cleao.storage;

public interface SizeCalculatorListener {
	public boolean isCancelled();
}
