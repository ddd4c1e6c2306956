package eltabex.domain.quantity;

import eltabex.domain.INamed;
import eltabex.domain.IPyroObject;

/** A quantity together with the model objects (species, particle, material, ...) it is measured for. */
public final class ObjectQuantity<T extends IPyroObject> implements IQuantity
{
    private static final long serialVersionUID = 1L;

    private final Quantity d_quantity;
    /** The referenced objects, one per {@link Quantity#requiredTypes} entry. */
    public final T[] objects;

    @SafeVarargs
    public ObjectQuantity(Quantity quantity, T... objects)
    {
        d_quantity = quantity;
        // Cloned so later writes to the caller's array do not change this quantity; the objects
        // themselves are shared.
        this.objects = objects.clone();
    }

    @Override
    public Quantity get() { return d_quantity; }

    @Override
    public String getDescription()
    {
        // With no objects the result is the display name alone, without brackets.
        if (objects.length == 0)
            return d_quantity.name;
        StringBuilder sb = new StringBuilder(d_quantity.name).append(" (");
        for (int i = 0; i < objects.length; i++)
        {
            if (i > 0)
                sb.append(", ");
            IPyroObject o = objects[i];
            // Objects without a name are shown by String.valueOf, which prints "null" for a null
            // entry.
            sb.append(o instanceof INamed n ? n.getName() : String.valueOf(o));
        }
        return sb.append(')').toString();
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == this)
            return true;
        if (!(obj instanceof ObjectQuantity<?> oq))
            return false;
        if (oq.d_quantity != d_quantity || oq.objects.length != objects.length)
            return false;
        // objects are compared by identity: two distinct species with equal fields are different
        for (int i = 0; i < objects.length; i++)
            if (objects[i] != oq.objects[i])
                return false;
        return true;
    }

    @Override
    public int hashCode()
    {
        // Identity hashes, to agree with the identity comparison in equals.
        int h = d_quantity.hashCode();
        for (IPyroObject o : objects)
            h = 31 * h + System.identityHashCode(o);
        return h;
    }

    @Override
    public String toString() { return getDescription(); }

    /** Compares by description, for sorting lists shown to the user. */
    public static int compareByDescription(IQuantity a, IQuantity b)
    {
        // Case-insensitive; neither description may be null.
        return a.getDescription().compareToIgnoreCase(b.getDescription());
    }
}
