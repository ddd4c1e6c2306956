package eltabex.gui.surf;

import java.awt.Component;
import java.awt.Container;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.IImprintable;
import eltabex.domain.NamedPyroObject;

import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.guiPanel;

/**
 * An editor panel that loads an object into its fields and commits by imprinting an edited copy
 * onto it in one undo step.
 */
public abstract class AImprintEditor<T extends NamedPyroObject & IImprintable<T>> extends guiPanel implements IEditor<T>
{
    private static final long serialVersionUID = 1L;

    private final String d_undoName;

    protected AImprintEditor(String undoName) { d_undoName = undoName; }

    /** Fills the fields from obj (never null). */
    protected abstract void load(T obj);

    /** Writes the fields into obj. */
    protected abstract void save(T obj);

    /** @return whether obj may be edited (a fixed object is shown read-only) */
    protected boolean isEditable(T obj) { return true; }

    @Override
    public void init(T obj)
    {
        if (obj != null)
            load(obj);
        // A null or non-editable object leaves every field disabled.
        setTreeEnabled(this, obj != null && isEditable(obj));
        // This runs after the tree-wide enable so subclasses can disable the dependent fields
        // again.
        afterEnable();
        // Loading fires change listeners, so the modified flag is reset last.
        setModified(false);
    }

    /** Called after the fields were enabled or disabled as a whole, to disable the dependent ones. */
    protected void afterEnable() { }

    private static void setTreeEnabled(Container c, boolean enabled)
    {
        for (Component ch : c.getComponents())
        {
            ch.setEnabled(enabled);
            if (ch instanceof Container cc)
                setTreeEnabled(cc, enabled);
        }
    }

    @Override
    public T preview(T obj)
    {
        // Preview writes straight into obj, with no undo step.
        save(obj);
        return obj;
    }

    @Override
    public T commit(T obj)
    {
        // The edits go into a copy that is then imprinted, so the undo step can restore the old
        // state.
        T tmp = obj.getRestoreObject();
        save(tmp);
        PyroMod domain = obj.getDomain();
        // An object outside any model is imprinted directly, without undo.
        if (domain == null)
            obj.imprint(tmp);
        else
            domain.getTaskManager().exec(() -> {
                try (var undo = domain.undoStack().begin(Intl.intl(d_undoName))) {
                    obj.taskImprint(undo, tmp);
                }
            });
        setModified(false);
        return obj;
    }

    @Override
    public guiPanel getEditorPanel() { return this; }
}
