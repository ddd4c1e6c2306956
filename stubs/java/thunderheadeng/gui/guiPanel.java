// Stand-in for the outside library thunderheadeng.gui (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.LayoutManager;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * A JPanel that knows whether the user has edited any of the gui widgets inside it since the last
 * setModified(false), and that checks its value fields before data is saved.
 */
public class guiPanel extends JPanel {
    private static final long serialVersionUID = 1L;

    /** Widgets that record user edits. */
    public interface Tracked {
        boolean isModified();
        void setModified(boolean modified);
    }

    /** Lets other objects (for example a ColorButton) report a user change to the panel. */
    public final class Comm {
        public void changed() { modified = true; }
        public guiPanel getPanel() { return guiPanel.this; }
    }

    private boolean modified;
    private final Comm comm = new Comm();

    public guiPanel() { super(); }
    public guiPanel(LayoutManager layout) { super(layout); }

    public Comm getComm() { return comm; }

    public boolean isModified() {
        return modified || anyModified(this);
    }

    public void setModified(boolean modified) {
        this.modified = modified;
        if (!modified) clearModified(this);
    }

    /** Checks the value fields inside the panel; an invalid one is reported and focused. */
    public boolean validateData(boolean showWarn, boolean allowModify) {
        return validateFields(this, showWarn);
    }

    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
    }

    static boolean anyModified(Container c) {
        for (Component ch : c.getComponents()) {
            if (ch instanceof Tracked t && t.isModified()) return true;
            if (ch instanceof guiPanel p) {
                if (p.isModified()) return true;
            } else if (ch instanceof Container cc && !(ch instanceof Tracked) && anyModified(cc)) return true;
        }
        return false;
    }

    static void clearModified(Container c) {
        for (Component ch : c.getComponents()) {
            if (ch instanceof Tracked t) t.setModified(false);
            if (ch instanceof guiPanel p) p.setModified(false);
            else if (ch instanceof Container cc && !(ch instanceof Tracked)) clearModified(cc);
        }
    }

    static boolean validateFields(Container c, boolean showWarn) {
        for (Component ch : c.getComponents()) {
            if (!ch.isVisible()) continue;
            if (ch instanceof ValueField<?> vf) {
                if (vf.isEnabled() && !vf.validateData(showWarn, false)) return false;
            } else if (ch instanceof Container cc && !validateFields(cc, showWarn)) return false;
        }
        return true;
    }

}
