// Stand-in for the outside library thunderheadeng.gui (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.LayoutManager;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

/**
 * A JPanel that knows whether the user has edited any of the gui widgets inside it since the last
 * setModified(false), and that checks its value fields before data is saved.
 */
@SuppressWarnings("deprecation")
public class guiPanel extends JPanel {
    private static final long serialVersionUID = 1L;

    /** Widgets that record user edits. */
    public interface Tracked {
        boolean isModified();
        void setModified(boolean modified);
    }

    /** Lets other objects (for example a ColorButton) report a user change to the panel. */
    public final class Comm implements Observer {
        @Override
        public void update(Observable o, Object arg) {
            modified = true;
            changed(guiPanel.this, arg);
        }
    }

    /** Tells this panel's observers about a change. */
    private final class Changes extends Observable {
        void fire(Object arg) {
            setChanged();
            notifyObservers(arg);
        }
    }

    private boolean modified;
    private final Comm comm = new Comm();
    private final Changes changes = new Changes();

    public guiPanel() { super(); }
    public guiPanel(LayoutManager layout) { super(layout); }

    /** An observer that marks this panel modified and passes the change on. */
    public Observer getComm() { return comm; }

    /** Observers are told (with the changed component as argument) whenever the user edits a widget inside the panel. */
    public void addObserver(Observer o) { changes.addObserver(o); }
    public void removeObserver(Observer o) { changes.deleteObserver(o); }
    public void deleteObserver(Observer o) { changes.deleteObserver(o); }

    /** Tells the observers of every guiPanel containing src that src changed. */
    public static void changed(Component src, Object arg) {
        for (Container p = src instanceof guiPanel gp ? gp : src.getParent(); p != null; p = p.getParent())
            if (p instanceof guiPanel gp) gp.changes.fire(arg);
    }

    static void changed(Component src) { changed(src, src); }

    public boolean isModified() {
        return modified || anyModified(this);
    }

    public void setModified(boolean modified) {
        this.modified = modified;
        if (!modified) clearModified(this);
    }

    /** Shows the busy cursor over the panel's window until endWaitCursor. */
    public void beginWaitCursor() {
        java.awt.Window w = SwingUtilities.getWindowAncestor(this);
        (w != null ? w : this).setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR));
    }

    public void endWaitCursor() {
        java.awt.Window w = SwingUtilities.getWindowAncestor(this);
        (w != null ? w : this).setCursor(null);
    }

    /** Checks the fields inside the panel; an invalid one is reported and focused. */
    public boolean validateData(boolean showWarn, boolean allowModify) {
        return validateFields(this, showWarn);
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

    /**
     * Checks every visible field under c; a tabbed pane's tabs are all checked (it hides those not
     * in front), and the first that fails is brought to the front.
     */
    static boolean validateFields(Container c, boolean showWarn) {
        for (Component ch : c.getComponents()) {
            if (c instanceof JTabbedPane tp) {
                if (!validateField(ch, showWarn)) {
                    tp.setSelectedComponent(ch);
                    return false;
                }
            } else if (ch.isVisible() && !validateField(ch, showWarn)) return false;
        }
        return true;
    }

    private static boolean validateField(Component ch, boolean showWarn) {
        if (ch instanceof ValueField<?> vf) return !vf.isEnabled() || vf.validateData(showWarn, false);
        if (ch instanceof guiComboBox<?> cb) return !cb.isEnabled() || cb.validateData(showWarn, false);
        if (ch instanceof Validateable v) return v.validateData(showWarn, false);
        if (ch instanceof guiPanel p) return p.validateData(showWarn, false);
        return !(ch instanceof Container cc) || validateFields(cc, showWarn);
    }

}
