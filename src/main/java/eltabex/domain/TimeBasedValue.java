package eltabex.domain;

import java.io.Serializable;
import java.util.Objects;

/** A value together with the time function that ramps it up (FDS TAU_x / RAMP_x). Immutable. */
public final class TimeBasedValue<T> implements Serializable, Cloneable
{
    private static final long serialVersionUID = 1L;

    /**
     * Either field may be null: clone, equals, hashCode and toString allow it.
     */
    public final T val;
    public final TimeFunction func;

    public TimeBasedValue(T val, TimeFunction func)
    {
        this.val = val;
        this.func = func;
    }

    /** @return a copy with a copy of the time function (the value itself is shared). */
    @Override
    public TimeBasedValue<T> clone()
    {
        // Only the function is copied. val is shared, so a mutable T stays shared between the
        // copies.
        return new TimeBasedValue<>(val, func != null ? func.clone() : null);
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof TimeBasedValue<?> t && Objects.equals(t.val, val) && Objects.equals(t.func, func);
    }

    @Override
    public int hashCode() { return Objects.hash(val, func); }

    @Override
    public String toString() { return val + " (" + func + ")"; }
}
