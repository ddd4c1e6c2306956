// Stand-in for the outside library thunderheadeng.util (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

/** The changes recorded for objects of exactly one class during one batch of events. */
public class EventChannel<T> implements IEventRecord<T> {
    /** Key recorded for a change raised without a specific key; as an observer filter it accepts all. */
    public static final Object EVT_GENERAL = new Object() {
        @Override public String toString() { return "EVT_GENERAL"; }
    };

    private final Class<T> d_type;
    private final Set<T> d_added = new LinkedIdentityHashSet<>();
    private final Set<T> d_removed = new LinkedIdentityHashSet<>();
    private final Map<T, Set<Object>> d_changed = new LinkedIdentityHashMap<>();

    public EventChannel(Class<T> type) { d_type = type; }

    public Class<T> getType() { return d_type; }

    void recordAdded(T obj) {
        d_removed.remove(obj);
        d_added.add(obj);
    }

    void recordRemoved(T obj) {
        // Adding then removing in one batch leaves nothing to report.
        if (!d_added.remove(obj))
            d_removed.add(obj);
        d_changed.remove(obj);
    }

    void recordChanged(T obj, Object... changes) {
        Set<Object> keys = d_changed.computeIfAbsent(obj, o -> new LinkedIdentityHashSet<>());
        if (changes == null || changes.length == 0)
            keys.add(EVT_GENERAL);
        else
            keys.addAll(Arrays.asList(changes));
    }

    /** @return the change keys recorded for one object (empty when it did not change). */
    public Set<Object> getChanges(Object obj) {
        Set<Object> keys = d_changed.get(obj);
        return keys == null ? Collections.emptySet() : Collections.unmodifiableSet(keys);
    }

    @Override public Set<T> getAddedObjs() { return Collections.unmodifiableSet(d_added); }
    @Override public Set<T> getRemovedObjs() { return Collections.unmodifiableSet(d_removed); }
    @Override public Set<T> getChangedObjs() { return Collections.unmodifiableSet(d_changed.keySet()); }

    @Override public Set<T> getChangedObjs(Object... evts) {
        if (evts == null || evts.length == 0)
            return getChangedObjs();
        Set<T> result = new LinkedIdentityHashSet<>();
        for (Map.Entry<T, Set<Object>> e : d_changed.entrySet())
            for (Object evt : evts)
                if (e.getValue().contains(evt)) {
                    result.add(e.getKey());
                    break;
                }
        return result;
    }

    @Override public Set<T> getChangedNotOfType(Object... evts) {
        Set<Object> excluded = new LinkedIdentityHashSet<>(Arrays.asList(evts));
        Set<T> result = new LinkedIdentityHashSet<>();
        for (Map.Entry<T, Set<Object>> e : d_changed.entrySet())
            if (e.getValue().stream().anyMatch(k -> !excluded.contains(k)))
                result.add(e.getKey());
        return result;
    }

    @Override public Set<Object> getChanges() {
        Set<Object> all = new LinkedIdentityHashSet<>();
        d_changed.values().forEach(all::addAll);
        return all;
    }

    @Override public boolean isEmpty() {
        return d_added.isEmpty() && d_removed.isEmpty() && d_changed.isEmpty();
    }

    @Override public String toString() {
        return "EventChannel[" + d_type.getSimpleName() + " +" + d_added.size() + " -" + d_removed.size()
            + " ~" + d_changed.size() + "]";
    }
}
