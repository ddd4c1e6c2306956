/*
 * Runs every enabled model check against the model behind a progress monitor and shows the
 * warnings in a results pane taken from a `WarningDlg`. `process` collects the enabled checks.
 * `startChecksTask` builds the report and pane, then runs `runModelChecks` under a read lock,
 * which appends each check's warnings and refreshes the pane after every check. The pane gains a
 * button that selects the warnings' cause objects and resets the view to them. An event observer
 * removes warnings whose cause objects leave the model, and it is detached when this dialog
 * closes.
 */
package eltabex.gui.auditing;

import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.function.BiConsumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.IPyroObject;
import eltabex.domain.auditing.ModelCheck;
import eltabex.domain.auditing.ModelCheckManager;
import eltabex.domain.auditing.ModelWarning;
import eltabex.domain.tasks.SelectTask;
import eltabex.mv.ModelView;

import thunderheadeng.gui.WarningDlg;
import thunderheadeng.gui.guiAction;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiProgressMonitor;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.TaskProgress;
import thunderheadeng.util.WarningReport;

public class RunModelCheckDlg extends guiDialog {
    private static final long serialVersionUID = 1L;
    private final PyroMod d_pyroMod;
    private final static Logger LOGGER = Logger.getLogger(RunModelCheckDlg.class.getName());

    public RunModelCheckDlg(Window owner, PyroMod pyroMod) {
        super(owner, Intl.intl("Model Check Results"), 16);
        this.d_pyroMod = pyroMod;
        // This preferred width later caps the width of the results pane.
        setPreferredSize(new Dimension(900, 500));
        setSize(new Dimension(500, 300));
    }

    public void process() {
        ModelCheckManager modelCheckManager = d_pyroMod.getModelCheckMgr();
        // Disabled checks are left out; the rest keep the manager's flattened order.
        List<ModelCheck> modelChecks = modelCheckManager
                .<ModelCheck>flatten(ModelCheck.class)
                .stream().filter(ModelCheck::isEnabled)
                .collect(Collectors.toList());
        startChecksTask(modelChecks);
    }


