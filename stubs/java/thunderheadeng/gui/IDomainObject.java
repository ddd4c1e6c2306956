// Stand-in for the outside library thunderheadeng.gui (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.gui;

/**
 * An object whose change events can be held back. pauseUpdates(true) records the events fired
 * while paused and delivers them on the matching resumeUpdates; pauseUpdates(false) does not
 * listen to them. Pauses nest.
 */
public interface IDomainObject {

    /** A pause that ends when closed, for try-with-resources. */
    interface EventPause extends AutoCloseable {
        @Override
        void close();
    }

    void pauseUpdates(boolean listenToEvents);

    void resumeUpdates();

    default void pauseUpdates() {
        pauseUpdates(true);
    }

    default EventPause openPause() {
        return openPause(true);
    }

    default EventPause openPause(boolean listenToEvents) {
        pauseUpdates(listenToEvents);
        return new EventPause() {
            private boolean closed;

            @Override
            public void close() {
                if (!closed) {
                    closed = true;
                    resumeUpdates();
                }
            }
        };
    }
}
