/*
 * Receives a deferred value once, as used by Promise callbacks.
 */
package future;

public interface Callback<T> {


	void accept(T value);

}
