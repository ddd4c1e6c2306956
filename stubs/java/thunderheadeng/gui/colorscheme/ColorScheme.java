// Stand-in for the outside library thunderheadeng.gui (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.gui.colorscheme;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/** A named set of colours by key. */
public class ColorScheme {
    private final String name;
    private final Map<String, Color> colors = new LinkedHashMap<>();

    public ColorScheme(String name) { this.name = name; }

    public ColorScheme(String name, ColorScheme copyOf) {
        this(name);
        colors.putAll(copyOf.colors);
    }

    public String getName() { return name; }

    public Color get(String key) { return colors.get(key); }

    public Color get(String key, Color def) { return colors.getOrDefault(key, def); }

    public void set(String key, Color color) {
        if (color == null) colors.remove(key);
        else colors.put(key, color);
    }

    public Set<String> getKeys() { return Collections.unmodifiableSet(colors.keySet()); }

    /** Writes the colours as prefix.key=#rrggbbaa. */
    public void store(Properties props, String prefix) {
        for (Map.Entry<String, Color> e : colors.entrySet()) {
            Color c = e.getValue();
            props.setProperty(prefix + e.getKey(),
                    String.format("#%02x%02x%02x%02x", c.getRed(), c.getGreen(), c.getBlue(), c.getAlpha()));
        }
    }

    /** Reads back colours written by store; keys not present keep their colour. */
    public void load(Properties props, String prefix) {
        for (String k : props.stringPropertyNames()) {
            if (!k.startsWith(prefix)) continue;
            String v = props.getProperty(k).trim();
            try {
                long rgba = Long.parseLong(v.substring(1), 16);
                Color c = v.length() > 7
                        ? new Color((int) (rgba >> 24) & 255, (int) (rgba >> 16) & 255, (int) (rgba >> 8) & 255, (int) rgba & 255)
                        : new Color((int) rgba);
                colors.put(k.substring(prefix.length()), c);
            } catch (RuntimeException ignored) {
                // a malformed entry keeps the colour the scheme already had
            }
        }
    }

    @Override
    public String toString() { return name; }

    /**
     * Holds the schemes, the current one and the colour listeners; setting a colour or switching
     * scheme tells the listeners. Saves and restores the schemes' colours and the current choice.
     */
    public static class Manager {
        private static final String CURRENT_KEY = "colorscheme.current";

        private final List<ColorScheme> schemes = new ArrayList<>();
        private ColorScheme current;
        private final List<ColorChangedListener> listeners = new CopyOnWriteArrayList<>();

        public void addColorScheme(ColorScheme scheme) {
            schemes.add(scheme);
            if (current == null) current = scheme;
        }

        public List<ColorScheme> getColorSchemes() { return Collections.unmodifiableList(schemes); }

        public ColorScheme getCurrentColorScheme() { return current; }

        public void setCurrentColorScheme(ColorScheme scheme) {
            if (scheme == current) return;
            current = scheme;
            fire(new ColorChangedEvent(this, scheme, null, null));
        }

        public ColorScheme findColorScheme(String name) {
            for (ColorScheme s : schemes) if (s.getName().equals(name)) return s;
            return null;
        }

        public Color getColor(String key) { return current == null ? null : current.get(key); }

        public void setColor(String key, Color color) {
            if (current == null) return;
            current.set(key, color);
            fire(new ColorChangedEvent(this, current, key, color));
        }

        public void addColorChangedListener(ColorChangedListener l) { listeners.add(l); }
        public void removeColorChangedListener(ColorChangedListener l) { listeners.remove(l); }

        protected void fire(ColorChangedEvent e) {
            for (ColorChangedListener l : listeners) l.colorChanged(e);
        }

        public void store(Properties props) {
            for (ColorScheme s : schemes) s.store(props, "colorscheme." + s.getName() + ".");
            if (current != null) props.setProperty(CURRENT_KEY, current.getName());
        }

        public void load(Properties props) {
            for (ColorScheme s : schemes) s.load(props, "colorscheme." + s.getName() + ".");
            ColorScheme cur = findColorScheme(props.getProperty(CURRENT_KEY, ""));
            if (cur != null) current = cur;
            fire(new ColorChangedEvent(this, current, null, null));
        }
    }
}
