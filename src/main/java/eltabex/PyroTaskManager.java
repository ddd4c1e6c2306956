package eltabex;

import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.List;
import java.util.PriorityQueue;
import java.util.concurrent.CountDownLatch;

import eltabex.domain.IPyroObject;
import eltabex.gui.actions.Undo;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.gui.framework.task.Task;

/**
 * Runs the edits of a model, one at a time on the Swing event thread, and holds the model's undo
 * history.
 * <p>
 * A task started on the event thread runs at once, before exec returns (a task started by a
 * running task runs inside it). A task started on another thread is handed to the event thread
 * and the caller waits until it has run. The priority only orders tasks that wait for the event
 * thread at the same time: the higher runs first, equal ones in the order given.
 * <p>
 * A task that throws is reported (stack trace to stderr, and an error message through the
 * application when there is one); undo sessions it opened and left open are closed, so what it
 * recorded becomes an undo step and later edits are not merged into it.
 */
public class PyroTaskManager
{
    /** Priority of exec(Task): that of an ordinary edit. */
    private static final int DEFAULT_PRIORITY = 1;

    private final Undo d_undo;
    /** Undo sessions opened on the event thread by the running tasks, oldest first. */
    private final List<UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession> d_opened =
        new ArrayList<>();
    /** Number of tasks running on the event thread (more than 1 when tasks nest). */
    private int d_running;
    /** Tasks from other threads that wait for the event thread. */
    private final PriorityQueue<Waiting> d_waiting = new PriorityQueue<>();
    /**
     * Read and incremented only while holding d_waiting.
     */
    private long d_nextSeq;

    public PyroTaskManager(PyroMod md)
    {
        d_undo = new Undo(md)
        {
            @Override
            public UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession beginSession(String name)
            {
                // Only ordinary edit sessions are checked for write protection. The ignore and
                // phantom sessions below are not.
                eltabex.gui.actions.WriteProtect.checkEditable(md, name);
                // Sessions are recorded so that run can close those a failing task leaves open.
                return track(super.beginSession(name));
            }

            @Override
            public UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession beginIgnoreNextUndoOps()
            { return track(super.beginIgnoreNextUndoOps()); }

            @Override
            public UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession beginPhantomOps()
            { return track(super.beginPhantomOps()); }
        };
    }

    public Undo getUndoManager() { return d_undo; }

    public void exec(Task task) { exec(task, null, DEFAULT_PRIORITY); }

    public void exec(Task task, int priority) { exec(task, null, priority); }

    /**
     * Runs task on the event thread and returns once it has run.
     * @param name names the task in error reports (may be null)
     * @param priority orders this task among tasks waiting for the event thread (higher first)
     */
    public void exec(Task task, String name, int priority)
    {
        if (EventQueue.isDispatchThread())
        {
            // On the event thread the task runs inline, so a task started by a running task nests
            // inside it.
            run(task, name);
            return;
        }
        Waiting w;
        synchronized (d_waiting)
        {
            // seq keeps the given order among equal priorities. It is taken under the lock, so two
            // threads never get the same number.
            w = new Waiting(task, name, priority, d_nextSeq++);
            d_waiting.add(w);
        }
        // One runWaiting is queued per task. If an earlier call has already run this task, the
        // later call finds the queue empty and returns.
        EventQueue.invokeLater(this::runWaiting);
        // Blocks the calling thread until the event thread has run the task.
        w.await();
    }

    private void runWaiting()
    {
        // Drains every waiting task, highest priority first, whatever order the invokeLater calls
        // arrived in.
        while (true)
        {
            Waiting w;
            synchronized (d_waiting)
            {
                w = d_waiting.poll();
            }
            if (w == null)
                return;
            try
            {
                run(w.task, w.name);
            }
            finally
            {
                // Released in finally, so the waiting thread wakes even if running the task
                // throws.
                w.done.countDown();
            }
        }
    }

    /** Runs task on the event thread; reports what it throws and closes the sessions it left open. */
    private void run(Task task, String name)
    {
        // mark separates the sessions of this task from those of enclosing tasks, which stay open.
        final int mark = d_opened.size();
        d_running++;
        try
        {
            // A failure is caught and not rethrown, so exec returns normally.
            task.run();
        }
        catch (Throwable t)
        {
            // Innermost first; closing a session also closes any left open inside it.
            for (int i = d_opened.size() - 1; i >= mark; i--)
                d_opened.get(i).close();
            report(name, t);
        }
        finally
        {
            d_running--;
            // This task's sessions are forgotten whether or not it failed. An enclosing task keeps
            // its own, below mark.
            d_opened.subList(mark, d_opened.size()).clear();
        }
    }

    private UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession track(
        UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession session)
    {
        // Only sessions opened on the event thread while a task runs are tracked.
        if (d_running > 0 && EventQueue.isDispatchThread())
            d_opened.add(session);
        return session;
    }

    private static void report(String name, Throwable t)
    {
        System.err.println((name != null) ? "Task \"" + name + "\" failed:" : "Task failed:");
        t.printStackTrace();
        final Application app = Application.getApp();
        if (app != null)
        {
            // The simple class name, followed by the message when there is one.
            final String msg = (t.getLocalizedMessage() != null)
                ? t.getClass().getSimpleName() + ": " + t.getLocalizedMessage()
                : t.getClass().getSimpleName();
            app.error((name != null)
                ? String.format(Intl.intl("%s failed.\n%s"), name, msg)
                : String.format(Intl.intl("The operation failed.\n%s"), msg));
        }
    }

    /** A task handed over from another thread. */
    private static final class Waiting implements Comparable<Waiting>
    {
        final Task task;
        final String name;
        final int priority;
        final long seq;
        final CountDownLatch done = new CountDownLatch(1);

        Waiting(Task task, String name, int priority, long seq)
        {
            this.task = task;
            this.name = name;
            this.priority = priority;
            this.seq = seq;
        }

        @Override
        public int compareTo(Waiting o)
        {
            // The arguments are reversed so the higher priority comes first. Equal priorities fall
            // back to seq, oldest first. Example: priorities 1, 5, 1 with seq 0, 1, 2 run as 5,
            // then 1 (seq 0), then 1 (seq 2).
            final int c = Integer.compare(o.priority, priority);
            return (c != 0) ? c : Long.compare(seq, o.seq);
        }

        /** Waits until the task has run; an interrupt is kept for the caller to see afterwards. */
        void await()
        {
            // Keeps waiting through interrupts, because returning early would let the caller go on
            // before the task has run.
            boolean interrupted = false;
            while (true)
            {
                try
                {
                    done.await();
                    break;
                }
                catch (InterruptedException e)
                {
                    interrupted = true;
                }
            }
            if (interrupted)
                Thread.currentThread().interrupt();
        }
    }
}
