package eltabex.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import eltabex.PyroMod;
import eltabex.domain.appearance.Material;
import eltabex.treeview.TVEntryPoint;
import eltabex.treeview.TVEntryPoints;

import thunderheadeng.gui.ColorIcon;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiUtil;
import thunderheadeng.image.IImage;
import thunderheadeng.scene3d.geom.IMatAttrs;
import thunderheadeng.scene3d.geom.MatChannel;
import thunderheadeng.units.UnitDouble;

/** Small GUI helpers shared by the dialogs: icons, labels, number formats, error boxes. */
public final class PyroGuiUtil
{
    private PyroGuiUtil() {
    }

    /** An icon from the program's own resources (eltabex/icons/NAME); null if absent. */
    public static ImageIcon loadEltaBexIcon(String name) {
        return loadIcon("eltabex/icons/" + name);
    }

    /** An icon from the GUI library's resources (thunderheadeng/gui/graphics/NAME); null if absent. */
    public static ImageIcon loadTeciIcon(String name) {
        return loadIcon("thunderheadeng/gui/graphics/" + name);
    }

    private static ImageIcon loadIcon(String path) {
        // ClassLoader paths start at the classpath root and must not begin with a slash.
        URL url = PyroGuiUtil.class.getClassLoader().getResource(path);
        if (url == null) {
            // A missing icon is only logged, so callers must cope with null.
            System.err.println("Missing icon resource: " + path);
            return null;
        }
        return new ImageIcon(url);
    }

    /** Re-packs the window that holds comp, e.g. after a panel showed or hid parts of itself. */
    public static void pack(Component comp) {
        // A window given directly is packed itself; a component not yet in a window is only laid
        // out again and repainted.
        Window w = comp instanceof Window win ? win : SwingUtilities.getWindowAncestor(comp);
        if (w != null) {
            w.pack();
        }
        else if (comp instanceof Container c) {
            c.revalidate();
            c.repaint();
        }
    }

    /**
     * Reports an invalid field: shows msg when showWarn, moves the focus to the field and returns
     * false so validateData can return it directly.
     */
    public static boolean invalidateFld(Component parent, boolean showWarn, boolean allowModify, Component fld, String msg) {
        if (showWarn)
            guiDialog.showInvalidEntryMessage(parent, msg);
        // The focus moves to the field even when no message is shown.
        if (fld != null)
            fld.requestFocusInWindow();
        return false;
    }

    /** A label with a tooltip. */
    public static guiLabel label(String text, String tooltip) {
        guiLabel l = new guiLabel(text);
        l.setToolTipText(tooltip);
        return l;
    }

    /** The value with its unit, with at most the given number of decimals (at least 0). */
    public static String format(UnitDouble val, int decimals) {
        if (val == null)
            return "";
        // Decimals 2 gives the pattern "0.##": at most two decimals, trailing zeros dropped.
        // Decimals 0 or less gives "0", whole numbers only.
        DecimalFormat df = new DecimalFormat("0" + (decimals > 0 ? "." + "#".repeat(decimals) : ""));
        String unit = val.getUnit() == null ? "" : val.getUnit().toString();
        String num = val.format(df);
        // A value without a unit gets no trailing space.
        return unit.isEmpty() ? num : num + " " + unit;
    }

    /** Shows an error box with the message and, when given, the exception's details. */
    public static void showError(Component parent, String title, String message, Throwable ex) {
        Object body = message;
        if (ex != null) {
            StringWriter sw = new StringWriter();
            ex.printStackTrace(new PrintWriter(sw));
            JTextArea area = new JTextArea(sw.toString(), 10, 60);
            area.setEditable(false);
            // JOptionPane stacks the array's items: the message and the exception's own text above
            // the scrollable stack trace.
            body = new Object[] { message + "\n" + ex.getLocalizedMessage(), new JScrollPane(area) };
        }
        JOptionPane.showMessageDialog(parent, body, title, JOptionPane.ERROR_MESSAGE);
    }

    /** The smallest size that shows each of the tab components at its preferred size. */
    public static Dimension determineMinimumTabbedPaneSize(Component... tabs) {
        int w = 0, h = 0;
        for (Component c : tabs) {
            // Null tabs are skipped; with none the result is only the 10 by 40 allowance.
            if (c == null)
                continue;
            Dimension d = c.getPreferredSize();
            w = Math.max(w, d.width);
            h = Math.max(h, d.height);
        }
        // Room for the tab strip and the pane's border.
        return new Dimension(w + 10, h + 40);
    }

    /**
     * Icons for an appearance: its first texture image scaled to the size, else its diffuse
     * colour; one icon per filter. Built at once, so whenDone is never needed and not called.
     */
    public static Icon[] getIconsAsync(Consumer<Icon[]> whenDone, Material mat, int width, int height, int options,
            guiUtil.ImageFilter... filters) {
        // A side that is not positive takes the other's value; at least one must be positive, as
        // BufferedImage rejects a zero or negative size.
        int w = width > 0 ? width : height;
        int h = height > 0 ? height : width;
        Icon base = null;
        List<IImage> images = mat.getImages();
        // Only the first image counts, and only when present and valid; otherwise the colour icon
        // is used.
        if (images != null && !images.isEmpty() && images.get(0) != null && images.get(0).isValid()) {
            BufferedImage src = images.get(0).getBufferedImage();
            BufferedImage dst = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = dst.createGraphics();
            // The image is stretched to w by h whatever its proportions, with bilinear
            // interpolation.
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(src, 0, 0, w, h, null);
            g.dispose();
            base = new ImageIcon(dst);
        }
        if (base == null) {
            IMatAttrs attrs = mat.getAttributes();
            // No attributes or no diffuse colour falls back to white.
            Color c = attrs == null ? Color.WHITE : attrs.getColor(MatChannel.DIFFUSE);
            base = new ColorIcon(c == null ? Color.WHITE : c, w, h, options);
        }
        // Every filter works on the same base icon; no filters give an empty array.
        Icon[] out = new Icon[filters.length];
        for (int i = 0; i < filters.length; i++)
            out[i] = filters[i].apply(base);
        return out;
    }

    /**
     * Gives a list cell the icon of its object's tree entry; when the icons come later,
     * onIcons receives them (the caller then sets them and repaints).
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static void decorateCellRenderer(PyroMod md, Consumer<Icon[]> onIcons, Object value,
            DefaultListCellRenderer renderer, boolean isSelected, boolean cellHasFocus) {
        // A null value or one without a tree entry leaves the renderer's icon as it is.
        if (value == null)
            return;
        TVEntryPoint ep = TVEntryPoints.ep(value);
        if (ep == null)
            return;
        // Passing onIcons lets icons that are not ready yet reach the caller later; until then the
        // result may be null or empty.
        Icon[] icons = ep.getIcons(md, value, onIcons);
        if (icons == null || icons.length == 0)
            return;
        Icon icon = icons[0];
        // A non-null second icon is preferred over the first.
        if (icons.length > 1 && icons[1] != null)
            icon = icons[1];
        renderer.setIcon(icon);
    }
}
