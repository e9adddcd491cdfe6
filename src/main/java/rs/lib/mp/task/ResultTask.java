package rs.lib.mp.task;

/**
 * A background task that hands back a result.
 */
public abstract class ResultTask<T> extends BackgroundTask {
    /**
     * Produced by doRun on a worker thread; the task finishes later on the thread that started it.
     */
    public abstract T getResult();
}
