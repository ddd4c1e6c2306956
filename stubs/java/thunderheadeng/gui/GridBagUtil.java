// Stand-in for the outside library thunderheadeng.gui (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.Box;

/** One-call GridBag placement: position, span, insets (top, left, bottom, right), fill, weights, anchor. */
public final class GridBagUtil {
    private GridBagUtil() {}

    public static void add(Container parent, Component comp, int x, int y, int w, int h,
            int top, int left, int bottom, int right, int fill, double weightx, double weighty, int anchor) {
        if (!(parent.getLayout() instanceof GridBagLayout)) parent.setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints(x, y, w, h, weightx, weighty, anchor, fill,
                new Insets(top, left, bottom, right), 0, 0);
        parent.add(comp, c);
    }

    public static void add(Container parent, Component comp, int x, int y, int w, int h,
            int top, int left, int bottom, int right, int fill, double weightx, double weighty) {
        add(parent, comp, x, y, w, h, top, left, bottom, right, fill, weightx, weighty, GridBagConstraints.WEST);
    }

    public static void add(Container parent, Component comp, int x, int y, int w, int h,
            int top, int left, int bottom, int right) {
        add(parent, comp, x, y, w, h, top, left, bottom, right, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
    }

    /** Adds a filler below and right of everything so the other cells stay at the top left. */
    public static void addGlue(Container parent) {
        if (!(parent.getLayout() instanceof GridBagLayout)) parent.setLayout(new GridBagLayout());
        GridBagLayout gbl = (GridBagLayout) parent.getLayout();
        int maxX = 0, maxY = 0;
        for (Component comp : parent.getComponents()) {
            GridBagConstraints gc = gbl.getConstraints(comp);
            maxX = Math.max(maxX, gc.gridx + Math.max(1, gc.gridwidth));
            maxY = Math.max(maxY, gc.gridy + Math.max(1, gc.gridheight));
        }
        add(parent, Box.createGlue(), maxX, maxY, 1, 1, 0, 0, 0, 0, GridBagConstraints.BOTH, 1.0, 1.0,
                GridBagConstraints.CENTER);
    }
}
