// Stand-in for the outside library thunderheadeng.gui (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.HierarchyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;

/**
 * A list of domain objects. With linked selection, picking rows selects the objects in the model
 * and the model's selection is shown in the list. Removed objects drop out of the list; icons and
 * names are redrawn on decoration events. It listens to the model only while it is showing.
 */
public class AObjsList<T> extends JPanel implements IEventObserver {
    private static final long serialVersionUID = 1L;

    /** What the list needs from the model. */
    public interface ICallback<T> {
        Collection<? extends T> finalizeObjs(Collection<? extends T> objs, boolean autoSort);

        Events getEvents();

        boolean isSelectionEvent(IEventRecord<?> events);

        boolean isDecorationEvent(IEventRecord<?> events);

        boolean isSelected(T obj);

        void setSelection(AObjsList<T> list, Collection<? extends T> objs);

        void decorateCells(DefaultListCellRenderer r, JList<?> list, Object value, int index,
                boolean isSelected, boolean cellHasFocus);

        JPopupMenu getContextMenu(MouseEvent e);
    }

    private final ICallback<T> d_cb;
    private final boolean d_linkSelection;
    private final boolean d_autoSort;
    private final DefaultListModel<T> d_model = new DefaultListModel<>();
    private final JList<T> d_list = new JList<>(d_model);
    private boolean d_updating;
    private boolean d_listening;

    public AObjsList(ICallback<T> cb, boolean linkSelection, boolean autoSort, Collection<? extends T> objs) {
        super(new BorderLayout());
        d_cb = cb;
        d_linkSelection = linkSelection;
        d_autoSort = autoSort;
        d_list.setCellRenderer(new DefaultListCellRenderer() {
            private static final long serialVersionUID = 1L;

            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                    boolean isSelected, boolean cellHasFocus) {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                d_cb.decorateCells(this, list, value, index, isSelected, cellHasFocus);
                return this;
            }
        });
        d_list.addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting() && !d_updating && d_linkSelection) {
                d_cb.setSelection(this, d_list.getSelectedValuesList());
            }
        });
        d_list.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                popup(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                popup(e);
            }
        });
        add(new JScrollPane(d_list), BorderLayout.CENTER);
        setObjs(objs);
        addHierarchyListener(e -> {
            if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0) {
                setListening(isShowing());
            }
        });
    }

    private void popup(MouseEvent e) {
        if (!e.isPopupTrigger()) {
            return;
        }
        int ix = d_list.locationToIndex(e.getPoint());
        if (ix >= 0 && !d_list.isSelectedIndex(ix)) {
            d_list.setSelectedIndex(ix);
        }
        JPopupMenu menu = d_cb.getContextMenu(e);
        if (menu != null) {
            menu.show(d_list, e.getX(), e.getY());
        }
    }

    private void setListening(boolean on) {
        Events evts = d_cb.getEvents();
        if (evts == null || on == d_listening) {
            return;
        }
        d_listening = on;
        if (on) {
            evts.addObserver(this);
            syncSelection();
        }
        else {
            evts.removeObserver(this);
        }
    }

    /** Replaces the objects shown. */
    public void setObjs(Collection<? extends T> objs) {
        d_updating = true;
        try {
            d_model.clear();
            if (objs != null) {
                for (T o : d_cb.finalizeObjs(objs, d_autoSort)) {
                    d_model.addElement(o);
                }
            }
        }
        finally {
            d_updating = false;
        }
        syncSelection();
    }

    public List<T> getObjs() {
        List<T> l = new ArrayList<>(d_model.size());
        for (int i = 0; i < d_model.size(); i++) {
            l.add(d_model.get(i));
        }
        return l;
    }

    public List<T> getSelected() {
        return d_list.getSelectedValuesList();
    }

    public JList<T> getList() {
        return d_list;
    }

    private void syncSelection() {
        if (!d_linkSelection) {
            return;
        }
        d_updating = true;
        try {
            List<Integer> ix = new ArrayList<>();
            for (int i = 0; i < d_model.size(); i++) {
                if (d_cb.isSelected(d_model.get(i))) {
                    ix.add(i);
                }
            }
            d_list.setSelectedIndices(ix.stream().mapToInt(Integer::intValue).toArray());
        }
        finally {
            d_updating = false;
        }
    }

    @Override
    public void update(Events events) {
        Runnable r = () -> {
            IEventRecord<Object> rec = events.getEvents(Object.class);
            if (rec.hasRemovedObjs()) {
                List<T> keep = getObjs();
                if (keep.removeAll(rec.getRemovedObjs())) {
                    d_updating = true;
                    try {
                        d_model.clear();
                        keep.forEach(d_model::addElement);
                    }
                    finally {
                        d_updating = false;
                    }
                }
            }
            if (d_cb.isSelectionEvent(rec)) {
                syncSelection();
            }
            if (d_cb.isDecorationEvent(rec) || rec.hasChangedObjs()) {
                d_list.repaint();
            }
        };
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        }
        else {
            SwingUtilities.invokeLater(r);
        }
    }
}
