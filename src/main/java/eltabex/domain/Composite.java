package eltabex.domain;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

import eltabex.PyroMod;

import thunderheadeng.util.Events;
import thunderheadeng.util.NameGenerator;

/**
 * An ordered, named group of model objects of one type. Groups nest: a group may hold sub-groups
 * of a compatible type, and the managers of the document (species, reactions, floors...) are
 * groups too. Members are attached to the group's document and have the group as parent.
 */
public class Composite<T> extends NamedPyroObject
{
    private static final long serialVersionUID = 1L;

    private final Class<T> d_type;
    private List<IPyroObject> d_members = new ArrayList<>();

    public Composite(String name, Class<T> type)
    {
        super(name);
        d_type = type;
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        // The member list is rebuilt empty if the stream held none. Each member is then pointed
        // back at this group as its parent.
        in.defaultReadObject();
        if (d_members == null)
            d_members = new ArrayList<>();
        for (IPyroObject m : d_members)
            if (m instanceof APyroObject a)
                a.setParent(this);
    }

    /** @return the type of the (non-group) members. */
    public Class<T> getType() { return d_type; }

    /** @return whether obj may be a member: an object of the type or a group of a compatible type. */
    public boolean accept(IPyroObject obj)
    {
        if (obj instanceof Composite<?> c)
            return d_type.isAssignableFrom(c.getType());
        return d_type.isInstance(obj);
    }

    @Override
    public List<IPyroObject> getMembers() { return Collections.unmodifiableList(d_members); }

    /** @return the direct members (alias of {@link #getMembers()}). */
    public List<IPyroObject> getChildren() { return getMembers(); }

    /** @return the direct members of the given type. */
    public <S> List<S> getMembers(Class<S> type)
    {
        List<S> result = new ArrayList<>();
        for (IPyroObject m : d_members)
            if (type.isInstance(m))
                result.add(type.cast(m));
        return result;
    }

    /** @return every object below this group, sub-groups included, depth first. */
    public List<IPyroObject> getDeepMembers()
    {
        List<IPyroObject> result = new ArrayList<>();
        for (IPyroObject m : d_members)
        {
            result.add(m);
            if (m instanceof Composite<?> c)
                result.addAll(c.getDeepMembers());
        }
        return result;
    }

    /** @return all objects of the group's type below this group, depth first. */
    public List<T> flatten() { return flatten(d_type, null); }

    public List<T> flatten(Predicate<? super T> filter) { return flatten(d_type, filter); }

    public <S> List<S> flatten(Class<S> type) { return flatten(type, null); }

    public <S> List<S> flatten(Class<S> type, Predicate<? super S> filter)
    {
        return Hierarchy.flatten(d_members, type, filter);
    }

    /** @return whether obj lies anywhere below this group. */
    public boolean containsDeep(Object obj)
    {
        for (IPyroObject m : d_members)
            if (m == obj || (m instanceof Composite<?> c && c.containsDeep(obj)))
                return true;
        return false;
    }

    /** @return the index of the direct member (by identity), or -1. */
    public int indexOf(IPyroObject obj)
    {
        for (int i = 0; i < d_members.size(); i++)
            if (d_members.get(i) == obj)
                return i;
        return -1;
    }

    /** @return the object of the group's type with the given name, searched deeply, or null. */
    public T get(String name)
    {
        // Searching for IPyroObject never matches a group, so only non-group members are found.
        // The first match in depth-first order wins.
        IPyroObject found = find(name, IPyroObject.class, true);
        return d_type.isInstance(found) ? d_type.cast(found) : null;
    }

    /** @return the first member (deeply if asked) of the type with the given name, or null. */
    public <S extends IPyroObject> S find(String name, Class<S> type, boolean deep)
    {
        for (IPyroObject m : d_members)
        {
            // A group matches only when the requested type is itself a group type. Sub-groups are
            // still searched when deep is set.
            if (type.isInstance(m) && !(m instanceof Composite && !Composite.class.isAssignableFrom(type))
                && m instanceof INamed named && Objects.equals(named.getName(), name))
                return type.cast(m);
            if (deep && m instanceof Composite<?> c)
            {
                S s = c.find(name, type, true);
                if (s != null)
                    return s;
            }
        }
        return null;
    }

    public boolean add(IPyroObject obj) { return insert(Collections.singleton(obj), d_members.size()); }

    public boolean addAll(Collection<? extends IPyroObject> objs) { return insert(objs, d_members.size()); }

    /** Adds obj unless a member of the same name is already there. */
    public boolean addDefault(IPyroObject obj)
    {
        // The name is checked deeply but only against non-group members. Unnamed objects are
        // always added.
        if (obj instanceof INamed named && find(named.getName(), IPyroObject.class, true) != null)
            return false;
        return add(obj);
    }

