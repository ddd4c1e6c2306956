// Stand-in for the outside library thunderheadeng.util (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.util;

/** A set of typed properties, each looked up by a {@link Prop} key. */
public interface IPropertySet {
    /** A property key that knows the type of its value. */
    interface Prop<T> {
        Object getKey();
        /** @return the value used when the property is not defined (may be null). */
        default T getDefault() { return null; }
    }

    /** @return the value, or the property's default when it is not defined. */
    <T> T get(Prop<T> prop);

    <T> void set(Prop<T> prop, T value);

    boolean isDefined(Prop<?> prop);

    void remove(Prop<?> prop);

    /** Sets the value, or removes the property when the value is its default. */
    default <T> void setIfNotDefault(Prop<T> prop, T value) {
        if (java.util.Objects.equals(value, prop.getDefault()))
            remove(prop);
        else
            set(prop, value);
    }
}
