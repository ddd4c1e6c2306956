/*
 * Panel with a single row holding a tag editor. The constructor lays that row out through the
 * panel's own add(GridBagHelper), which other containers can also call to get the same row. load
 * fills the editor from a collection of taggable objects. taskSaveTags writes the tags onto the
 * devices within the caller's undo session, unless the editor reports mixed tags.
 */
package eltabex.gui.devices;

import java.util.Collection;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.domain.tags.ITaggable;
import eltabex.gui.IGridBagAdder;
import eltabex.gui.TagEditor;
import eltabex.gui.actions.Undo;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.gui.guiPanel;

/**
 * Panel for editing tags
 */
public class TagsPnl extends guiPanel implements IGridBagAdder {
    
    private static final long serialVersionUID = 1L;
    private final TagEditor d_editor = new TagEditor();
    
    public TagsPnl() {
        final GridBagHelper gb = new GridBagHelper(this);
        // Calls the IGridBagAdder overload below, not Container.add.
        add(gb);
        gb.finalizeRows();
    }
    
    @Override
    public void add(GridBagHelper gb) {
       gb.addRow(Intl.intl("Tags:"), d_editor.getEditor(), 0, 1.0);
    }
    
    public void load(Collection<ITaggable> tagObj) {
        d_editor.initTags(tagObj);
    }

    public void taskSaveTags(PyroMod domain, UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo,
            Collection<ITaggable> devices) {
        // A mixed tag state leaves the tags of every device unchanged.
        if (d_editor.isMixed()) {
            return;
        }
        d_editor.taskUpdateTags(domain, undo, devices);
    }
}
