/*
 * Plots the columns of an FDS CSV file against its time column in a modeless dialog. The static
 * show method reads the file through FDSCsv and either opens the dialog or reports the read error.
 * A multi-selection list on the left holds the chosen column names, and the inner Plot component
 * reads that selection each time it paints, so any change to the selection triggers a repaint. All
 * selected columns share one y scale, and each gets its own colour and legend line.
 */
package eltabex.gui.fds;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.ListSelectionModel;

import eltabex.Intl;

/**
 * Time-history plot of an FDS CSV file: pick columns on the left, their values against the time
 * are drawn on the right.
 */
public class CsvPlotDlg extends JDialog
{
    private static final long serialVersionUID = 1L;
    /**
     * Series colours, picked by each column's position in the selection and reused from the start
     * after the eighth.
     */
    private static final Color[] COLORS = { new Color(0x1f77b4), new Color(0xd62728), new Color(0x2ca02c), new Color(0xff7f0e),
        new Color(0x9467bd), new Color(0x8c564b), new Color(0xe377c2), new Color(0x7f7f7f) };

    private final FDSCsv d_data;
    private final JList<String> d_columns;
    private final Plot d_plot = new Plot();

    /** @param columns which columns (by name) may be plotted; null for all but the time */
    public CsvPlotDlg(Window owner, String title, FDSCsv data, Predicate<String> columns) {
        super(owner, title, ModalityType.MODELESS);
        d_data = data;
        // Column 0 is the time, so the list starts at index 1; a null predicate keeps every other
        // column. A file with only a time column gives an empty list.
        List<String> names = data.getNames().subList(1, data.getColumnCount()).stream()
            .filter(n -> columns == null || columns.test(n)).toList();
        d_columns = new JList<>(names.toArray(String[]::new));
        d_columns.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // Plot takes its series from the list selection when it paints, so a repaint is all a
        // selection change needs.
        d_columns.addListSelectionListener(e -> d_plot.repaint());
        // Preselecting the first column means the dialog opens with a curve already drawn.
        if (!names.isEmpty())
            d_columns.setSelectedIndex(0);
        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(d_columns), d_plot);
        split.setDividerLocation(200);
        getContentPane().add(split, BorderLayout.CENTER);
        d_plot.setPreferredSize(new Dimension(600, 400));
        pack();
        setLocationRelativeTo(owner);
    }

    /** Reads the file and shows its plot; tells the user when the file cannot be read. */
    public static CsvPlotDlg show(Window owner, File csv, String title, Predicate<String> columns) {
        try {
            // FDSCsv.read throws IOException both for an unreadable file and for malformed
            // contents, so both cases end in the error message and a null return.
            CsvPlotDlg dlg = new CsvPlotDlg(owner, title + " - " + csv.getName(), FDSCsv.read(csv), columns);
            dlg.setVisible(true);
            return dlg;
        }
        catch (IOException ex) {
            JOptionPane.showMessageDialog(owner, String.format(Intl.intl("%s could not be read:\n%s"), csv, ex.getLocalizedMessage()),
                title, JOptionPane.ERROR_MESSAGE);
            return null;
        }
    }

    /** The names of the columns now drawn. */
    public List<String> getSelectedColumns() {
        return d_columns.getSelectedValuesList();
    }

    public void setSelectedColumns(List<String> names) {
        d_columns.clearSelection();
        // Each name selects only its first matching row, and the labelled continue moves on to the
        // next name. Names not in the list are ignored.
        ListModelIndex: for (String n : names)
            for (int i = 0; i < d_columns.getModel().getSize(); i++)
                if (d_columns.getModel().getElementAt(i).equals(n)) {
                    d_columns.addSelectionInterval(i, i);
                    continue ListModelIndex;
                }
    }

    private final class Plot extends JComponent
    {
        private static final long serialVersionUID = 1L;

        @Override
        protected void paintComponent(Graphics g0) {
            // Works on a copy so the antialiasing and stroke settings do not leak into the
            // caller's Graphics; the copy is disposed on both return paths.
            Graphics2D g = (Graphics2D) g0.create();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, getWidth(), getHeight());
            List<String> sel = getSelectedColumns();
            double[] t = d_data.times();
            FontMetrics fm = g.getFontMetrics();
            // An empty time column wins over an empty selection, so a file with headers but no
            // rows shows the no-data message.
            if (sel.isEmpty() || t.length == 0) {
                g.setColor(Color.GRAY);
                String msg = t.length == 0 ? Intl.intl("The file holds no data yet.") : Intl.intl("Select columns to plot.");
                g.drawString(msg, 20, 30);
                g.dispose();
                return;
            }
            // The time range comes from the first and last rows. The value range spans every
            // selected column, so all curves share one y axis.
            double tMin = t[0], tMax = t[t.length - 1], yMin = Double.POSITIVE_INFINITY, yMax = Double.NEGATIVE_INFINITY;
            for (String n : sel)
                for (double v : d_data.column(d_data.indexOf(n))) {
                    yMin = Math.min(yMin, v);
                    yMax = Math.max(yMax, v);
                }
            // Widens a zero-width range so the scaling below never divides by zero. For example, a
            // single row at t = 5 gives an axis from 5 to 6, and a constant value of 20 gives 19.5
            // to 20.5.
            if (tMax <= tMin)
                tMax = tMin + 1;
            if (yMax <= yMin) {
                yMax += 0.5;
                yMin -= 0.5;
            }
            // The top margin leaves one legend line per selected column. For example, three
            // columns with a font height of 15 put the box top at 65.
            int left = 70, right = getWidth() - 20, top = 20 + fm.getHeight() * sel.size(), bottom = getHeight() - 40;
            g.setColor(Color.BLACK);
            g.drawRect(left, top, right - left, bottom - top);
            // Five ticks at quarter steps on each axis. The integer division places them to the
            // pixel, and each label is centred under its x tick or right-aligned 4 pixels left of
            // the box.
            for (int i = 0; i <= 4; i++) {
                int x = left + (right - left) * i / 4, y = bottom - (bottom - top) * i / 4;
                String tx = fmt(tMin + (tMax - tMin) * i / 4), ty = fmt(yMin + (yMax - yMin) * i / 4);
                g.drawString(tx, x - fm.stringWidth(tx) / 2, bottom + fm.getHeight());
                g.drawString(ty, left - 4 - fm.stringWidth(ty), y + fm.getAscent() / 2);
            }
            // The x axis is labelled with the name and unit of column 0.
            String tLabel = d_data.getNames().get(0) + " (" + d_data.getUnits().get(0) + ")";
            g.drawString(tLabel, (left + right - fm.stringWidth(tLabel)) / 2, bottom + 2 * fm.getHeight());
            g.setStroke(new BasicStroke(1.5f));
            for (int s = 0; s < sel.size(); s++) {
                int col = d_data.indexOf(sel.get(s));
                double[] y = d_data.column(col);
                g.setColor(COLORS[s % COLORS.length]);
                g.drawString(sel.get(s) + " (" + d_data.getUnits().get(col) + ")", left, 15 + fm.getHeight() * s);
                int px = 0, py = 0;
                for (int r = 0; r < y.length; r++) {
                    // Maps data to pixels linearly, with y flipped so larger values sit higher.
                    // For example, with t from 0 to 100, left 70 and right 580, t = 50 lands at x
                    // = 70 + round(0.5 × 510) = 325.
                    int x = left + (int) Math.round((t[r] - tMin) / (tMax - tMin) * (right - left));
                    int yy = bottom - (int) Math.round((y[r] - yMin) / (yMax - yMin) * (bottom - top));
                    // The first row only sets the starting point; each later row draws a segment
                    // from the previous point.
                    if (r > 0)
                        g.drawLine(px, py, x, yy);
                    px = x;
                    py = yy;
                }
            }
            g.dispose();
        }

        private String fmt(double v) {
            // Switches to scientific notation for magnitudes of 10000 or more and for non-zero
            // magnitudes below 0.01. For example, 12345 gives 1.23e+04, 0.005 gives 5.00e-03, and
            // 0 gives 0.00.
            return Math.abs(v) >= 1e4 || (Math.abs(v) < 1e-2 && v != 0) ? String.format("%.2e", v) : String.format("%.2f", v);
        }
    }
}