    private WarningDlg<ModelWarning> createWarningDlg(WarningReport<ModelWarning> report) {
        WarningDlg<ModelWarning> warningDlg = new WarningDlg<>(EltaBex.getApp().getActiveFrame(),
                Intl.intl("Model Check Results"), null, report, 16, WarningDlg.Severity.INFO);

        JButton resetToSelectedBtn = new JButton(Intl.intl("Show Selected Objects"));
        resetToSelectedBtn.setToolTipText(Intl.intl("Reset the view to the objects that may have caused the problems."));

        // Selects the objects and resets the model view to them, queued on the event thread
        BiConsumer<List<IPyroObject>, ActionEvent> selectObjs = (objs, e) ->
                SwingUtilities.invokeLater(() -> {
                    // Updates stay paused while the selection task and view reset run. `finally`
                    // resumes them even if either step throws.
                    d_pyroMod.pauseUpdates();
                    try {
                        d_pyroMod.getTaskManager().exec(() -> {
                            try (var undo = d_pyroMod.undoStack().begin(Intl.intl("Select Warnings"))) {
                                SelectTask.select(undo, d_pyroMod, objs);
                            }
                        });
                        ModelView mv = EltaBex.getApp().getModelView();
                        guiAction action = mv.getResetToSelectedAction();
                        action.actionPerformed(e);
                    } finally {
                        d_pyroMod.resumeUpdates();
                    }
                });
        resetToSelectedBtn.addActionListener(e -> {
            List<ModelWarning> warnings = warningDlg.getSelectedWarnings();
            if (warnings.isEmpty()) {
                JOptionPane.showMessageDialog(warningDlg, Intl.intl("Select at least one row first."), Intl.intl("Select a Row"), JOptionPane.WARNING_MESSAGE);
                return;
            }

            // Cause objects of all selected warnings are concatenated without removing duplicates.
            // Example: two rows naming the same wall give that wall twice.
            List<IPyroObject> objs = warnings.stream().flatMap(se -> se.causeObjs.stream()).collect(Collectors.toList());
            if (objs.isEmpty()) {
                JOptionPane.showMessageDialog(warningDlg, Intl.intl("There are no objects associated with the selected rows."), Intl.intl("No Objects"), JOptionPane.WARNING_MESSAGE);
                return;
            }
            selectObjs.accept(objs, e);
        });
        warningDlg.getActionPanel().add(resetToSelectedBtn, 0);

        // When objects are removed from the model, every row whose cause objects include any
        // removed object is dropped from the results.
        IEventObserver cancelObserver = events -> {
            IEventRecord<IPyroObject> oevts = events.getEvents(IPyroObject.class);
            if (oevts.hasRemovedObjs()) {
                Set<IPyroObject> removed = oevts.getRemovedObjs();
                warningDlg.removeIf(err -> err.causeObjs.stream().anyMatch(removed::contains));
            }
        };
        d_pyroMod.getEvents().addObserver(cancelObserver);
        resetToSelectedBtn.setVisible(true);
        // The observer is removed when this dialog closes, not when the `WarningDlg` does.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                d_pyroMod.getEvents().removeObserver(cancelObserver);
            }
        });

        // This dialog's own pane is swapped for the warning pane. The width is the smaller of the
        // two preferred widths; for example, a pane wanting 1200 gets 900.
        getContentPane().remove(getDialogPane());
        int width = Integer.min(warningDlg.getDialogPane().getPreferredSize().width, this.getPreferredSize().width);

        setSize(width, warningDlg.getDialogPane().getPreferredSize().height);
        this.setLocationRelativeTo(this.getParent());
        warningDlg.getTable().setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
        getContentPane().add(warningDlg.getDialogPane());
        return warningDlg;
    }

    private WarningReport<ModelWarning> createWarningReport() {
        return new WarningReport<>(ModelWarning.class,
                new int[]{1, 0, 2, 3, },
                new String[]{Intl.intl("Name"),
                        Intl.intl("Result"),
                        Intl.intl("Description"),
                        Intl.intl("Objects")
                }, 0);
    }

    private void startChecksTask(List<ModelCheck> modelChecks) {
        WarningReport<ModelWarning> warningReport = createWarningReport();
        WarningDlg<ModelWarning> warningDlg = createWarningDlg(warningReport);
        TaskProgress taskProgress = new TaskProgress();
        // The maximum equals the number of checks. Progress is set to i while check i runs and to
        // the full count at the end.
        taskProgress.setMax(modelChecks.size());
        guiProgressMonitor progMon = new guiProgressMonitor(this.getOwner(), Intl.intl("Running Model Checks..."), true, taskProgress);
        guiProgressMonitor.PMRunnable checksTask = () -> {
            // The read lock is held for the whole run, and try-with-resources releases it on
            // cancellation too.
            try (PyroMod.Lock lock = d_pyroMod.beginRead()) {
                runModelChecks(warningReport, modelChecks, taskProgress, warningDlg);
            } catch (CancellationException e) {
                LOGGER.log(Level.INFO, "Model Checks task cancelled.");
            }
        };
        try {
            progMon.exec(checksTask);
        } catch (ExecutionException e) {
            LOGGER.log(Level.WARNING, "Model Checks task failed.", e);
            JOptionPane.showMessageDialog(this.getOwner(), Intl.intl("The model checks did not complete. The results shown may be incomplete."), Intl.intl("Model Check Error"), JOptionPane.ERROR_MESSAGE);
        }
    }

    private void runModelChecks(WarningReport<ModelWarning> warningReport, List<ModelCheck> modelChecks, TaskProgress taskProgress, WarningDlg<?> warningDlg) throws CancellationException {
        for (int i = 0; i < modelChecks.size(); i++) {
            // Cancellation is checked before each check starts, so a check in progress runs to its
            // end.
            taskProgress.check();
            ModelCheck modelCheck = modelChecks.get(i);
            taskProgress.setProgress(i);
            // Names longer than 35 characters are cut to their first 31 characters plus a space
            // and an ellipsis. Example: a 40-character name becomes a 33-character message.
            String msg = modelCheck.getName().length() > 35 ? String.format("%s \u2026", modelCheck.getName().substring(0, 31)) : modelCheck.getName();
            taskProgress.setMessage(msg);
            Collection<ModelWarning> warnings = modelCheck.getModelWarnings(d_pyroMod);
            for (ModelWarning warning : warnings) {
                warningReport.addWarning(warning);
            }
            // Refreshing after each check lets rows appear while later checks are still running.
            warningDlg.refresh();
        }
        taskProgress.setProgress(modelChecks.size());
        taskProgress.setMessage("");

        // The prepared report is logged at INFO level once all checks have run.
        LOGGER.log(Level.INFO, warningReport.prepareReport());
        LOGGER.log(Level.INFO, "Model Checks task finished.");
    }
}
