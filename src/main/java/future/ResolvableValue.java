/*
 * Holds a value that can be set once. The first setValue stores it and opens a latch, and later
 * calls are ignored. get blocks on that latch. Callbacks added before then are queued and run
 * together in one TaskRunner task, and callbacks added afterwards are posted singly with the
 * stored value.
 */
package future;

import tasks.TaskRunner;

import java.util.Collection;
import java.util.LinkedList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ResolvableValue<T> implements Promise<T> {


	private T value;
	private Collection<Callback<T>> callbacks;
	private final CountDownLatch ready = new CountDownLatch(1);

	@Override
	public synchronized void addCallback(final Callback<T> callback) {
		if (isDone()) {
			TaskRunner.post(new Runnable() {
				@Override
				public void run() {
					callback.accept(value);
				}
			});
		} else {
			if (callbacks == null) callbacks = new LinkedList<Callback<T>>();
			callbacks.add(callback);
		}
	}

	public synchronized void setValue(final T newValue) {
		if (!isDone()) {
			value = newValue;
			ready.countDown();
			if (callbacks != null) {
				TaskRunner.post(new Runnable() {
					@Override
					public void run() {
						for (Callback<T> callback : callbacks) callback.accept(newValue);
						callbacks = null;
					}
				});
			}
		}
	}

	public boolean isDone() {
		// Checks the latch without blocking, retrying when interrupted
		while (true) {
			try {
				return ready.await(0, TimeUnit.MILLISECONDS);
			} catch (InterruptedException ignored) {
			}
		}
	}

	@Override
	public T get() {
		boolean success = false;
		while (!success) {
			try {
				ready.await();
				success = true;
			} catch (InterruptedException ignored) {
			}
		}
		// Reading without the lock still sees the stored value, since countDown in setValue
		// happens-before await returning.
		return value;
	}

}
