/*
 * Edits the two ends of one or more beam detectors through two point panels in the model's length
 * unit. When all loaded beams match, the panels show that beam; otherwise they are blank. A save
 * writes one segment to every device, but only when both ends are filled in. Validation asks for
 * two distinct ends, and allows both to be blank only when several beams are edited.
 */
package eltabex.gui.devices;

import java.awt.Component;
import java.util.Collection;
import java.util.List;

import javax.swing.JOptionPane;

import eltabex.Intl;
import eltabex.domain.devices.measurers.BeamDetector;
import eltabex.geom.Geometry;
import eltabex.gui.geom.IGeomEditor;
import eltabex.gui.geom.Point3DPanel;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.UnitLineSeg3D;
import thunderheadeng.units.UnitPoint3D;

/** Editor of beam detectors (path obscuration): the emitter and receiver ends of the beam. */
public class BeamDetectorEditor extends ADevcEditor<BeamDetector>
{
    private final guiPanel d_dataPanel = new guiPanel();
    private final Point3DPanel d_p1 = new Point3DPanel(Intl.intl("Emitter:"), true);
    private final Point3DPanel d_p2 = new Point3DPanel(Intl.intl("Receiver:"), true);

    public BeamDetectorEditor()
    {
        GridBagHelper gb = new GridBagHelper(d_dataPanel);
        gb.addFilledRow(d_p1);
        gb.addFilledRow(d_p2);
        gb.finalizeRows();
        // Fills both panels from a fresh detector, so the editor opens showing that detector's
        // default ends.
        load(List.of(new BeamDetector("")));
    }

    @Override
    public String getDesc() { return Intl.intl("Beam Detector"); }

    @Override
    public String getDefName() { return Intl.intl("BEAM"); }

    @Override
    public Collection<BeamDetector> create()
    {
        BeamDetector b = new BeamDetector("");
        save(List.of(b));
        return List.of(b);
    }

    @Override
    public void load(Collection<BeamDetector> devices)
    {
        UnitLineSeg3D beam = DeviceEditorUtil.getMatchingValueOrNull(devices, BeamDetector::getBeam);
        // A null beam (the devices differ) leaves both point panels blank.
        d_p1.load(beam == null ? null : new UnitPoint3D(beam.getP1(Geometry.LU), Geometry.LU));
        d_p2.load(beam == null ? null : new UnitPoint3D(beam.getP2(Geometry.LU), Geometry.LU));
    }

    @Override
    public void save(Collection<BeamDetector> devices)
    {
        UnitPoint3D p1 = d_p1.save(), p2 = d_p2.save();
        // With either end blank, every device keeps its current beam.
        if (p1 != null && p2 != null)
            for (BeamDetector b : devices)
                b.setBeam(new UnitLineSeg3D(p1, p2));
    }

    /** A beam needs two distinct ends (left blank only where several beams are edited at once). */
    @Override
    public boolean validateData(Component parent, Collection<BeamDetector> loadedObjs, boolean showWarn, boolean allowModify)
    {
        UnitPoint3D p1 = d_p1.save(), p2 = d_p2.save();
        boolean several = loadedObjs != null && loadedObjs.size() > 1;
        // Cases: a single beam with one end blank is invalid, several beams with both ends blank
        // are valid and are left unchanged by save, and two equal points are invalid in any case.
        boolean ok = p1 != null && p2 != null ? !p1.getPoint3dValue(Geometry.LU).equals(p2.getPoint3dValue(Geometry.LU))
            : several && p1 == null && p2 == null;
        if (!ok && showWarn)
            JOptionPane.showMessageDialog(parent, Intl.intl("The beam needs two different end points."),
                Intl.intl("Invalid Entry"), JOptionPane.WARNING_MESSAGE);
        return ok;
    }

    @Override
    public IGeomEditor<? extends IGeom> createGeomEditor() { return null; }

    @Override
    public guiPanel getDataPanel() { return d_dataPanel; }
}
