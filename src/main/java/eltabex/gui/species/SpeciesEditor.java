/*
 * Edits one gas species in a form. load copies an ExSpec into the fields, save writes them back,
 * and the inherited commit saves into a restore copy and imprints it in one undo step. The loaded
 * species' type, kept in d_type, decides which part of the form applies: a primitive species takes
 * a chemical formula or a molecular weight, and a lumped species takes a table of component
 * species and fractions. afterEnable enables only the matching part. The constructor ends with
 * init(null), which disables every field until a species is loaded.
 */
package eltabex.gui.species;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultCellEditor;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.ExSpec;
import eltabex.domain.ExSpecList;
import eltabex.domain.INamed;
import eltabex.gui.surf.AImprintEditor;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.DoubleVR;

/**
 * Edits one gas species (FDS SPEC): a primitive species by its formula or molecular weight, or a
 * lumped species by the fractions of the species it is made of.
 */
public class SpeciesEditor extends AImprintEditor<ExSpec>
{
    private static final long serialVersionUID = 1L;

    private final guiTextField d_fyi = new guiTextField();
    private final guiLabel d_typeLbl = new guiLabel(" ");
    private final guiRadioButton d_formulaRB = new guiRadioButton(Intl.intl("Chemical Formula:"));
    private final guiRadioButton d_mwRB = new guiRadioButton(Intl.intl("Molecular Weight:"));
    private final guiTextField d_formula = new guiTextField();
    /**
     * This default molecular weight is the same value load shows when a species has none.
     */
    private final ValueField<UnitDouble> d_mw = ValueFields.udFld(SIUS.newud(29, 17), UnitSystem.getSource(17));
    /**
     * The initial mass fraction is limited to the closed range 0 to 1.
     */
    private final ValueField<Double> d_massFrac0 = ValueFields.doubleFld(0.0, DoubleVR.between(0, 1, true, true));
    private final guiCheckBox d_background = new guiCheckBox(Intl.intl("Background Species"));
    /**
     * Column 1 reports Double so the table edits it as a number and stores Double values, which
     * save depends on; column 0 holds ExSpec objects.
     */
    private final DefaultTableModel d_compModel = new DefaultTableModel(new Object[] { Intl.intl("Species"), Intl.intl("Fraction") }, 0) {
        private static final long serialVersionUID = 1L;
        @Override
        public Class<?> getColumnClass(int col) { return col == 1 ? Double.class : Object.class; }
    };
    private final JTable d_compTable = new JTable(d_compModel);
    private final JComboBox<ExSpec> d_compSpecies = new JComboBox<>();
    private final JPanel d_compPnl = new JPanel(new java.awt.BorderLayout(0, 4));
    /**
     * The type of the species last loaded. This value, not the species object, decides lumped
     * versus primitive in afterEnable, save and validateData.
     */
    private int d_type = ExSpec.TYPE_PRIMITIVE;

