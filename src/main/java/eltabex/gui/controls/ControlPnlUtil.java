/*
 * Supplies small undecorated pop-up windows that each edit one value and hand the result to a
 * callback. PopupWindow holds the shared behaviour: Escape or a loss of focus closes without
 * applying, while apply() validates, disposes and only then calls onApply, which each subclass
 * overrides to pass its value on. ListHelperWindow maps a clicked or Enter-chosen row to an int,
 * and MultiSelectHelperWindow keeps a set of checked objects that clicks or Space toggle.
 * ValueFieldHelperWindow commits one value field on Enter or OK.
 */
package eltabex.gui.controls;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import eltabex.Intl;

import thunderheadeng.gui.ValueField;

/** The small windows that pop up under the links of a control statement to edit one part of it. */
public final class ControlPnlUtil
{
    private ControlPnlUtil() { }

    /**
     * An undecorated window shown at a screen point. It closes without applying on Escape or when
     * it loses the focus; a subclass applies its value through {@link #apply()}.
     */
    public static class PopupWindow extends JDialog
    {
        private static final long serialVersionUID = 1L;
        /**
         * Set by apply or close; once set, close returns at once, so the window is ended only
         * once.
         */
        private boolean d_closed = false;

        public PopupWindow() { this((Window) null); }

        public PopupWindow(Frame owner) { this((Window) owner); }

        public PopupWindow(Window owner)
        {
            super(owner);
            setUndecorated(true);
            // Non-modal, so showing it does not block the caller.
            setModal(false);
            getRootPane().setBorder(BorderFactory.createLineBorder(java.awt.Color.GRAY));
            // Escape anywhere in the window closes it without applying.
            getRootPane().registerKeyboardAction(e -> close(), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                JComponent.WHEN_IN_FOCUSED_WINDOW);
            addWindowFocusListener(new WindowAdapter()
            {
                @Override public void windowLostFocus(WindowEvent e)
                {
                    // A focus move into a child window (e.g. a tooltip) is not a dismissal.
                    if (e.getOppositeWindow() == null || e.getOppositeWindow().getOwner() != PopupWindow.this)
                        close();
                }
            });
        }

        /** Shows the window with its top left corner at the screen point. */
        protected void showAt(Point loc)
        {
            // Packing before positioning fixes the size from the content, so the given point is
            // the top left corner of the final window.
            pack();
            setLocation(loc);
            setVisible(true);
        }

        /**
         * Accepts everything by default; subclasses override it to refuse an apply.
         */
        public boolean validateData(boolean showWarn, boolean allowModify) { return true; }

        /** Applies the value (if valid) and closes. */
        protected void apply()
        {
            // An invalid value keeps the window open; showWarn is true, so a subclass may show its
            // warning.
            if (!validateData(true, true))
                return;
            // The flag is set before dispose, so a close triggered while disposing does nothing;
            // onApply runs only after the window is gone.
            d_closed = true;
            dispose();
            onApply();
        }

        protected void onApply() { }

        public void close()
        {
            if (d_closed)
                return;
            d_closed = true;
            dispose();
        }

        protected static ButtonRow buttons(Runnable ok, Runnable cancel)
        {
            return new ButtonRow(ok, cancel);
        }
    }

    /** An OK/Cancel row. */
    protected static final class ButtonRow extends javax.swing.JPanel
    {
        private static final long serialVersionUID = 1L;

        ButtonRow(Runnable ok, Runnable cancel)
        {
            super(new FlowLayout(FlowLayout.RIGHT, 4, 2));
            JButton okBtn = new JButton(Intl.intl("OK"));
            okBtn.addActionListener(e -> ok.run());
            JButton cancelBtn = new JButton(Intl.intl("Cancel"));
            cancelBtn.addActionListener(e -> cancel.run());
            add(okBtn);
            add(cancelBtn);
        }
    }

    /** A list of named values; a click picks one. With "none" allowed, picking it gives -1. */
    public static class ListHelperWindow extends PopupWindow
    {
        private static final long serialVersionUID = 1L;
        private final JList<String> d_list = new JList<>();
        /**
         * Parallel to the list rows: row i yields d_vals[i], and when "none" is allowed, row 0
         * yields -1.
         */
        private int[] d_vals = new int[0];
        private IntConsumer d_onSelect;
        private int d_picked;

