package eltabex.domain.variant;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Objects;

import eltabex.domain.ramp.Ramp;

import thunderheadeng.units.UnitDouble;

/**
 * A property that is either left at the FDS default, set to a constant (a UnitDouble), or varies
 * with a ramp. Immutable.
 */
public final class Variant implements Serializable, Cloneable
{
    private static final long serialVersionUID = 1L;

    public enum Type { DEFAULT, CONSTANT, RAMP }

    /**
     * The one default instance. readResolve keeps it single across deserialization.
     */
    public static final Variant DEFAULT = new Variant(Type.DEFAULT, null);

    private final Type d_type;
    /** null (default), a UnitDouble (constant) or a Ramp (ramp). */
    public final Object val;

    private Variant(Type type, Object value)
    {
        d_type = type;
        val = value;
    }

    public static Variant def() { return DEFAULT; }

    public static Variant constant(UnitDouble value) { return new Variant(Type.CONSTANT, value); }

    public static Variant ramp(Ramp ramp) { return new Variant(Type.RAMP, ramp); }

    /** @return a constant for a value, or the default for null. */
    public static Variant constOrDefault(UnitDouble value) { return value == null ? DEFAULT : constant(value); }

    public Type getType() { return d_type; }

    public boolean isDefault() { return d_type == Type.DEFAULT; }

    public boolean isConstant() { return d_type == Type.CONSTANT; }

    public boolean isRamp() { return d_type == Type.RAMP; }

    /** @return a copy; a ramp is copied so the copies do not share it. */
    @Override
    public Variant clone()
    {
        // Only a ramp is copied. Other kinds return this, so copies of a constant share its value.
        if (val instanceof Ramp r)
            return new Variant(d_type, r.clone());
        return this;
    }

    private Object readResolve() throws ObjectStreamException
    {
        // A deserialized default is replaced by the shared instance. Other kinds keep the new
        // object.
        return d_type == Type.DEFAULT ? DEFAULT : this;
    }

    @Override
    public boolean equals(Object obj)
    {
        // Two constants or two ramps are equal when their values are equal, not only when they are
        // the same object.
        return obj == this || (obj instanceof Variant v && v.d_type == d_type && Objects.equals(v.val, val));
    }

    @Override
    public int hashCode() { return d_type.hashCode() * 31 + Objects.hashCode(val); }

    @Override
    public String toString() { return d_type == Type.DEFAULT ? "DEFAULT" : String.valueOf(val); }
}
