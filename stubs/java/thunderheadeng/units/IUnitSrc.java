// Stand-in for the outside library thunderheadeng.units (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.units;

import javax.swing.event.ChangeListener;

import org.jscience.physics.units.Unit;

/**
 * A source of the unit in which a kind of value is shown (e.g. the length unit of the current unit
 * system). Sources whose unit can change notify their change listeners.
 */
@FunctionalInterface
public interface IUnitSrc {
    Unit<?> getUnit();

    default void addChangeListener(ChangeListener l) {
    }

    default void removeChangeListener(ChangeListener l) {
    }

    /** A source that always gives the same unit. */
    static IUnitSrc fixed(Unit<?> unit) {
        return () -> unit;
    }
}
