// Stand-in for the outside library thunderheadeng.gui (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.gui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

/** A typed combo box that records selection changes as modifications of its panel. */
public class guiComboBox<T> extends JComboBox<T> implements guiPanel.Tracked {
    private static final long serialVersionUID = 1L;

    private boolean modified;

    public guiComboBox() {
        super();
        addItemListener(this::itemChanged);
    }

    @SafeVarargs
    public guiComboBox(T... items) {
        super(new DefaultComboBoxModel<>(items));
        addItemListener(this::itemChanged);
    }

    private void itemChanged(java.awt.event.ItemEvent e) {
        if (e.getStateChange() != java.awt.event.ItemEvent.SELECTED) return;
        modified = true;
        guiPanel.changed(this);
    }

    public guiComboBox(Collection<? extends T> items) {
        this();
        setItems(items);
    }

    /** Replaces the items, keeping the selection if it is still present. */
    public void setItems(Collection<? extends T> items) {
        Object sel = super.getSelectedItem();
        DefaultComboBoxModel<T> model = new DefaultComboBoxModel<>();
        for (T t : items) model.addElement(t);
        if (sel != null && items.contains(sel)) model.setSelectedItem(sel);
        setModel(model);
    }

    /** Appends an item. */
    public void add(T item) { addItem(item); }

    /** Uses a list model whose items are not all of type T (for example separators or markers). */
    @SuppressWarnings("unchecked")
    public void setModel(ListModel<?> model) {
        super.setModel((ComboBoxModel<T>) model);
    }

    public List<T> getAllItems() {
        List<T> all = new ArrayList<>();
        for (int i = 0; i < getItemCount(); i++) all.add(getItemAt(i));
        return all;
    }

    public boolean contains(Object item) {
        for (int i = 0; i < getItemCount(); i++)
            if (java.util.Objects.equals(getItemAt(i), item)) return true;
        return false;
    }

    @SuppressWarnings("unchecked")
    @Override
    public T getSelectedItem() { return (T) super.getSelectedItem(); }

    public boolean validateData(boolean showWarn, boolean allowModify) { return true; }

    protected void showMessageBox(String msg) {
        guiDialog.showInvalidEntryMessage(this, msg);
    }

    /** Gives the focus back to this box after the message box has closed. */
    protected void requestFocusHack() {
        SwingUtilities.invokeLater(this::requestFocusInWindow);
    }

    @Override public boolean isModified() { return modified; }
    @Override public void setModified(boolean modified) { this.modified = modified; }
}
