package eltabex.gui.grid;

import java.awt.Window;

import javax.swing.JOptionPane;

import eltabex.Intl;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.util.IntVR;

/**
 * Asks into how many meshes the selected meshes are to be partitioned (at least one per selected
 * mesh).
 */
public class PartitionMeshDlg extends guiDialog {
    private static final long serialVersionUID = 1L;

    private final ValueField<Integer> d_count;

    public PartitionMeshDlg(Window owner, int numMeshes) {
        super(owner, Intl.intl("Partition Mesh"), OK | CANCEL);
        // At least 1 even when no mesh is selected, so the count field never allows zero meshes.
        int min = Math.max(1, numMeshes);
        // The starting count is never below 2: one selected mesh starts at 2, five selected meshes
        // start at 5.
        d_count = ValueFields.intFld(Math.max(2, min), IntVR.above(min, true));
        GridBagHelper gbh = new GridBagHelper(getDialogPane());
        gbh.addFilledRow(new guiLabel(String.format(
                Intl.intl("Partition the %d selected mesh(es) into meshes of similar cell count."), numMeshes)));
        gbh.add(new guiLabel(Intl.intl("Number of Meshes:")), d_count);
        gbh.finalizeRows();
    }

    public int getValue() {
        return d_count.getValue();
    }

    /** Tells the user that no partition into the asked number of meshes was found. */
    public void showFailureDlg() {
        // Shown over the dialog's owner, and the count in the message is the one the user asked
        // for.
        JOptionPane.showMessageDialog(getOwner(),
                String.format(Intl.intl("Unable to partition into %d meshes.\nEach mesh must keep at least 3 cells along each split axis."), getValue()),
                Intl.intl("Warning"), JOptionPane.WARNING_MESSAGE);
    }
}
