/*
 * Builds an editor for a Variant from a VariantProfile. The constructor creates one Choice per
 * profile and keys it by that profile: a ConstChoice for a ConstProfile, a RampChoice for a
 * DefRampProfile, and a DefaultChoice for any other. The combo lists those same profile objects.
 * Picking one runs choiceChanged, which fills that choice with its profile's default the first
 * time it is shown since the last init, then swaps its component into the SwapPanel. init loads a
 * value into the matching choice before selecting it, and getValue and validateData go to the
 * selected choice. RampTable holds ramp rows as pairs of UnitDouble and turns them into a Ramp.
 */
package eltabex.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.table.TableColumn;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.domain.ramp.IRampInput;
import eltabex.domain.ramp.Ramp;
import eltabex.domain.variant.AProfile;
import eltabex.domain.variant.ConstProfile;
import eltabex.domain.variant.DefRampProfile;
import eltabex.domain.variant.Variant;
import eltabex.domain.variant.VariantProfile;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.table.guiDefaultTableModel;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.gui.table.guiTableEditor;
import thunderheadeng.units.UnitDouble;

/**
 * Edits a {@link Variant} property: a label, a combo of the profile's choices and an editor that
 * follows the choice (nothing for the default, a unit value field for a constant, a table of
 * (input, value) rows for a ramp). The callers place the three components themselves.
 */
public class VariantEditor
{
    /**
     * Used by init to find which profile accepts a given value.
     */
    private final VariantProfile d_profile;
    private final guiLabel d_label;
    private final guiComboBox<AProfile> d_combo;
    /**
     * The one panel callers place for the editing area; its content is replaced on each choice
     * change, so the callers' layout stays as it is.
     */
    private final SwapPanel d_editor = new SwapPanel();
    /**
     * Keyed by the same profile objects the combo holds, so the selected item finds its choice
     * directly. The choices are built once and reused, so what the user typed into one choice is
     * kept while another is picked.
     */
    private final Map<AProfile, Choice> d_choices = new LinkedHashMap<>();
    /** The choices holding a loaded value; the others get their profile's default when picked. */
    private final Set<AProfile> d_loaded = new HashSet<>();

    /**
     * @param label text of the label
     * @param valueLabel name of the values (the value column of a ramp table)
     * @param profile the choices offered
     * @param allowInputChoice true to let the user pick a ramp's input among the profile's inputs
     */
    public VariantEditor(String label, String valueLabel, VariantProfile profile, boolean allowInputChoice)
    {
        d_profile = profile;
        // labelText adds ": " when the text does not already end with a colon.
        d_label = new guiLabel(labelText(label));
        for (AProfile p : profile.getProfiles())
        {
            Choice c;
            // A ConstProfile or DefRampProfile gets a real editor; any other profile kind gets a
            // DefaultChoice, which edits nothing and yields Variant.DEFAULT.
            if (p instanceof ConstProfile cp)
                c = new ConstChoice(cp, valueLabel);
            else if (p instanceof DefRampProfile rp)
                c = new RampChoice(rp, valueLabel, allowInputChoice);
            else
                c = new DefaultChoice();
            d_choices.put(p, c);
        }
        d_combo = new guiComboBox<>(profile.getProfiles());
        // Starts with nothing chosen; the listener is added after this reset, so no choiceChanged
        // runs before the first init.
        d_combo.setSelectedIndex(-1);
        d_combo.addActionListener(e -> choiceChanged());
    }

    public guiLabel getLabel() { return d_label; }

    public guiComboBox<AProfile> getCombo() { return d_combo; }

    public guiPanel getEditor() { return d_editor; }

    /**
     * Shows a value. A null value, or one none of the choices accepts, leaves nothing chosen.
     * @param resetModified true to count the shown value as unedited
     */
    public void init(Variant value, boolean resetModified)
    {
        // Forgetting which choices hold a value means every choice other than the one loaded below
        // shows its profile's default when next picked, rather than what was typed after the
        // previous init.
        d_loaded.clear();
        // A null value, or one getProfile maps to null, leaves p null so the combo is cleared.
        AProfile p = value == null ? null : d_profile.getProfile(value);
        if (p != null)
        {
            // The value goes in and the profile is marked before it is selected, so choiceChanged
            // finds it in d_loaded and does not overwrite it with the default.
            d_choices.get(p).load(value);
            d_loaded.add(p);
        }
        d_combo.setSelectedItem(p);
        // Called directly so the editor matches the selection even if selecting fires no event,
        // for instance when that profile was already selected. A repeated call adds nothing:
        // d_loaded.add returns false and SwapPanel.show returns early for the component already
        // shown.
        choiceChanged();
        // Clears the modified flags that loading and selecting above may have set, so later edits
        // can be told apart from the loaded value.
        if (resetModified)
        {
            d_combo.setModified(false);
            d_editor.setModified(false);
        }
    }