    /**
     * Inserts the objects at the index (clamped to the member count). Objects already members, or
     * not accepted, are skipped.
     * @return whether anything was inserted
     */
    public boolean insert(Collection<? extends IPyroObject> objs, int ix)
    {
        List<IPyroObject> added = new ArrayList<>();
        for (IPyroObject obj : objs)
        {
            // Current members are detected by identity. Repeats within objs are detected with
            // equals, so a second equal object is dropped.
            if (obj == null || obj == this || indexOf(obj) >= 0 || added.contains(obj))
                continue;
            // Acceptance is checked only with assertions on. Otherwise an unaccepted object is
            // inserted.
            assert accept(obj) : obj + " is not accepted by " + getName();
            added.add(obj);
        }
        if (added.isEmpty())
            return false;
        // The index is clamped, e.g. -3 becomes 0, and 10 with 4 members becomes 4.
        ix = Math.max(0, Math.min(ix, d_members.size()));
        d_members.addAll(ix, added);
        PyroMod domain = getDomain();
        for (IPyroObject obj : added)
        {
            // The object joins the domain before its names are registered. For a group, this
            // covers every object below it.
            obj.setDomain(domain, this);
            registerNames(domain, obj, true);
        }
        // Without a domain or its events, no event fires, not even the group's own change.
        Events events = (domain != null) ? domain.getEvents() : null;
        if (events != null)
        {
            // One batch, so observers see the new children and the parent's change together.
            events.pause();
            try
            {
                events.added(added);
                changedEvt(PyroMod.EVT_CHILDREN_ADDED);
            }
            finally
            {
                events.resume();
            }
        }
        return true;
    }

    public boolean remove(IPyroObject obj) { return removeAll(Collections.singleton(obj)); }

    /** Removes the objects (by identity) that are direct members, detaching them. */
    public boolean removeAll(Collection<? extends IPyroObject> objs)
    {
        List<IPyroObject> removed = new ArrayList<>();
        for (IPyroObject obj : objs)
        {
            // Removal is by identity. A repeat within objs finds nothing the second time.
            int ix = indexOf(obj);
            if (ix >= 0)
            {
                d_members.remove(ix);
                removed.add(obj);
            }
        }
        if (removed.isEmpty())
            return false;
        PyroMod domain = getDomain();
        Events events = (domain != null) ? domain.getEvents() : null;
        if (events != null)
        {
            // Paused before the objects are detached, so the removal and the parent change are
            // delivered together on resume. The finally block resumes even if unregistering
            // throws.
            events.pause();
            events.removed(removed);
        }
        try
        {
            for (IPyroObject obj : removed)
            {
                // Names are unregistered while the object is still attached, and before setDomain
                // clears it.
                registerNames(domain, obj, false);
                obj.setDomain(null, null);
            }
            if (events != null)
                changedEvt(PyroMod.EVT_CHILDREN_REMOVED);
        }
        finally
        {
            if (events != null)
                events.resume();
        }
        return true;
    }

    /**
     * Registers (or unregisters) with the document's name database the names of an object joining
     * (or leaving) the live document, and those of the objects below it. Names of a document being
     * loaded are registered when its name database is built.
     */
    private static void registerNames(PyroMod domain, IPyroObject obj, boolean add)
    {
        if (domain == null || domain.getNames() == null)
            return;
        List<IPyroObject> objs = new ArrayList<>();
        objs.add(obj);
        if (obj instanceof Composite<?> c)
            objs.addAll(c.getDeepMembers());
        for (IPyroObject o : objs)
        {
            if (o instanceof INamed named && named.getName() != null)
            {
                NameGenerator names = domain.getNames(o);
                if (names != null)
                    names.updateRegisteredName(add ? null : named.getName(), add ? named.getName() : null);
            }
        }
    }

    /**
     * Puts the members in the given order. Members missing from newOrder keep their relative
     * order after the ordered ones; objects that are not members are ignored.
     */
    public void reorder(Collection<? extends IPyroObject> newOrder)
    {
        List<IPyroObject> ordered = new ArrayList<>(d_members.size());
        for (IPyroObject obj : newOrder)
            if (indexOf(obj) >= 0 && !ordered.contains(obj))
                ordered.add(obj);
        for (IPyroObject obj : d_members)
            if (!ordered.contains(obj))
                ordered.add(obj);
        // An unchanged order fires no event.
        if (ordered.equals(d_members))
            return;
        d_members = ordered;
        changedEvt(PyroMod.EVT_CHILDREN_CHANGED);
    }

