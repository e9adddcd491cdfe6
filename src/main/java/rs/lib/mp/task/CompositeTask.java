package rs.lib.mp.task;

/**
 * A task made of the tasks added to it. A watcher starts by itself when a task is added to it and,
 * once all are done, finishes and waits for the next one.
 */
public class CompositeTask extends Task {
    private boolean watcher;

    public void setWatcher(boolean watcher) {
        this.watcher = watcher;
    }

    @Override
    public void add(Task child, boolean parallel, String label) {
        // Adding to a finished task throws, so a finished watcher is reset first.
        if (watcher && isFinished()) rearm();
        super.add(child, parallel, label);
        // Starts after the add, so the watcher does not finish at once as empty.
        if (watcher && !isStarted()) start();
    }
}
