/*
 * Read side of a one-time value: blocking get or callback notification.
 */
package future;

public interface Promise<T> {


	void addCallback(Callback<T> callback);

	T get();

}
