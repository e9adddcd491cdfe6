/*
 * Runs a repeating callback through an Android Handler: start posts tick after delay, and each
 * tick counts, reposts itself unless repeatCount is reached, then dispatches a TickEvent on
 * onTick. The running flag, shared by start, stop and tick, keeps start from posting twice and
 * keeps a late callback from ticking after stop.
 */
package timer;

import android.os.Handler;
import android.os.Looper;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;
import signal.TickEvent;

/**
 * Ticks every delay ms on the thread that made it, repeatCount times (0: until stopped).
 */
public class WatchdogTimer {
    public final Signal<Event> onTick = new Signal<>();
    public final Signal<Event> tickEvent = onTick;

    /**
     * Ticks run on the looper of the constructing thread, or on the main looper when that thread
     * has none.
     */
    private final Handler handler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
    private final Runnable tick = this::tick;
    private final int repeatCount;
    private long delay;
    private int count;
    private boolean running;
    private long startTime;

    public WatchdogTimer(long delay) {
        this(delay, 0);
    }

    public WatchdogTimer(long delay, int repeatCount) {
        this.delay = delay;
        this.repeatCount = repeatCount;
    }

    public void start() {
        if (running) return;
        running = true;
        startTime = System.currentTimeMillis();
        handler.postDelayed(tick, delay);
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }

    /**
     * Stops and forgets the ticks so far; the next start counts anew.
     */
    public void reset() {
        stop();
        count = 0;
    }

    public void dispose() {
        stop();
        onTick.removeAll();
    }

    public boolean isRunning() {
        return running;
    }

    public void setDelay(long delay) {
        this.delay = delay;
    }

    /**
     * Milliseconds since the timer started.
     */
    public long getCurrentTime() {
        return System.currentTimeMillis() - startTime;
    }

    private void tick() {
        if (!running) return;
        count++;
        // With repeatCount 3, the third tick sets running false and posts nothing, so listeners of
        // that last tick already see isRunning false; count survives stop, and only reset clears
        // it.
        if (repeatCount > 0 && count >= repeatCount) {
            running = false;
        } else {
            handler.postDelayed(tick, delay);
        }
        onTick.dispatch(new TickEvent());
    }
}
