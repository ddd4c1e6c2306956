/*
 * Asks for a target file, adds one element per obstruction (name, bounds and BIM type) to an
 * IFCWriter and writes it, showing any I/O failure in a message dialog. The enabled state is set
 * from the flag only in the constructor.
 */
package eltabex.gui.actions;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

import eltabex.EltaBex;
import eltabex.Flags;
import eltabex.Intl;
import eltabex.domain.geom.IObstruction;

import thunderheadeng.cad.IFCWriter;
import thunderheadeng.gui.guiAction;

/**
 * File > Export > IFC (shown and enabled only when the EXPORT_IFC_ENABLE flag is set): writes the
 * model's obstructions, each as a box-shaped building element of its BIM type, to an IFC file.
 */
public class ExportIFCFileAction extends guiAction
{
    private static final long serialVersionUID = 1L;

    public ExportIFCFileAction() {
        super(Intl.intl("IFC File") + "...");
        putValue(SHORT_DESCRIPTION, Intl.intl("Export the model's obstructions to an IFC file"));
        setEnabled(Flags.EXPORT_IFC_ENABLE.getValue().booleanValue());
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        EltaBex app = EltaBex.getApp();
        JFileChooser fc = new JFileChooser();
        fc.setFileFilter(new FileNameExtensionFilter(Intl.intl("IFC Files (*.ifc)"), "ifc"));
        fc.setSelectedFile(app.suggestFile("ifc"));
        if (fc.showSaveDialog(app.getMainFrame()) != JFileChooser.APPROVE_OPTION)
            return;
        File f = fc.getSelectedFile();
        // The extension test ignores case, so "Model.IFC" is kept while "model" becomes
        // "model.ifc". Either way the name ends in four characters that the base-name step below
        // strips.
        if (!f.getName().toLowerCase().endsWith(".ifc"))
            f = new File(f.getParentFile(), f.getName() + ".ifc");
        // The overwrite check runs after the extension is appended, so it tests the file that will
        // actually be written.
        if (f.exists() && JOptionPane.showConfirmDialog(app.getMainFrame(), String.format(Intl.intl("%s exists. Replace it?"), f.getName()),
                Intl.intl("Export IFC"), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
            return;
        // Drops the trailing ".ifc" to get the base name passed to the writer; for example,
        // "plant.ifc" gives "plant".
        IFCWriter writer = new IFCWriter(f.getName().substring(0, f.getName().length() - 4));
        for (IObstruction o : app.getMediator().getObstructions().flatten(IObstruction.class))
            writer.addElement(o.getName(), o.getBounds(), o.getBIMType());
        try {
            // Elements are all added before writing. A write failure is reported, but a partly
            // written file is not removed.
            writer.write(f);
        }
        catch (IOException ex) {
            JOptionPane.showMessageDialog(app.getMainFrame(), Intl.intl("An error occurred creating the file") + ":\n" + ex.getLocalizedMessage(), Intl.intl("Export IFC"), JOptionPane.ERROR_MESSAGE);
        }
    }
}
