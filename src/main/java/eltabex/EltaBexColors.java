package eltabex;

import java.awt.Color;

import thunderheadeng.gui.colorscheme.ColorScheme;
import thunderheadeng.util.IPropertySet;

/**
 * The program's colour schemes ("Light", the default, and "Dark") for the 3D/2D views. Colours
 * are read and written through the property constants (e.g. {@link #BACKGROUND_COLOR}); each
 * scheme's edited colours are kept in the preferences by {@link #store} and {@link #load}.
 */
public class EltaBexColors extends ColorScheme.Manager implements IPropertySet
{
    /** A colour property: its key in the scheme and the colour used when the scheme has none. */
    public record ColorProp(String key, Color def) implements IPropertySet.Prop<Color> {
        @Override public Object getKey() { return key; }
        @Override public Color getDefault() { return def; }
    }

    public static final ColorProp BACKGROUND_COLOR = new ColorProp("background", new Color(235, 238, 242));
    public static final ColorProp AXIS_COLOR = new ColorProp("axis", new Color(90, 90, 90));
    public static final ColorProp AXIS_BOX_COLOR = new ColorProp("axis.box", new Color(255, 255, 255));
    public static final ColorProp AXIS_TEXT_COLOR = new ColorProp("axis.text", new Color(20, 20, 20));
    public static final ColorProp ORIGIN2D_COLOR = new ColorProp("origin2d", new Color(200, 40, 40));

    /**
     * Light is filled from this list, so a new property must be added here to get its default into
     * Light.
     */
    private static final ColorProp[] ALL = { BACKGROUND_COLOR, AXIS_COLOR, AXIS_BOX_COLOR, AXIS_TEXT_COLOR, ORIGIN2D_COLOR };

    /**
     * Light takes every default, and Dark below sets its own colour for each of the five keys.
     */
    public EltaBexColors() {
        ColorScheme light = new ColorScheme(Intl.intl("Light"));
        for (ColorProp p : ALL)
            light.set(p.key(), p.def());
        ColorScheme dark = new ColorScheme(Intl.intl("Dark"));
        // A property added to ALL but not set here is missing from Dark, and get then falls back
        // to its default.
        dark.set(BACKGROUND_COLOR.key(), new Color(40, 43, 48));
        dark.set(AXIS_COLOR.key(), new Color(180, 180, 180));
        dark.set(AXIS_BOX_COLOR.key(), new Color(60, 63, 68));
        dark.set(AXIS_TEXT_COLOR.key(), new Color(230, 230, 230));
        dark.set(ORIGIN2D_COLOR.key(), new Color(240, 90, 90));
        addColorScheme(light);
        addColorScheme(dark);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T get(Prop<T> prop) {
        // When the current scheme has no colour for the key, the property's default is returned.
        Color c = getColor(String.valueOf(prop.getKey()));
        return c != null ? (T) c : prop.getDefault();
    }

    @Override
    public <T> void set(Prop<T> prop, T value) {
        // A value that is neither a Color nor null is ignored.
        if (value instanceof Color c)
            setColor(String.valueOf(prop.getKey()), c);
        else if (value == null)
            remove(prop);
    }

    @Override
    public boolean isDefined(Prop<?> prop) {
        return getColor(String.valueOf(prop.getKey())) != null;
    }

    /** Puts the property back to its default colour in the current scheme. */
    @Override
    public void remove(Prop<?> prop) {
        Object def = prop.getDefault();
        setColor(String.valueOf(prop.getKey()), def instanceof Color c ? c : null);
    }
}
