// Stand-in for the outside library thunderheadeng.gui (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.gui;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.swing.SwingUtilities;

/**
 * A computation run off the event thread. It starts after a short delay (so quick successive
 * requests, each cancelling the last, only compute once); if it is still running after the
 * pending delay, the pending callback runs on the event thread; its result is handed to the
 * done callback on the event thread unless it was cancelled.
 */
public final class BackgroundCompute<T> {
    private static final ScheduledExecutorService s_timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "BackgroundCompute-timer");
        t.setDaemon(true);
        return t;
    });
    private static final ExecutorService s_workers = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "BackgroundCompute");
        t.setDaemon(true);
        return t;
    });

    private volatile boolean d_cancelled;
    private volatile boolean d_done;
    private ScheduledFuture<?> d_startTask;
    private ScheduledFuture<?> d_pendingTask;
    private volatile Future<?> d_work;

    private BackgroundCompute() {
    }

    public static <T> BackgroundCompute<T> start(long delayMs, Callable<T> compute, Consumer<T> onDone) {
        return start(delayMs, compute, onDone, -1, null);
    }

    /**
     * @param pendingDelayMs time after the start request after which onPending runs if no result
     *                       has arrived yet
     */
    public static <T> BackgroundCompute<T> start(long delayMs, Callable<T> compute, Consumer<T> onDone,
            long pendingDelayMs, Runnable onPending) {
        BackgroundCompute<T> bc = new BackgroundCompute<>();
        synchronized (bc) {
            bc.d_startTask = s_timer.schedule(() -> bc.run(compute, onDone), Math.max(0, delayMs), TimeUnit.MILLISECONDS);
            if (onPending != null && pendingDelayMs >= 0) {
                bc.d_pendingTask = s_timer.schedule(() -> SwingUtilities.invokeLater(() -> {
                    if (!bc.d_cancelled && !bc.d_done) {
                        onPending.run();
                    }
                }), pendingDelayMs, TimeUnit.MILLISECONDS);
            }
        }
        return bc;
    }

    private void run(Callable<T> compute, Consumer<T> onDone) {
        if (d_cancelled) {
            return;
        }
        d_work = s_workers.submit(() -> {
            try {
                T result = compute.call();
                SwingUtilities.invokeLater(() -> {
                    if (!d_cancelled) {
                        d_done = true;
                        onDone.accept(result);
                    }
                });
            }
            catch (InterruptedException e) {
                // Interrupted by cancel().
            }
            catch (Exception e) {
                if (!d_cancelled) {
                    e.printStackTrace();
                }
            }
        });
    }

    /** Stops the computation; no callback runs after this returns (on the event thread). */
    public synchronized void cancel() {
        d_cancelled = true;
        if (d_startTask != null) {
            d_startTask.cancel(false);
        }
        if (d_pendingTask != null) {
            d_pendingTask.cancel(false);
        }
        Future<?> w = d_work;
        if (w != null) {
            w.cancel(true);
        }
    }

    public boolean isDone() {
        return d_done;
    }

    public boolean isCancelled() {
        return d_cancelled;
    }
}
