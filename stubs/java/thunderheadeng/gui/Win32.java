// Stand-in for the outside library thunderheadeng.gui (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.gui;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;

/** Desktop shell helpers. */
public final class Win32 {
    private Win32() {
    }

    /** Opens the system file browser at the file's folder, with the file selected where the platform can. */
    public static void openExplorerToItem(File file) {
        try {
            String os = System.getProperty("os.name").toLowerCase();
            if (os.contains("win")) {
                new ProcessBuilder("explorer.exe", "/select,", file.getAbsolutePath()).start();
            }
            else if (os.contains("mac")) {
                new ProcessBuilder("open", "-R", file.getAbsolutePath()).start();
            }
            else {
                File dir = file.isDirectory() ? file : file.getAbsoluteFile().getParentFile();
                if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
                    Desktop.getDesktop().open(dir);
                }
                else {
                    new ProcessBuilder("xdg-open", dir.getAbsolutePath()).start();
                }
            }
        }
        catch (IOException | RuntimeException e) {
            System.err.println("Unable to show " + file + ": " + e);
        }
    }
}
