package eltabex.domain;

import java.util.Objects;

/**
 * The value of one property over several objects: either uniform (all objects share the value,
 * which may be null) or non-uniform (the objects disagree, or there is no value to use).
 */
public final class Property<T>
{
    /**
     * Shared by every type parameter; its value is null, so get returns null.
     */
    private static final Property<?> NON_UNIFORM = new Property<>(null, false);

    private final T d_value;
    private final boolean d_uniform;

    private Property(T value, boolean uniform)
    {
        d_value = value;
        d_uniform = uniform;
    }

    /** @return a uniform property with the given value, which may be null. */
    public static <T> Property<T> of(T value) { return new Property<>(value, true); }

    /** @return a uniform property with the value, or a non-uniform one for null. */
    public static <T> Property<T> ofNullable(T value) { return value == null ? nonUniform() : of(value); }

    @SuppressWarnings("unchecked")
    public static <T> Property<T> nonUniform() { return (Property<T>) NON_UNIFORM; }

    /**
     * of(null) is uniform with a null value, while ofNullable(null) and nonUniform() are not; get
     * returns null for all three, so use this to tell them apart.
     */
    public boolean isUniform() { return d_uniform; }

    /** @return the shared value (null when non-uniform). */
    public T get() { return d_value; }

    /** @return the shared value if uniform, otherwise other. */
    public T orElse(T other) { return d_uniform ? d_value : other; }

    @Override
    public boolean equals(Object obj)
    {
        // A uniform null and a non-uniform property are not equal.
        return obj instanceof Property<?> p && p.d_uniform == d_uniform && Objects.equals(p.d_value, d_value);
    }

    @Override
    public int hashCode() { return Objects.hash(d_value, d_uniform); }

    @Override
    public String toString() { return d_uniform ? "Property[" + d_value + "]" : "Property[non-uniform]"; }
}
