package eltabex;

import java.awt.BorderLayout;

import javax.swing.JFrame;
import javax.swing.JProgressBar;
import javax.swing.Timer;

import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.license3.LicenseManager;

/**
 * Shown while the licence server has this user queued for a seat: it waits, checking once a second,
 * and closes by itself when the queue wait ends. Cancel closes it early; the caller then checks
 * {@link LicenseManager#isAuthorized()} as usual, so cancelling grants nothing.
 */
public class FloatingWaitDlg extends guiDialog
{
    private static final long serialVersionUID = 1L;

    private final Timer d_timer;

    public FloatingWaitDlg(JFrame owner, LicenseManager lm) {
        super(owner, Intl.intl("Waiting for a License"), CANCEL);
        guiLabel msg = new guiLabel(Intl.intl("All licenses are in use. You are in the queue and will be let in when a license is free."));
        JProgressBar bar = new JProgressBar();
        bar.setIndeterminate(true);
        getDialogPane().setLayout(new BorderLayout(0, 8));
        getDialogPane().add(msg, BorderLayout.CENTER);
        getDialogPane().add(bar, BorderLayout.SOUTH);
        // javax.swing.Timer fires on the event thread, so the listener may close the dialog
        // directly.
        d_timer = new Timer(1000, e -> {
            if (!lm.inQueue())
                close(OK);
        });
    }

    @Override
    public int doModal() {
        // Started here and stopped in finally, so polling of the licence manager ends however the
        // dialog closes.
        d_timer.start();
        try {
            return super.doModal();
        }
        finally {
            d_timer.stop();
        }
    }
}
