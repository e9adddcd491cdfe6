package rs.lib.mp.task;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import rs.lib.mp.RsError;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.event.Signal;

/**
 * An asynchronous job. It starts once and finishes once: with success, with an error, or
 * cancelled. Children added to it run with it and it finishes when all of them have; a child's
 * error or cancel becomes the parent's. Successive children run one after another.
 */
public class Task {
    public interface Callback {
        void onFinish(TaskEvent event);
    }

    public interface OnFinishListener extends Callback {
    }

    public final Signal<TaskEvent> onStartSignal = new Signal<>();
    public final Signal<TaskEvent> onFinishSignal = new Signal<>();
    public Callback onFinishCallback;
    public Function1<TaskEvent, Unit> onFinishCallbackFun;

    private String name = getClass().getSimpleName();
    private boolean started;
    private boolean finished;
    private boolean cancelled;
    private boolean childCancelled;
    private RsError error;
    private final List<Task> children = new ArrayList<>();
    private final List<Task> successive = new ArrayList<>();
    private int unfinishedChildren;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOnFinishCallbackFun(Function1<TaskEvent, Unit> callback) {
        onFinishCallbackFun = callback;
    }

    public boolean isStarted() {
        return started;
    }

    public boolean isRunning() {
        return started && !finished;
    }

    public boolean isFinished() {
        return finished;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public boolean isSuccess() {
        return finished && !cancelled && error == null;
    }

    public RsError getError() {
        return error;
    }

    public void start() {
        // A task starts at most once; only rearm() clears this.
        if (started) throw new IllegalStateException("Task started twice: " + describe());
        started = true;
        // doInit or an onStart listener may finish the task, and start then goes no further.
        doInit();
        if (finished) return;
        onStartSignal.dispatch(new TaskEvent(this));
        if (finished) return;
        doStart();
    }

    protected void doInit() {
    }

    /**
     * Starts the children; a task with none is done at once.
     */
    protected void doStart() {
        // Works on a copy, so children added while others start don't upset the loop.
        for (Task child : new ArrayList<>(children)) {
            // Successive children are skipped here; only the head of their queue starts, through
            // startNextSuccessive.
            if (!successive.contains(child) && !child.isStarted()) child.start();
        }
        startNextSuccessive();
        // With no children unfinishedChildren is 0, so the task finishes at once.
        checkChildren();
    }

    public void add(Task child) {
        add(child, true, null);
    }

    /**
     * @param parallel false queues the child after the other successive children
     * @param label a note on how the child was added, such as "successive"; parallel alone sets the order
     */
    public void add(Task child, boolean parallel, String label) {
        if (finished) throw new IllegalStateException("Task finished, can't add " + child.describe());
        children.add(child);
        // An already finished child counts in children but not in unfinishedChildren. Its error or
        // cancel is taken at once, and it may finish a running parent that has nothing else
        // pending.
        if (child.isFinished()) {
            absorb(child);
            checkChildren();
            return;
        }
        unfinishedChildren++;
        if (!parallel) successive.add(child);
        child.onFinishSignal.add((EventListener<TaskEvent>) event -> onChildFinish(child));
        // On a running parent a parallel child starts now, a successive one only if it heads the
        // queue.
        if (isRunning() && !child.isStarted() && (parallel || successive.get(0) == child)) child.start();
    }

    private void onChildFinish(Task child) {
        unfinishedChildren--;
        // For a parallel child this removes nothing.
        successive.remove(child);
        absorb(child);
        // A parent that is not running only records the outcome.
        if (!isRunning()) return;
        startNextSuccessive();
        checkChildren();
    }

    private void absorb(Task child) {
        // The first error is kept; later ones are ignored.
        if (child.getError() != null && error == null) error = child.getError();
        if (child.isCancelled()) childCancelled = true;
    }

    private void startNextSuccessive() {
        if (!successive.isEmpty() && !successive.get(0).isStarted()) successive.get(0).start();
    }

    private void checkChildren() {
        if (isRunning() && unfinishedChildren == 0) finish();
    }

    public void cancel() {
        // Children are cancelled first. When the last pending one finishes, the parent finishes
        // inside this loop before doCancel runs, and the finish below is skipped.
        if (!isRunning() || cancelled) return;
        cancelled = true;
        for (Task child : new ArrayList<>(children)) child.cancel();
        doCancel();
        if (!finished) finish();
    }

    protected void doCancel() {
    }

    public void errorFinish(RsError error) {
        // The error is stored even when the task is not running; only a running task finishes
        // here.
        this.error = error;
        if (isRunning()) finish();
    }

    public void errorFinishThreadSafe(RsError error) {
        errorFinish(error);
    }

    /**
     * Finishes the task; the finish callbacks run before the signal's listeners.
     */
    protected void finish() {
        if (finished) return;
        finished = true;
        // A child's cancel becomes this task's cancel only when there is no error; the error wins.
        if (childCancelled && error == null) cancelled = true;
        TaskEvent event = new TaskEvent(this);
        // Order: doFinish, then onFinishCallback, then onFinishCallbackFun, then the signal's
        // listeners.
        doFinish(event);
        if (onFinishCallback != null) onFinishCallback.onFinish(event);
        if (onFinishCallbackFun != null) onFinishCallbackFun.invoke(event);
        onFinishSignal.dispatch(event);
    }

    protected void doFinish(TaskEvent event) {
    }

    /**
     * Lets a watcher go round again after it has finished.
     */
    protected void rearm() {
        // Resets every state flag, the error and the child lists, so start() and add() work again.
        started = false;
        finished = false;
        cancelled = false;
        childCancelled = false;
        error = null;
        children.clear();
        successive.clear();
        unfinishedChildren = 0;
    }

    public String describe() {
        // A cancel is reported before an error, and both before success.
        String state = !started ? "new" : !finished ? "running" : cancelled ? "cancelled" : error != null ? "error " + error : "success";
        return name + " [" + state + "]";
    }

    @Override
    public String toString() {
        return describe();
    }
}
