/*
 * Shows and edits layer zoning devices: which of the three layer values they measure and the start
 * and end of their path. load fills three multi-state check boxes and two point panels from one or
 * more devices, and a box goes mixed or a point goes blank where the devices differ. save writes
 * back only what is set, so mixed boxes and blank points leave each device's own values. create
 * and the constructor both run through save and load, so a new device starts from whatever the
 * panel shows.
 */
package eltabex.gui.devices;

import java.awt.Component;
import java.util.Collection;
import java.util.List;

import javax.swing.JOptionPane;

import eltabex.Intl;
import eltabex.domain.devices.measurers.LayerMeasurer;
import eltabex.gui.geom.IGeomEditor;
import eltabex.gui.geom.Point3DPanel;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.UnitLineSeg3D;
import thunderheadeng.units.UnitPoint3D;

/** Editor of layer zoning devices: what they measure along their vertical path, and the path. */
public class LayerMeasurerEditor extends ADevcEditor<LayerMeasurer>
{
    private final guiPanel d_dataPanel = new guiPanel();
    private final guiMultiStateCheckBox d_heightCB = new guiMultiStateCheckBox(Intl.intl("Layer height"));
    private final guiMultiStateCheckBox d_upperCB = new guiMultiStateCheckBox(Intl.intl("Upper layer temperature"));
    private final guiMultiStateCheckBox d_lowerCB = new guiMultiStateCheckBox(Intl.intl("Lower layer temperature"));
    /**
     * The path is entered as two points, and save needs both of them to change a device's path.
     */
    private final Point3DPanel d_p1 = new Point3DPanel(Intl.intl("Path start:"), true);
    private final Point3DPanel d_p2 = new Point3DPanel(Intl.intl("Path end:"), true);

    public LayerMeasurerEditor()
    {
        GridBagHelper gb = new GridBagHelper(d_dataPanel);
        gb.addRow(Intl.intl("Measure:"), d_heightCB, 0);
        gb.addRow("", d_upperCB, 0);
        gb.addRow("", d_lowerCB, 0);
        gb.addFilledRow(d_p1);
        gb.addFilledRow(d_p2);
        gb.finalizeRows();
        // Loading one fresh device sets the boxes and points to a new device's defaults before any
        // real device is loaded.
        load(List.of(new LayerMeasurer("")));
    }

    @Override
    public String getDesc() { return Intl.intl("Layer Zoning Device"); }

    @Override
    public String getDefName() { return Intl.intl("LAYER"); }

    @Override
    public Collection<LayerMeasurer> create()
    {
        // The device is made blank and then filled by save from the current fields, so it carries
        // exactly what the dialog shows.
        LayerMeasurer m = new LayerMeasurer("");
        save(List.of(m));
        return List.of(m);
    }

    /**
     * A box is checked or unchecked when all values agree; for example, two devices with heights
     * on and off make it mixed.
     */
    private static void load(guiMultiStateCheckBox cb, Collection<Boolean> vals)
    {
        if (DeviceEditorUtil.testIfAllElementsAreEqual(vals))
            cb.setSelected(vals.iterator().next());
        else
            cb.setState(guiMultiStateCheckBox.MIXED);
    }

    @Override
    public void load(Collection<LayerMeasurer> devices)
    {
        load(d_heightCB, devices.stream().map(LayerMeasurer::measureHeight).toList());
        load(d_upperCB, devices.stream().map(LayerMeasurer::measureUpperTemp).toList());
        load(d_lowerCB, devices.stream().map(LayerMeasurer::measureLowerTemp).toList());
        // getMatchingValueOrNull gives null when the devices' paths differ, and both point panels
        // then load null.
        UnitLineSeg3D beam = DeviceEditorUtil.getMatchingValueOrNull(devices, LayerMeasurer::getBeam);
        // The segment's end points are read and wrapped in Geometry.LU, so the point panels show
        // them in that unit.
        d_p1.load(beam == null ? null : new UnitPoint3D(beam.getP1(eltabex.geom.Geometry.LU), eltabex.geom.Geometry.LU));
        d_p2.load(beam == null ? null : new UnitPoint3D(beam.getP2(eltabex.geom.Geometry.LU), eltabex.geom.Geometry.LU));
    }

    @Override
    public void save(Collection<LayerMeasurer> devices)
    {
        UnitPoint3D p1 = d_p1.save(), p2 = d_p2.save();
        for (LayerMeasurer m : devices)
        {
            // A box left mixed keeps each device's own flag, so editing several devices never
            // forces a shared value.
            if (d_heightCB.getState() != guiMultiStateCheckBox.MIXED)
                m.setHeight(d_heightCB.isSelected());
            if (d_upperCB.getState() != guiMultiStateCheckBox.MIXED)
                m.setUpperTemp(d_upperCB.isSelected());
            if (d_lowerCB.getState() != guiMultiStateCheckBox.MIXED)
                m.setLowerTemp(d_lowerCB.isSelected());
            // If either point panel yields null, the devices keep their existing paths.
            if (p1 != null && p2 != null)
                m.setBeam(new UnitLineSeg3D(p1, p2));
        }
    }

    @Override
    public boolean validateData(Component parent, Collection<LayerMeasurer> loadedObjs, boolean showWarn, boolean allowModify)
    {
        // Only boxes that are all unchecked count as measuring nothing; a mixed box passes,
        // because some devices still measure that value.
        boolean none = d_heightCB.getState() == guiMultiStateCheckBox.UNCHECKED
            && d_upperCB.getState() == guiMultiStateCheckBox.UNCHECKED
            && d_lowerCB.getState() == guiMultiStateCheckBox.UNCHECKED;
        if (none && showWarn)
            JOptionPane.showMessageDialog(parent, Intl.intl("Select at least one value to measure."),
                Intl.intl("Invalid Entry"), JOptionPane.WARNING_MESSAGE);
        return !none;
    }

    /** The device has three outputs; their alarms are not edited here. */
    @Override
    public boolean enableAlarmPanel() { return false; }

    /**
     * This kind has no geometry editor, because its path is edited in the data panel.
     */
    @Override
    public IGeomEditor<? extends IGeom> createGeomEditor() { return null; }

    @Override
    public guiPanel getDataPanel() { return d_dataPanel; }
}
