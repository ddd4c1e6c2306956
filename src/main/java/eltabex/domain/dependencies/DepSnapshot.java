/*
 * Builds an identity-keyed reverse dependency graph from an object tree and answers queries over
 * it. start passes the root's serialized form to add, which calls takeSnapshot to walk each
 * reachable object through its declared links, composite members, collection, map and array
 * elements, or reflected fields, and then records the parent in the child's entry set. Each key
 * maps either to its set of parent entries or to null when nothing interesting lies beneath it,
 * and that null also marks the object as already visited. The query methods climb these sets
 * upward from a given object, so they see only what the last walk recorded.
 */
package eltabex.domain.dependencies;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;

import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.Composite;
import eltabex.domain.IPyroObject;
import eltabex.domain.Serialized;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.Sets;
import thunderheadeng.util.theTimer;
import thunderheadeng.util.theUtil;

public class DepSnapshot {

    /**
     * Keyed by identity. A value is the set of parents that reach the key, an empty set while the
     * key is still being walked, or null when the key holds no recorded dependency.
     */
    private final Map<Object, Set<IParentEntry>> d_map;
    /**
     * When empty, every IPyroObject counts as interesting; otherwise only members of this set
     * count, judged by that set's own contains.
     */
    private final Set<?> d_interestingDepOns;

    public DepSnapshot() {
        this(Collections.EMPTY_LIST);
    }

    public DepSnapshot(Collection<?> interestingDepOns) {
        d_map = new LinkedIdentityHashMap<>();
        // A Set is kept as given, so its own equality rules apply; any other non-empty collection
        // is copied into an identity set.
        if (interestingDepOns instanceof Set) {
            d_interestingDepOns = (Set) interestingDepOns;
        } else if (interestingDepOns.isEmpty()) {
            d_interestingDepOns = Collections.EMPTY_SET;
        } else {
            d_interestingDepOns = new IdentityHashSet<>(interestingDepOns);
        }
    }

    public void start(PyroMod root, Serialized ser) {

        theTimer timer = new theTimer();
        // The root acts only as a parent here, and PyroMod objects are never walked, so the root
        // never becomes a key.
        add(root, ser, DLink.WEAK);
        System.out.println("DepSnapshot: " + timer.curr());

    }

    /**
     * A reverse link from a child to the object that reached it.
     */
    private interface IParentEntry {

        Object getSource();

        DLink getLink();

    }

    /**
     * Parent reached through plain containment (a field, element, key or value) rather than a
     * declared link, so its link is null.
     */
    private static class IndirectEntry implements IParentEntry {

        public final Object obj;

        public IndirectEntry(Object obj) {
            this.obj = obj;
        }

        @Override
        public int hashCode() {
            return System.identityHashCode(obj);
        }

        @Override
        public boolean equals(Object o) {
            return o == this || o == obj || (o instanceof IndirectEntry && ((IndirectEntry) o).obj == obj);
        }

        @Override
        public Object getSource() {
            return obj;
        }

        @Override
        public DLink getLink() {
            return null;
        }

    }

    /**
     * Parent that declared the link itself, so the link kind is kept. Equality and hash use only
     * the source, so a set holds at most one entry per source whatever the link.
     */
    private static class DirectEntry implements IParentEntry {

        public final DLink link;
        public final IDirectDependent source;

        public DirectEntry(DLink link, IDirectDependent source) {
            this.source = source;
            this.link = link;
        }

        @Override
        public int hashCode() {
            return -1826424077 + System.identityHashCode(source);
        }

        @Override
        public boolean equals(Object obj) {
            return obj == this || (obj instanceof DirectEntry && source == ((DirectEntry) obj).source);
        }

        @Override
        public Object getSource() {
            return source;
        }

        @Override
        public DLink getLink() {
            return link;
        }

    }

    /**
     * Walks the child first and records the parent only when the child turned out interesting,
     * then returns that flag so callers can pass it upward.
     */
    private boolean add(Object parent, Object child, DLink link) {
        if (child == null) {
            return false;
        }
        assert parent != null;
        boolean childImportant = takeSnapshot(child);
        if (childImportant) {
            Set<IParentEntry> revDeps = d_map.get(child);
            // Non-null because takeSnapshot returns true only for a set entry, including the empty
            // set of an object still being walked.
            assert revDeps != null;
            if (parent instanceof IDirectDependent) {
                DirectEntry entry = new DirectEntry(link, (IDirectDependent) parent);
                // A WEAK entry never displaces an existing one, because Set.add keeps the equal
                // entry already present; a stronger link removes it first so that its own link is
                // stored.
                if (link != DLink.WEAK) {
                    revDeps.remove(entry); // prioritize the link that isn't WEAK
                }
                revDeps.add(entry);
            } else {
                revDeps.add(new IndirectEntry(parent));
            }

        }
        return childImportant;
    }

    private static final Predicate<Field> s_fieldFilter = field -> !Modifier.isStatic(field.getModifiers())
            && !isSkippable(field.getType()) && !field.isAnnotationPresent(SkipDep.class);

