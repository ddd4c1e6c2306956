/*
 * Edits one Material through a form whose layout is built once in the constructor. load copies a
 * material into the fields and save writes the fields back. A missing density, conductivity or
 * specific heat is shown with the same default the field was created with, so save always writes
 * non-null values for those three. The absorption coefficient is optional: its checkbox decides
 * whether save writes the field value or null. The constructor ends with init(null), so the base
 * class starts with no material.
 */
package eltabex.gui.matl;

import java.awt.GridBagLayout;

import eltabex.Intl;
import eltabex.domain.boundcond.mat.Material;
import eltabex.gui.surf.AImprintEditor;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.DoubleVR;

/** Edits the thermal properties of one solid material (FDS MATL). */
public class MatlEditor extends AImprintEditor<Material>
{
    private static final long serialVersionUID = 1L;

    /**
     * Each code is passed both to SIUS.newud and to UnitSystem.getSource. MatlManagerDlg reuses
     * them to build new materials, so they are package-visible.
     */
    static final int DENSITY = 4, CONDUCTIVITY = 19, SPECIFIC_HEAT = 11, ABSORPTION = 34;

    private final guiTextField d_fyi = new guiTextField();
    /**
     * These starting values equal the fallbacks in load; change both together or an empty property
     * will show a different default than a fresh form.
     */
    private final ValueField<UnitDouble> d_density = ValueFields.udFld(SIUS.newud(1000, DENSITY), UnitSystem.getSource(DENSITY));
    private final ValueField<UnitDouble> d_conductivity = ValueFields.udFld(SIUS.newud(1, CONDUCTIVITY), UnitSystem.getSource(CONDUCTIVITY));
    private final ValueField<UnitDouble> d_specificHeat = ValueFields.udFld(SIUS.newud(1, SPECIFIC_HEAT), UnitSystem.getSource(SPECIFIC_HEAT));
    /**
     * Both ends are allowed: 0 and 1 are valid emissivities.
     */
    private final ValueField<Double> d_emissivity = ValueFields.doubleFld(0.9, DoubleVR.between(0, 1, true, true));
    private final guiCheckBox d_absorptionCB = new guiCheckBox(Intl.intl("Absorption Coefficient:"));
    private final ValueField<UnitDouble> d_absorption = ValueFields.udFld(SIUS.newud(50000, ABSORPTION), UnitSystem.getSource(ABSORPTION));

    public MatlEditor()
    {
        super("Edit Material");
        // Ties the field's enabled state to the checkbox.
        LinkStatus.link(d_absorptionCB, d_absorption);
        setLayout(new GridBagLayout());
        GridBagHelper gb = new GridBagHelper(this);
        gb.addRow(Intl.intl("Description:"), d_fyi, 1.0);
        gb.addRow(Intl.intl("Density:"), d_density, 1.0);
        gb.addRow(Intl.intl("Specific Heat:"), d_specificHeat, 1.0);
        gb.addRow(Intl.intl("Conductivity:"), d_conductivity, 1.0);
        gb.addRow(Intl.intl("Emissivity:"), d_emissivity, 1.0);
        gb.addRow(d_absorptionCB, d_absorption, 1.0);
        gb.finalizeRows();
        init(null);
    }

    @Override
    protected void afterEnable()
    {
        // Enforces the link after an enable pass: the field is on only while the box is both
        // enabled and ticked.
        d_absorption.setEnabled(d_absorptionCB.isEnabled() && d_absorptionCB.isSelected());
    }

    @Override
    protected void load(Material m)
    {
        d_fyi.setText(m.getFYI());
        // A null property falls back to the default instead of leaving the previous material's
        // value in the field.
        d_density.setValue(m.getDensity() != null ? m.getDensity() : SIUS.newud(1000, DENSITY));
        d_conductivity.setValue(m.getConductivity() != null ? m.getConductivity() : SIUS.newud(1, CONDUCTIVITY));
        d_specificHeat.setValue(m.getSpecificHeat() != null ? m.getSpecificHeat() : SIUS.newud(1, SPECIFIC_HEAT));
        // Unlike the three properties above, emissivity is passed through without a null check.
        d_emissivity.setValue(m.getEmissivity());
        // The box shows whether a coefficient exists. When none does, the field keeps the last
        // loaded value, and ticking the box offers that old number.
        d_absorptionCB.setSelected(m.getAbsorptionCoefficient() != null);
        if (m.getAbsorptionCoefficient() != null)
            d_absorption.setValue(m.getAbsorptionCoefficient());
    }

    @Override
    protected void save(Material m)
    {
        m.setFYI(d_fyi.getText());
        m.setDensity(d_density.getValue());
        m.setConductivity(d_conductivity.getValue());
        m.setSpecificHeat(d_specificHeat.getValue());
        m.setEmissivity(d_emissivity.getValue());
        // Unticked means the coefficient is cleared to null, not written from the field.
        m.setAbsorptionCoefficient(d_absorptionCB.isSelected() ? d_absorption.getValue() : null);
    }
}