    public SpeciesEditor()
    {
        super("Edit Species");
        // The two radio buttons exclude each other, and switching between them reruns afterEnable
        // so only the chosen field is enabled.
        javax.swing.ButtonGroup bg = new javax.swing.ButtonGroup();
        bg.add(d_formulaRB);
        bg.add(d_mwRB);
        d_formulaRB.addActionListener(e -> afterEnable());
        d_mwRB.addActionListener(e -> afterEnable());

        DefaultListCellRenderer named = new DefaultListCellRenderer() {
            private static final long serialVersionUID = 1L;
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean sel, boolean focus)
            {
                return super.getListCellRendererComponent(list, value instanceof INamed n ? n.getName() : value, index, sel, focus);
            }
        };
        d_compSpecies.setRenderer(named);
        // Species cells are edited with a combo of the allowed component species and drawn by
        // name; a cell that does not hold a named object is drawn blank.
        d_compTable.getColumnModel().getColumn(0).setCellEditor(new DefaultCellEditor(d_compSpecies));
        d_compTable.getColumnModel().getColumn(0).setCellRenderer(new DefaultTableCellRenderer() {
            private static final long serialVersionUID = 1L;
            @Override
            protected void setValue(Object value) { setText(value instanceof INamed n ? n.getName() : ""); }
        });
        // Any table change marks the editor modified, including the rows load writes; init clears
        // the flag again after load.
        d_compModel.addTableModelListener(e -> {
            setModified(true);
            changed(this, d_compTable);
        });
        JButton add = new JButton(Intl.intl("Add"));
        // A new row starts with the first allowed species and a fraction of 1.0. When there are no
        // choices the species is null, and save skips that row.
        add.addActionListener(e -> d_compModel.addRow(new Object[] { d_compSpecies.getItemCount() > 0 ? d_compSpecies.getItemAt(0) : null, 1.0 }));
        JButton remove = new JButton(Intl.intl("Remove"));
        remove.addActionListener(e -> {
            // An open cell edit is finished first so its value is stored before the row is
            // removed.
            if (d_compTable.isEditing())
                d_compTable.getCellEditor().stopCellEditing();
            int row = d_compTable.getSelectedRow();
            if (row >= 0)
                d_compModel.removeRow(row);
        });
        JScrollPane sp = new JScrollPane(d_compTable);
        sp.setPreferredSize(new Dimension(260, 110));
        JPanel btns = new JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 4, 0));
        btns.add(add);
        btns.add(remove);
        d_compPnl.add(sp, java.awt.BorderLayout.CENTER);
        d_compPnl.add(btns, java.awt.BorderLayout.SOUTH);

        setLayout(new GridBagLayout());
        GridBagHelper gb = new GridBagHelper(this);
        gb.addRow(Intl.intl("Description:"), d_fyi, 1.0);
        gb.addRow(Intl.intl("Kind:"), d_typeLbl, 1.0);
        gb.addRow(d_formulaRB, d_formula, 1.0);
        gb.addRow(d_mwRB, d_mw, 1.0);
        gb.addRow(Intl.intl("Initial Mass Fraction:"), d_massFrac0, 1.0);
        gb.addRow(d_background);
        gb.addTitle(Intl.intl("Components (lumped species)"));
        gb.addFilledRow(d_compPnl);
        gb.finalizeRows();
        init(null);
    }

    /**
     * Maps an ExSpec type constant to its display label; any type not listed here gets Predefined.
     * The new-species dialog uses it too.
     */
    static String typeName(int type)
    {
        return switch (type) {
            case ExSpec.TYPE_PRIMITIVE -> Intl.intl("Primitive");
            case ExSpec.TYPE_LUMPED_MASS -> Intl.intl("Lumped (Mass Fractions)");
            case ExSpec.TYPE_LUMPED_VOLUME -> Intl.intl("Lumped (Volume Fractions)");
            case ExSpec.TYPE_REAC_FUEL -> Intl.intl("Reaction Fuel");
            default -> Intl.intl("Predefined");
        };
    }

    private boolean isLumped() { return d_type == ExSpec.TYPE_LUMPED_MASS || d_type == ExSpec.TYPE_LUMPED_VOLUME; }

    /**
     * Static instances are loaded but left disabled by init.
     */
    @Override
    protected boolean isEditable(ExSpec spec) { return !spec.isStaticInstance(); }

    @Override
    protected void afterEnable()
    {
        // d_fyi stands for the whole form, because init enables or disables every component
        // together before calling this.
        boolean on = d_fyi.isEnabled();
        boolean lumped = isLumped();
        d_formulaRB.setEnabled(on && !lumped);
        d_mwRB.setEnabled(on && !lumped);
        d_formula.setEnabled(on && !lumped && d_formulaRB.isSelected());
        d_mw.setEnabled(on && !lumped && d_mwRB.isSelected());
        // The composition panel is enabled only for lumped species. The formula and weight fields
        // are enabled only for the other species, and of those two only the one whose radio button
        // is selected.
        setTreeEnabled(d_compPnl, on && lumped);
    }

    /**
     * Recurses into containers so nested components, such as the buttons and table inside the
     * composition panel, follow the flag.
     */
    private static void setTreeEnabled(java.awt.Container c, boolean enabled)
    {
        for (Component ch : c.getComponents())
        {
            ch.setEnabled(enabled);
            if (ch instanceof java.awt.Container cc)
                setTreeEnabled(cc, enabled);
        }
    }

    @Override
    protected void load(ExSpec spec)
    {
        d_type = spec.getType();
        d_typeLbl.setText(typeName(d_type));
        d_fyi.setText(spec.getFYI());
        d_formula.setText(spec.getChemFormula());
        // A species with no molecular weight shows the default value.
        d_mw.setValue(spec.getMolecularWeight() != null ? spec.getMolecularWeight() : SIUS.newud(29, 17));
        // The formula button is selected only when the weight type is WT_FORMULA_SET; every other
        // weight type selects the molecular weight button.
        boolean formula = spec.getWtType() == ExSpec.WT_FORMULA_SET;
        d_formulaRB.setSelected(formula);
        d_mwRB.setSelected(!formula);
        d_massFrac0.setValue(spec.getMassFrac0());
        d_background.setSelected(spec.isBackgroundSpec());

        d_compSpecies.removeAllItems();
        PyroMod domain = spec.getDomain();
        // Without a domain, only the predefined species are offered. The species itself and every
        // lumped species are left out, so a lumped species cannot list itself or another lumped
        // species as a component.
        List<ExSpec> choices = domain != null ? domain.getExSpecList().getAllNamedSpecs() : new ArrayList<>(ExSpecList.PREDEFINED.values());
        for (ExSpec s : choices)
            if (s != spec && !s.isLumped())
                d_compSpecies.addItem(s);
        // A pending cell edit is cancelled rather than committed, so it cannot land in the rows of
        // the newly loaded species.
        if (d_compTable.isEditing())
            d_compTable.getCellEditor().cancelCellEditing();
        d_compModel.setRowCount(0);
        for (Map.Entry<ExSpec, Double> e : spec.getComposition().entrySet())
            d_compModel.addRow(new Object[] { e.getKey(), e.getValue() });
    }

    @Override
    protected void save(ExSpec spec)
    {
        spec.setFYI(d_fyi.getText());
        // A blank formula counts as choosing the molecular weight: the formula is cleared and the
        // weight field is saved. Lumped species skip both steps.
        if (!isLumped())
        {
            if (d_formulaRB.isSelected() && !d_formula.getText().trim().isEmpty())
                spec.setChemFormula(d_formula.getText().trim());
            else
            {
                spec.setChemFormula("");
                spec.setMolecularWeight(d_mw.getValue());
            }
        }
        spec.setMassFrac0(d_massFrac0.getValue());
        spec.setIsBackgroundSpec(d_background.isSelected());
        // The edit in progress is committed so the value being typed is included.
        if (d_compTable.isEditing())
            d_compTable.getCellEditor().stopCellEditing();
        Map<ExSpec, Double> comp = new LinkedHashMap<>();
        if (isLumped())
            for (int r = 0; r < d_compModel.getRowCount(); r++)
                if (d_compModel.getValueAt(r, 0) instanceof ExSpec s && d_compModel.getValueAt(r, 1) instanceof Double f)
                    comp.merge(s, f, Double::sum);
        // The species' current type is the one passed along with the composition.
        spec.setComposition(spec.getType(), comp);
    }

    @Override
    public boolean validateData(boolean showWarn, boolean allowModify)
    {
        if (!super.validateData(showWarn, allowModify))
            return false;
        // Only a blank formula and an empty component table are checked here. The table check
        // counts rows, including rows with no species.
        if (d_formulaRB.isSelected() && !isLumped() && d_formula.getText().trim().isEmpty())
            return warn(showWarn, Intl.intl("Enter a chemical formula or choose a molecular weight."));
        if (isLumped() && d_compModel.getRowCount() == 0)
            return warn(showWarn, Intl.intl("A lumped species needs at least one component."));
        return true;
    }

    private boolean warn(boolean show, String msg)
    {
        // Always returns false, so callers can return its result directly; the message appears
        // only when show is true.
        if (show)
            javax.swing.JOptionPane.showMessageDialog(this, msg, Intl.intl("Invalid Entry"), javax.swing.JOptionPane.WARNING_MESSAGE);
        return false;
    }

    /** Commits, and when the species becomes the background one, clears the flag on the previous one. */
    @Override
    public ExSpec commit(ExSpec spec)
    {
        // The previous background species is read before committing, because afterwards the list
        // may report the edited species instead.
        ExSpecList list = spec.getDomain() != null ? spec.getDomain().getExSpecList() : null;
        ExSpec oldBackground = list != null ? list.getBackgroundSpecies() : null;
        super.commit(spec);
        // The old holder is cleared by imprinting a copy with the flag off, in its own undo step
        // after the edit's step. domain is non-null here because oldBackground came from that
        // domain's list.
        if (d_background.isSelected() && oldBackground != null && oldBackground != spec)
        {
            ExSpec tmp = oldBackground.getRestoreObject();
            tmp.setIsBackgroundSpec(false);
            PyroMod domain = spec.getDomain();
            domain.getTaskManager().exec(() -> {
                try (var undo = domain.undoStack().begin(Intl.intl("Edit Species"))) {
                    oldBackground.taskImprint(undo, tmp);
                }
            });
        }
        return spec;
    }
}
