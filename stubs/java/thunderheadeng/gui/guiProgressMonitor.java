// Stand-in for the outside library thunderheadeng.gui (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Window;
import java.util.concurrent.ExecutionException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.WindowConstants;

import thunderheadeng.Intl;
import thunderheadeng.util.TaskProgress;

/**
 * A modal progress dialog that follows a TaskProgress: its bar shows progress/max, its label the
 * progress message, and its Cancel button cancels the progress.
 */
public class guiProgressMonitor {

    /** Work run by exec on a worker thread. */
    @FunctionalInterface
    public interface PMRunnable {
        void run() throws Exception;
    }

    private final Window d_owner;
    private final String d_title;
    private final boolean d_cancellable;
    private final TaskProgress d_progress;
    private final int d_showDelayMs;

    public guiProgressMonitor(Component owner, String title, boolean cancellable, TaskProgress progress) {
        this(owner, title, cancellable, progress, 300);
    }

    /** @param showDelayMs how long the work may run before the dialog appears */
    public guiProgressMonitor(Component owner, String title, boolean cancellable, TaskProgress progress, int showDelayMs) {
        d_owner = owner == null ? null : owner instanceof Window w ? w : SwingUtilities.getWindowAncestor(owner);
        d_title = title;
        d_cancellable = cancellable;
        d_progress = progress;
        d_showDelayMs = showDelayMs;
    }

    public TaskProgress getProgress() {
        return d_progress;
    }

    /**
     * Runs the work on a worker thread and shows the dialog until it ends.
     *
     * @throws ExecutionException if the work threw
     */
    public void exec(PMRunnable work) throws ExecutionException {
        Throwable[] failure = {null};
        java.util.concurrent.atomic.AtomicBoolean finished = new java.util.concurrent.atomic.AtomicBoolean();
        JDialog dlg = build();
        Thread t = new Thread(() -> {
            try {
                work.run();
            }
            catch (Throwable e) {
                failure[0] = e;
            }
            finally {
                finished.set(true);
                SwingUtilities.invokeLater(dlg::dispose);
            }
        }, "guiProgressMonitor");
        t.start();
        if (SwingUtilities.isEventDispatchThread()) {
            showAfterDelay(dlg, finished::get);
        }
        else {
            try {
                t.join();
            }
            catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        if (failure[0] != null) {
            throw new ExecutionException(failure[0]);
        }
    }

    /** Shows the dialog until the progress is cancelled (by the Cancel button or by the work). */
    public void begin() {
        JDialog dlg = build();
        Runnable closeIfCancelled = () -> {
            if (d_progress.isCancelled()) {
                SwingUtilities.invokeLater(dlg::dispose);
            }
        };
        d_progress.addListener(closeIfCancelled);
        try {
            if (!d_progress.isCancelled()) {
                showAfterDelay(dlg, d_progress::isCancelled);
            }
        }
        finally {
            d_progress.removeListener(closeIfCancelled);
        }
    }

    private void showAfterDelay(JDialog dlg, java.util.function.BooleanSupplier over) {
        long until = System.currentTimeMillis() + d_showDelayMs;
        // a short wait keeps quick jobs from flashing a dialog
        while (System.currentTimeMillis() < until && !over.getAsBoolean() && dlg.isDisplayable()) {
            try {
                Thread.sleep(10);
            }
            catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        if (!over.getAsBoolean()) {
            dlg.setVisible(true); // modal: returns once disposed
        }
        dlg.dispose();
    }

    private JDialog build() {
        JDialog dlg = new JDialog(d_owner, d_title, Dialog.ModalityType.APPLICATION_MODAL);
        dlg.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        JProgressBar bar = new JProgressBar();
        JLabel msg = new JLabel(" ");
        JPanel p = new JPanel(new BorderLayout(6, 6));
        p.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        p.add(msg, BorderLayout.NORTH);
        p.add(bar, BorderLayout.CENTER);
        if (d_cancellable) {
            JButton cancel = new JButton(Intl.intl("Cancel"));
            cancel.addActionListener(e -> {
                d_progress.cancel();
                cancel.setEnabled(false);
            });
            JPanel btns = new JPanel(new FlowLayout(FlowLayout.RIGHT));
            btns.add(cancel);
            p.add(btns, BorderLayout.SOUTH);
        }
        dlg.setContentPane(p);
        Timer refresh = new Timer(100, e -> {
            int max = d_progress.getMax();
            bar.setIndeterminate(max <= 0);
            if (max > 0) {
                bar.setMaximum(max);
                bar.setValue(Math.min(max, d_progress.getProgress()));
            }
            String m = d_progress.getMessage();
            msg.setText(m == null || m.isEmpty() ? " " : m);
        });
        refresh.start();
        dlg.addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosed(java.awt.event.WindowEvent e) {
                refresh.stop();
            }
        });
        dlg.setSize(360, d_cancellable ? 140 : 100);
        dlg.setLocationRelativeTo(d_owner);
        return dlg;
    }
}
