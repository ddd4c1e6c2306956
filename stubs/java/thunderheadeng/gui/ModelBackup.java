// Stand-in for the outside library thunderheadeng.gui (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.gui;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.swing.Timer;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;

/**
 * Autosave and backup copies of the open model. While the model is modified, the handler writes
 * it to an autosave file every autosave period; on open, the file is copied to a backup file.
 * Both live under the application data directory, which is "reserved": a file there is never
 * taken as the model's own file name.
 */
public class ModelBackup {
    public static final UnitDouble DEF_AUTOSAVE_PERIOD = new UnitDouble(10.0, NonSI.MINUTE);

    /** Writes the current model to a file. */
    public interface Handler {
        void save(File target) throws IOException;
    }

    private final String d_appName;
    private final String d_ext;
    private final Handler d_handler;
    private final Timer d_timer;
    private String d_filename;
    private boolean d_autosaveEnabled;
    private boolean d_backupEnabled = true;
    private boolean d_dirty;

    public ModelBackup(String appName, String ext, Handler handler) {
        d_appName = appName;
        d_ext = ext;
        d_handler = handler;
        d_timer = new Timer((int) (DEF_AUTOSAVE_PERIOD.getValue(SI.SECOND) * 1000), e -> autosave());
        d_timer.setRepeats(true);
    }

    public void setFilename(String filename) {
        d_filename = filename;
    }

    public void setAutosaveEnabled(boolean enabled) {
        d_autosaveEnabled = enabled;
        updateTimer();
    }

    public void setAutosavePeriod(UnitDouble period) {
        int ms = (int) Math.max(1000, Math.min(Integer.MAX_VALUE, period.getValue(SI.SECOND) * 1000));
        d_timer.setDelay(ms);
        d_timer.setInitialDelay(ms);
        if (d_timer.isRunning()) {
            d_timer.restart();
        }
    }

    public void setBackupEnabled(boolean enabled) {
        d_backupEnabled = enabled;
    }

    /** Marks the model changed since it was last saved; false also drops the stale autosave file. */
    public void setModified(boolean modified) {
        d_dirty = modified;
        if (!modified) {
            File f = getAutosaveFile(d_filename);
            if (f.isFile()) {
                f.delete();
            }
        }
        updateTimer();
    }

    /**
     * Copies the just opened file to its backup file, if backups are enabled.
     *
     * @return false if the copy failed
     */
    public boolean createBackupFile(String filename) {
        if (!d_backupEnabled || filename == null || isReservedPath(filename)) {
            return true;
        }
        File src = new File(filename);
        if (!src.isFile()) {
            return false;
        }
        File dst = getBackupPath(filename);
        try {
            dst.getParentFile().mkdirs();
            Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        }
        catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /** @return the newer existing autosave or backup copy of that file, or null */
    public File getBackupFile(String filename) {
        File auto = getAutosaveFile(filename);
        File bak = getBackupPath(filename);
        File best = null;
        for (File f : new File[] {auto, bak}) {
            if (f.isFile() && (best == null || f.lastModified() > best.lastModified())) {
                best = f;
            }
        }
        return best;
    }

    /** @return true if the path is one of the backup or autosave files */
    public boolean isReservedPath(String path) {
        if (path == null) {
            return false;
        }
        File f = new File(path).getAbsoluteFile();
        for (File p = f.getParentFile(); p != null; p = p.getParentFile()) {
            if (p.equals(getDir("backup")) || p.equals(getDir("autosave"))) {
                return true;
            }
        }
        return false;
    }

    private void updateTimer() {
        boolean run = d_autosaveEnabled && d_dirty;
        if (run && !d_timer.isRunning()) {
            d_timer.start();
        }
        else if (!run && d_timer.isRunning()) {
            d_timer.stop();
        }
    }

    private void autosave() {
        if (!d_autosaveEnabled || !d_dirty) {
            return;
        }
        File target = getAutosaveFile(d_filename);
        File tmp = new File(target.getParentFile(), target.getName() + ".tmp");
        try {
            target.getParentFile().mkdirs();
            d_handler.save(tmp);
            Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        catch (IOException | RuntimeException e) {
            System.err.println("Autosave failed: " + e);
            tmp.delete();
        }
    }

    private File getDir(String kind) {
        Application app = Application.getApp();
        File base = app != null ? new File(app.getAppDataDir())
                : new File(System.getProperty("java.io.tmpdir"), d_appName);
        return new File(base, kind).getAbsoluteFile();
    }

    private String baseName(String filename) {
        if (filename == null) {
            return "untitled";
        }
        String name = new File(filename).getName();
        int dot = name.lastIndexOf('.');
        String stem = dot > 0 ? name.substring(0, dot) : name;
        // keep copies of same-named files from different folders apart
        String hash = Integer.toHexString(new File(filename).getAbsolutePath().hashCode());
        return stem + "-" + hash;
    }

    private File getAutosaveFile(String filename) {
        return new File(getDir("autosave"), baseName(filename) + ".autosave." + d_ext);
    }

    private File getBackupPath(String filename) {
        return new File(getDir("backup"), baseName(filename) + ".backup." + d_ext);
    }
}
