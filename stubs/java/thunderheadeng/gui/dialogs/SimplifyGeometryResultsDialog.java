// Stand-in for the outside library thunderheadeng.gui (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.gui.dialogs;

import java.awt.Component;

import javax.swing.JOptionPane;

import thunderheadeng.scene3d.geom.SharedGeomSimplifier.SimplifyGeometryResults;

/** Reports how many of the objects a simplification changed. */
public final class SimplifyGeometryResultsDialog {
    private SimplifyGeometryResultsDialog() {}

    public static void showSimplifyResults(Component owner, SimplifyGeometryResults results) {
        int changed = results.simplifiedGeoms().size();
        String msg = changed == 0
                ? String.format("None of the %d objects could be simplified.", results.numInputs())
                : String.format("%d of %d objects were simplified.", changed, results.numInputs());
        JOptionPane.showMessageDialog(owner, msg, "Simplify Geometry", JOptionPane.INFORMATION_MESSAGE);
    }
}