    /** @return a new, empty, detached sub-group for this group's type. */
    public Composite<T> newGroup(String name) { return new Composite<>(name, d_type); }

    /** A group is enabled when it is empty or any member is enabled. */
    @Override
    public boolean isEnabled()
    {
        // An empty group counts as enabled, so a new group does not show as disabled.
        if (d_members.isEmpty())
            return true;
        for (IPyroObject m : d_members)
            if (m.isEnabled())
                return true;
        return false;
    }

    /** Enables or disables every member. */
    @Override
    public void setEnabled(boolean enabled)
    {
        for (IPyroObject m : d_members)
            m.setEnabled(enabled);
    }

    @Override
    protected void addToDomain(PyroMod domain, IPyroObject parent)
    {
        super.addToDomain(domain, parent);
        for (IPyroObject m : d_members)
            m.setDomain(domain, this);
    }

    @Override
    protected void removeFromDomain(PyroMod domain)
    {
        // Members are detached before the group itself, the reverse of addToDomain.
        for (IPyroObject m : d_members)
            m.setDomain(null, this);
        super.removeFromDomain(domain);
    }

    /** @return a detached deep copy: the members are cloned too. */
    @Override
    public Object clone()
    {
        @SuppressWarnings("unchecked")
        Composite<T> copy = (Composite<T>) super.clone();
        copy.d_members = new ArrayList<>(d_members.size());
        for (IPyroObject m : d_members)
        {
            IPyroObject mc = (IPyroObject) m.clone();
            copy.d_members.add(mc);
            // Clones are detached from any domain but already have the copy as their parent.
            mc.setDomain(null, copy);
        }
        return copy;
    }

    @Override
    public boolean equals(Object obj)
    {
        // Members are compared in order with their own equals.
        return super.equals(obj) && d_type == ((Composite<?>) obj).d_type
            && d_members.equals(((Composite<?>) obj).d_members);
    }

    @Override
    public int hashCode() { return super.hashCode(); }

    /*------------------------- Properties over several objects ------------------------*/

    /** A property that can be read from and written to objects of type O. */
    public interface IObjectProp<O, T>
    {
        Class<O> getType();

        Object get(O obj);

        void set(O obj, T value);

        /** @return whether two values of the property are the same */
        default boolean equal(T a, T b) { return Objects.equals(a, b); }
    }

    /** Base of a property, holding the object type it applies to. */
    public static abstract class AObjectProp<O, T> implements IObjectProp<O, T>
    {
        private final Class<O> d_objType;

        protected AObjectProp(Class<O> objType) { d_objType = objType; }

        @Override
        public Class<O> getType() { return d_objType; }
    }

    /** Marker returned by {@link #getProperty} when the objects disagree. */
    public static final Object NON_UNIFORM = new Object()
    {
        @Override public String toString() { return "<multiple>"; }
    };

    /**
     * @return the value shared by every object of the property's type among objs, or
     * {@link #NON_UNIFORM} if they disagree or there is none.
     */
    public static <O, T> Object getProperty(IObjectProp<O, T> prop, Collection<?> objs)
    {
        Property<T> p = getProp(prop, objs);
        // NON_UNIFORM is a unique instance; callers compare against it by identity.
        return p.isUniform() ? p.get() : NON_UNIFORM;
    }

    /** Writes the value to every object of the property's type among objs. */
    public static <O, T> void setProperty(IObjectProp<O, T> prop, T value, Collection<?> objs)
    {
        for (Object obj : objs)
            if (prop.getType().isInstance(obj))
                prop.set(prop.getType().cast(obj), value);
    }

    /** @return the uniform value of the property over objs, or a non-uniform property. */
    @SuppressWarnings("unchecked")
    public static <O, T> Property<T> getProp(IObjectProp<O, T> prop, Collection<?> objs)
    {
        boolean first = true;
        Object value = null;
        for (Object obj : objs)
        {
            if (!prop.getType().isInstance(obj))
                continue;
            Object v = prop.get(prop.getType().cast(obj));
            if (first)
            {
                value = v;
                first = false;
            }
            else if (!prop.equal((T) value, (T) v))
            {
                return Property.nonUniform();
            }
        }
        // No object of the type gives non-uniform, not a null value. For example, two objects of
        // the type both holding 1, plus one object of another type, give uniform 1.
        return first ? Property.nonUniform() : Property.of((T) value);
    }

    /** Writes the value to the objects if it is uniform; a non-uniform value changes nothing. */
    public static <O, T> void setProp(IObjectProp<O, T> prop, Property<? extends T> value, Collection<?> objs)
    {
        if (value != null && value.isUniform())
            setProperty(prop, value.get(), objs);
    }
}