        public ListHelperWindow() { super(); }
        public ListHelperWindow(Frame owner) { super(owner); }
        public ListHelperWindow(Window owner) { super(owner); }

        /**
         * @param iniSel the value (one of vals, or -1) selected at first
         */
        public void init(Point loc, boolean allowNone, int iniSel, int[] vals, String[] names, IntConsumer onSelect)
        {
            d_onSelect = onSelect;
            DefaultListModel<String> model = new DefaultListModel<>();
            List<Integer> values = new ArrayList<>();
            if (allowNone)
            {
                model.addElement(Intl.intl("<none>"));
                values.add(-1);
            }
            for (int i = 0; i < vals.length; i++)
            {
                model.addElement(names[i]);
                values.add(vals[i]);
            }
            d_vals = values.stream().mapToInt(Integer::intValue).toArray();
            d_list.setModel(model);
            d_list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            // -1 selects a row only when "none" is allowed; if several rows hold iniSel, the last
            // one stays selected.
            for (int i = 0; i < d_vals.length; i++)
                if (d_vals[i] == iniSel && (iniSel != -1 || allowNone))
                    d_list.setSelectedIndex(i);
            d_list.addMouseListener(new MouseAdapter()
            {
                @Override public void mouseReleased(MouseEvent e)
                {
                    // locationToIndex returns the nearest row, so a release below the last row
                    // picks that row; -1 comes only from an empty list.
                    int ix = d_list.locationToIndex(e.getPoint());
                    if (ix >= 0)
                        pick(ix);
                }
            });
            // Enter picks the currently selected row, if any.
            d_list.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "pick");
            d_list.getActionMap().put("pick", new javax.swing.AbstractAction()
            {
                private static final long serialVersionUID = 1L;
                @Override public void actionPerformed(java.awt.event.ActionEvent e)
                {
                    if (d_list.getSelectedIndex() >= 0)
                        pick(d_list.getSelectedIndex());
                }
            });
            JScrollPane sp = new JScrollPane(d_list);
            getContentPane().add(sp, BorderLayout.CENTER);
            pack();
            // Taller lists are capped at 300 pixels, and 20 is added to the width to make room for
            // the vertical scroll bar the cap brings.
            if (getHeight() > 300)
                setSize(new Dimension(getWidth() + 20, 300));
            setLocation(loc);
            setVisible(true);
        }

        private void pick(int ix)
        {
            // Stored before apply so that onApply, which runs after dispose, can still pass it on.
            d_picked = d_vals[ix];
            apply();
        }