    private static final Function<Class, List<Field>> s_fieldFunc = clazz -> new ArrayList<>(
            theUtil.filter(Arrays.asList(clazz.getDeclaredFields()), s_fieldFilter));

    /**
     * Per-snapshot cache of each class's filtered declared fields, so the filtering runs once per
     * class.
     */
    private Map<Class, List<Field>> d_fieldCache = new HashMap<>();

    /**
     * Returns whether obj or anything reached from it is interesting, and leaves obj's map entry
     * as a set or as null to match.
     */
    public boolean takeSnapshot(Object obj) {
        if (obj instanceof PyroMod) {
            return false;
        }

        // A revisit, including one through a cycle back to an object still being walked, answers
        // from the existing entry without walking again; an in-progress object reports true.
        if (d_map.containsKey(obj)) {
            Set<IParentEntry> parents = d_map.get(obj);
            return parents != null;
        }
        // Put in place before recursing, so cycles terminate and add can find the set when obj's
        // children report back.
        d_map.put(obj, new LinkedHashSet<>());

        // Example: with no interesting objects given, a plain holder whose only reachable values
        // are Strings stays false and ends as null, while a holder with an IPyroObject field
        // becomes true through add.
        boolean recordDependency = (d_interestingDepOns.isEmpty() && obj instanceof IPyroObject)
                || d_interestingDepOns.contains(obj);
        if (obj instanceof IDirectDependent) {
            DepList deps = new DepList((IDirectDependent) obj);
            ((IDirectDependent) obj).takeDepSnapshot(deps);
            for (Pair<DLink, IPyroObject> dep : deps.getLinks()) {
                recordDependency |= add(obj, dep.v2, dep.v1);
            }
        }

        // Composite members are walked and can make obj interesting, but no parent entry is stored
        // for them.
        if (obj instanceof Composite) {
            for (Object child : ((Composite) obj).getMembers()) {
                recordDependency |= takeSnapshot(child);
            }
        } else if (!(obj instanceof IDirectDependent) && obj instanceof Collection) {
            for (Object o : ((Collection) obj)) {
                recordDependency |= checkTypeAndAdd(obj, o);
            }
        } else if (!(obj instanceof IDirectDependent) && obj instanceof Map) {
            Set<Map.Entry> entries = ((Map) obj).entrySet();
            for (Map.Entry entry : entries) {
                recordDependency |= checkTypeAndAdd(obj, entry.getKey());
                recordDependency |= checkTypeAndAdd(obj, entry.getValue());
            }
        } else if (obj.getClass().isArray()) {
            Class<?> compType = obj.getClass().getComponentType();
            // An array whose component type is skippable, for example int[] or String[], is not
            // scanned.
            if (!isSkippable(compType)) {
                int len = Array.getLength(obj);
                for (int m = 0; m < len; m++) {
                    recordDependency |= checkTypeAndAdd(obj, Array.get(obj, m));
                }
            }
        } else {

            try {
                // Climbs superclasses until reaching one whose name begins with "java", so fields
                // declared in such classes are not read.
                for (Class clazz = obj.getClass(); clazz != null && !clazz.getName().startsWith("java"); clazz = clazz
                        .getSuperclass()) {

                    for (Field field : d_fieldCache.computeIfAbsent(clazz, s_fieldFunc)) {
                        // Access is granted only for the read and then reset on the cached Field.
                        boolean accessible = field.isAccessible();
                        if (!accessible) {
                            field.setAccessible(true);
                        }
                        Object member = field.get(obj);
                        if (!accessible) {
                            field.setAccessible(false);
                        }

                        if (member == null) {
                            continue;
                        }
                        recordDependency |= checkTypeAndAdd(obj, member);
                    }
                }
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                assert false;
            }
        }
        // Null marks obj as visited but uninteresting, so later lookups return false and queries
        // skip it.
        if (!recordDependency) {
            d_map.put(obj, null);
        }
        return recordDependency;
    }

    private boolean checkTypeAndAdd(Object parent, Object child) {
        if (isSkippable(child)) {
            return false;
        }
        // Containment links always use WEAK.
        return add(parent, child, DLink.WEAK);
    }

    private static boolean isSkippable(Object o) {
        return o == null || isSkippable(o.getClass());
    }

    private static boolean isSkippable(Class clazz) {
        return s_skipClazzes.contains(clazz) || IGeom.class.isAssignableFrom(clazz)
                || IGeomNode.class.isAssignableFrom(clazz) || IElemSource.class.isAssignableFrom(clazz);
    }

    /**
     * Values of these types, and of the geometry types checked by assignability, are leaves that
     * never carry dependencies.
     */
    private static final Set<? extends Class> s_skipClazzes = Sets.fromArrayHS(new Class[] { String.class, Boolean.class,
            boolean.class, Character.class, char.class, Byte.class, byte.class, Short.class, short.class, Integer.class,
            int.class, Long.class, long.class, Float.class, float.class, Double.class, double.class, EltaBex.class });

