// Stand-in for the outside library thunderheadeng.gui (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.table.AbstractTableModel;

import thunderheadeng.Intl;
import thunderheadeng.util.Warning;
import thunderheadeng.util.WarningReport;

/**
 * Shows the warnings of a report in a sortable table, one column per info type of the report,
 * under a message and an icon for the severity. Buttons are bit flags: 1 OK, 4 Close, 8 Cancel,
 * and any other flag (such as 16) becomes a button whose flag doModal returns.
 */
public class WarningDlg<T extends Warning> extends guiDialog {
    private static final long serialVersionUID = 1L;

    public enum Severity {
        INFO("OptionPane.informationIcon"),
        WARNING("OptionPane.warningIcon"),
        ERROR("OptionPane.errorIcon");

        private final String d_iconKey;

        Severity(String iconKey) {
            d_iconKey = iconKey;
        }

        public Icon getIcon() {
            return UIManager.getIcon(d_iconKey);
        }
    }

    private final WarningReport<T> d_report;
    private final List<T> d_rows = new ArrayList<>();
    private final Model d_model = new Model();
    private final JTable d_table = new JTable(d_model);
    private final JPanel d_actionPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
    private final Map<Integer, JButton> d_buttons = new HashMap<>();
    private int d_chosen;

    public WarningDlg(Window owner, String title, String msg, WarningReport<T> report) {
        this(owner, title, msg, report, OK, Severity.WARNING);
    }

    public WarningDlg(Window owner, String title, String msg, WarningReport<T> report, int buttons, Severity severity) {
        super(owner, title, 0);
        d_report = report;
        d_model.fireTableStructureChanged();
        guiPanel pane = getDialogPane();
        pane.setLayout(new BorderLayout(8, 8));
        if (msg != null) {
            JLabel lbl = new JLabel("<html>" + msg.replace("\n", "<br>") + "</html>", severity.getIcon(), JLabel.LEFT);
            lbl.setIconTextGap(10);
            pane.add(lbl, BorderLayout.NORTH);
        }
        d_table.setAutoCreateRowSorter(true);
        d_table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        d_table.setFillsViewportHeight(true);
        JScrollPane sp = new JScrollPane(d_table);
        sp.setPreferredSize(new Dimension(680, 260));
        pane.add(sp, BorderLayout.CENTER);

        d_actionPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        int[][] known = {{16, -1}, {32, -1}, {64, -1}, {OK, 0}, {CLOSE, 0}, {CANCEL, 0}};
        for (int[] k : known) {
            int flag = k[0];
            if ((buttons & flag) != 0) {
                String text = switch (flag) {
                    case OK -> Intl.intl("OK");
                    case CLOSE -> Intl.intl("Close");
                    case CANCEL -> Intl.intl("Cancel");
                    default -> Intl.intl("Continue");
                };
                JButton b = new JButton(text);
                b.addActionListener(e -> {
                    d_chosen = flag;
                    close(flag);
                });
                d_buttons.put(flag, b);
                d_actionPanel.add(b);
            }
        }
        pane.add(d_actionPanel, BorderLayout.SOUTH);
        refresh();
    }

    /** Dialog for a report of any warning type. */
    public static <W extends Warning> WarningDlg<W> create(Component parent, String title, String msg, WarningReport<W> report) {
        Window owner = parent == null ? null : parent instanceof Window w ? w : SwingUtilities.getWindowAncestor(parent);
        return new WarningDlg<>(owner, title, msg, report);
    }

    /** @return the flag of the button that closed the dialog, 0 if none */
    @Override
    public int doModal() {
        d_chosen = 0;
        super.doModal();
        return d_chosen;
    }

    public JButton getButton(int flag) {
        return d_buttons.get(flag);
    }

    public JPanel getActionPanel() {
        return d_actionPanel;
    }

    public JTable getTable() {
        return d_table;
    }

    public WarningReport<T> getReport() {
        return d_report;
    }

    /** @return the warnings of the selected rows */
    public List<T> getSelectedWarnings() {
        List<T> sel = new ArrayList<>();
        for (int viewRow : d_table.getSelectedRows()) {
            sel.add(d_rows.get(d_table.convertRowIndexToModel(viewRow)));
        }
        return sel;
    }

    /** Drops the matching warnings from the report and the table. */
    public void removeIf(Predicate<? super T> filter) {
        List<T> keep = new ArrayList<>(d_report.getWarnings());
        keep.removeIf(filter);
        d_report.clear();
        keep.forEach(d_report::addWarning);
        refresh();
    }

    /** Reloads the table from the report (call it after the report changed). */
    public void refresh() {
        Runnable r = () -> {
            d_rows.clear();
            d_rows.addAll(d_report.getSortedWarnings());
            d_model.fireTableStructureChanged();
        };
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        }
        else {
            SwingUtilities.invokeLater(r);
        }
    }

    private final class Model extends AbstractTableModel {
        private static final long serialVersionUID = 1L;

        @Override
        public int getRowCount() {
            return d_rows.size();
        }

        @Override
        public int getColumnCount() {
            // The table asks before the constructor has set the report.
            return d_report == null ? 0 : d_report.getInfoTypes().length;
        }

        @Override
        public String getColumnName(int col) {
            String[] d = d_report.getInfoDescriptions();
            return col < d.length ? d[col] : "";
        }

        @Override
        public Object getValueAt(int row, int col) {
            Object v = d_rows.get(row).getWarningInfo(d_report.getInfoTypes()[col]);
            if (v instanceof String s && s.indexOf('&') >= 0 || v instanceof String s2 && s2.indexOf('<') >= 0) {
                return "<html>" + v + "</html>";
            }
            return v;
        }
    }
}