        @Override
        protected void onApply() { d_onSelect.accept(d_picked); }
    }

    /** A list of objects with check boxes, applied with OK. */
    public static class MultiSelectHelperWindow<T> extends PopupWindow
    {
        private static final long serialVersionUID = 1L;
        /**
         * Row order and the row-to-object mapping used by toggle; initAllObjs must fill it before
         * init.
         */
        private final List<T> d_all = new ArrayList<>();
        private final Set<T> d_checked = new LinkedHashSet<>();
        private final JList<T> d_list = new JList<>();
        private Consumer<Set<T>> d_onOk;

        public MultiSelectHelperWindow() { super(); }
        public MultiSelectHelperWindow(Frame owner) { super(owner); }
        public MultiSelectHelperWindow(Window owner) { super(owner); }

        public void initAllObjs(Collection<? extends T> objs)
        {
            d_all.clear();
            d_all.addAll(objs);
        }

        public void init(Point loc, Collection<? extends T> initSel, Consumer<Set<T>> onOk)
        {
            d_onOk = onOk;
            // Only objects in d_all can be checked; a null initSel checks none.
            for (T obj : d_all)
                if (initSel != null && initSel.contains(obj))
                    d_checked.add(obj);
            DefaultListModel<T> model = new DefaultListModel<>();
            d_all.forEach(model::addElement);
            d_list.setModel(model);
            // One check box is reused to paint every row; its tick comes from d_checked, while
            // list selection only sets the highlight colours.
            JCheckBox renderBox = new JCheckBox();
            ListCellRenderer<T> renderer = (list, value, index, isSelected, cellHasFocus) ->
            {
                renderBox.setText(ControlDesc.getName(value));
                renderBox.setSelected(d_checked.contains(value));
                renderBox.setBackground(isSelected ? list.getSelectionBackground() : list.getBackground());
                renderBox.setForeground(isSelected ? list.getSelectionForeground() : list.getForeground());
                return renderBox;
            };
            d_list.setCellRenderer(renderer);
            d_list.addMouseListener(new MouseAdapter()
            {
                @Override public void mouseReleased(MouseEvent e)
                {
                    int ix = d_list.locationToIndex(e.getPoint());
                    if (ix >= 0)
                        toggle(d_all.get(ix));
                }
            });
            d_list.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), "toggle");
            d_list.getActionMap().put("toggle", new javax.swing.AbstractAction()
            {
                private static final long serialVersionUID = 1L;
                @Override public void actionPerformed(java.awt.event.ActionEvent e)
                {
                    if (d_list.getSelectedIndex() >= 0)
                        toggle(d_all.get(d_list.getSelectedIndex()));
                }
            });
            JScrollPane sp = new JScrollPane(d_list);
            // The preferred size is at least 200 wide and at most 300 tall, derived from the
            // scroll pane's own preferred size plus small margins.
            sp.setPreferredSize(new Dimension(Math.max(200, sp.getPreferredSize().width + 20),
                Math.min(300, sp.getPreferredSize().height + 10)));
            getContentPane().add(sp, BorderLayout.CENTER);
            // OK applies the checked set; Cancel closes without calling the callback.
            getContentPane().add(buttons(this::apply, this::close), BorderLayout.SOUTH);
            showAt(loc);
        }

        private void toggle(T obj)
        {
            // remove returns false when the object was unchecked, in which case it is added; the
            // repaint is needed because the renderer reads d_checked.
            if (!d_checked.remove(obj))
                d_checked.add(obj);
            d_list.repaint();
        }

        /** @return the objects checked so far */
        public Set<T> getChecked() { return new LinkedHashSet<>(d_checked); }

        /** Checks or unchecks an object, as a click on it does. */
        public void setChecked(T obj, boolean checked)
        {
            if (checked != d_checked.contains(obj))
                toggle(obj);
        }

        @Override
        protected void onApply() { d_onOk.accept(getChecked()); }
    }

    /** One value field, applied with Enter or OK. */
    public static class ValueFieldHelperWindow<T> extends PopupWindow
    {
        private static final long serialVersionUID = 1L;
        private ValueField<T> d_fld;
        private Consumer<T> d_onOk;

        public ValueFieldHelperWindow() { super(); }
        public ValueFieldHelperWindow(Frame owner) { super(owner); }
        public ValueFieldHelperWindow(Window owner) { super(owner); }

        public void init(Point loc, ValueField<T> fld, Consumer<T> onOk)
        {
            d_fld = fld;
            d_onOk = onOk;
            // Widens the field to at least 10 columns.
            fld.setColumns(Math.max(fld.getColumns(), 10));
            // Enter in the field applies, as OK does.
            fld.addActionListener(e -> apply());
            getContentPane().add(fld, BorderLayout.CENTER);
            getContentPane().add(buttons(this::apply, this::close), BorderLayout.SOUTH);
            showAt(loc);
            // Deferred until the window is shown, so focus can land and the selected text is
            // replaced by typing.
            SwingUtilities.invokeLater(() -> { fld.requestFocusInWindow(); fld.selectAll(); });
        }

        @Override
        public boolean validateData(boolean showWarn, boolean allowModify)
        {
            // A window without a field is valid. Otherwise the field must first commit its text,
            // and only then is its value validated.
            return d_fld == null || (d_fld.commit() && d_fld.validateData(showWarn, allowModify));
        }

        /**
         * Reads the value that validateData has just committed.
         */
        @Override
        protected void onApply() { d_onOk.accept(d_fld.getValue()); }
    }
}
