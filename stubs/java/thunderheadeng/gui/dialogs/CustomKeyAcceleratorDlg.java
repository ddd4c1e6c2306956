// Stand-in for the outside library thunderheadeng.gui (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.gui.dialogs;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;

import thunderheadeng.gui.guiDialog;
import thunderheadeng.util.Pair;

/**
 * Edits keyboard shortcuts. One tab per group of actions lists each action with its shortcut;
 * with a row selected, pressing a key combination in the shortcut field assigns it, "Clear"
 * removes it and "Default" restores the default. A shortcut used by two actions is refused on OK.
 * saveData hands every action's shortcut to the helper.
 */
public class CustomKeyAcceleratorDlg extends guiDialog {
    private static final long serialVersionUID = 1L;

    /** What the dialog edits: the actions by id, their names, tips and shortcuts. */
    public interface ICustomKeyUIHelper {
        KeyStroke getKeyStrokeForID(String id);
        KeyStroke getDefaultKeyStrokeForID(String id);
        String getActionNameForID(String id);
        String getTooltipForID(String id);
        void saveToActionMap(Map<String, KeyStroke> keystrokes);
        /** Tab names with the action ids shown on each. */
        Collection<Pair<String, Collection<String>>> getTabStrings();
    }

    private final ICustomKeyUIHelper helper;
    private final Map<String, KeyStroke> keys = new LinkedHashMap<>();
    private final List<JTable> tables = new ArrayList<>();
    private final JTextField keyFld = new JTextField(16);
    private JTable current;

    public CustomKeyAcceleratorDlg(Window owner, ICustomKeyUIHelper helper) {
        super(owner, "Keyboard Shortcuts", OK | CANCEL);
        this.helper = helper;
        setResizable(true);
        JTabbedPane tabs = new JTabbedPane();
        for (Pair<String, Collection<String>> tab : helper.getTabStrings()) {
            List<String> ids = new ArrayList<>(tab.v2);
            for (String id : ids) keys.putIfAbsent(id, helper.getKeyStrokeForID(id));
            JTable t = new JTable(new Model(ids)) {
                private static final long serialVersionUID = 1L;
                @Override
                public String getToolTipText(java.awt.event.MouseEvent e) {
                    int r = rowAtPoint(e.getPoint());
                    return r < 0 ? null : helper.getTooltipForID(ids.get(r));
                }
            };
            t.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            t.getColumnModel().getColumn(0).setPreferredWidth(260);
            t.getSelectionModel().addListSelectionListener(e -> showSelected());
            tables.add(t);
            tabs.addTab(tab.v1, new JScrollPane(t));
        }
        tabs.addChangeListener(e -> {
            int i = tabs.getSelectedIndex();
            current = i < 0 ? null : tables.get(i);
            showSelected();
        });
        current = tables.isEmpty() ? null : tables.get(0);
        tabs.setPreferredSize(new Dimension(460, 380));

        keyFld.setEditable(false);
        keyFld.setFocusTraversalKeysEnabled(false);
        keyFld.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                int code = e.getKeyCode();
                if (code == KeyEvent.VK_SHIFT || code == KeyEvent.VK_CONTROL || code == KeyEvent.VK_ALT
                        || code == KeyEvent.VK_META || code == KeyEvent.VK_ALT_GRAPH) return;
                setSelectedKey(KeyStroke.getKeyStroke(code, e.getModifiersEx()));
                e.consume();
            }
        });
        JButton clear = new JButton("Clear");
        clear.addActionListener(e -> setSelectedKey(null));
        JButton def = new JButton("Default");
        def.addActionListener(e -> {
            String id = selectedId();
            if (id != null) setSelectedKey(helper.getDefaultKeyStrokeForID(id));
        });
        JPanel south = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 6));
        south.add(new javax.swing.JLabel("Shortcut (press keys):"));
        south.add(keyFld);
        south.add(clear);
        south.add(def);
        getDialogPane().add(tabs, BorderLayout.CENTER);
        getDialogPane().add(south, BorderLayout.SOUTH);
    }

    private String selectedId() {
        if (current == null || current.getSelectedRow() < 0) return null;
        return ((Model) current.getModel()).ids.get(current.getSelectedRow());
    }

    private void showSelected() {
        String id = selectedId();
        keyFld.setText(id == null ? "" : describe(keys.get(id)));
        keyFld.setEnabled(id != null);
    }

    private void setSelectedKey(KeyStroke ks) {
        String id = selectedId();
        if (id == null) return;
        keys.put(id, ks);
        keyFld.setText(describe(ks));
        for (JTable t : tables) ((Model) t.getModel()).fireTableDataChanged();
    }

    static String describe(KeyStroke ks) {
        if (ks == null) return "";
        String mods = KeyEvent.getModifiersExText(ks.getModifiers());
        String key = KeyEvent.getKeyText(ks.getKeyCode());
        return mods.isEmpty() ? key : mods + "+" + key;
    }

    @Override
    public boolean validateData(boolean showWarn, boolean allowModify) {
        Map<KeyStroke, String> used = new HashMap<>();
        for (Map.Entry<String, KeyStroke> e : keys.entrySet()) {
            if (e.getValue() == null) continue;
            String other = used.putIfAbsent(e.getValue(), e.getKey());
            if (other != null) {
                if (showWarn)
                    showInvalidEntryMessage(this, String.format("%s is used by both \"%s\" and \"%s\".",
                            describe(e.getValue()), helper.getActionNameForID(other), helper.getActionNameForID(e.getKey())));
                return false;
            }
        }
        return true;
    }

    /** Hands the edited shortcuts to the helper. */
    public void saveData() {
        helper.saveToActionMap(new LinkedHashMap<>(keys));
    }

    private final class Model extends AbstractTableModel {
        private static final long serialVersionUID = 1L;
        final List<String> ids;

        Model(List<String> ids) { this.ids = ids; }

        @Override public int getRowCount() { return ids.size(); }
        @Override public int getColumnCount() { return 2; }
        @Override public String getColumnName(int c) { return c == 0 ? "Action" : "Shortcut"; }

        @Override
        public Object getValueAt(int r, int c) {
            String id = ids.get(r);
            if (c == 0) {
                String name = helper.getActionNameForID(id);
                return name == null ? id : name;
            }
            return describe(keys.get(id));
        }
    }
}
