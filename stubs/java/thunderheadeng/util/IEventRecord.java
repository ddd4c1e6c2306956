// Stand-in for the outside library thunderheadeng.util (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.util;

import java.util.Set;
import java.util.function.Predicate;

/** Read access to recorded changes of objects of one type (a channel or a union of channels). */
public interface IEventRecord<T> {
    Set<T> getAddedObjs();
    Set<T> getRemovedObjs();
    /** Objects changed with any of the given event keys (EVT_GENERAL matches plain changes only). */
    Set<T> getChangedObjs(Object... evts);
    /** All changed objects. */
    Set<T> getChangedObjs();
    /** Objects with at least one change whose key is not among the given ones. */
    Set<T> getChangedNotOfType(Object... evts);
    /** Every change key of every changed object. */
    Set<Object> getChanges();

    default boolean hasAddedObjs() { return !getAddedObjs().isEmpty(); }
    default boolean hasRemovedObjs() { return !getRemovedObjs().isEmpty(); }
    default boolean hasChangedObjs() { return !getChangedObjs().isEmpty(); }
    default boolean hasChangedObjs(Object... evts) { return !getChangedObjs(evts).isEmpty(); }
    default boolean isEmpty() { return !hasAddedObjs() && !hasRemovedObjs() && !hasChangedObjs(); }
    default boolean isModified() { return !isEmpty(); }

    default boolean containsChange(Object evt) { return getChanges().contains(evt); }
    default boolean allChangesMatch(Predicate<Object> filter) { return getChanges().stream().allMatch(filter); }
    /** True when every recorded change key is one of the given keys. */
    default boolean areChangesExclusiveTo(Object... evts) {
        Set<Object> allowed = new LinkedIdentityHashSet<>(java.util.Arrays.asList(evts));
        return getChanges().stream().allMatch(allowed::contains);
    }
}
