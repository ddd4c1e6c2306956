// Stand-in for the outside library thunderheadeng.gui (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.gui.dialogs;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Window;

import thunderheadeng.gui.AObjsList;
import thunderheadeng.gui.guiDialog;

/** A modeless, resizable window listing objects (an AObjsList) under a title. */
public class ShowObjectsDialog<T> extends guiDialog {
    private static final long serialVersionUID = 1L;

    public ShowObjectsDialog(Window owner, String title, AObjsList<T> list) {
        super(owner, title, CLOSE);
        setResizable(true);
        getDialogPane().add(list, BorderLayout.CENTER);
        list.setPreferredSize(new Dimension(320, 360));
    }
}
