// Stand-in for the outside library thunderheadeng.gui (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.RowFilter;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableRowSorter;

/**
 * A table of objects with a check box per row and a search field that filters the rows by
 * name (ignoring case). A header check box selects or clears all rows currently shown.
 */
public class MultiSelectTableWithSearch<T> {
    private final String title;
    private final Function<T, String> namer;
    private final List<T> objs = new ArrayList<>();
    private final Map<T, Boolean> selected = new IdentityHashMap<>();
    private final Model model = new Model();
    private final JTable table = new JTable(model);
    private final TableRowSorter<Model> sorter = new TableRowSorter<>(model);
    private final guiPlaceholderTextField search = new guiPlaceholderTextField("Search");
    private final JCheckBox allCB = new JCheckBox("Select all shown");
    private final JPanel editor = new JPanel(new BorderLayout(0, 6));

    public MultiSelectTableWithSearch(String title, Function<T, String> namer) {
        this.title = title;
        this.namer = namer;
        table.setRowSorter(sorter);
        table.getColumnModel().getColumn(0).setMaxWidth(40);
        table.setPreferredScrollableViewportSize(new Dimension(320, 240));
        search.getDocument().addDocumentListener(new DocumentListener() {
            @Override public void insertUpdate(DocumentEvent e) { filter(); }
            @Override public void removeUpdate(DocumentEvent e) { filter(); }
            @Override public void changedUpdate(DocumentEvent e) { filter(); }
        });
        allCB.addActionListener(e -> {
            for (int v = 0; v < table.getRowCount(); v++)
                selected.put(objs.get(table.convertRowIndexToModel(v)), allCB.isSelected());
            model.fireTableDataChanged();
        });
        JPanel top = new JPanel(new BorderLayout(6, 0));
        top.add(search, BorderLayout.CENTER);
        top.add(allCB, BorderLayout.EAST);
        editor.add(top, BorderLayout.NORTH);
        editor.add(new JScrollPane(table), BorderLayout.CENTER);
    }

    /** Shows all objects, with those in selected checked. */
    public void setObjs(Collection<? extends T> all, Collection<? extends T> sel) {
        objs.clear();
        objs.addAll(all);
        selected.clear();
        for (T o : objs) selected.put(o, false);
        for (T o : sel) if (selected.containsKey(o)) selected.put(o, true);
        model.fireTableDataChanged();
    }

    public boolean isSelected(T obj) { return Boolean.TRUE.equals(selected.get(obj)); }

    public JComponent getEditor() { return editor; }

    private void filter() {
        String q = search.getText().trim().toLowerCase(Locale.ROOT);
        sorter.setRowFilter(q.isEmpty() ? null : new RowFilter<Model, Integer>() {
            @Override
            public boolean include(Entry<? extends Model, ? extends Integer> e) {
                return namer.apply(objs.get(e.getIdentifier())).toLowerCase(Locale.ROOT).contains(q);
            }
        });
    }

    private final class Model extends AbstractTableModel {
        private static final long serialVersionUID = 1L;

        @Override public int getRowCount() { return objs.size(); }
        @Override public int getColumnCount() { return 2; }
        @Override public String getColumnName(int c) { return c == 0 ? "" : title; }
        @Override public Class<?> getColumnClass(int c) { return c == 0 ? Boolean.class : String.class; }
        @Override public boolean isCellEditable(int r, int c) { return c == 0; }

        @Override
        public Object getValueAt(int r, int c) {
            T o = objs.get(r);
            return c == 0 ? isSelected(o) : namer.apply(o);
        }

        @Override
        public void setValueAt(Object v, int r, int c) {
            if (c == 0) selected.put(objs.get(r), Boolean.TRUE.equals(v));
            fireTableCellUpdated(r, c);
        }
    }
}
