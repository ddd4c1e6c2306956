// Stand-in for the outside library thunderheadeng.util (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.util;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Properties;

/**
 * Properties (a java.util.Properties, so it loads from and saves to .properties and XML files)
 * read and written through {@link TypedProp}s: values are kept as text and converted to and from
 * the property's type (Boolean, Integer, Long, Float, Double, String, enums, and any type with a
 * static valueOf(String) that reads its toString, such as UnitDouble).
 */
public class TeciProps extends Properties implements IPropertySet {
    private static final long serialVersionUID = 1L;

    public TeciProps() { }

    public TeciProps(Properties defaults) { super(defaults); }

    // ------------------------------------------------------------ typed access

    @Override public <T> T get(IPropertySet.Prop<T> prop) {
        Object raw = get(prop.getKey().toString());
        if (raw == null)
            return prop.getDefault();
        if (!(raw instanceof String s))
            return cast(prop, raw);
        Class<T> type = typeOf(prop);
        if (type == null || type == String.class || type == Object.class)
            return cast(prop, s);
        try {
            return parse(type, s);
        } catch (RuntimeException e) {
            // A stored value that cannot be read (e.g. edited by hand) falls back to the default.
            return prop.getDefault();
        }
    }

    @Override public <T> void set(IPropertySet.Prop<T> prop, T value) {
        String key = prop.getKey().toString();
        if (value == null)
            remove(key);
        else if (isTextType(value))
            setProperty(key, format(value));
        else
            put(key, value);
    }

    @Override public boolean isDefined(IPropertySet.Prop<?> prop) { return containsKey(prop.getKey().toString()); }

    @Override public void remove(IPropertySet.Prop<?> prop) { remove(prop.getKey().toString()); }

    public boolean contains(IPropertySet.Prop<?> prop) { return isDefined(prop); }

    public boolean getBoolean(TypedProp<Boolean> prop) { return Boolean.TRUE.equals(get(prop)); }
    public int getInt(TypedProp<Integer> prop) { return num(get(prop)).intValue(); }
    public double getDouble(TypedProp<Double> prop) { return num(get(prop)).doubleValue(); }
    public float getFloat(TypedProp<Float> prop) { return num(get(prop)).floatValue(); }
    public String getString(TypedProp<String> prop) { return get(prop); }
    public <U> U getUnitDouble(TypedProp<U> prop) { return get(prop); }

    // ------------------------------------------------------------ plain key access

    public String getString(String key, String def) { return getProperty(key, def); }

    public boolean getBoolean(String key, boolean def) {
        String s = getProperty(key);
        return s == null ? def : Boolean.parseBoolean(s.trim());
    }

    public int getInt(String key, int def) {
        try {
            String s = getProperty(key);
            return s == null ? def : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public double getDouble(String key, double def) {
        try {
            String s = getProperty(key);
            return s == null ? def : Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** Stores {@code value} as text under {@code key}; null removes the key. */
    public void set(String key, Object value) {
        if (value == null)
            remove(key);
        else
            setProperty(key, format(value));
    }

    // ------------------------------------------------------------ conversion

    private static Number num(Object o) { return o instanceof Number n ? n : 0; }

    @SuppressWarnings("unchecked")
    private static <T> Class<T> typeOf(IPropertySet.Prop<T> prop) {
        if (prop instanceof TypedProp<T> tp && tp.type != null)
            return tp.type;
        T def = prop.getDefault();
        return def == null ? null : (Class<T>) def.getClass();
    }

    @SuppressWarnings("unchecked")
    private static <T> T cast(IPropertySet.Prop<T> prop, Object o) {
        Class<T> type = typeOf(prop);
        if (type != null && !type.isInstance(o))
            return prop.getDefault();
        return (T) o;
    }

    private static boolean isTextType(Object v) {
        return v instanceof String || v instanceof Number || v instanceof Boolean || v instanceof Enum<?>
            || findValueOf(v.getClass()) != null;
    }

    static String format(Object v) {
        return v instanceof Enum<?> e ? e.name() : String.valueOf(v);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static <T> T parse(Class<T> type, String s) {
        String t = s.trim();
        Object v;
        if (type == Boolean.class) v = Boolean.parseBoolean(t);
        else if (type == Integer.class) v = Integer.parseInt(t);
        else if (type == Long.class) v = Long.parseLong(t);
        else if (type == Double.class) v = Double.parseDouble(t);
        else if (type == Float.class) v = Float.parseFloat(t);
        else if (type == String.class) v = s;
        else if (type.isEnum()) v = Enum.valueOf((Class<? extends Enum>) type, t);
        else {
            Method m = findValueOf(type);
            if (m == null)
                throw new IllegalArgumentException("Cannot read a " + type.getName() + " from text");
            try {
                v = m.invoke(null, s);
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException(e);
            }
        }
        return (T) v;
    }

    private static Method findValueOf(Class<?> type) {
        try {
            Method m = type.getMethod("valueOf", String.class);
            return Modifier.isStatic(m.getModifiers()) && type.isAssignableFrom(m.getReturnType()) ? m : null;
        } catch (NoSuchMethodException e) {
            return null;
        }
    }
}
