/*
 * Manager dialog for editing model checks, with New, Library, Rename and Delete actions. `init`
 * must supply the check manager; until then New, Rename and Delete stay disabled. New asks for a
 * name and check type, then adds and selects the check in one undoable task. Library opens the
 * library dialog, then refreshes the list and moves the selection.
 */
package eltabex.gui.auditing;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.ArrayList;

import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.event.ListSelectionEvent;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.auditing.ModelCheck;
import eltabex.domain.auditing.ModelCheckManager;
import eltabex.domain.auditing.RecordCheckDesc;
import eltabex.domain.auditing.ResultsEmptyCondition;
import eltabex.domain.auditing.SurfaceCheckDesc;
import eltabex.domain.tasks.AddTask;
import eltabex.domain.tasks.SelectTask;
import eltabex.gui.ManagerDlg;
import eltabex.gui.RenameAction;

import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.guiAction;

public class ModelCheckManagerDlg extends ManagerDlg {

    private static final long serialVersionUID = -3129562941548645763L;

    /**
     * Fixed slots: 0 New, 1 Library, 2 Rename, 3 Delete. `updateActions` and `init` address the
     * actions by these indexes.
     */
    private final Action[] d_actions;

    private final IEditor d_editor;

    private ModelCheckManager d_modelCheckMgr;

    private JFrame d_owner;

    public ModelCheckManagerDlg(JFrame owner) {
        super(owner, Intl.intl("Edit Rules"), false);
        d_owner = owner;
        d_actions = new Action[4];
        d_actions[0] = new NewAction();
        d_actions[1] = new ModelCheckLibraryAction(ModelCheck.class);
        d_actions[2] = new RenameAction<>(this);
        d_actions[3] = new DeleteAction();
        d_editor = new ModelCheckEditor();
        setPreferredSize(new Dimension(800, 700));
    }

    private void updateActions() {
        int selIx = getList().getSelectedIx();

        // The Library action in slot 1 is never toggled here. Rename and Delete also need a
        // selected row, shown by an index above -1.
        d_actions[0].setEnabled((d_modelCheckMgr != null));
        d_actions[2].setEnabled((d_modelCheckMgr != null && selIx > -1));
        d_actions[3].setEnabled((d_modelCheckMgr != null && selIx > -1));
    }

    @Override
    public void valueChanged(ListSelectionEvent evt) {
        super.valueChanged(evt);
        updateActions();
    }

    public void init(ModelCheckManager modelCheckMgr, ModelCheck modelCheck) {
        d_modelCheckMgr = modelCheckMgr;
        ((RenameAction) d_actions[2]).init(modelCheckMgr);
        super.init(d_modelCheckMgr, d_editor, d_actions, modelCheck);
        updateActions();
    }

    private class NewAction extends guiAction
    {
        private static final long serialVersionUID = -4464281587526765803L;

        public NewAction() {
            super(Intl.intl("New") + "...");
        }

        public void actionPerformed(ActionEvent evt) {
            // If `preSave` returns false, the action stops before any dialog opens.
            if (!preSave()) {
                return;
            }

            final NewModelCheckDlg dlg = new NewModelCheckDlg(ModelCheckManagerDlg.this, d_modelCheckMgr);
            PyroMod domain = d_modelCheckMgr.getDomain();

            // A `doModal` result of 1 is the only case that creates a check.
            if (dlg.doModal() == 1) {
                String checkType = dlg.getCheckType();
                ModelCheck newCheck = null;

                // A surface check and a record check both start with an empty description and a
                // `ResultsEmptyCondition`. The record check also starts with an empty list.
                if (checkType.equals(ModelCheckEditor.SURFACE_CHECK)) {
                    newCheck = new ModelCheck(dlg.getName(), "", new ResultsEmptyCondition(), new SurfaceCheckDesc());
                } else if (checkType.equals(ModelCheckEditor.RECORD_CHECK)) {
                    newCheck = new ModelCheck(dlg.getName(), "", new ResultsEmptyCondition(), new RecordCheckDesc(new ArrayList<>()));
                }

                // A check type matching neither constant creates nothing.
                if (newCheck == null) {
                    return;
                }

                ModelCheck finalNewCheck = newCheck;
                domain.getTaskManager().exec(() -> {
                    try (var undo = domain.undoStack().begin(Intl.intl("New Model Check"))) {
                        AddTask.add(undo, d_modelCheckMgr, finalNewCheck);
                        SelectTask.select(undo, domain, finalNewCheck);
                    }
                });

                // After the task, the list is rebuilt from the manager and the new check selected.
                // The editor's modified flag is then cleared.
                getList().updateModelView(d_modelCheckMgr);
                getList().select(newCheck);

                d_editor.getEditorPanel().setModified(false);
                updateActions();
            }
        }
    }

    protected class ModelCheckLibraryAction extends LibraryAction {

        public ModelCheckLibraryAction(Class type) {
            super(type);
        }

        public void actionPerformed(ActionEvent e) {
            if (!preSave()) {
                return;
            }

            int ix = getList().getSelectedIx();

            EltaBex eltaBex = EltaBex.getApp();
            assert eltaBex != null;

            ModelCheckLibraryDlg dlg = new ModelCheckLibraryDlg(d_owner, eltaBex);
            dlg.doModal();

            getList().updateModelView(d_modelCheckMgr);

            // Selection moves one row up. Example: `ix` 3 selects row 2. With `ix` 0 and checks
            // left, `newIx` is 0, equal to `ix`, so `initItem` reloads that row into the editor.
            // With `ix` 0 and no checks left, `newIx` is -1. When nothing was selected (`ix` -1),
            // no selection is made.
            int newIx;
            if (ix - 1 < 0 && !d_modelCheckMgr.flatten().isEmpty()) {
                newIx = 0;
            } else {
                newIx = ix - 1;
            }

            if (ix >= 0) {
                getList().select(newIx);
                if (newIx == ix) {
                    initItem(getList().getItem(newIx));
                }
            }
        }
    }
}
