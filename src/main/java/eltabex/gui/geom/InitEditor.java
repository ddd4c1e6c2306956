/*
 * Edits the initial temperature and density of one or more initial regions through two optional
 * unit fields. load reads each property across the regions, showing a shared value and noting when
 * the regions differ. validateData rejects a non-positive density. save writes each field back
 * unless it was left blank over differing values. save reads the mixed flags that load sets, so
 * load must run first.
 */
package eltabex.gui.geom;

import java.awt.Component;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.Composite;
import eltabex.domain.geom.InitRegion;
import eltabex.gui.actions.IActionOp;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Pair;

/**
 * Editor for initial regions: temperature and density. A blank field means "not specified" (the
 * ambient value); with several regions that differ, a blank field leaves each region's value.
 */
public class InitEditor implements ModelObjectDialog.IEditor<InitRegion> {
    private final ValueField<UnitDouble> d_temp = ValueFields.udFld(UnitSystem.getSource(1));
    private final ValueField<UnitDouble> d_density = ValueFields.udFld(UnitSystem.getSource(4));
    /**
     * Set by load when several regions hold different values; a blank field then means "leave each
     * region's value".
     */
    private boolean d_tempMixed;
    private boolean d_densMixed;

    public InitEditor(PyroMod mod) {
        // Blank is a real value here: it stands for the ambient one.
        d_temp.setNullAllowed(true);
        d_density.setNullAllowed(true);
        d_temp.setToolTipText(Intl.intl("Leave blank for the ambient temperature."));
        d_density.setToolTipText(Intl.intl("Leave blank for the ambient density."));
    }

    @Override
    public String getDialogTitle() {
        return Intl.intl("Initial Region Properties");
    }

    @Override
    public Class<InitRegion> getType() {
        return InitRegion.class;
    }

    @Override
    public void add(ModelObjectDialog dialog, guiPanel basePanel) {
        dialog.addControlInput(basePanel);
        add(basePanel);
    }

    /** Adds the fields to a panel with a two-column MigLayout. */
    public void add(guiPanel basePanel) {
        basePanel.add(new guiLabel(Intl.intl("Temperature:")), "grow");
        basePanel.add(d_temp, "span, grow, wrap");
        basePanel.add(new guiLabel(Intl.intl("Density:")), "grow");
        basePanel.add(d_density, "span, grow, wrap");
    }

    @Override
    public List<Pair<String, guiPanel>> getExtraTabs() {
        return List.of();
    }

    @Override
    public boolean isControllable(InitRegion obj) {
        return obj.isControllable();
    }

    @Override
    public boolean validateData(Component owner, Collection<? extends InitRegion> objs, boolean showWarn,
            boolean allowModify) {
        UnitDouble dens = d_density.isEmpty() ? null : d_density.getValue();
        // Zero or negative density is refused, e.g. 0 or -1.2; a blank density and any temperature
        // pass.
        if (dens != null && dens.getValueNoUnit() <= 0) {
            if (showWarn)
                thunderheadeng.gui.guiDialog.showInvalidEntryMessage(owner, Intl.intl("The density must be positive."));
            return false;
        }
        return true;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void load(PyroMod mediator, Collection<? extends InitRegion> objs) {
        Object t = Composite.getProperty(InitRegion.tempProp, objs);
        Object d = Composite.getProperty(InitRegion.densityProp, objs);
        // Anything other than a shared UnitDouble, including a mixed or unset result, shows as
        // blank.
        d_temp.setValue(t instanceof UnitDouble u ? u : null);
        d_density.setValue(d instanceof UnitDouble u ? u : null);
        // A single region is never counted as mixed, so a blank field on it always writes "not
        // specified" on save.
        d_tempMixed = t == Composite.NON_UNIFORM && objs.size() > 1;
        d_densMixed = d == Composite.NON_UNIFORM && objs.size() > 1;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Optional<IActionOp> save(Component owner, PyroMod mediator, int type,
            Collection<? extends InitRegion> objs) {
        UnitDouble t = d_temp.isEmpty() ? null : d_temp.getValue();
        UnitDouble d = d_density.isEmpty() ? null : d_density.getValue();
        // Written when a value is entered or the regions agreed, so a blank over agreeing regions
        // clears the temperature to ambient. Two regions at different temperatures with the field
        // left blank keep their own values.
        if (t != null || !d_tempMixed)
            Composite.setProperty(InitRegion.tempProp, t, objs);
        if (d != null || !d_densMixed)
            Composite.setProperty(InitRegion.densityProp, d, objs);
        // The properties are set directly on the regions, so no separate action is returned.
        return Optional.empty();
    }
}
