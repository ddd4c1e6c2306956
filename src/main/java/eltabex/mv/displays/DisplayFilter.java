package eltabex.mv.displays;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;

/**
 * Which kinds of objects the view hides. Keys are classes: an object is filtered when it is an
 * instance of a filtered class. Listeners hear each change with the class that changed.
 */
public class DisplayFilter {
    private final Set<Class<?>> d_filtered = new HashSet<>();
    private final List<BiConsumer<DisplayFilter, Class<?>>> d_listeners = new ArrayList<>();

    public void setFiltered(Class<?> type, boolean filtered) {
        // Set add and remove report whether the set changed, so filtering an already filtered
        // type, or unfiltering an unfiltered one, notifies no one.
        boolean changed = filtered ? d_filtered.add(type) : d_filtered.remove(type);
        if (changed)
            for (BiConsumer<DisplayFilter, Class<?>> l : new ArrayList<>(d_listeners))
                l.accept(this, type);
    }

    /** True when every object of the type is hidden (the type or a supertype is filtered). */
    public boolean isFilteringAllOf(Class<?> type) {
        // A filtered supertype or interface hides every subtype, so filtering Object hides
        // everything.
        for (Class<?> f : d_filtered)
            if (f.isAssignableFrom(type))
                return true;
        return false;
    }

    /** True when the object is hidden by the filter. */
    public boolean isFiltered(Object obj) {
        return obj != null && isFilteringAllOf(obj.getClass());
    }

    public Set<Class<?>> getFiltered() {
        return new HashSet<>(d_filtered);
    }

    public void addListener(BiConsumer<DisplayFilter, Class<?>> l) {
        d_listeners.add(l);
    }

    public void removeListener(BiConsumer<DisplayFilter, Class<?>> l) {
        d_listeners.remove(l);
    }

    /** Hides every object of the type. */
    public void filterAllOfType(Class<?> type) {
        setFiltered(type, true);
    }

    /** Shows the objects of the type again. */
    public void removeFilter(Class<?> type) {
        setFiltered(type, false);
    }
}
