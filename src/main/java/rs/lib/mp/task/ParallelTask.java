package rs.lib.mp.task;

/**
 * A task made of tasks that run side by side; it finishes when all of them have.
 */
public class ParallelTask extends Task {
}
