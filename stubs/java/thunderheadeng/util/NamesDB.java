// Stand-in for the outside library thunderheadeng.util (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The namespaces of a model: a {@link NameGenerator} per registered category type. An object or
 * class uses the namespace of the most specific registered type it belongs to; a class with none
 * gets a namespace of its own on first use.
 */
public class NamesDB implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Makes the new names for a list of objects of one namespace. */
    @FunctionalInterface
    public interface INameGen<T> {
        List<String> generate(NameGenerator gen, List<T> list);
    }

    private final Map<Class<?>, NameGenerator> d_names = new LinkedHashMap<>();

    /** Registers {@code type} (and its subtypes) as one namespace; @return its generator. */
    public synchronized NameGenerator addNames(Class<?> type) {
        return d_names.computeIfAbsent(type, t -> new NameGenerator(t.getSimpleName()));
    }

    public synchronized NameGenerator getNames(Class<?> type) {
        if (type == null)
            return null;
        Class<?> best = null;
        for (Class<?> c : d_names.keySet())
            if (c.isAssignableFrom(type) && (best == null || best.isAssignableFrom(c)))
                best = c;
        return best != null ? d_names.get(best) : addNames(type);
    }

    public NameGenerator getNames(Object obj) {
        return obj == null ? null : obj instanceof Class<?> c ? getNames(c) : getNames(obj.getClass());
    }

    /**
     * @return one new name per object, in the order of {@code objs}: the objects are grouped by
     * namespace and {@code gen} makes the names of each group.
     */
    public <T> List<String> generateNames(Collection<T> objs, INameGen<T> gen) {
        List<T> list = new ArrayList<>(objs);
        Map<NameGenerator, List<Integer>> groups = new LinkedHashMap<>();
        for (int i = 0; i < list.size(); i++)
            groups.computeIfAbsent(getNames(list.get(i)), g -> new ArrayList<>()).add(i);
        String[] names = new String[list.size()];
        for (Map.Entry<NameGenerator, List<Integer>> e : groups.entrySet()) {
            List<T> members = new ArrayList<>();
            for (int ix : e.getValue())
                members.add(list.get(ix));
            List<String> made = gen.generate(e.getKey(), members);
            for (int k = 0; k < made.size() && k < e.getValue().size(); k++)
                names[e.getValue().get(k)] = made.get(k);
        }
        return java.util.Arrays.asList(names);
    }
}