    /**
     * Collects every reported dependent of the given type; repeated reports collapse by identity
     * in the set.
     */
    public <T> Set<T> findAllDependents(Class<T> dependentType, Object child) {
        Set<T> deps = new LinkedIdentityHashSet<>();
        findAllDependents(dependentType, Predicates.alwaysTrue(), child, (dep, link) -> deps.add(dep));
        return deps;
    }

    public Set<Object> findAllDependents(Predicate<Object> filter, Object child) {
        Set<Object> deps = new LinkedIdentityHashSet<>();
        findAllDependents(filter, child, deps);
        return deps;
    }

    public void findAllDependents(Predicate<Object> filter, Object obj, Set deps) {
        findAllDependents(Object.class, filter, obj, (dep, link) -> deps.add(dep));
    }

    /**
     * Depth-first climb over parent entries from obj. A source that matches the type and filter is
     * reported with its link (null for containment) and not climbed past; any other source is
     * climbed once. A matching source reached through several entries goes to deps once per entry,
     * and obj itself is never reported. Example: if an IPyroObject P holds a list L that holds X,
     * then for type IPyroObject, L is climbed and P is reported from L's entries.
     */
    public <T> void findAllDependents(Class<? extends T> type, Predicate<? super T> filter, Object obj,
            BiConsumer<? super T, ? super DLink> deps) {
        Set<Object> closed = new LinkedIdentityHashSet<>();
        Deque<Object> open = new ArrayDeque<>();
        open.addLast(obj);
        closed.add(obj);

        while (!open.isEmpty()) {
            Object child = open.removeLast();
            Set<IParentEntry> parents = d_map.get(child);
            // Absent or null entries, such as PyroMod, unwalked or uninteresting objects, have no
            // parents to follow.
            if (parents == null) {
                continue;
            }
            for (IParentEntry parentEntry : parents) {
                Object source = parentEntry.getSource();
                if (type.isInstance(source) && filter.test(type.cast(source))) {
                    deps.accept(type.cast(source), parentEntry.getLink());
                    continue;
                }
                if (closed.add(source)) {
                    open.addLast(source);
                }
            }

        }
    }

    /**
     * Returns the IPyroObject keys that at least one parent reached; empty sets and null entries
     * are excluded.
     */
    public Set<IPyroObject> getAllDependedOn() {
        Predicate<IPyroObject> filter = new Predicate<IPyroObject>() {

            @Override
            public boolean test(IPyroObject o) {
                Set<?> parents = d_map.get(o);
                return parents != null && !parents.isEmpty();
            }
        };
        return theUtil.filter(d_map.keySet(), IPyroObject.class, filter);
    }

    /**
     * Only direct entries are converted to Dependency, so containment parents are left out; an
     * object with no parents gets an empty set.
     */
    public Set<Dependency> getDependents(IPyroObject o) {
        Set<IParentEntry> deps = d_map.get(o);
        if (deps == null || deps.isEmpty()) {
            return Collections.EMPTY_SET;
        }

        Function<DirectEntry, Dependency> transformer = new Function<DirectEntry, Dependency>() {

            @Override
            public Dependency apply(DirectEntry obj) {
                return new Dependency(obj.link, obj.source);
            }
        };
        Function<Dependency, DirectEntry> invTransformer = new Function<Dependency, DirectEntry>() {

            @Override
            public DirectEntry apply(Dependency obj) {
                return new DirectEntry(obj.link, obj.source);
            }
        };
        // Both directions of the conversion are passed to theUtil.map along with the filtered
        // direct entries.
        Set<DirectEntry> directParents = theUtil.filter(deps, DirectEntry.class);
        return theUtil.map(directParents, transformer, invTransformer, Dependency.class);
    }

    /**
     * Like findAllDependents this keeps a visited set, so each object is expanded at most once
     * even when the reverse links form a cycle.
     */
    public <T> Set<T> getAncestors(Class<T> clazz, Object dependedOn) {
        Set<T> ancestors = new LinkedIdentityHashSet<>();

        Deque<Object> depOnQueue = new ArrayDeque<Object>();
        Set<Object> visited = new LinkedIdentityHashSet<>();
        depOnQueue.push(dependedOn);
        visited.add(dependedOn);
        while (!depOnQueue.isEmpty()) {
            Object currDepOn = depOnQueue.pop();
            Set<IParentEntry> parents = d_map.get(currDepOn);
            if (parents != null) {
                for (IParentEntry parentEntry : parents) {
                    Object source = parentEntry.getSource();
                    // Matches are collected and not climbed past, so an ancestor of clazz is
                    // returned only if some path reaches it without passing through another match.
                    if (clazz.isInstance(source)) {
                        ancestors.add(clazz.cast(source));
                    } else if (visited.add(source)) {
                        depOnQueue.push(source);
                    }
                }
            }

        }
        return ancestors;
    }

    /**
     * Only the keys are removed; entries for these objects inside other keys' parent sets remain.
     */
    public void removeMappings(Collection<?> objs) {
        d_map.keySet().removeAll(objs);
    }

}
