// Stand-in for the outside library thunderheadeng.util (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.util;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.Window;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Update checks. This stand-in has no network access: a version source never learns of a newer
 * release, so every check reports that no update is available.
 */
public final class VersionUtil {
    private VersionUtil() { }

    /** Where the latest released version is learned from. */
    public interface IVersionSource {
        /** @return the latest released version, or empty if it is not known. */
        Optional<String> getLatestVersion();
    }

    /** A source that would read the latest version from the product's web address; offline here. */
    public static class URLVersionSource implements IVersionSource {
        private final String d_product;

        public URLVersionSource(String product) { d_product = product; }

        public String getProduct() { return d_product; }

        /** Nothing is fetched, so the latest version is unknown. */
        @Override public Optional<String> getLatestVersion() { return Optional.empty(); }
    }

    /** @return the product's version source (already complete: no request is made). */
    public static CompletableFuture<URLVersionSource> getDefaultSrc(String product) {
        return CompletableFuture.completedFuture(new URLVersionSource(product));
    }

    /**
     * @return a supplier of the newest version the licence covers for updates; this stand-in reads
     * nothing from the licence, so it supplies empty.
     */
    public static Supplier<Optional<String>> getVersionSupplier(Object licenseMgr) {
        return Optional::empty;
    }

    /** @return true if {@code latest} is a newer dotted version than {@code current}. */
    public static boolean isNewer(String latest, String current) {
        if (latest == null || current == null)
            return false;
        String[] a = latest.split("\\."), b = current.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            long x = i < a.length ? parse(a[i]) : 0, y = i < b.length ? parse(b[i]) : 0;
            if (x != y)
                return x > y;
        }
        return false;
    }

    private static long parse(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * At start-up, if the user wants checks, asks the source for the latest version and shows the
     * dialog only when it is newer than a skipped version. Offline, nothing is found and nothing shown.
     */
    public static void checkForUpdatesOnStartup(String product, TeciProps prefs, TypedProp<Boolean> checkLatest,
            TypedProp<Boolean> skip, TypedProp<String> skipVersion, Supplier<Optional<String>> licensedVersion,
            Function<IVersionSource, ? extends CheckForUpdatesDlg> dlgFactory, Consumer<Boolean> setCheckOnStart) {
        if (!Boolean.TRUE.equals(prefs.get(checkLatest)))
            return;
        getDefaultSrc(product).thenAccept(src -> {
            Optional<String> latest = src.getLatestVersion();
            if (latest.isEmpty())
                return;
            if (Boolean.TRUE.equals(prefs.get(skip)) && latest.get().equals(prefs.get(skipVersion)))
                return;
            javax.swing.SwingUtilities.invokeLater(() -> {
                CheckForUpdatesDlg dlg = dlgFactory.apply(src);
                if (dlg.doModal() == 1)
                    setCheckOnStart.accept(dlg.isCheckOnStart());
            });
        });
    }

    /** Tells whether an update is available, with the option to check at start-up or skip a version. */
    public static class CheckForUpdatesDlg extends JDialog {
        private static final long serialVersionUID = 1L;

        private final JCheckBox d_checkOnStart;
        private final JLabel d_status = new JLabel("Checking for updates...");
        private final JButton d_skip = new JButton("Skip This Version");
        private String d_latest;
        private int d_result;

        /**
         * @param icon            an Icon or Image shown beside the message (may be null)
         * @param currentVersion  the running version
         * @param onSkip          receives the version the user chose to skip
         */
        public CheckForUpdatesDlg(Window owner, CompletableFuture<? extends IVersionSource> source,
                                  boolean isCheckOnStart, Object icon, Supplier<Optional<String>> licensedVersion,
                                  String currentVersion, Consumer<String> onSkip) {
            super(owner, "Check for Updates", ModalityType.APPLICATION_MODAL);
            d_checkOnStart = new JCheckBox("Check for updates on start-up", isCheckOnStart);

            JPanel body = new JPanel(new BorderLayout(12, 12));
            body.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
            Icon ic = icon instanceof Icon i ? i : icon instanceof Image img ? new ImageIcon(img) : null;
            if (ic != null)
                body.add(new JLabel(ic), BorderLayout.WEST);
            JPanel text = new JPanel(new BorderLayout(4, 4));
            text.add(new JLabel("Installed version: " + currentVersion), BorderLayout.NORTH);
            text.add(d_status, BorderLayout.CENTER);
            text.add(d_checkOnStart, BorderLayout.SOUTH);
            body.add(text, BorderLayout.CENTER);

            JButton ok = new JButton("OK");
            ok.addActionListener(e -> close(1));
            d_skip.setEnabled(false);
            d_skip.addActionListener(e -> {
                if (d_latest != null)
                    onSkip.accept(d_latest);
                close(1);
            });
            JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
            buttons.add(d_skip);
            buttons.add(ok);

            getContentPane().add(body, BorderLayout.CENTER);
            getContentPane().add(buttons, BorderLayout.SOUTH);
            getRootPane().setDefaultButton(ok);
            pack();
            setLocationRelativeTo(owner);

            source.thenAccept(src -> javax.swing.SwingUtilities.invokeLater(() -> {
                Optional<String> latest = src.getLatestVersion();
                if (latest.isPresent() && isNewer(latest.get(), currentVersion)) {
                    d_latest = latest.get();
                    d_status.setText("Version " + d_latest + " is available.");
                    d_skip.setEnabled(true);
                } else if (latest.isPresent()) {
                    d_status.setText("You have the latest version.");
                } else {
                    d_status.setText("No update information is available (no network access).");
                }
                pack();
            }));
        }

        private void close(int result) {
            d_result = result;
            setVisible(false);
            dispose();
        }

        /** Shows the dialog and waits; @return 1 if closed with OK or Skip, 0 otherwise. */
        public int doModal() {
            d_result = 0;
            setVisible(true);
            return d_result;
        }

        public boolean isCheckOnStart() { return d_checkOnStart.isSelected(); }
    }
}
