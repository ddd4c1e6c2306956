// Stand-in for the outside library thunderheadeng.util (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.util;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

/**
 * A list of warnings shown as a table: one column per info type (with its description), rows
 * sorted by the info in the sort column.
 */
public class WarningReport<W extends Warning> {
    private final Class<W> d_type;
    private final int[] d_infoTypes;
    private final String[] d_descriptions;
    private final int d_sortColumn;
    private final List<W> d_warnings = Collections.synchronizedList(new ArrayList<>());

    /**
     * @param infoTypes    the warning info types shown, one per column
     * @param descriptions the column headers
     * @param sortColumn   the info type the rows are sorted by
     */
    public WarningReport(Class<W> type, int[] infoTypes, String[] descriptions, int sortColumn) {
        d_type = type;
        d_infoTypes = infoTypes.clone();
        d_descriptions = descriptions.clone();
        d_sortColumn = sortColumn;
    }

    public Class<W> getType() { return d_type; }
    public int[] getInfoTypes() { return d_infoTypes.clone(); }
    public String[] getInfoDescriptions() { return d_descriptions.clone(); }
    public int getSortColumn() { return d_sortColumn; }

    public void addWarning(W w) { d_warnings.add(w); }
    public void addWarnings(WarningReport<? extends W> other) { d_warnings.addAll(other.getWarnings()); }
    public void clear() { d_warnings.clear(); }
    public boolean isEmpty() { return d_warnings.isEmpty(); }
    public int size() { return d_warnings.size(); }

    /** @return a copy of the warnings in the order added. */
    public List<W> getWarnings() {
        synchronized (d_warnings) {
            return new ArrayList<>(d_warnings);
        }
    }

    public Stream<W> stream() { return getWarnings().stream(); }

    /** @return the warnings sorted by the sort column's info (as text, case-insensitive). */
    public List<W> getSortedWarnings() {
        List<W> list = getWarnings();
        list.sort(Comparator.comparing((W w) -> text(w.getWarningInfo(d_sortColumn)), String.CASE_INSENSITIVE_ORDER));
        return list;
    }

    /** @return the table as rows of info texts, in the order of {@link #getInfoTypes()}. */
    public List<String[]> getRows() {
        List<String[]> rows = new ArrayList<>();
        for (W w : getSortedWarnings()) {
            String[] row = new String[d_infoTypes.length];
            for (int c = 0; c < row.length; c++)
                row[c] = text(w.getWarningInfo(d_infoTypes[c]));
            rows.add(row);
        }
        return rows;
    }

    /** @return the report as plain text, one warning a line with its fields separated by " | ". */
    public String prepareReport() {
        StringBuilder sb = new StringBuilder(String.join(" | ", d_descriptions)).append('\n');
        for (String[] row : getRows())
            sb.append(String.join(" | ", row)).append('\n');
        return sb.toString();
    }

    /** Shows the warnings (if any) in a table dialog, or prints them when suppressed or headless. */
    public void showWarnings(boolean suppress) { showWarnings(null, suppress); }

    public void showWarnings(Component parent, boolean suppress) {
        if (isEmpty())
            return;
        if (suppress || GraphicsEnvironment.isHeadless()) {
            System.out.println("Warnings:\n" + prepareReport());
            return;
        }
        Runnable show = () -> {
            JTable table = new JTable(getRows().toArray(new String[0][]), d_descriptions);
            table.setEnabled(false);
            JScrollPane scroll = new JScrollPane(table);
            scroll.setPreferredSize(new Dimension(640, 240));
            JOptionPane.showMessageDialog(parent, scroll, "Warnings", JOptionPane.WARNING_MESSAGE);
        };
        if (SwingUtilities.isEventDispatchThread())
            show.run();
        else
            try {
                SwingUtilities.invokeAndWait(show);
            } catch (Exception e) {
                System.out.println("Warnings:\n" + prepareReport());
            }
    }

    private static String text(Object o) { return o == null ? "" : o.toString(); }
}
