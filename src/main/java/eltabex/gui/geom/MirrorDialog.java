/*
 * Collects up to three mirror planes for the selection and hands them to the transform handling of
 * TransformDialog. Each axis has a check box saying whether its plane is used and a length field
 * with the plane's coordinate. The base point from setBase fills all three coordinates at once.
 * isIdentityTransform and validateData treat an empty choice as no transform.
 * getIterationTransformer turns the chosen planes into a TransformTask mirror, passing unchosen
 * planes as null.
 */
package eltabex.gui.geom;

import java.util.Collection;
import java.util.function.IntFunction;

import net.miginfocom.swing.MigLayout;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.domain.tasks.TransformTask;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

/**
 * Mirrors the selection about the planes x = X, y = Y and/or z = Z, or makes a mirrored copy.
 * "Use Center" puts the planes through the center of the selection.
 */
public class MirrorDialog extends TransformDialog {
    private static final long serialVersionUID = 1L;
    private static final String MIRROR = Intl.intl("Mirror");

    private final guiCheckBox d_useX;
    private final guiCheckBox d_useY;
    private final guiCheckBox d_useZ;
    private final ValueField<UnitDouble> d_x;
    private final ValueField<UnitDouble> d_y;
    private final ValueField<UnitDouble> d_z;

    public MirrorDialog(PyroMod mediator, Collection<? extends IPyroObject> objs) {
        super(Intl.intl(MIRROR), mediator, objs, false, true);
        // Only the X plane starts checked, and every coordinate starts at 0 m, so the dialog opens
        // set to mirror across x = 0.
        d_useX = new guiCheckBox(Intl.intl("X Plane:"), true);
        d_useY = new guiCheckBox(Intl.intl("Y Plane:"), false);
        d_useZ = new guiCheckBox(Intl.intl("Z Plane:"), false);
        d_x = ValueFields.udFld(0, SI.METER, UnitSystem.getSource(0));
        d_y = ValueFields.udFld(0, SI.METER, UnitSystem.getSource(0));
        d_z = ValueFields.udFld(0, SI.METER, UnitSystem.getSource(0));
        for (ValueField<UnitDouble> f : java.util.List.of(d_x, d_y, d_z))
            f.setColumns(10);
        // Links each check box with its own coordinate field.
        LinkStatus.link(d_useX, d_x);
        LinkStatus.link(d_useY, d_y);
        LinkStatus.link(d_useZ, d_z);

        guiPanel planePanel = new guiPanel(new MigLayout("insets 3 0 0 0"));
        planePanel.add(d_useX, "gapleft 10");
        planePanel.add(d_x, "wrap");
        planePanel.add(d_useY, "gapleft 10");
        planePanel.add(d_y, "wrap");
        planePanel.add(d_useZ, "gapleft 10");
        planePanel.add(d_z, "wrap");
        // The base button goes in the field column under the Z row, skipping the check box column.
        planePanel.add(getCenterForBaseButton(), "skip, growx");

        guiPanel dlgPane = getDialogPane();
        dlgPane.setLayout(new MigLayout("insets 5"));
        dlgPane.add(getModePanel(), "span");
        dlgPane.add(new TitleSeparator(Intl.intl("Mirror Planes")), "growx, span");
        dlgPane.add(planePanel, "growx, span");
        init();
    }

    @Override
    protected String getTransformTypeName() {
        return MIRROR;
    }

    @Override
    protected void setBase(UnitPoint3D base) {
        // All three coordinates take the base point's values, whether or not their planes are
        // checked.
        d_x.setValue(base.xu());
        d_y.setValue(base.yu());
        d_z.setValue(base.zu());
    }

    @Override
    protected boolean isIdentityTransform() {
        return !d_useX.isSelected() && !d_useY.isSelected() && !d_useZ.isSelected();
    }

    @Override
    public boolean validateData(boolean showWarn, boolean allowModify) {
        // With no plane chosen the mirror would change nothing, so the entry is refused before the
        // base checks run.
        if (isIdentityTransform()) {
            if (showWarn)
                showInvalidEntryMessage(this, Intl.intl("Choose at least one mirror plane."));
            return false;
        }
        return super.validateData(showWarn, allowModify);
    }

    @Override
    protected IntFunction<ITransform> getIterationTransformer() {
        // Unchecked planes are passed as null; with X checked at 2 and Z checked at 0, the mirror
        // gets x = 2, null, and z = 0.
        return TransformTask.mirror(d_useX.isSelected() ? d_x.getValue() : null,
                d_useY.isSelected() ? d_y.getValue() : null,
                d_useZ.isSelected() ? d_z.getValue() : null);
    }
}
