// Stand-in for the outside library thunderheadeng.util (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.util;

import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CopyOnWriteArrayList;

/** Progress of a long task (value, maximum, message), which a monitor may cancel. */
public class TaskProgress {
    private volatile int d_max = 100;
    private volatile int d_progress;
    private volatile String d_message = "";
    private volatile boolean d_cancelled;
    private final List<Runnable> d_listeners = new CopyOnWriteArrayList<>();

    public void setMax(int max) { d_max = max; fire(); }
    public int getMax() { return d_max; }
    public void setProgress(int progress) { d_progress = progress; fire(); }
    public int getProgress() { return d_progress; }
    public void setMessage(String message) { d_message = message == null ? "" : message; fire(); }
    public String getMessage() { return d_message; }

    public void cancel() { d_cancelled = true; fire(); }
    public boolean isCancelled() { return d_cancelled; }

    /** @throws CancellationException if the task was cancelled. */
    public void check() throws CancellationException {
        if (d_cancelled)
            throw new CancellationException();
    }

    /** Listeners run (on the reporting thread) after every change. */
    public void addListener(Runnable l) { d_listeners.add(l); }
    public void removeListener(Runnable l) { d_listeners.remove(l); }

    private void fire() { d_listeners.forEach(Runnable::run); }
}
