// Stand-in for the outside library thunderheadeng.gui (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.gui.table;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.table.AbstractTableModel;

/** A table whose rows are objects of type T and whose columns are TableColProps reading and writing them. */
public class ObjectTableModel<T> extends AbstractTableModel {
    private static final long serialVersionUID = 1L;

    private final Supplier<T> factory;
    private final List<TableColProp<T>> columns;
    private final List<T> rows = new ArrayList<>();

    public ObjectTableModel(Supplier<T> factory, List<TableColProp<T>> columns) {
        this.factory = factory;
        this.columns = List.copyOf(columns);
    }

    public List<TableColProp<T>> getColumns() { return columns; }

    @Override public int getRowCount() { return rows.size(); }
    @Override public int getColumnCount() { return columns.size(); }
    @Override public String getColumnName(int col) { return columns.get(col).name; }
    @Override public Class<?> getColumnClass(int col) { return columns.get(col).valueClass; }
    @Override public boolean isCellEditable(int row, int col) { return columns.get(col).setter != null; }
    @Override public Object getValueAt(int row, int col) { return columns.get(col).get(rows.get(row)); }

    @Override
    public void setValueAt(Object value, int row, int col) {
        columns.get(col).set(rows.get(row), value);
        fireTableRowsUpdated(row, row);
    }

    public T getObject(int row) { return rows.get(row); }

    /** The row objects in table order. */
    public List<T> getRows() { return Collections.unmodifiableList(rows); }

    public void setRows(Collection<? extends T> objs) {
        rows.clear();
        rows.addAll(objs);
        fireTableDataChanged();
    }

    /** Inserts a new object made by the factory at index (or at the end if index is out of range). */
    public T insertNew(int index) {
        T obj = factory.get();
        insert(index, obj);
        return obj;
    }

    public void insert(int index, T obj) {
        if (index < 0 || index > rows.size()) index = rows.size();
        rows.add(index, obj);
        fireTableRowsInserted(index, index);
    }

    public void removeRow(int row) {
        rows.remove(row);
        fireTableRowsDeleted(row, row);
    }

    public void moveRow(int from, int to) {
        T obj = rows.remove(from);
        rows.add(to, obj);
        fireTableDataChanged();
    }

    public void clear() {
        rows.clear();
        fireTableDataChanged();
    }
}
