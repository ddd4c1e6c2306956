/*
 * Offers renaming of one selected named object through an input dialog and leaves the actual name
 * change to the object's tree-view entry point. target() holds the whole eligibility test and runs
 * twice: in updateEnabled to grey the item, and again in actionPerformed so a stale enabled state
 * cannot rename an ineligible object.
 */
package eltabex.gui.actions;

import java.awt.event.ActionEvent;
import java.util.Collection;

import javax.swing.JOptionPane;

import eltabex.EltaBex;
import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.INamed;
import eltabex.domain.IPyroObject;
import eltabex.treeview.TVEntryPoint;
import eltabex.treeview.TVEntryPoints;

/** "Rename..." for the one selected object, when its tree entry allows renaming. */
public class ContextRenameAction extends ComponentSensitiveAction
{
    private static final long serialVersionUID = 1L;

    /**
     * The constructor is private, so menus and shortcuts all share this one instance.
     */
    public static final ContextRenameAction s_uiHook = new ContextRenameAction();

    private ContextRenameAction() {
        super(Intl.intl("Rename") + "...");
        // Starts disabled until an updateEnabled call recomputes the state from the selection.
        setEnabled(false);
    }

    /** The object to rename, or null when the selection is not one renamable object. */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static IPyroObject target() {
        EltaBex app = EltaBex.getApp();
        if (app == null || app.getMediator() == null)
            return null;
        PyroMod mod = app.getMediator();
        Collection<IPyroObject> sel = mod.getSelectionModel().getSelected(IPyroObject.class);
        // No selection and a selection of several objects both give null; for example, two
        // selected objects disable the action.
        if (sel.size() != 1)
            return null;
        IPyroObject obj = sel.iterator().next();
        TVEntryPoint ep = TVEntryPoints.ep(obj);
        return obj instanceof INamed && ep != null && ep.canRename(mod, obj) ? obj : null;
    }

    @Override
    public void updateEnabled() {
        setEnabled(target() != null);
    }

    @Override
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public void actionPerformed(ActionEvent e) {
        IPyroObject obj = target();
        if (obj == null)
            return;
        EltaBex app = EltaBex.getApp();
        String name = (String) JOptionPane.showInputDialog(app.getActiveFrame(), Intl.intl("Name") + ": ", Intl.intl("Rename"),
                JOptionPane.PLAIN_MESSAGE, null, null, ((INamed) obj).getName());
        // A cancelled dialog returns null, and an unchanged name needs no edit, so in both cases
        // the model is left as it is.
        if (name == null || name.equals(((INamed) obj).getName()))
            return;
        // The entry point is looked up again because target() returns only the object.
        TVEntryPoint ep = TVEntryPoints.ep(obj);
        ep.doSetName(app.getMediator(), obj, name);
    }
}
