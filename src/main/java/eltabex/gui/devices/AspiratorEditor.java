/*
 * Edits one or more aspiration detectors at once. It shows a bypass flow field and a table with
 * one row per sampler in the model, holding a use flag, the sampler's name, a flow rate and a
 * delay. load fills the fields from the devices, and save turns every checked row into a sampler
 * line. The bypass and the lines are written only where the user gave a value that applies to all
 * the devices being edited.
 */
package eltabex.gui.devices;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.devices.aspiration.Aspirator;
import eltabex.domain.devices.aspiration.Aspirator.SamplerLine;
import eltabex.domain.devices.aspiration.AspiratorSampler;
import eltabex.domain.geom.FreePointLoc;
import eltabex.gui.geom.FreePointGeomEditor;
import eltabex.gui.geom.IGeomEditor;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.UnitDouble;

/**
 * Editor of aspiration detectors: the bypass flow rate and, for each sampler of the model,
 * whether it is piped to the detector, with the flow rate and transport delay of its line. The
 * flow rates are in kg/s and delays in s.
 */
public class AspiratorEditor extends ADevcEditor<Aspirator>
{
    private static final int FLOW_UNIT = 38;

    /**
     * Fixed when the editor is built: table row i always stands for d_samplers.get(i), so samplers
     * added later have no row.
     */
    private final List<AspiratorSampler> d_samplers;
    private final guiPanel d_dataPanel = new guiPanel();
    /**
     * Set by any table change, including the cell writes made by load, which is why load clears it
     * at the end.
     */
    private boolean d_linesEdited;
    private final ValueField<UnitDouble> d_bypass = ValueFields.udFld(SIUS.newud(0, FLOW_UNIT), UnitSystem.getSource(FLOW_UNIT));
    private final DefaultTableModel d_lines = new DefaultTableModel(new Object[] {
        Intl.intl("Use"), Intl.intl("Sampler"), Intl.intl("Flow Rate (kg/s)"), Intl.intl("Delay (s)")}, 0)
    {
        private static final long serialVersionUID = 1L;

        @Override
        public Class<?> getColumnClass(int col)
        {
            return col == 0 ? Boolean.class : col == 1 ? String.class : Double.class;
        }

        @Override
        public boolean isCellEditable(int row, int col)
        {
            // Only the sampler name column is read-only.
            return col != 1;
        }
    };

    public AspiratorEditor(PyroMod pyMod)
    {
        d_samplers = pyMod.getDevices().flatten(AspiratorSampler.class);
        // A blank bypass stands for devices whose bypass differs; save then leaves each device's
        // own value.
        d_bypass.setNullAllowed(true);
        for (AspiratorSampler s : d_samplers)
            d_lines.addRow(new Object[] {false, s.getName(), 0.0, 0.0});
        // The listener is added after the rows are built, so filling the table does not count as
        // an edit.
        d_lines.addTableModelListener(e -> d_linesEdited = true);
        JTable table = new JTable(d_lines);
        JScrollPane scroll = new JScrollPane(table);
        scroll.setPreferredSize(new java.awt.Dimension(380, 110));

        GridBagHelper gb = new GridBagHelper(d_dataPanel);
        gb.addRow(Intl.intl("Bypass flow rate:"), d_bypass, 0);
        gb.addRow(Intl.intl("Samplers:"));
        gb.addFilledRow(scroll);
        gb.finalizeRows();
    }

    @Override
    public String getDesc() { return Intl.intl("Aspiration Detector"); }

    @Override
    public String getDefName() { return Intl.intl("ASPIRATOR"); }

    @Override
    public Collection<Aspirator> create()
    {
        // Starts with an empty name and a free point, then takes whatever is currently entered in
        // the panel.
        Aspirator a = new Aspirator("", new FreePointLoc());
        save(List.of(a));
        return List.of(a);
    }

    @Override
    public void load(Collection<Aspirator> devices)
    {
        d_bypass.setValue(DeviceEditorUtil.getMatchingValueOrNull(devices, Aspirator::getBypassFlowrate));
        // The sampler table shows only the first device's lines. The collection must not be empty.
        Aspirator first = devices.iterator().next();
        for (int i = 0; i < d_samplers.size(); i++)
        {
            SamplerLine line = first.getSamplerLine(d_samplers.get(i));
            d_lines.setValueAt(line != null, i, 0);
            d_lines.setValueAt(line == null ? 0.0 : line.d_flowrate.getValue(SIUS.unit(FLOW_UNIT)), i, 2);
            d_lines.setValueAt(line == null ? 0.0 : line.d_delay.getValue(SIUS.unit(2)), i, 3);
        }
        d_linesEdited = false;
    }

    private static double cellValue(Object v)
    {
        // Treats a blank cell as zero.
        return v == null ? 0.0 : ((Number) v).doubleValue();
    }

    @Override
    public void save(Collection<Aspirator> devices)
    {
        List<SamplerLine> lines = new ArrayList<>();
        for (int i = 0; i < d_samplers.size(); i++)
            if (Boolean.TRUE.equals(d_lines.getValueAt(i, 0)))
                lines.add(new SamplerLine(d_samplers.get(i),
                    SIUS.newud(cellValue(d_lines.getValueAt(i, 2)), FLOW_UNIT),
                    SIUS.newud(cellValue(d_lines.getValueAt(i, 3)), 2)));
        for (Aspirator a : devices)
        {
            if (d_bypass.getValue() != null)
                a.setBypassFlowrate(d_bypass.getValue());
            // When several detectors are edited and the table was not touched, each keeps its own
            // sampler lines, since the table only shows the first one's lines. A single device
            // always gets the table, even with no rows checked.
            if (d_linesEdited || devices.size() == 1)
                a.setSamplerLines(lines);
        }
    }

    @Override
    public IGeomEditor<? extends IGeom> createGeomEditor() { return new FreePointGeomEditor(); }

    @Override
    public guiPanel getDataPanel() { return d_dataPanel; }
}
