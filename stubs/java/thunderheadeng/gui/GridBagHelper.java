// Stand-in for the outside library thunderheadeng.gui (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSeparator;

/**
 * Lays out a container in GridBag rows. The items of a row are read in order:
 * a String becomes a label, a Component takes the next column, and modifiers apply to the
 * component before them: a Double sets its horizontal weight, an Integer its column span
 * (0 = REMAINING, the rest of the row), a double[] {weightx, weighty}, an int[] {span, ...},
 * an Anchor its anchor. Labels and buttons keep their preferred size; other components fill
 * their cell horizontally (both ways when given a vertical weight).
 */
public class GridBagHelper {
    public static final int REMAINING = GridBagConstraints.REMAINDER;

    public enum Anchor {
        CENTER(GridBagConstraints.CENTER), NORTH(GridBagConstraints.NORTH), SOUTH(GridBagConstraints.SOUTH),
        EAST(GridBagConstraints.EAST), WEST(GridBagConstraints.WEST), NORTHEAST(GridBagConstraints.NORTHEAST),
        NORTHWEST(GridBagConstraints.NORTHWEST), SOUTHEAST(GridBagConstraints.SOUTHEAST),
        SOUTHWEST(GridBagConstraints.SOUTHWEST);

        final int value;
        Anchor(int value) { this.value = value; }
    }

    /** Vertical gap above each row after the first. */
    public int rowSpace = 6;
    /** Horizontal gap between the cells of a row. */
    public int colSpace = 6;
    /** Width of one indent step. */
    public int indentSpace = 18;

    private final Container container;
    private int row;
    private int indent;
    private int maxCols = 1;
    private boolean verticalWeightUsed;
    private boolean horizontalWeightUsed;
    private Component filler;

    public GridBagHelper(Container container) { this(container, false); }

    /** With nested true the container (a sub-panel) gets no outer margin. */
    public GridBagHelper(Container container, boolean nested) {
        this.container = container;
        if (!(container.getLayout() instanceof GridBagLayout))
            container.setLayout(new GridBagLayout());
        if (!nested && container instanceof JComponent jc && jc.getBorder() == null)
            jc.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
    }

    public Container getContainer() { return container; }

    public void indent() { indent++; }
    public void unindent() { if (indent > 0) indent--; }

    public void addRow(Object... items) { layoutRow(indent, items); }
    public void add(Object... items) { layoutRow(indent, items); }
    public void addIdentRow(Object... items) { layoutRow(indent + 1, items); }

    /** One component across the whole width. */
    public void addFilledRow(Component comp) {
        GridBagConstraints c = constraints(0, indent);
        c.gridwidth = REMAINING;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;
        horizontalWeightUsed = true;
        container.add(comp, c);
        row++;
    }

    public void addTitle(String title) { addFilledRow(new TitleSeparator(title)); }
    public void addSeparator() { addFilledRow(new JSeparator(JSeparator.HORIZONTAL)); }

    /**
     * Adds an invisible filler below and right of the rows so that they keep their preferred size
     * and stay in the top-left corner, unless some row already takes the extra space.
     */
    public void finalizeRows() {
        if (filler != null) container.remove(filler);
        filler = Box.createGlue();
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = maxCols;
        c.gridy = row;
        c.weightx = horizontalWeightUsed ? 0.0 : 1.0;
        c.weighty = verticalWeightUsed ? 0.0 : 1.0;
        c.fill = GridBagConstraints.BOTH;
        container.add(filler, c);
    }

    private static final class Cell {
        final Component comp;
        int width = 1;
        double weightx, weighty;
        Integer anchor;
        Cell(Component comp) { this.comp = comp; }
    }

    private void layoutRow(int indentLevel, Object[] items) {
        List<Cell> cells = new ArrayList<>();
        for (Object item : items) {
            Cell last = cells.isEmpty() ? null : cells.get(cells.size() - 1);
            if (item instanceof String s) cells.add(new Cell(new guiLabel(s)));
            else if (item instanceof Component comp) cells.add(new Cell(comp));
            else if (last == null || item == null) continue;
            else if (item instanceof Double || item instanceof Float) last.weightx = ((Number) item).doubleValue();
            else if (item instanceof Integer i) last.width = i;
            else if (item instanceof double[] w) {
                if (w.length > 0) last.weightx = w[0];
                if (w.length > 1) last.weighty = w[1];
            } else if (item instanceof int[] span) {
                if (span.length > 0) last.width = span[0];
            } else if (item instanceof Anchor a) last.anchor = a.value;
        }
        int x = 0;
        for (int i = 0; i < cells.size(); i++) {
            Cell cell = cells.get(i);
            GridBagConstraints c = constraints(x, i == 0 ? indentLevel : -1);
            c.gridwidth = cell.width <= 0 ? REMAINING : cell.width;
            c.weightx = cell.weightx;
            c.weighty = cell.weighty;
            if (cell.weightx > 0) horizontalWeightUsed = true;
            if (cell.weighty > 0) {
                verticalWeightUsed = true;
                c.fill = GridBagConstraints.BOTH;
            } else if (keepsSize(cell.comp)) {
                c.fill = GridBagConstraints.NONE;
            } else {
                c.fill = GridBagConstraints.HORIZONTAL;
            }
            if (cell.anchor != null) c.anchor = cell.anchor;
            container.add(cell.comp, c);
            if (c.gridwidth == REMAINING) break;
            x += cell.width;
        }
        maxCols = Math.max(maxCols, x);
        row++;
    }

    private static boolean keepsSize(Component comp) {
        return comp instanceof JLabel || comp instanceof AbstractButton;
    }

    /** indentLevel &lt; 0 means "not the first cell": a column gap instead of an indent. */
    private GridBagConstraints constraints(int x, int indentLevel) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = x;
        c.gridy = row;
        c.anchor = GridBagConstraints.WEST;
        int top = row == 0 ? 0 : rowSpace;
        int left = indentLevel < 0 ? colSpace : indentLevel * indentSpace;
        c.insets = new Insets(top, left, 0, 0);
        return c;
    }
}
