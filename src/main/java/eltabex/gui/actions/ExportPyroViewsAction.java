/*
 * Writes each view found by flattening the view list as a JSON object holding its name, an
 * optional camera and an optional section box, all gathered under a version number. writeViewsFile
 * is public and static, so it works without the dialog; actionPerformed only picks the file and
 * shows any I/O error. Keys whose source is missing are left out rather than written as null, so
 * readers must treat camera, mode and sectionBox as optional.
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

import eltabex.EltaBex;
import eltabex.Intl;
import eltabex.domain.Hierarchy;
import eltabex.domain.view.SectionBox;
import eltabex.domain.view.View;
import eltabex.domain.view.ViewList;
import eltabex.domain.view.Viewpoint;

import thunderheadeng.geometry.AABox;
import thunderheadeng.gui.guiAction;
import thunderheadeng.scene3d.nativebuffered.CameraRecord;

/**
 * File > Export > Views: writes the model's views (cameras and section boxes) to a JSON ".views"
 * file, the same file written beside an FDS input file for the results viewer.
 */
public class ExportPyroViewsAction extends guiAction
{
    private static final long serialVersionUID = 1L;

    public ExportPyroViewsAction() {
        super(Intl.intl("Views") + "...");
        putValue(SHORT_DESCRIPTION, Intl.intl("Export the model's views"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        EltaBex app = EltaBex.getApp();
        JFileChooser fc = new JFileChooser();
        fc.setFileFilter(new FileNameExtensionFilter(Intl.intl("View Files (*.views)"), "views"));
        fc.setSelectedFile(app.suggestFile("views"));
        if (fc.showSaveDialog(app.getMainFrame()) != JFileChooser.APPROVE_OPTION)
            return;
        File f = fc.getSelectedFile();
        try {
            writeViewsFile(f, app.getMediator().getViews());
        }
        catch (IOException ex) {
            JOptionPane.showMessageDialog(app.getMainFrame(), ex.getLocalizedMessage(), Intl.intl("Export Views"), JOptionPane.ERROR_MESSAGE);
        }
    }

    @SuppressWarnings("unchecked")
    public static void writeViewsFile(File file, ViewList views) throws IOException {
        JSONArray list = new JSONArray();
        for (View v : Hierarchy.flatten(views.getMembers(), View.class)) {
            JSONObject jv = new JSONObject();
            jv.put("name", v.getName());
            Viewpoint vp = v.get(View.PROP_CAMERA);
            // A view with no viewpoint, or a viewpoint with no camera record, gets no camera key
            // at all.
            if (vp != null && vp.get() != null) {
                CameraRecord c = vp.get();
                JSONObject cam = new JSONObject();
                // Location, target point and up vector each become a three-number array via xyz,
                // for example [0.0, -10.0, 2.0].
                cam.put("location", xyz(c.loc.x, c.loc.y, c.loc.z));
                cam.put("target", xyz(c.ref.x, c.ref.y, c.ref.z));
                cam.put("up", xyz(c.up.x, c.up.y, c.up.z));
                // Zoom is written as stored on the camera record, with no conversion.
                cam.put("zoom", c.zoom);
                if (vp.getViewMode() != null)
                    cam.put("mode", vp.getViewMode().toString());
                jv.put("camera", cam);
            }
            SectionBox box = v.get(View.PROP_SECTION_BOX);
            if (box != null && box.getGeom() != null) {
                // The section box geometry is reduced to its axis-aligned bounding box, written as
                // min and max corners, so only the enclosing box is exported.
                AABox b = box.getGeom().getBoundingBox(new AABox());
                JSONObject jb = new JSONObject();
                jb.put("min", xyz(b.getMinX(), b.getMinY(), b.getMinZ()));
                jb.put("max", xyz(b.getMaxX(), b.getMaxY(), b.getMaxZ()));
                jv.put("sectionBox", jb);
            }
            list.add(jv);
        }
        JSONObject root = new JSONObject();
        root.put("version", 1);
        root.put("views", list);
        // Written as UTF-8 inside try-with-resources. An existing file is replaced, and any
        // IOException goes to the caller, which shows it in a dialog.
        try (Writer w = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            root.writeJSONString(w);
        }
    }

    @SuppressWarnings("unchecked")
    static JSONArray xyz(double x, double y, double z) {
        JSONArray a = new JSONArray();
        a.add(x);
        a.add(y);
        a.add(z);
        return a;
    }
}
