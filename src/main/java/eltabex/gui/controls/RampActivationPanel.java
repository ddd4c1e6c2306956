/*
 * Edits the schedule of a clock-driven custom control as a start state plus a list of switching
 * times in seconds, shown as a two-column table whose second column is worked out from the times.
 * load copies a control's times into the list, the Add and Remove buttons and cell edits change
 * that list, and save builds a new control from it. Every change fires a full table refresh, since
 * one time or the start state can alter the state shown on every row.
 */
package eltabex.gui.controls;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import javax.swing.JButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.domain.controls.CustomCtrl;
import eltabex.domain.devices.measurers.Clock;
import eltabex.domain.signals.IOutPin;

import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.UnitDouble;

/**
 * Edits an activation schedule: the state at the start and the times at which the state flips
 * (a custom control driven by the clock).
 */
public class RampActivationPanel extends guiPanel
{
    private static final long serialVersionUID = 1L;

    /**
     * Its text names the sink type's "on" word, so setSinkType must run before the box is shown.
     */
    private final guiCheckBox d_initState = new guiCheckBox();
    /**
     * Backing list for the table, in the order entered rather than sorted; row i of the table is
     * element i.
     */
    private final List<Double> d_times = new ArrayList<>();
    private final TimesModel d_model = new TimesModel();
    private final JTable d_table = new JTable(d_model);
    private ControlDesc.SinkType d_sinkType = ControlDesc.SinkType.ACTIVATE;

    public RampActivationPanel()
    {
        super(new BorderLayout(0, 4));
        d_table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        JButton add = new JButton(Intl.intl("Add"));
        add.addActionListener(e -> addRow());
        JButton remove = new JButton(Intl.intl("Remove"));
        remove.addActionListener(e -> removeRow());
        guiPanel btns = new guiPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        btns.add(add);
        btns.add(remove);
        // Every "State After" cell depends on the start state, so all rows are redrawn when the
        // box is toggled.
        d_initState.addActionListener(e -> { d_model.fireTableDataChanged(); setModified(true); });
        add(d_initState, BorderLayout.NORTH);
        add(new JScrollPane(d_table), BorderLayout.CENTER);
        add(btns, BorderLayout.SOUTH);
        // Sets the check box text for the default sink type.
        setSinkType(d_sinkType);
    }

    public void setSinkType(ControlDesc.SinkType sinkType)
    {
        d_sinkType = sinkType;
        d_initState.setText(String.format(Intl.intl("Initially %s"), sinkType.strings.on));
        // Redraws the whole table so the state column shows the new sink type's on and off words.
        d_model.fireTableStructureChanged();
    }

    public void load(CustomCtrl ctrl, boolean modified)
    {
        d_initState.setSelected(ctrl.getInitialState());
        d_times.clear();
        for (UnitDouble trip : ctrl.getTripValues())
            d_times.add(trip.getValue(SI.SECOND));
        d_model.fireTableDataChanged();
        setModified(modified);
    }

    /** @return the output of a new custom control on the clock with the entered schedule */
    public IOutPin save()
    {
        // Commits a value still being typed so it reaches d_times before the schedule is read.
        if (d_table.isEditing())
            d_table.getCellEditor().stopCellEditing();
        TreeSet<UnitDouble> trips = new TreeSet<>();
        for (Double t : d_times) {
            UnitDouble trip = new UnitDouble(t, SI.SECOND);
            // A time entered twice is two flips at the same instant, which cancel out, so the
            // second copy removes it; a third copy adds it back.
            if (!trips.add(trip))
                trips.remove(trip);
        }
        CustomCtrl ctrl = new CustomCtrl(d_initState.isSelected(), trips);
        // The control's input is tied to the clock, so its trip values are compared against
        // simulation time.
        ctrl.getInputPin().connect(Clock.INSTANCE_PIN);
        return ctrl.getOutputPins().get(0);
    }

    /** @return the schedule times in seconds, in table order */
    public List<Double> getTimes() { return new ArrayList<>(d_times); }

    private void addRow()
    {
        // Steps from the last row, not the largest time: for times 5, 30 and 12, Add appends 22.
        double last = d_times.isEmpty() ? 0.0 : d_times.get(d_times.size() - 1);
        d_times.add(last + 10.0);
        d_model.fireTableDataChanged();
        setModified(true);
    }

    private void removeRow()
    {
        int row = d_table.getSelectedRow();
        // With no row selected, the last row is removed; on an empty list row stays -1 and nothing
        // happens.
        if (row < 0)
            row = d_times.size() - 1;
        if (row < 0)
            return;
        // Drops any pending edit so it is not written into a row index that shifts after the
        // removal.
        if (d_table.isEditing())
            d_table.getCellEditor().cancelCellEditing();
        d_times.remove(row);
        d_model.fireTableDataChanged();
        setModified(true);
    }

    private class TimesModel extends AbstractTableModel
    {
        private static final long serialVersionUID = 1L;

        @Override public int getRowCount() { return d_times.size(); }
        @Override public int getColumnCount() { return 2; }

        @Override
        public String getColumnName(int col)
        {
            return col == 0 ? Intl.intl("Time (s)") : Intl.intl("State After");
        }

        @Override
        public Class<?> getColumnClass(int col) { return col == 0 ? Double.class : String.class; }

        @Override
        public boolean isCellEditable(int row, int col) { return col == 0; }

        @Override
        public Object getValueAt(int row, int col)
        {
            if (col == 0)
                return d_times.get(row);
            // Each time flips the state, counted in time order.
            double t = d_times.get(row);
            // Counts rows by value, not position, so table order does not matter: with start off
            // and times 10 and 20, the 10 row shows on (1 flip) and the 20 row shows off (2
            // flips).
            long before = d_times.stream().filter(o -> o <= t).count();
            boolean on = d_initState.isSelected() ^ (before % 2 == 1);
            return on ? d_sinkType.strings.on : d_sinkType.strings.off;
        }

        @Override
        public void setValueAt(Object value, int row, int col)
        {
            // Negative or non-numeric entries are ignored, and the cell keeps its old value.
            if (col == 0 && value instanceof Number n && n.doubleValue() >= 0.0)
            {
                d_times.set(row, n.doubleValue());
                // A new time can change the state shown on other rows, so all rows are redrawn.
                fireTableDataChanged();
                setModified(true);
            }
        }
    }
}
