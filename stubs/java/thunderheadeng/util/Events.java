// Stand-in for the outside library thunderheadeng.util (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.util;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * The model's event system. Changes (objects added, removed, or changed with event keys) are
 * recorded into one {@link EventChannel} per object class. Unless paused, each change is delivered
 * at once; while paused the changes collect and are delivered together when the last pause ends.
 * Observers are either global ({@link #addObserver}) or restricted to a domain class and event keys
 * ({@link #addObserverInDomain}). While observers run, the queries ({@link #getEvents},
 * {@link #getAffectedChannels}, {@link #isChanged}, {@link #getChannels}) read the batch being
 * delivered; changes raised by observers form the next batch.
 */
public class Events {
    public static final Object EVT_GENERAL = EventChannel.EVT_GENERAL;

    /** One domain registration: the class observed, whether adds/removes count, the keys. */
    private record DomainFilter(Class<?> type, boolean onAdd, boolean onRemove, Object[] keys) {
        boolean accepts(EventChannel<?> ch) {
            if (!type.isAssignableFrom(ch.getType()))
                return false;
            if (onAdd && ch.hasAddedObjs() || onRemove && ch.hasRemovedObjs())
                return true;
            if (!ch.hasChangedObjs())
                return false;
            if (keys.length == 0)
                return true;
            for (Object k : keys)
                if (k == EVT_GENERAL || ch.containsChange(k))
                    return true;
            return false;
        }
    }

    /** Registered observers in order; a null filter list means the observer hears every batch. */
    private final Map<IEventObserver, List<DomainFilter>> d_observers = new LinkedIdentityHashMap<>();
    private Map<Class<?>, EventChannel<?>> d_pending = new LinkedHashMap<>();
    private Map<Class<?>, EventChannel<?>> d_delivering;
    /** One entry per open pause: whether events raised during it are recorded. */
    private final Deque<Boolean> d_pauses = new ArrayDeque<>();
    private boolean d_firing;

    // ----------------------------------------------------------------- observers

    public void addObserver(IEventObserver o) {
        d_observers.put(o, null);
    }

    /**
     * Registers an observer that hears batches touching objects of {@code type} (or subclasses):
     * adds if {@code onAdd}, removals if {@code onRemove}, and changes with any of {@code evts}
     * ({@link #EVT_GENERAL} or no keys: any change). May be called for several types.
     */
    public void addObserverInDomain(IEventObserver o, Class<?> type, boolean onAdd, boolean onRemove,
                                    Object... evts) {
        List<DomainFilter> filters;
        if (d_observers.containsKey(o)) {
            filters = d_observers.get(o);
            if (filters == null)
                return; // already hears everything
        } else {
            filters = new ArrayList<>();
            d_observers.put(o, filters);
        }
        filters.add(new DomainFilter(type, onAdd, onRemove, evts == null ? new Object[0] : evts.clone()));
    }

    public void removeObserver(IEventObserver o) { d_observers.remove(o); }

    public void removeObserverInDomain(IEventObserver o) { d_observers.remove(o); }

    public boolean isObserver(IEventObserver o) { return d_observers.containsKey(o); }

    public void clearObservers() { d_observers.clear(); }

    // ----------------------------------------------------------------- pausing

    public void pause() { pause(true); }

    /** Pauses delivery; with {@code listenToEvents} false, changes raised until resume are dropped. */
    public void pause(boolean listenToEvents) { d_pauses.push(listenToEvents); }

    /** Ends one pause; @return true if this delivered the collected changes. */
    public boolean resume() {
        if (d_pauses.isEmpty())
            return false;
        d_pauses.pop();
        if (d_pauses.isEmpty() && hasPending()) {
            fire();
            return true;
        }
        return false;
    }

    public boolean isPaused() { return !d_pauses.isEmpty(); }

    /** @return false while any open pause drops events. */
    public boolean isListening() { return !d_pauses.contains(Boolean.FALSE); }

    /** @return true if the next resume ends the last pause and has changes to deliver. */
    public boolean willFireOnResume() { return d_pauses.size() == 1 && hasPending(); }

    /** Drops the changes collected so far. */
    public void resetEvents() { d_pending = new LinkedHashMap<>(); }

    // ----------------------------------------------------------------- recording

    public boolean added(Object obj) { return record(obj, 0, null); }
    public boolean added(Object... objs) { return added(Arrays.asList(objs)); }
    public boolean added(Collection<?> objs) { return recordAll(objs, 0, null); }

    public boolean removed(Object obj) { return record(obj, 1, null); }
    public boolean removed(Object... objs) { return removed(Arrays.asList(objs)); }
    public boolean removed(Collection<?> objs) { return recordAll(objs, 1, null); }

    /** Records a change of {@code obj} with the given keys ({@link #EVT_GENERAL} if none). */
    public boolean changed(Object obj, Object... changes) { return record(obj, 2, changes); }
    public boolean changed(Collection<?> objs, Object... changes) { return recordAll(objs, 2, changes); }

    private boolean recordAll(Collection<?> objs, int kind, Object[] changes) {
        if (objs == null || objs.isEmpty() || !isListening())
            return false;
        pause();
        try {
            for (Object o : objs)
                store(o, kind, changes);
        } finally {
            resume();
        }
        return true;
    }

    private boolean record(Object obj, int kind, Object[] changes) {
        if (obj == null || !isListening())
            return false;
        store(obj, kind, changes);
        if (!isPaused())
            fire();
        return true;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void store(Object obj, int kind, Object[] changes) {
        if (obj == null)
            return;
        EventChannel ch = d_pending.computeIfAbsent(obj.getClass(), EventChannel::new);
        switch (kind) {
            case 0 -> ch.recordAdded(obj);
            case 1 -> ch.recordRemoved(obj);
            default -> ch.recordChanged(obj, changes);
        }
    }

    private boolean hasPending() {
        return d_pending.values().stream().anyMatch(ch -> !ch.isEmpty());
    }

    /** Delivers batches until no more changes are pending; re-entrant calls leave it to the loop. */
    private void fire() {
        if (d_firing)
            return;
        d_firing = true;
        Map<Class<?>, EventChannel<?>> outer = d_delivering;
        try {
            while (hasPending()) {
                d_delivering = d_pending;
                d_pending = new LinkedHashMap<>();
                fireNotification();
            }
        } finally {
            d_delivering = outer;
            d_firing = false;
        }
    }

    /** Notifies the interested observers of the batch being delivered. Subclasses add work around it. */
    protected void fireNotification() {
        List<Map.Entry<IEventObserver, List<DomainFilter>>> snapshot = new ArrayList<>(d_observers.entrySet());
        for (Map.Entry<IEventObserver, List<DomainFilter>> e : snapshot) {
            IEventObserver o = e.getKey();
            if (!d_observers.containsKey(o))
                continue; // removed by an earlier observer
            if (isInterested(d_observers.get(o)))
                o.update(this);
        }
    }

    private boolean isInterested(List<DomainFilter> filters) {
        if (filters == null)
            return true;
        for (EventChannel<?> ch : current().values())
            for (DomainFilter f : filters)
                if (f.accepts(ch))
                    return true;
        return false;
    }

    // ----------------------------------------------------------------- queries

    /** The batch being delivered, or the changes collected so far outside a delivery. */
    private Map<Class<?>, EventChannel<?>> current() {
        return d_delivering != null ? d_delivering : d_pending;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public Collection<EventChannel> getChannels() {
        List<EventChannel> result = new ArrayList<>();
        for (EventChannel<?> ch : current().values())
            if (!ch.isEmpty())
                result.add(ch);
        return result;
    }

    /** @return the channels of classes assignable to {@code type} and to none of {@code exclusions}. */
    @SuppressWarnings("rawtypes")
    public Set<EventChannel> getAffectedChannels(Class type, Class... exclusions) {
        Set<EventChannel> result = new LinkedIdentityHashSet<>();
        outer:
        for (EventChannel<?> ch : current().values()) {
            if (ch.isEmpty() || !type.isAssignableFrom(ch.getType()))
                continue;
            for (Class ex : exclusions)
                if (ex.isAssignableFrom(ch.getType()))
                    continue outer;
            result.add(ch);
        }
        return result;
    }

    /** @return the changes of all affected channels of {@code type} as one record. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public <T> IEventRecord<T> getEvents(Class<T> type, Class... exclusions) {
        List<EventChannel<? extends T>> chs = new ArrayList<>();
        for (EventChannel ch : getAffectedChannels(type, exclusions))
            chs.add(ch);
        return new Union<>(chs);
    }

    /** @return true if {@code obj} changed (with any of {@code evts}, if given). */
    public boolean isChanged(Object obj, Object... evts) {
        Set<Object> keys = changesOf(obj);
        if (evts == null || evts.length == 0)
            return !keys.isEmpty();
        for (Object e : evts)
            if (keys.contains(e))
                return true;
        return false;
    }

    /** @return true if {@code obj} changed with a key accepted by {@code filter}. */
    public boolean isChanged(Object obj, Predicate<Object> filter) {
        return changesOf(obj).stream().anyMatch(filter);
    }

    public boolean isAdded(Object obj) {
        EventChannel<?> ch = obj == null ? null : current().get(obj.getClass());
        return ch != null && ch.getAddedObjs().contains(obj);
    }

    public boolean isRemoved(Object obj) {
        EventChannel<?> ch = obj == null ? null : current().get(obj.getClass());
        return ch != null && ch.getRemovedObjs().contains(obj);
    }

    private Set<Object> changesOf(Object obj) {
        EventChannel<?> ch = obj == null ? null : current().get(obj.getClass());
        return ch == null ? Collections.emptySet() : ch.getChanges(obj);
    }

    /** Several channels read as one record. */
    private record Union<T>(List<EventChannel<? extends T>> channels) implements IEventRecord<T> {
        private Set<T> collect(java.util.function.Function<EventChannel<? extends T>, Set<? extends T>> f) {
            Set<T> s = new LinkedIdentityHashSet<>();
            for (EventChannel<? extends T> ch : channels)
                s.addAll(f.apply(ch));
            return s;
        }
        @Override public Set<T> getAddedObjs() { return collect(EventChannel::getAddedObjs); }
        @Override public Set<T> getRemovedObjs() { return collect(EventChannel::getRemovedObjs); }
        @Override public Set<T> getChangedObjs() { return collect(EventChannel::getChangedObjs); }
        @Override public Set<T> getChangedObjs(Object... evts) { return collect(ch -> ch.getChangedObjs(evts)); }
        @Override public Set<T> getChangedNotOfType(Object... evts) { return collect(ch -> ch.getChangedNotOfType(evts)); }
        @Override public Set<Object> getChanges() {
            Set<Object> s = new LinkedIdentityHashSet<>();
            for (EventChannel<? extends T> ch : channels)
                s.addAll(ch.getChanges());
            return s;
        }
    }
}
