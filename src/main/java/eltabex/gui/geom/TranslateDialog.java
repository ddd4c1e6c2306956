/*
 * Dialog that asks for an X, Y, Z offset, held in meters and shown through the first unit source,
 * and gives the TransformDialog base a transform to use for each iteration, built from that
 * offset. The base's mode panel goes above the offset fields, and init is called last, after all
 * fields are created and laid out.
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
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

/** Moves the selection by an offset, or makes copies each shifted by one more offset. */
public class TranslateDialog extends TransformDialog {
    private static final long serialVersionUID = 1L;
    private static final String MOVE = Intl.intl("Move");

    private final ValueField<UnitDouble> d_dx;
    private final ValueField<UnitDouble> d_dy;
    private final ValueField<UnitDouble> d_dz;

    public TranslateDialog(PyroMod mediator, Collection<? extends IPyroObject> objs) {
        super(Intl.intl("Copy/Move"), mediator, objs, true, true);
        d_dx = ValueFields.udFld(0, SI.METER, UnitSystem.getSource(0));
        d_dy = ValueFields.udFld(0, SI.METER, UnitSystem.getSource(0));
        d_dz = ValueFields.udFld(0, SI.METER, UnitSystem.getSource(0));
        d_dx.setColumns(10);
        d_dy.setColumns(10);
        d_dz.setColumns(10);

        guiPanel offsetPanel = new guiPanel(new MigLayout("insets 3 0 0 0"));
        // The axis labels get a minimum width of 10 so the three fields line up under each other.
        offsetPanel.add(new guiLabel("X:"), "gapleft 10, width 10::");
        offsetPanel.add(d_dx, "gapleft 1, wrap");
        offsetPanel.add(new guiLabel("Y:"), "gapleft 10, width 10::");
        offsetPanel.add(d_dy, "gapleft 1, wrap");
        offsetPanel.add(new guiLabel("Z:"), "gapleft 10, width 10::");
        offsetPanel.add(d_dz, "gapleft 1, wrap");

        guiPanel dlgPane = getDialogPane();
        dlgPane.setLayout(new MigLayout("insets 5"));
        dlgPane.add(getModePanel(), "span");
        dlgPane.add(new TitleSeparator(Intl.intl("Offset")), "growx, span");
        dlgPane.add(offsetPanel, "growx, span");
        // Runs only after the offset fields and panels exist.
        init();
    }

    @Override
    protected String getTransformTypeName() {
        return MOVE;
    }

    @Override
    protected boolean isIdentityTransform() {
        // The offset counts as no change only when its distance from the origin in meters is
        // exactly zero: (0, 0, 0) does, but (0.001, 0, 0) does not.
        return getOffset().getPoint3dValue(SI.METER).distance(new javax.vecmath.Point3d()) == 0;
    }

    private UnitPoint3D getOffset() {
        // Builds a new point from the field values on every call, so later edits are always picked
        // up.
        return new UnitPoint3D(d_dx.getValue(), d_dy.getValue(), d_dz.getValue());
    }

    @Override
    protected IntFunction<ITransform> getIterationTransformer() {
        // The offset is read when this is called, and TransformTask.translate turns it into a
        // function from an iteration index to a transform.
        return TransformTask.translate(getOffset());
    }
}
