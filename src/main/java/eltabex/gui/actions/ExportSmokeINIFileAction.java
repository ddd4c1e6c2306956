/*
 * Writes a Smokeview INI settings file for the current model from a menu action. actionPerformed
 * asks for a save location in a chooser filtered to .ini files, makes sure the name ends in .ini,
 * and passes the model and file to write. Any IOException from write is shown in an error dialog.
 * write gathers the model's members and merges the bounds of every grid found among them into one
 * box. It hands the box, the members and two results preferences to INIWriter.
 */
package eltabex.gui.actions;

import java.awt.event.ActionEvent;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

import eltabex.EltaBex;
import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.PyroPrefs;
import eltabex.domain.Grid;
import eltabex.domain.Hierarchy;
import eltabex.domain.IPyroObject;
import eltabex.io.fds.INIWriter;

import thunderheadeng.geometry.AABox;
import thunderheadeng.gui.guiAction;

/** File > Export > Smokeview INI: writes the Smokeview settings file (viewpoints and display) for the model. */
public class ExportSmokeINIFileAction extends guiAction
{
    private static final long serialVersionUID = 1L;

    public ExportSmokeINIFileAction() {
        super(Intl.intl("Smokeview INI File") + "...");
        putValue(SHORT_DESCRIPTION, Intl.intl("Export Smokeview INI File"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        EltaBex app = EltaBex.getApp();
        JFileChooser fc = new JFileChooser();
        fc.setFileFilter(new FileNameExtensionFilter(Intl.intl("Smokeview INI Files (*.ini)"), "ini"));
        // Pre-fills the chooser with the file the application suggests for the "ini" extension.
        fc.setSelectedFile(app.suggestFile("ini"));
        if (fc.showSaveDialog(app.getMainFrame()) != JFileChooser.APPROVE_OPTION)
            return;
        File f = fc.getSelectedFile();
        // The check ignores case, so "view.INI" is kept as it is, while "view" becomes "view.ini"
        // in the same folder.
        if (!f.getName().toLowerCase().endsWith(".ini"))
            f = new File(f.getParentFile(), f.getName() + ".ini");
        try {
            write(app.getMediator(), f);
        }
        catch (IOException ex) {
            JOptionPane.showMessageDialog(app.getMainFrame(), ex.getLocalizedMessage(), Intl.intl("Export Smokeview INI"), JOptionPane.ERROR_MESSAGE);
        }
    }

    private static void write(PyroMod mod, File f) throws IOException {
        // Works on a list of its own holding the model's members, not on the collection the model
        // returns.
        Collection<IPyroObject> objs = new ArrayList<>(mod.getMembers());
        AABox gridBounds = new AABox();
        for (Grid g : Hierarchy.flatten(objs, Grid.class))
            gridBounds.add(g.getBounds());
        // try-with-resources flushes and closes the stream even when writing fails; the exception
        // then reaches actionPerformed and its dialog.
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(f))) {
            // The WRITEVIEWS preference is passed negated, while the DISPLAYGE1 preference is
            // passed as it is.
            new INIWriter(gridBounds).write(out, false, PyroPrefs.getBoolean(PyroPrefs.RESULTS_DISPLAYGE1),
                    !PyroPrefs.getBoolean(PyroPrefs.RESULTS_WRITEVIEWS), objs);
        }
    }
}
