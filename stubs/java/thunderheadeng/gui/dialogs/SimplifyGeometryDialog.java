// Stand-in for the outside library thunderheadeng.gui (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.gui.dialogs;

import java.awt.Window;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.scene3d.geom.SharedGeomSimplifier.Params;

/** Edits the options of a geometry simplification: distance and angle tolerances, merging of coplanar faces. */
public class SimplifyGeometryDialog extends guiDialog {
    private static final long serialVersionUID = 1L;

    private final ValueField<Double> tolerance;
    private final ValueField<Double> angleTolerance;
    private final guiCheckBox mergeCoplanar;

    public SimplifyGeometryDialog(Window owner, Params params) {
        super(owner, "Simplify Geometry", OK | CANCEL);
        Params p = params != null ? params : Params.getDefault();
        tolerance = ValueFields.doubleFld(p.tolerance());
        angleTolerance = ValueFields.doubleFld(p.angleTolerance());
        mergeCoplanar = new guiCheckBox("Merge coplanar faces", p.mergeCoplanar());
        GridBagHelper gb = new GridBagHelper(getDialogPane(), true);
        gb.addRow("Distance tolerance:", tolerance, 1.0, GridBagHelper.REMAINING);
        gb.addRow("Angle tolerance (degrees):", angleTolerance, 1.0, GridBagHelper.REMAINING);
        gb.addRow(mergeCoplanar, GridBagHelper.REMAINING);
        gb.finalizeRows();
    }

    @Override
    public boolean validateData(boolean showWarn, boolean allowModify) {
        if (!super.validateData(showWarn, allowModify)) return false;
        if (tolerance.getValue() == null || tolerance.getValue() < 0)
            return invalidateFld(showWarn, allowModify, tolerance, "The distance tolerance must be zero or more.");
        if (angleTolerance.getValue() == null || angleTolerance.getValue() < 0 || angleTolerance.getValue() > 180)
            return invalidateFld(showWarn, allowModify, angleTolerance, "The angle tolerance must be between 0 and 180 degrees.");
        return true;
    }

    /** The options as entered. */
    public Params getParams() {
        return new Params(tolerance.getValue(), angleTolerance.getValue(), mergeCoplanar.isSelected());
    }
}