    /** @return the edited value, or null when nothing is chosen. */
    public Variant getValue()
    {
        Choice c = selected();
        return c == null ? null : c.get();
    }

    public boolean validateData(boolean showWarn, boolean allowModify)
    {
        Choice c = selected();
        // Nothing chosen is invalid. The warning names the property by its label text, and focus
        // moves to the combo only when the caller allows changing the view.
        if (c == null)
        {
            if (showWarn)
                JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(d_combo),
                    String.format(Intl.intl("Choose a value for %s."), d_label.getText()),
                    Intl.intl("Invalid Entry"), JOptionPane.WARNING_MESSAGE);
            if (allowModify)
                d_combo.requestFocusInWindow();
            return false;
        }
        // Otherwise the selected choice decides: the value field's own check, the ramp table's
        // checks, or true for the default.
        return c.validateData(showWarn, allowModify);
    }

    private Choice selected()
    {
        AProfile p = d_combo.getSelectedItem();
        return p == null ? null : d_choices.get(p);
    }

    /**
     * Runs on every combo action and once more from init.
     */
    private void choiceChanged()
    {
        AProfile p = d_combo.getSelectedItem();
        if (p == null)
        {
            d_editor.show(null);
            return;
        }
        Choice c = d_choices.get(p);
        // Set.add returns true only on the first pick since the last init, so the default is
        // loaded once. For example, after init with a constant, picking the ramp choice loads the
        // ramp default, and picking the constant again shows the loaded constant.
        if (d_loaded.add(p))
            c.load(p.getDefault());
        d_editor.show(c.component());
    }

    static String labelText(String label)
    {
        // For example "Height" becomes "Height: ", while "Height:" and "Height: " stay as given.
        return label.endsWith(":") || label.endsWith(": ") ? label : label + ": ";
    }

    //----------------------------------------------------------------------------------------------

    /** The editor of one choice. */
    private interface Choice
    {
        /**
         * The component SwapPanel shows while this choice is selected.
         */
        Component component();

        /**
         * Takes a Variant whose val has the type the choice expects: UnitDouble for ConstChoice,
         * Ramp for RampChoice.
         */
        void load(Variant v);

        Variant get();

        boolean validateData(boolean showWarn, boolean allowModify);
    }

    /**
     * Used for a profile with nothing to enter: an empty panel; loading ignores the value, and the
     * result is Variant.DEFAULT.
     */
    private static final class DefaultChoice implements Choice
    {
        private final guiPanel d_empty = new guiPanel();

        @Override public Component component() { return d_empty; }
        @Override public void load(Variant v) {}
        @Override public Variant get() { return Variant.DEFAULT; }
        @Override public boolean validateData(boolean showWarn, boolean allowModify) { return true; }
    }

    private static final class ConstChoice implements Choice
    {
        private final ValueField<UnitDouble> d_fld;

        ConstChoice(ConstProfile p, String valueLabel)
        {
            // The field reads and writes values through the unit source for the profile's unit
            // type; the value name goes into the tooltip, as the field carries no label of its
            // own.
            d_fld = ValueFields.udFld(UnitSystem.getSource(p.getUnitType()));
            d_fld.setToolTipText(valueLabel);
        }

        @Override public Component component() { return d_fld; }

        /**
         * Casts val to UnitDouble, so a Variant of another kind throws ClassCastException here.
         */
        @Override
        public void load(Variant v) { d_fld.setValue((UnitDouble) v.val); }

        /**
         * Wraps whatever value the field holds into a constant Variant.
         */
        @Override
        public Variant get() { return Variant.constant(d_fld.getValue()); }

        @Override
        public boolean validateData(boolean showWarn, boolean allowModify)
        {
            return d_fld.validateData(showWarn, allowModify);
        }
    }

    private static final class RampChoice implements Choice
    {
        private final RampTable d_table;
        private final guiPanel d_panel = new guiPanel(new BorderLayout(0, 4));

        RampChoice(DefRampProfile p, String valueLabel, boolean allowInputChoice)
        {
            DefRampProfile.Input[] inputs = p.getInputs();
            // The table starts with the input of the profile's default ramp; load later replaces
            // it with the loaded ramp's input.
            d_table = new RampTable(((Ramp) p.getDefault().val).getInput(), valueLabel, p.getUnitType());
            // The input combo appears only when the caller allows it and there is more than one
            // input; otherwise the ramp's input cannot be changed here.
            if (allowInputChoice && inputs.length > 1)
            {
                guiComboBox<DefRampProfile.Input> inputCB = new guiComboBox<>(inputs);
                // Shows each entry by its ramp input's name instead of the Input's toString.
                inputCB.setRenderer(new javax.swing.DefaultListCellRenderer() {
                    private static final long serialVersionUID = 1L;

                    @Override
                    public Component getListCellRendererComponent(javax.swing.JList<?> list, Object value,
                        int index, boolean isSelected, boolean cellHasFocus)
                    {
                        Object shown = value instanceof DefRampProfile.Input in ? in.getRampInput().getName() : value;
                        return super.getListCellRendererComponent(list, shown, index, isSelected, cellHasFocus);
                    }
                });
                // Picking an input retypes the table's first column through setInput.
                inputCB.addActionListener(e -> {
                    DefRampProfile.Input in = inputCB.getSelectedItem();
                    if (in != null)
                        d_table.setInput(in.getRampInput());
                });
                // The reverse direction: when a loaded ramp brings its input, the combo selects
                // the entry with the same ramp input. That selection fires the listener above,
                // whose setInput call returns at once because the input is already current.
                d_table.d_inputListener = input -> {
                    for (DefRampProfile.Input in : inputs)
                        if (in.getRampInput().equals(input))
                            inputCB.setSelectedItem(in);
                };
                guiPanel top = new guiPanel(new BorderLayout(6, 0));
                top.add(new guiLabel(Intl.intl("Input: ")), BorderLayout.WEST);
                top.add(inputCB, BorderLayout.CENTER);
                d_panel.add(top, BorderLayout.NORTH);
            }
            d_panel.add(d_table.getPanel(), BorderLayout.CENTER);
        }

        @Override public Component component() { return d_panel; }

        /**
         * Casts val to Ramp and replaces every row of the table.
         */
        @Override
        public void load(Variant v) { d_table.load((Ramp) v.val); }

        /**
         * toRamp ends any cell edit first (through entries), so a value still being typed is
         * included.
         */
        @Override
        public Variant get() { return Variant.ramp(d_table.toRamp()); }

        @Override
        public boolean validateData(boolean showWarn, boolean allowModify)
        {
            return d_table.validateData(showWarn, allowModify);
        }
    }

    //----------------------------------------------------------------------------------------------

    /**
     * A panel showing one component at a time (the editor of the current choice); its enabled
     * state passes to the component shown, also to one shown later.
     */
    static final class SwapPanel extends guiPanel
    {
        private static final long serialVersionUID = 1L;

        SwapPanel()
        {
            super(new BorderLayout());
        }

        void show(Component c)
        {
            // Showing the component already shown is a no-op, which keeps repeated choiceChanged
            // calls from removing and re-adding it.
            if (getComponentCount() == 1 && getComponent(0) == c)
                return;
            removeAll();
            if (c != null)
            {
                // The new component takes the panel's enabled state before it is added, so a
                // choice picked while the panel is disabled appears disabled too.
                setEnabledDeep(c, isEnabled());
                add(c, BorderLayout.CENTER);
            }
            // The child changed, so layout and painting are redone.
            revalidate();
            repaint();
        }

        @Override
        public void setEnabled(boolean enabled)
        {
            super.setEnabled(enabled);
            // Swing does not pass setEnabled on to children, so the state is pushed down through
            // every descendant of the shown component.
            for (Component c : getComponents())
                setEnabledDeep(c, enabled);
        }

        private static void setEnabledDeep(Component c, boolean enabled)
        {
            // Sets the component, then each child recursively, depth first.
            c.setEnabled(enabled);
            if (c instanceof Container cont)
                for (Component ch : cont.getComponents())
                    setEnabledDeep(ch, enabled);
        }
    }

    //----------------------------------------------------------------------------------------------

    /** A table of ramp rows (input value, ramp value) with add and delete buttons. */
    static final class RampTable
    {
        private final String d_valueLabel;
        /**
         * The unit type of the ramp values in column 1; fixed for the table's lifetime.
         */
        private final int d_fUnitType;
        /**
         * The default input handed to each Ramp that toRamp builds; replaced by load.
         */
        private IRampInput d_defInput;
        /**
         * The current input, which sets column 0's name, unit and editors, and the checks in
         * validateData.
         */
        private IRampInput d_input;
        private final guiDefaultTableModel d_model;
        private final guiTable d_table;
        private final guiTableEditor d_editor;
        /**
         * True while load fills the model, so the model listener does not count those changes as
         * user edits.
         */
        private boolean d_loading;
        /** Told when a loaded ramp changes the input. */
        java.util.function.Consumer<IRampInput> d_inputListener = input -> {};

        RampTable(IRampInput input, String valueLabel, int fUnitType)
        {
            d_defInput = input;
            d_input = input;
            d_valueLabel = valueLabel;
            d_fUnitType = fUnitType;
            // Both columns hold UnitDouble; their headers start empty and are set by setupColumn.
            d_model = new guiDefaultTableModel(new String[] { "", "" },
                new Class<?>[] { UnitDouble.class, UnitDouble.class });
            d_table = new guiTable(d_model);
            // The editor wraps the table with add and delete controls and is the panel getPanel
            // returns.
            d_editor = new guiTableEditor(d_table, guiTableEditor.ADD | guiTableEditor.DELETE);
            d_editor.setPreferredSize(new Dimension(320, 140));
            // Any model change outside load marks the editor modified and reports the change for
            // the editor and table.
            d_model.addTableModelListener(e -> {
                if (!d_loading)
                {
                    d_editor.setModified(true);
                    guiPanel.changed(d_editor, d_table);
                }
            });
            setupColumn(1, d_valueLabel, d_fUnitType);
            setupColumns();
        }

        guiPanel getPanel() { return d_editor; }

        private void setupColumns()
        {
            // Column 0 follows the current input's name and unit type; column 1 follows the value
            // label and the value unit type.
            setupColumn(0, d_input.getName(), d_input.getUnitType());
            setupColumn(1, d_valueLabel, d_fUnitType);
            // The header is repainted so the new titles show at once.
            d_table.getTableHeader().repaint();
        }

        private void setupColumn(int col, String name, int unitType)
        {
            TableColumn tc = d_table.getColumnModel().getColumn(col);
            Unit<?> unit = UnitSystem.getCurrent().getUnit(unitType);
            // A missing or dimensionless unit gets no symbol. For example, name "Time" with a unit
            // printed as "s" becomes "Time (s)", while a dimensionless column shows its name
            // alone.
            String sym = unit == null || unit.equals(Unit.ONE) ? "" : unit.toString();
            tc.setHeaderValue(sym.isEmpty() ? name : name + " (" + sym + ")");
            // The editor and renderer are replaced too, so cells are entered and shown in the
            // column's unit.
            tc.setCellEditor(new guiTable.UnitDoubleEditor(UnitSystem.getSource(unitType)));
            tc.setCellRenderer(new guiTable.UnitDoubleRenderer(UnitSystem.getSource(unitType)));
        }

        /** Changes the input; input values that cannot convert keep their numbers in the new unit. */
        void setInput(IRampInput input)
        {
            // The same input changes nothing; this also ends the call the input combo makes when
            // load selects it.
            if (input.equals(d_input))
                return;
            d_input = input;
            Unit<?> unit = UnitSystem.getCurrent().getUnit(input.getUnitType());
            // Values whose unit converts to the new unit are left as they are; the others keep
            // their number and take the new unit, so a value of 10 stays 10.
            for (int r = 0; r < d_model.getRowCount(); r++)
                if (d_model.getValueAt(r, 0) instanceof UnitDouble t && !UnitDouble.areCompatible(t.getUnit(), unit))
                    d_model.setValueAt(t.reinterpret(unit), r, 0);
            setupColumns();
        }

        void load(Ramp ramp)
        {
            // The flag is reset in finally, so a failing load does not leave the table ignoring
            // later edits.
            d_loading = true;
            try
            {
                d_defInput = ramp.getDefaultInput();
                d_input = ramp.getInput();
                setupColumns();
                // Rows are cleared, then written in record order: record i goes to row i, its
                // input in column 0 and its value in column 1.
                d_model.clearRows();
                List<Ramp.Entry> recs = ramp.getRecords();
                for (int i = 0; i < recs.size(); i++)
                {
                    d_model.setValueAt(recs.get(i).t, i, 0);
                    d_model.setValueAt(recs.get(i).f, i, 1);
                }
            }
            finally
            {
                d_loading = false;
            }
            // The listener runs after loading, and the modified flag is cleared after it, so
            // anything the listener triggers still counts as unedited.
            d_inputListener.accept(d_input);
            d_editor.setModified(false);
        }

        private void stopEditing()
        {
            // Commits a cell still being edited, so its value is in the model before the rows are
            // read.
            if (d_table.isEditing())
                d_table.getCellEditor().stopCellEditing();
        }

        /** @return the rows holding both values, in table order. */
        List<Ramp.Entry> entries()
        {
            stopEditing();
            List<Ramp.Entry> entries = new ArrayList<>();
            // Rows missing either value, including blank ones, are left out silently; validateData
            // is where such rows get reported.
            for (int r = 0; r < d_model.getRowCount(); r++)
                if (d_model.getValueAt(r, 0) instanceof UnitDouble t && d_model.getValueAt(r, 1) instanceof UnitDouble f)
                    entries.add(new Ramp.Entry(t, f));
            return entries;
        }

        Ramp toRamp()
        {
            // The Ramp gets the rows in table order together with the default and current inputs
            // and the value unit type.
            return new Ramp(entries(), d_defInput, d_input, d_fUnitType);
        }

        /**
         * Every non-blank row must hold both values, the input values must increase, times must
         * not be negative, and there must be at least one row.
         */
        boolean validateData(boolean showWarn, boolean allowModify)
        {
            // A cell being edited that cannot be committed is flagged first, since its value has
            // not reached the model.
            if (d_table.isEditing() && !d_table.getCellEditor().stopCellEditing())
                return d_table.flagInvalidCell(d_table.getEditingRow(), d_table.getEditingColumn(), showWarn,
                    allowModify, Intl.intl("The value being edited is not valid."));
            UnitDouble prev = null;
            int rows = 0;
            for (int r = 0; r < d_model.getRowCount(); r++)
            {
                // Blank rows are skipped, not counted, and do not reset the increasing check
                // below.
                if (d_model.isRowBlank(r))
                    continue;
                rows++;
                // A row with anything in it needs a UnitDouble in both columns.
                for (int c = 0; c < 2; c++)
                    if (!(d_model.getValueAt(r, c) instanceof UnitDouble))
                        return d_table.flagInvalidCell(r, c, showWarn, allowModify,
                            String.format(Intl.intl("Row %d needs a value in each column."), r + 1));
                UnitDouble t = (UnitDouble) d_model.getValueAt(r, 0);
                if (d_input.getUnitType() == 2 && t.getValueNoUnit() < 0)
                    return d_table.flagInvalidCell(r, 0, showWarn, allowModify,
                        String.format(Intl.intl("Row %d: times must not be negative."), r + 1));
                // The check is strict: inputs 0, 10, 10 in successive non-blank rows flag the
                // third row, and prev moves only past rows that pass.
                if (prev != null && t.compareTo(prev) <= 0)
                    return d_table.flagInvalidCell(r, 0, showWarn, allowModify,
                        String.format(Intl.intl("Row %d: the values of %s must increase from row to row."),
                            r + 1, d_input.getName()));
                prev = t;
            }
            // With only blank rows the table is invalid, and the first cell is flagged.
            if (rows == 0)
                return d_table.flagInvalidCell(0, 0, showWarn, allowModify, Intl.intl("The ramp needs at least one row."));
            return true;
        }
    }
}
