// Stand-in for the outside library thunderheadeng.gui (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.gui;

import thunderheadeng.util.Events;

/** Base class of a document model: owns the Events that carry its change notifications. */
public class Mediator implements Document, IDomainObject {
    private transient Events d_events;

    public Mediator() {
    }

    public void setEvents(Events events) {
        d_events = events;
    }

    @Override
    public Events getEvents() {
        return d_events;
    }

    @Override
    public void pauseUpdates(boolean listenToEvents) {
        if (d_events != null) {
            d_events.pause(listenToEvents);
        }
    }

    @Override
    public void resumeUpdates() {
        if (d_events != null) {
            d_events.resume();
        }
    }
}
