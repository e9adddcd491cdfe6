/*
 * Ties a script to its actor's ticker: start records the ticker time, subscribes the tick listener
 * and then calls doStart. finish unsubscribes, then runs doFinish and the callback; cancel marks
 * the script cancelled and then finishes it, so doFinish can tell an interrupted run by
 * isCancelled.
 */
package rs.lib.gl.actor;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import yo.lib.gl.stage.landscape.LandscapeActor;

/**
 * A behaviour of an actor, run at each tick of the landscape (doTick with the milliseconds since
 * the last tick) from start until it finishes or is cancelled.
 */
public class ActorScript {
    public final LandscapeActor actor;
    public Function0<Unit> onFinishCallbackFun;
    private boolean running;
    private boolean cancelled;
    private long lastTime;
    /**
     * One stored object, so finish removes exactly the listener start added; a fresh lambda would
     * not be equal to it.
     */
    private final EventListener<Event> tickListener = e -> tick();

    public ActorScript(LandscapeActor actor) {
        this.actor = actor;
    }

    public LandscapeActor getActor() {
        return actor;
    }

    public void start() {
        running = true;
        // Taken before subscribing, so the first tick's delta counts from start.
        lastTime = actor.getContext().ticker.getTimeMs();
        actor.getContext().ticker.onTick.add(tickListener);
        doStart();
    }

    private void tick() {
        long time = actor.getContext().ticker.getTimeMs();
        long delta = time - lastTime;
        lastTime = time;
        doTick(delta);
    }

    public void finish() {
        // Repeated finish or cancel does nothing once stopped.
        if (!running) return;
        running = false;
        actor.getContext().ticker.onTick.remove(tickListener);
        doFinish();
        if (onFinishCallbackFun != null) onFinishCallbackFun.invoke();
    }

    public void cancel() {
        if (!running) return;
        cancelled = true;
        finish();
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public boolean isRunning() {
        return running;
    }

    protected void doStart() {
    }

    protected void doFinish() {
    }

    protected void doTick(long delta) {
    }
}
