package eltabex.gui.surf;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.Action;
import javax.swing.JOptionPane;
import javax.swing.event.ListSelectionEvent;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.Composite;
import eltabex.domain.IImprintable;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.tasks.AddTask;
import eltabex.domain.tasks.SelectTask;
import eltabex.gui.ManagerDlg;

import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.guiAction;

/**
 * A manager dialog with the plain set of buttons: New..., Copy, Rename..., Delete. Subclasses say
 * how a new object is made and which objects are fixed (cannot be renamed or deleted).
 */
public abstract class BasicManagerDlg<T extends NamedPyroObject & IImprintable<T>, M extends Composite<T>>
    extends ManagerDlg<T, M>
{
    private static final long serialVersionUID = 1L;

    private final Action d_new = new NewAction();
    private final Action d_copy = new CopyAction();
    private final RenameAction<T> d_rename = new RenameAction<>(this);
    private final Action d_delete = new DeleteAction();
    private final IEditor<T> d_editor;

    protected BasicManagerDlg(Window owner, String title, IEditor<T> editor, String... previewTypes)
    {
        super(owner, title, true);
        d_editor = editor;
        // With no preview types given, the manager keeps its default.
        if (previewTypes.length > 0)
            setPreviewTypes(previewTypes);
    }

    /** Asks the user for a new object; null when cancelled. The object is not yet in the manager. */
    protected abstract T createNew(M mgr);

    /** @return whether the object may be renamed, copied or deleted */
    protected boolean isFixed(T obj) { return false; }

    public void init(M mgr, T init)
    {
        // The rename action needs the manager before super.init uses the actions.
        d_rename.init(mgr);
        super.init(mgr, d_editor, new Action[] { d_new, d_copy, d_rename, d_delete }, init);
        updateActions();
    }

    @Override
    public void valueChanged(ListSelectionEvent evt)
    {
        super.valueChanged(evt);
        updateActions();
    }

    private void updateActions()
    {
        T sel = getSelectedInList();
        // New needs only a manager. Copy is allowed even for fixed objects.
        d_new.setEnabled(getManager() != null);
        d_copy.setEnabled(sel != null);
        d_rename.setEnabled(sel != null && !isFixed(sel));
        d_delete.setEnabled(sel != null && !isFixed(sel));
    }

    /** @return whether another object of the manager's kind already has the name */
    public static boolean isNameUsed(Composite<?> mgr, String name)
    {
        if (mgr.get(name) != null)
            return true;
        PyroMod domain = mgr.getDomain();
        // A null at any step of the chain counts as not registered.
        return domain != null && domain.getNames() != null && domain.getNames(mgr.getType()) != null
            && domain.getNames(mgr.getType()).isRegistered(name);
    }

    /** @return base, or base followed by the first number that makes it unused */
    public static String suggestName(Composite<?> mgr, String base)
    {
        for (int i = 1; ; i++)
        {
            // Tries base, "base 2", "base 3" and so on until a name is unused.
            String name = i == 1 ? base : base + " " + i;
            if (!isNameUsed(mgr, name))
                return name;
        }
    }

    /** Asks for an unused name until one is given; null when cancelled. */
    protected String askName(String suggestion)
    {
        String name = suggestion;
        while (true)
        {
            // After a rejected entry, the same text is offered again.
            name = JOptionPane.showInputDialog(this, Intl.intl("Name") + ":", name);
            if (name == null)
                return null;
            name = name.trim();
            if (name.isEmpty())
                JOptionPane.showMessageDialog(this, Intl.intl("A name must be specified."));
            else if (isNameUsed(getManager(), name))
                JOptionPane.showMessageDialog(this, String.format(Intl.intl("The name, %s, is already in use."), name));
            else
                return name;
        }
    }

    /** Adds the object to the manager (one undo step), then selects it in the list. */
    public void addAndSelect(T obj, boolean autoRename)
    {
        M mgr = getManager();
        PyroMod domain = mgr.getDomain();
        // Without a domain, the object is added directly, with no undo or selection task.
        if (domain == null)
            mgr.add(obj);
        else
            domain.getTaskManager().exec(() -> {
                try (var undo = domain.undoStack().begin(Intl.intl("New") + " " + obj.getName())) {
                    // Copies use autoRename because they keep the source's name.
                    if (autoRename)
                        AddTask.addAutoRename(undo, mgr, List.of(obj));
                    else
                        AddTask.add(undo, mgr, obj);
                    SelectTask.select(undo, domain, obj);
                }
            });
        // The list is refreshed after the add, then the new object is selected.
        getList().updateModelView(mgr);
        getList().select(obj);
        updateActions();
    }

    private class NewAction extends guiAction
    {
        private static final long serialVersionUID = 1L;

        NewAction() { super(Intl.intl("New") + "..."); }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            // If the pending edits of the current object are not saved, nothing is created.
            if (!preSave())
                return;
            T obj = createNew(getManager());
            if (obj != null)
                addAndSelect(obj, false);
        }
    }

    private class CopyAction extends guiAction
    {
        private static final long serialVersionUID = 1L;

        CopyAction() { super(Intl.intl("Copy")); }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            T sel = getSelectedInList();
            if (sel == null || !preSave())
                return;
            T copy = sel.getRestoreObject();
            // A copy of a fixed object gets a " copy" suffix. Other copies keep their name and are
            // renamed automatically on add.
            if (isFixed(sel))
                copy.setName(sel.getName() + " " + Intl.intl("copy"));
            addAndSelect(copy, true);
        }
    }
}
