package eltabex.domain;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

/** Static helpers over the tree of model objects. */
public final class Hierarchy
{
    private Hierarchy() { }

    /**
     * Collects, depth first and in order, the objects of the given type found among objs and
     * below them. Groups are searched and only returned when the type asks for groups.
     */
    public static <S> List<S> flatten(Collection<?> objs, Class<S> type)
    {
        return flatten(objs, type, null);
    }

    public static <S> List<S> flatten(Collection<?> objs, Class<S> type, Predicate<? super S> filter)
    {
        List<S> result = new ArrayList<>();
        // Groups are returned only when type is Composite or a subtype; otherwise a group that
        // also has the type is skipped.
        boolean wantGroups = Composite.class.isAssignableFrom(type);
        for (Object obj : objs)
            collect(obj, type, filter, wantGroups, result);
        return result;
    }

    private static <S> void collect(Object obj, Class<S> type, Predicate<? super S> filter,
        boolean wantGroups, List<S> result)
    {
        // Null objects, and so null members, are skipped.
        if (obj == null)
            return;
        boolean group = obj instanceof Composite;
        if ((!group || wantGroups) && type.isInstance(obj))
        {
            S s = type.cast(obj);
            if (filter == null || filter.test(s))
                result.add(s);
        }
        // Members are searched whether or not the object matched or passed the filter, so the
        // filter never prunes a subtree.
        if (obj instanceof IPyroObject pobj)
            for (IPyroObject member : pobj.getMembers())
                collect(member, type, filter, wantGroups, result);
    }

    /** @return the non-group objects among objs and inside the groups among them. */
    public static List<IPyroObject> flattenComposites(Collection<? extends IPyroObject> objs)
    {
        List<IPyroObject> result = new ArrayList<>();
        for (IPyroObject obj : objs)
        {
            // Groups themselves are dropped, and so are null entries.
            if (obj instanceof Composite<?> c)
                result.addAll(flattenComposites(c.getMembers()));
            else if (obj != null)
                result.add(obj);
        }
        return result;
    }

    /**
     * @return the deepest object that is a proper ancestor of every object, or null if there is
     * none (or no objects).
     */
    public static IPyroObject getCommonParent(Collection<? extends IPyroObject> objs)
    {
        List<IPyroObject> common = null;
        for (IPyroObject obj : objs)
        {
            List<IPyroObject> ancestors = new ArrayList<>();
            // Ancestors are kept root first so the shared prefix is compared from the top; the
            // object itself is left out, so one object gives its parent.
            for (IPyroObject p = obj.getParent(); p != null; p = p.getParent())
                ancestors.add(0, p);
            if (common == null)
            {
                common = ancestors;
            }
            else
            {
                int n = 0;
                // Ancestors are compared by identity.
                while (n < common.size() && n < ancestors.size() && common.get(n) == ancestors.get(n))
                    n++;
                common = new ArrayList<>(common.subList(0, n));
            }
            // Stops early once no ancestor is shared.
            if (common.isEmpty())
                return null;
        }
        return (common == null || common.isEmpty()) ? null : common.get(common.size() - 1);
    }

    /** @return the topmost group above (or equal to) the given group: its category manager. */
    public static IPyroObject getCategoryRoot(Composite<?> group)
    {
        if (group == null)
            return null;
        IPyroObject root = group;
        // Stops at the first parent that is not a group, such as the document.
        for (IPyroObject p = group.getParent(); p instanceof Composite; p = p.getParent())
            root = p;
        return root;
    }

    /** @return true if obj is root or lies below it. */
    public static boolean isDescendent(IPyroObject root, IPyroObject obj)
    {
        // Starts at obj itself, so obj == root is true; a null obj gives false.
        for (IPyroObject p = obj; p != null; p = p.getParent())
            if (p == root)
                return true;
        return false;
    }

    /** @return the chain of objects from the tree root down to obj (inclusive). */
    public static IPyroObject[] getPath(IPyroObject obj)
    {
        List<IPyroObject> path = new ArrayList<>();
        for (IPyroObject p = obj; p != null; p = p.getParent())
            path.add(p);
        Collections.reverse(path);
        return path.toArray(new IPyroObject[0]);
    }
}
