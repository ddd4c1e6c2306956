// Stand-in for the outside library thunderheadeng.gui.framework (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.gui.framework.task;

/** A unit of work queued on a task manager. */
@FunctionalInterface
public interface Task
{
    void run();
}
