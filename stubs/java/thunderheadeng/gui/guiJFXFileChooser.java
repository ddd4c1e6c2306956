// Stand-in for the outside library thunderheadeng.gui (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.gui;

import java.awt.Component;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javafx.stage.FileChooser.ExtensionFilter;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

/**
 * A file chooser driven by JavaFX-style extension filters ("*.png"). It is shown as a Swing
 * dialog, so no JavaFX toolkit is needed.
 */
public class guiJFXFileChooser {
    private final String d_suggestedName;
    private final String d_dir;
    private final String d_title;
    private final boolean d_combinedFilter;
    private final boolean d_allFilesFilter;
    private final boolean d_keepTypedExtension;
    private final List<ExtensionFilter> d_filters;
    private Component d_parent;

    /**
     * @param suggestedName      file name proposed in the dialog, or null
     * @param dir                starting folder (a file path starts in its folder), or null
     * @param title              dialog title, or null for the default
     * @param combinedFilter     add a first filter accepting every listed extension
     * @param allFilesFilter     add an "All Files" filter
     * @param keepTypedExtension on save, keep a typed extension that matches no filter instead of
     *                           appending the selected filter's extension
     */
    public guiJFXFileChooser(String suggestedName, String dir, String title, boolean combinedFilter,
            boolean allFilesFilter, boolean keepTypedExtension, ExtensionFilter... filters) {
        d_suggestedName = suggestedName;
        d_dir = dir;
        d_title = title;
        d_combinedFilter = combinedFilter;
        d_allFilesFilter = allFilesFilter;
        d_keepTypedExtension = keepTypedExtension;
        d_filters = filters == null ? List.of() : Arrays.asList(filters);
    }

    public void setParent(Component parent) {
        d_parent = parent;
    }

    /** @return the chosen existing file, or null if cancelled */
    public File showOpenDialog() {
        JFileChooser fc = create(false);
        if (fc.showOpenDialog(parent()) != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        return fc.getSelectedFile();
    }

    /** @return the chosen files, or null if cancelled */
    public List<File> showOpenMultipleDialog() {
        JFileChooser fc = create(false);
        fc.setMultiSelectionEnabled(true);
        if (fc.showOpenDialog(parent()) != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        return new ArrayList<>(Arrays.asList(fc.getSelectedFiles()));
    }

    /** @return the file to write (the user confirmed replacing an existing one), or null if cancelled */
    public File showSaveDialog() {
        JFileChooser fc = create(true);
        while (true) {
            if (fc.showSaveDialog(parent()) != JFileChooser.APPROVE_OPTION) {
                return null;
            }
            File f = withExtension(fc.getSelectedFile(), fc.getFileFilter());
            if (!f.exists()) {
                return f;
            }
            int opt = JOptionPane.showConfirmDialog(parent(),
                    String.format(thunderheadeng.Intl.intl("%s already exists.\nDo you want to replace it?"), f.getName()),
                    thunderheadeng.Intl.intl("Confirm Save As"), JOptionPane.YES_NO_CANCEL_OPTION);
            if (opt == JOptionPane.YES_OPTION) {
                return f;
            }
            if (opt != JOptionPane.NO_OPTION) {
                return null;
            }
        }
    }

    private Component parent() {
        if (d_parent != null) {
            return d_parent;
        }
        Application app = Application.getApp();
        return app != null ? app.getActiveFrame() : null;
    }

    private JFileChooser create(boolean save) {
        File start = d_dir == null ? null : new File(d_dir);
        if (start != null && !start.isDirectory()) {
            start = start.getParentFile();
        }
        JFileChooser fc = new JFileChooser(start != null && start.isDirectory() ? start : null);
        if (d_title != null) {
            fc.setDialogTitle(d_title);
        }
        fc.setAcceptAllFileFilterUsed(false);
        List<FileFilter> swing = new ArrayList<>();
        if (d_combinedFilter && d_filters.size() > 1) {
            List<String> all = new ArrayList<>();
            d_filters.forEach(f -> all.addAll(f.getExtensions()));
            swing.add(new ExtFilter(thunderheadeng.Intl.intl("All Supported Files"), all));
        }
        for (ExtensionFilter f : d_filters) {
            swing.add(new ExtFilter(f.getDescription(), f.getExtensions()));
        }
        swing.forEach(fc::addChoosableFileFilter);
        if (d_allFilesFilter || swing.isEmpty()) {
            fc.addChoosableFileFilter(fc.getAcceptAllFileFilter());
        }
        if (!swing.isEmpty()) {
            fc.setFileFilter(swing.get(0));
        }
        if (d_suggestedName != null) {
            fc.setSelectedFile(new File(fc.getCurrentDirectory(), new File(d_suggestedName).getName()));
        }
        return fc;
    }

    private File withExtension(File f, FileFilter selected) {
        if (!(selected instanceof ExtFilter ef) || ef.accept(f)) {
            return f;
        }
        String name = f.getName();
        if (d_keepTypedExtension && name.lastIndexOf('.') > 0) {
            return f;
        }
        String ext = ef.firstExtension();
        return ext == null ? f : new File(f.getParentFile(), name + "." + ext);
    }

    /** A Swing filter for "*.ext" patterns. */
    private static final class ExtFilter extends FileFilter {
        private final String d_desc;
        private final List<String> d_exts = new ArrayList<>();
        private final boolean d_any;

        ExtFilter(String desc, List<String> patterns) {
            d_desc = desc;
            boolean any = false;
            for (String p : patterns) {
                String e = p.startsWith("*.") ? p.substring(2) : p.startsWith(".") ? p.substring(1) : p;
                if (e.equals("*")) {
                    any = true;
                }
                else {
                    d_exts.add(e.toLowerCase(Locale.ROOT));
                }
            }
            d_any = any;
        }

        String firstExtension() {
            return d_exts.isEmpty() ? null : d_exts.get(0);
        }

        @Override
        public boolean accept(File f) {
            if (f.isDirectory() || d_any) {
                return true;
            }
            String n = f.getName().toLowerCase(Locale.ROOT);
            return d_exts.stream().anyMatch(e -> n.endsWith("." + e));
        }

        @Override
        public String getDescription() {
            return d_desc;
        }
    }
}
