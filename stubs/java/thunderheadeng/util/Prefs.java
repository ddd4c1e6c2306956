// Stand-in for the outside library thunderheadeng.util (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import thunderheadeng.gui.Application;

/**
 * Base of a program's preference declarations (static {@link TypedProp} fields) with static access
 * to the program's preferences: those of the running {@link Application}, else a process-wide set.
 */
public class Prefs {
    private static TeciProps s_fallback = new TeciProps();

    protected Prefs() { }

    /** @return the preferences in use. */
    public static TeciProps instance() {
        Application app = Application.getApp();
        TeciProps p = app == null ? null : app.getPrefs();
        return p != null ? p : s_fallback;
    }

    public static <T> T get(TypedProp<T> prop) { return instance().get(prop); }
    public static boolean getBoolean(TypedProp<Boolean> prop) { return instance().getBoolean(prop); }
    public static int getInt(TypedProp<Integer> prop) { return instance().getInt(prop); }
    public static double getDouble(TypedProp<Double> prop) { return instance().getDouble(prop); }
    public static float getFloat(TypedProp<Float> prop) { return instance().getFloat(prop); }
    public static String getString(TypedProp<String> prop) { return instance().getString(prop); }
    public static <T> void set(TypedProp<T> prop, T val) { instance().set(prop, val); }

    /**
     * Safe mode starts from the declared defaults: sets every public static TypedProp of
     * {@code declaring} in {@code target} to its default (removing those without one).
     */
    public static void loadSafeModeProps(Class<?> declaring, IPropertySet target) {
        for (Field f : declaring.getFields()) {
            if (!Modifier.isStatic(f.getModifiers()) || !TypedProp.class.isAssignableFrom(f.getType()))
                continue;
            try {
                setDefault((TypedProp<?>) f.get(null), target);
            } catch (IllegalAccessException e) {
                // not readable: skipped
            }
        }
    }

    private static <T> void setDefault(TypedProp<T> prop, IPropertySet target) {
        if (prop == null)
            return;
        if (prop.defVal == null)
            target.remove(prop);
        else
            target.set(prop, prop.defVal);
    }
}
