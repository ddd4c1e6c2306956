/*
 * Vent editor for the shared object dialog. It places the surface box, the dialog's color and
 * control inputs and an outline check box on the panel. It loads these from one or more vents and
 * writes back only the settings that are uniform. Composite.getProperty gives the value shared by
 * all the vents, or NON_UNIFORM when they differ, and Composite.setProperty writes one value to
 * every vent.
 */
package eltabex.gui.geom;

import java.awt.Component;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.Composite;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.Vent;
import eltabex.gui.actions.IActionOp;
import eltabex.gui.comboboxes.SurfaceComboBox;

import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.util.Pair;

/** Editor for vents: the surface, whether the vent is drawn as an outline, color and control. */
public class VentEditor implements ModelObjectDialog.IEditor<Vent> {
    /**
     * One property object for the outline option, used by both load and save.
     */
    private static final Vent.OptionProp OUTLINE = new Vent.OptionProp(Vent.OPTION_OUTLINE);

    private final SurfaceComboBox d_surfCB;
    private final guiMultiStateCheckBox d_outline = new guiMultiStateCheckBox(Intl.intl("Draw as Outline"), false);

    public VentEditor(ModelObjectDialog dlg, PyroMod mod) {
        // The box is built from the model's surface manager and its default surface.
        d_surfCB = new SurfaceComboBox(mod.getSurfaceMgr(), mod.getDefaultSurface());
    }

    @Override
    public String getDialogTitle() {
        return Intl.intl("Vent Properties");
    }

    @Override
    public Class<Vent> getType() {
        return Vent.class;
    }

    @Override
    public void add(ModelObjectDialog dialog, guiPanel basePanel) {
        basePanel.add(new guiLabel(Intl.intl("Surface:")), "grow");
        basePanel.add(d_surfCB, "span, grow");
        dialog.addColor(basePanel);
        dialog.addControlInput(basePanel);
        basePanel.add(d_outline, "span, grow");
    }

    @Override
    public List<Pair<String, guiPanel>> getExtraTabs() {
        // Vents have no tabs beyond the base panel.
        return List.of();
    }

    @Override
    public boolean isControllable(Vent obj) {
        // Each vent decides for itself whether it can take a control input.
        return obj.isControllable();
    }

    @Override
    public boolean validateData(Component owner, Collection<? extends Vent> objs, boolean showWarn,
            boolean allowModify) {
        // There are no checks here, so this editor never stops a save.
        return true;
    }

    @Override
    public void load(PyroMod mediator, Collection<? extends Vent> objs) {
        Object surf = Composite.getProperty(Vent.surfProp, objs);
        // When the vents use different surfaces the value is not a Surface, so the box shows no
        // selection.
        d_surfCB.setSelectedItem(surf instanceof Surface s ? s : null);
        Object outline = Composite.getProperty(OUTLINE, objs);
        // Mixed when the vents differ, checked only for Boolean.TRUE, and unchecked for any other
        // value, including null.
        d_outline.setState(outline == Composite.NON_UNIFORM ? guiMultiStateCheckBox.MIXED
                : Boolean.TRUE.equals(outline) ? guiMultiStateCheckBox.CHECKED : guiMultiStateCheckBox.UNCHECKED);
    }

    @Override
    public Optional<IActionOp> save(Component owner, PyroMod mediator, int type, Collection<? extends Vent> objs) {
        Surface s = d_surfCB.getSelectedItem();
        // With no selection, for example after loading vents with mixed surfaces, each vent keeps
        // its own surface.
        if (s != null)
            Composite.setProperty(Vent.surfProp, s, objs);
        // The mixed state leaves each vent's outline setting as it is; otherwise every vent gets
        // the box's value.
        if (d_outline.getState() != guiMultiStateCheckBox.MIXED)
            Composite.setProperty(OUTLINE, d_outline.isSelected(), objs);
        // The properties are set on the vents above, and no action is returned.
        return Optional.empty();
    }
}
