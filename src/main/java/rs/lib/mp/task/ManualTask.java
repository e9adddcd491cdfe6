package rs.lib.mp.task;

/**
 * Finishes when its owner calls done().
 */
public class ManualTask extends Task {
    @Override
    protected void doStart() {
    }

    public void done() {
        // Ignored before start and after finish.
        if (isRunning()) finish();
    }
}
