// Stand-in for the outside library thunderheadeng.util (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.util;

/** The value of a property on an object, telling apart "unsupported", "undefined" and a value. */
public final class PropValue<T> {
    private static final PropValue<?> UNSUPPORTED = new PropValue<>(false, false, null);
    private static final PropValue<?> UNDEFINED = new PropValue<>(true, false, null);

    private final boolean d_supported;
    private final boolean d_defined;
    private final T d_val;

    private PropValue(boolean supported, boolean defined, T val) {
        d_supported = supported;
        d_defined = defined;
        d_val = val;
    }

    @SuppressWarnings("unchecked")
    public static <T> PropValue<T> unsupported() { return (PropValue<T>) UNSUPPORTED; }
    @SuppressWarnings("unchecked")
    public static <T> PropValue<T> undefined() { return (PropValue<T>) UNDEFINED; }
    public static <T> PropValue<T> of(T val) { return new PropValue<>(true, true, val); }

    public boolean isSupported() { return d_supported; }
    public boolean isDefined() { return d_defined; }
    public T get() { return d_val; }

    @Override public String toString() {
        return !d_supported ? "PropValue[unsupported]" : !d_defined ? "PropValue[undefined]" : "PropValue[" + d_val + "]";
    }
}
