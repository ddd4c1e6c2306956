// Stand-in for the outside library thunderheadeng.gui (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.gui.table;

import java.awt.Component;

import javax.swing.AbstractCellEditor;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.ListCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * Edits a cell with a combo box and renders it the way the combo box's own renderer shows the
 * value, so the same object can serve as the column's editor and renderer.
 */
public class ComboBoxTableCell<T> extends AbstractCellEditor implements TableCellEditor, TableCellRenderer {
    private static final long serialVersionUID = 1L;

    private final JComboBox<T> combo;
    private final JList<T> renderList = new JList<>();

    public ComboBoxTableCell(JComboBox<T> combo) {
        this.combo = combo;
        combo.addActionListener(e -> {
            if (combo.isShowing() && "comboBoxChanged".equals(e.getActionCommand()) && !combo.isPopupVisible())
                stopCellEditing();
        });
    }

    public JComboBox<T> getComboBox() { return combo; }

    @Override public Object getCellEditorValue() { return combo.getSelectedItem(); }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        combo.setSelectedItem(value);
        return combo;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
            int row, int column) {
        ListCellRenderer<? super T> r = combo.getRenderer();
        renderList.setFont(table.getFont());
        renderList.setBackground(table.getBackground());
        renderList.setForeground(table.getForeground());
        renderList.setSelectionBackground(table.getSelectionBackground());
        renderList.setSelectionForeground(table.getSelectionForeground());
        Component c = r.getListCellRendererComponent(renderList, (T) value, row, isSelected, hasFocus);
        if (c instanceof javax.swing.JComponent jc) jc.setOpaque(true);
        c.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
        c.setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
        return c;
    }
}
