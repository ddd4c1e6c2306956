/*
 * Modal dialog for managing sprinkler link models. It combines the base dialog's list, an editor
 * panel for the selected model, and four actions held in a fixed array. init must run before use:
 * it stores the manager, hands it to the rename action, passes manager, editor, actions and
 * initial selection to the base dialog, and then sets which actions are enabled. Creating a model
 * asks for a name, then adds and selects the model in one undo step run through the domain's task
 * manager.
 */
package eltabex.gui.devices;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.event.ListSelectionEvent;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.domain.devices.detectors.SprinklerLinkModel;
import eltabex.domain.devices.detectors.SprinklerLinkModelMgr;
import eltabex.domain.tasks.AddTask;
import eltabex.domain.tasks.SelectTask;
import eltabex.gui.ManagerDlg;
import eltabex.gui.RenameAction;
import eltabex.gui.actions.Undo;

import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.gui.guiAction;

/**
 * ManagerDialog for SprinkerLinks.
 */
public class SprinklerLinkModelManagerDlg extends ManagerDlg {
    /**
     * Action for new sprinkler links, as model + undo needs unique one for sprinkler links
     */
    private class NewAction extends guiAction {
        private static final long serialVersionUID = 9154714627772565686L;

        public NewAction() {
            super(Intl.intl("New") + "...");
        }

        @Override
        public void actionPerformed(ActionEvent evt) {
            // escape on disagreement
            if (!preSave()) {
                return;
            }
            
            // Reads the manager stored by init. This action is enabled only while that manager is
            // non-null.
            PyroMod domain = d_sprinklerMgr.getDomain();

            NewSprinklerLinkModelDlg dlg = new NewSprinklerLinkModelDlg(domain);
            // Only a dialog result of 1 creates a model; any other result leaves the list and the
            // domain untouched.
            if (dlg.doModal() == 1) {
                final SprinklerLinkModel newSprinklerLinkModel = new SprinklerLinkModel(dlg.getSprinklerLinkName());
                // Add and select share one undo session, so a single undo reverts both.
                // Try-with-resources closes the session even if a step throws.
                domain.getTaskManager().exec(() -> {
                    try (UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo = domain.undoStack()
                            .begin(Intl.intl("New Sprinkler Link Model"))) {
                        AddTask.add(undo, d_sprinklerMgr, newSprinklerLinkModel);
                        SelectTask.select(undo, domain, newSprinklerLinkModel);
                    }
                });
                // Refreshes the list from the manager first so the new model is present when it is
                // selected.
                getList().updateModelView(d_sprinklerMgr);
                getList().select(newSprinklerLinkModel);

                // Since we just created a new sprinkler link, it's not
                // "modified".
                d_editor.getEditorPanel().setModified(false);

                // Make sure the rename and delete actions are enabled.
                updateActions();
            }
        }
    }

    private static final long serialVersionUID = -9183950827654889044L;

    /**
     * Order matters: updateActions and init address entries by index (0 new, 2 rename, 3 delete).
     * The library action at index 1 is never toggled there.
     */
    private final Action[] d_actions = {
            new NewAction(),
            new LibraryAction( SprinklerLinkModel.class ),
            new RenameAction<SprinklerLinkModel>(this),
            new DeleteAction()
    };

    private final IEditor<SprinklerLinkModel> d_editor;

    /**
     * Null until init runs. While it is null, updateActions disables new, rename and delete.
     */
    private SprinklerLinkModelMgr d_sprinklerMgr;
    
    /**
     * Constructor
     */
    public SprinklerLinkModelManagerDlg(JFrame owner) {
        super(owner, Intl.intl("Sprinkler Link Models"), true);

        // editor for the selected sprinkler link model
        d_editor = new SprinklerLinkModelPanel( this );

        setPreviewTypes("PROP", "RAMP");
    }

    private void updateActions() {
        final int selIx = getList().getSelectedIx();

        d_actions[0].setEnabled(d_sprinklerMgr != null);
        // A selected index above -1 means a row is selected, which rename and delete both need.
        d_actions[2].setEnabled(d_sprinklerMgr != null && selIx > -1);
        d_actions[3].setEnabled(d_sprinklerMgr != null && selIx > -1);
    }

    @Override
    public void valueChanged(ListSelectionEvent evt) {
        super.valueChanged(evt);
        // Recomputes enablement after the base class has processed the new selection.
        updateActions();
    }

    public void init(SprinklerLinkModelMgr sprinklerMgr, SprinklerLinkModel sprinkler) {
        d_sprinklerMgr = sprinklerMgr;
        ((RenameAction) d_actions[2]).init(sprinklerMgr);
        super.init(d_sprinklerMgr, d_editor, d_actions, sprinkler);

        updateActions();
    }

}
