/*
 * Runs doRun on a shared pool of daemon threads, then posts completion back to the thread
 * controller that started the task, or to the main one when none is current. While doRun runs,
 * errorFinish only records the error; after doRun returns, onRunFinished finishes with that error
 * or with success, unless the task has already finished, for example by cancel.
 */
package rs.lib.mp.task;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import rs.lib.mp.RsError;
import rs.lib.mp.thread.ThreadController;
import rs.lib.mp.thread.ThreadUtil;

/**
 * Runs doRun() on a worker thread and finishes on the thread that started it. An errorFinish()
 * made inside doRun() takes effect when doRun() returns.
 */
public abstract class BackgroundTask extends Task {
    /**
     * Idle threads are reused and new ones made as needed; being daemons, they don't keep the
     * process alive.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "BackgroundTask");
        thread.setDaemon(true);
        return thread;
    });

    private volatile boolean inBackground;
    private RsError backgroundError;

    protected abstract void doRun();

    @Override
    protected void doStart() {
        ThreadController owner = ThreadUtil.getCurrentThread();
        if (owner == null) owner = ThreadController.getMain();
        ThreadController finishThread = owner;
        executor.execute(() -> {
            inBackground = true;
            try {
                doRun();
            } finally {
                inBackground = false;
                finishThread.post(() -> {
                    onRunFinished();
                    return null;
                });
            }
        });
    }

    private void onRunFinished() {
        if (!isRunning()) return;
        if (backgroundError != null) {
            errorFinish(backgroundError);
        } else {
            finish();
        }
    }

    @Override
    public void errorFinish(RsError error) {
        // Volatile, since the worker writes it and other threads read it here.
        if (inBackground) {
            backgroundError = error;
        } else {
            super.errorFinish(error);
        }
    }
}
