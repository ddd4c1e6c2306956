/*
 * A single shared menu action that appends free FDS record text to the current model. It is
 * enabled only while an application with a model exists, which updateEnabled rechecks.
 * actionPerformed shows a resizable OK/Cancel dialog with a monospaced text area. On OK with
 * non-blank text, it runs the insertion through the model's task manager inside one named undo
 * session, so the whole change is undone as one step.
 */
package eltabex.gui.actions;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import eltabex.EltaBex;
import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.domain.tasks.InsertAdditionalRecordsTask;

import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;

/**
 * "Insert Additional Records...": the user types or pastes FDS records, which are appended to the
 * model's additional records as one undoable step (text already present is not added twice).
 */
public class InsertAdditionalRecordsAction extends ComponentSensitiveAction
{
    private static final long serialVersionUID = 1L;

    /**
     * The only instance, because the constructor is private; menus and toolbars share this one
     * object.
     */
    public static final InsertAdditionalRecordsAction s_uiHook = new InsertAdditionalRecordsAction();

    private InsertAdditionalRecordsAction() {
        super(Intl.intl("Insert Additional Records") + "...");
        putValue(SHORT_DESCRIPTION, Intl.intl("Appends FDS records to the model's additional records."));
        // Starts disabled; updateEnabled turns it on once a model is present.
        setEnabled(false);
    }

    /**
     * Null when no application exists yet; otherwise whatever the application's mediator is.
     */
    private static PyroMod mod() {
        EltaBex app = EltaBex.getApp();
        return app == null ? null : app.getMediator();
    }

    @Override
    public void updateEnabled() {
        setEnabled(mod() != null);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        PyroMod mod = mod();
        if (mod == null)
            return;
        guiDialog dlg = new guiDialog(EltaBex.getApp().getActiveFrame(), Intl.intl("Insert Additional Records"), guiDialog.OK | guiDialog.CANCEL);
        dlg.setResizable(true);
        JTextArea text = new JTextArea(12, 60);
        // Keeps the default font size but switches to a monospaced face, so that records lined up
        // in columns stay lined up.
        text.setFont(new Font(Font.MONOSPACED, Font.PLAIN, text.getFont().getSize()));
        JScrollPane scroll = new JScrollPane(text);
        scroll.setPreferredSize(new Dimension(560, 240));
        dlg.getDialogPane().add(new guiLabel(Intl.intl("Records to append (written after the model's records):")), BorderLayout.NORTH);
        dlg.getDialogPane().add(scroll, BorderLayout.CENTER);
        if (dlg.doModal() != guiDialog.OK)
            return;
        String toAdd = text.getText();
        // Whitespace-only input does nothing, so no empty undo step is recorded.
        if (toAdd.isBlank())
            return;
        // The text is captured before the task runs. The try-with-resources closes the undo
        // session after the insert, even if the insert throws.
        mod.getTaskManager().exec(() -> {
            try (UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo = mod.undoStack().begin(Intl.intl("Insert Additional Records"))) {
                InsertAdditionalRecordsTask.insert(undo, mod, toAdd);
            }
        });
    }
}
