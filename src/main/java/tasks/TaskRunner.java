package tasks;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs posted work later, in order, on one background thread, outside the poster's locks.
 */
public final class TaskRunner {

    /**
     * There is one thread, so tasks never overlap and run in the order they were posted.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "TaskRunner");
        // As a daemon, the thread never holds the process open, and tasks still queued at exit are
        // dropped.
        thread.setDaemon(true);
        return thread;
    });

    private TaskRunner() {
    }

    public static void post(Runnable runnable) {
        executor.execute(runnable);
    }
}
