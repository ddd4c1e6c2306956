/*
 * Lets the user pick a file, then passes it with the model's floor manager to writeFloorsFile.
 * That method is public and static, so other code can write the same JSON without the dialog.
 * Unlike the IFC export, the chosen name is used as given: no extension is appended and no
 * overwrite prompt is shown.
 */
package eltabex.gui.actions;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.jscience.physics.units.SI;

import eltabex.EltaBex;
import eltabex.Intl;
import eltabex.domain.Floor;
import eltabex.domain.FloorManager;

import thunderheadeng.gui.guiAction;

/**
 * File > Export > Floors: writes the model's floors (name and elevation in metres, lowest first)
 * to a JSON ".pyrofloors" file, the same file written beside an FDS input file.
 */
public class ExportPyroFloorsAction extends guiAction
{
    private static final long serialVersionUID = 1L;

    public ExportPyroFloorsAction() {
        super(Intl.intl("Floors") + "...");
        putValue(SHORT_DESCRIPTION, Intl.intl("Export the model's floors"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        EltaBex app = EltaBex.getApp();
        JFileChooser fc = new JFileChooser();
        fc.setFileFilter(new FileNameExtensionFilter(Intl.intl("Floor Files (*.pyrofloors)"), "pyrofloors"));
        fc.setSelectedFile(app.suggestFile("pyrofloors"));
        if (fc.showSaveDialog(app.getMainFrame()) != JFileChooser.APPROVE_OPTION)
            return;
        try {
            writeFloorsFile(fc.getSelectedFile(), app.getMediator().getFloorManager());
        }
        catch (IOException ex) {
            JOptionPane.showMessageDialog(app.getMainFrame(), ex.getLocalizedMessage(), Intl.intl("Export Floors"), JOptionPane.ERROR_MESSAGE);
        }
    }

    @SuppressWarnings("unchecked")
    public static void writeFloorsFile(File file, FloorManager floors) throws IOException {
        JSONArray list = new JSONArray();
        // Sorting happens on a stream, so the list returned by flatten is not reordered;
        // Floor.CompareLevel decides the order written.
        for (Floor f : floors.flatten().stream().sorted(new Floor.CompareLevel()).toList()) {
            JSONObject jf = new JSONObject();
            jf.put("name", f.getName());
            // A floor without an elevation is written as 0.0, so every entry carries a number.
            // Otherwise the elevation is converted to metres, so an elevation held as 300 cm is
            // written as 3.0.
            jf.put("elevation", f.getElevation() == null ? 0.0 : f.getElevation().getValue(SI.METER));
            list.add(jf);
        }
        JSONObject root = new JSONObject();
        // The version lets readers recognise this layout. The result looks like
        // {"version":1,"floors":[{"name":...,"elevation":...}]}, with keys in any order because
        // JSONObject is a map.
        root.put("version", 1);
        root.put("floors", list);
        // UTF-8 is set explicitly so non-ASCII names survive. The writer truncates an existing
        // file, and try-with-resources closes it even when writing fails.
        try (Writer w = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            root.writeJSONString(w);
        }
    }
}
