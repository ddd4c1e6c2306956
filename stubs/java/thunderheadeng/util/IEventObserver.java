// Stand-in for the outside library thunderheadeng.util (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.util;

/** Receives the batch of recorded changes when an {@link Events} fires. */
@FunctionalInterface
public interface IEventObserver {
    void update(Events events);
}
