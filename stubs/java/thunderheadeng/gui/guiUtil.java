// Stand-in for the outside library thunderheadeng.gui (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.gui;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.function.Function;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.GrayFilter;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;

import thunderheadeng.util.Pair;

/** Swing helpers shared by the dialogs, menus and toolbars. */
public final class guiUtil {
    private guiUtil() {
    }

    /** Image variants an icon renderer can produce. */
    public enum ImageFilter {
        NORMAL,
        DISABLED;

        public Image apply(Image img) {
            return this == DISABLED ? GrayFilter.createDisabledImage(img) : img;
        }

        public Icon apply(Icon icon) {
            return this == DISABLED ? new ImageIcon(apply(convertIconToImage(icon))) : icon;
        }
    }

    /** Loads one of the library's icons from the class path; null if it is not there. */
    public static ImageIcon loadTeciIcon(String name) {
        java.net.URL url = guiUtil.class.getClassLoader().getResource("thunderheadeng/gui/graphics/" + name);
        return url == null ? null : new ImageIcon(url);
    }

    public static Image convertIconToImage(Icon icon) {
        if (icon instanceof ImageIcon ii) {
            return ii.getImage();
        }
        BufferedImage img = new BufferedImage(Math.max(1, icon.getIconWidth()), Math.max(1, icon.getIconHeight()),
                BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        icon.paintIcon(null, g, 0, 0);
        g.dispose();
        return img;
    }

    public static BufferedImage convertImageToBufferedImage(Image image) {
        if (image instanceof BufferedImage bi) {
            return bi;
        }
        ImageIcon loaded = new ImageIcon(image); // waits for the image to load
        BufferedImage img = new BufferedImage(Math.max(1, loaded.getIconWidth()), Math.max(1, loaded.getIconHeight()),
                BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.drawImage(image, 0, 0, null);
        g.dispose();
        return img;
    }

    public static String escapeHTML(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '<' -> sb.append("&lt;");
                case '>' -> sb.append("&gt;");
                case '&' -> sb.append("&amp;");
                case '"' -> sb.append("&quot;");
                case '\'' -> sb.append("&#39;");
                default -> sb.append(c);
            }
        }
        return sb.toString();
    }

    /** A label with a tooltip. */
    public static JComponent lbl(String text, String tooltip) {
        guiLabel l = new guiLabel(text);
        l.setToolTipText(tooltip);
        return l;
    }

    /** Enables the targets only while the source button is selected. */
    public static void link(AbstractButton source, Component... targets) {
        LinkStatus.link(source, targets);
    }

    /** Puts the buttons in one ButtonGroup, so that one at a time is selected. */
    public static ButtonGroup group(AbstractButton... buttons) {
        ButtonGroup g = new ButtonGroup();
        for (AbstractButton b : buttons) {
            g.add(b);
        }
        return g;
    }

    /** A combo box of the values, each shown by the first of its pair and tipped by the second. */
    @SafeVarargs
    public static <T> guiComboBox<T> newCombo(Function<T, Pair<String, String>> describe, T... values) {
        guiComboBox<T> cb = new guiComboBox<>(values);
        cb.setRenderer(new DefaultListCellRenderer() {
            private static final long serialVersionUID = 1L;

            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                    boolean isSelected, boolean cellHasFocus) {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                if (value != null) {
                    @SuppressWarnings("unchecked")
                    Pair<String, String> p = describe.apply((T) value);
                    setText(p.v1);
                    setToolTipText(p.v2);
                }
                return this;
            }
        });
        return cb;
    }

    /** Adds a check box item that follows the action's selected state. */
    public static JCheckBoxMenuItem addSelectableMenuItem(JMenu menu, BooleanAction action) {
        JCheckBoxMenuItem item = new JCheckBoxMenuItem(action);
        action.addPropertyChangeListener(new SelectableActionListener(item, action));
        action.attach(item);
        menu.add(item);
        return item;
    }

    /** Adds mutually exclusive radio items, one per action. */
    public static ButtonGroup addMEMenuItems(JMenu menu, Action... actions) {
        ButtonGroup g = new ButtonGroup();
        for (Action a : actions) {
            JRadioButtonMenuItem item = new JRadioButtonMenuItem(a);
            if (a instanceof guiAction ga) {
                ga.attach(item);
            }
            g.add(item);
            menu.add(item);
        }
        return g;
    }

    /** Adds mutually exclusive toggle buttons, one per action. */
    public static ButtonGroup addMEToolbarItems(JToolBar tb, Action... actions) {
        ButtonGroup g = new ButtonGroup();
        for (Action a : actions) {
            JToggleButton b = new JToggleButton(a);
            b.setFocusable(false);
            b.setHideActionText(a.getValue(Action.SMALL_ICON) != null || a.getValue(Action.LARGE_ICON_KEY) != null);
            g.add(b);
            tb.add(b);
        }
        return g;
    }

    /**
     * Binds the key stroke to the action map key on the component, dropping its earlier binding
     * to that key; a menu item gets it as its accelerator. A null key stroke only removes.
     */
    public static void keyboardShortcutUpdate(JComponent comp, KeyStroke ks, Object actionKey) {
        if (comp == null) {
            return;
        }
        if (comp instanceof JMenuItem mi && !(comp instanceof JMenu)) {
            mi.setAccelerator(ks);
            return;
        }
        InputMap im = comp.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        KeyStroke[] keys = im.keys();
        if (keys != null) {
            for (KeyStroke k : keys) {
                if (actionKey.equals(im.get(k))) {
                    im.remove(k);
                }
            }
        }
        if (ks != null) {
            im.put(ks, actionKey);
        }
    }
}
