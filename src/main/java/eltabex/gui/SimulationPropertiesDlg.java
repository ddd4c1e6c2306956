/*
 * Builds a four-tab dialog of fields for a model's simulation parameters and fills those fields
 * from the model in the constructor. The constructor keeps the model's rasterization options; load
 * then copies the title, time span, ambient values, default surface, radiation flag and geometry
 * flag into the widgets. validateData checks the times and the ambient values. After validation
 * passes, a caller passes parameters to saveData and takes the options returned by
 * saveRasterizationOptions.
 */
package eltabex.gui;

import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTabbedPane;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.SimParams;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.rasterization.RasterizationOptions;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;

/**
 * Analysis > Simulation Parameters: the title and time span of the run (HEAD, TIME), the ambient
 * conditions and default surface (MISC), radiation (RADI) and how complex geometry is written.
 * The dialog only reads the model; {@link #saveData} and {@link #saveRasterizationOptions} hand
 * its values to the undoable task.
 */
public class SimulationPropertiesDlg extends guiDialog
{
    private static final long serialVersionUID = 1L;

    /**
     * Captured when the dialog is built, so saveRasterizationOptions starts from the options the
     * dialog was opened with, not from whatever the model holds later.
     */
    private final RasterizationOptions d_rastOptions;

    private final guiTextField d_title = new guiTextField();
    private final ValueField<UnitDouble> d_begin = ValueFields.udFld(UnitSystem.getSource(2));
    private final ValueField<UnitDouble> d_end = ValueFields.udFld(UnitSystem.getSource(2));
    /**
     * The validity rule bounds the temperature below at -273.15 °C, so values at or beneath
     * absolute zero cannot be entered as valid.
     */
    private final ValueField<UnitDouble> d_ambientTemp = ValueFields.udFld(UnitSystem.getSource(1),
        UnitDoubleVR.above(-273.15, SI.CELSIUS, false));
    /**
     * Pressure is bounded below at 0 Pa by its validity rule.
     */
    private final ValueField<UnitDouble> d_ambientPressure = ValueFields.udFld(UnitSystem.getSource(7),
        UnitDoubleVR.above(0.0, SI.PASCAL, false));
    private final guiComboBox<Surface> d_surfDefault = new guiComboBox<>();
    private final guiCheckBox d_radiation = new guiCheckBox(Intl.intl("Enable radiation"));
    private final guiCheckBox d_fdsGeom = new guiCheckBox(Intl.intl("Write complex geometry as FDS immersed geometry (GEOM)"));

    public SimulationPropertiesDlg(Window owner, PyroMod mod)
    {
        super(owner, Intl.intl("Simulation Parameters"), OK | CANCEL);
        d_rastOptions = mod.getRastOptions();
        d_title.setColumns(30);

        JTabbedPane tabs = new JTabbedPane();

        guiPanel time = new guiPanel();
        GridBagHelper gb = new GridBagHelper(time);
        gb.addRow(Intl.intl("Title:"), d_title, 1.0);
        gb.addRow(Intl.intl("Begin Time:"), d_begin, 1.0);
        gb.addRow(Intl.intl("End Time:"), d_end, 1.0);
        gb.finalizeRows();
        tabs.addTab(Intl.intl("Time"), time);

        guiPanel misc = new guiPanel();
        gb = new GridBagHelper(misc);
        gb.addRow(Intl.intl("Ambient Temperature:"), d_ambientTemp, 1.0);
        gb.addRow(Intl.intl("Ambient Pressure:"), d_ambientPressure, 1.0);
        gb.addRow(Intl.intl("Default Surface:"), d_surfDefault, 1.0);
        gb.finalizeRows();
        tabs.addTab(Intl.intl("Misc"), misc);

        guiPanel radiation = new guiPanel();
        gb = new GridBagHelper(radiation);
        gb.addRow(d_radiation);
        gb.finalizeRows();
        tabs.addTab(Intl.intl("Radiation"), radiation);

        guiPanel geom = new guiPanel();
        gb = new GridBagHelper(geom);
        gb.addRow(d_fdsGeom);
        gb.finalizeRows();
        tabs.addTab(Intl.intl("Geometry"), geom);

        getDialogPane().add(tabs);
        // Fields are filled only once, here; later changes to the model are not reflected in an
        // open dialog.
        load(mod);
    }

    private void load(PyroMod mod)
    {
        SimParams sp = mod.getSimParams();
        d_title.setValue(sp.getTitle());
        d_begin.setValue(sp.getTime().getBegin());
        d_end.setValue(sp.getTime().getEnd());
        d_ambientTemp.setValue(sp.getMisc().getAmbientTemp());
        d_ambientPressure.setValue(sp.getMisc().getAmbientPressure());

        // The combo offers only surfaces that report themselves as valid defaults.
        List<Surface> surfs = new ArrayList<>();
        for (Surface s : mod.getSurfaceMgr().flatten())
            if (s.isValidDefault())
                surfs.add(s);
        Surface def = sp.getMisc().getSurfDefault();
        // A current default that is not among the offered surfaces is put at the front, so the
        // combo can still show it and saveData does not quietly replace it. For example, with
        // offered surfaces [A, B] and default C, the items become [C, A, B] and C is selected.
        if (def != null && !surfs.contains(def))
            surfs.add(0, def);
        d_surfDefault.setItems(surfs);
        // A selection is made only when the model has a default; otherwise the combo keeps
        // whatever setItems left selected.
        if (def != null)
            d_surfDefault.setSelectedItem(def);

        d_radiation.setSelected(sp.getRadiationTransport().isRadiationEnabled());
        d_fdsGeom.setSelected(d_rastOptions.isFdsGeomEnabled());
    }

    @Override
    public boolean validateData(boolean showWarn, boolean allowModify)
    {
        if (!super.validateData(showWarn, allowModify))
            return false;
        UnitDouble begin = d_begin.getValue(), end = d_end.getValue();
        // This check must come first because the next condition reads begin's value.
        if (begin == null)
            return invalidateFld(showWarn, allowModify, d_begin, Intl.intl("Enter a begin time."));
        // Both times are converted to seconds before comparing, so fields shown in different units
        // compare correctly. For example, a begin of 60 s and an end of 1 min fail, because 60 ≤
        // 60.
        if (end == null || end.getValue(SI.SECOND) <= begin.getValue(SI.SECOND))
            return invalidateFld(showWarn, allowModify, d_end, Intl.intl("The end time must be later than the begin time."));
        // The checks run in field order, so the first failing field is the one that gets the
        // warning and the focus.
        if (d_ambientTemp.getValue() == null)
            return invalidateFld(showWarn, allowModify, d_ambientTemp, Intl.intl("Enter an ambient temperature."));
        if (d_ambientPressure.getValue() == null)
            return invalidateFld(showWarn, allowModify, d_ambientPressure, Intl.intl("Enter an ambient pressure."));
        return true;
    }

    /** Writes the dialog's values into the parameters (a detached copy of the model's). */
    public void saveData(SimParams sp)
    {
        sp.setTitle(d_title.getValue().trim());
        sp.getTime().setBegin(d_begin.getValue());
        sp.getTime().setEnd(d_end.getValue());
        sp.getMisc().setAmbientTemp(d_ambientTemp.getValue());
        sp.getMisc().setAmbientPressure(d_ambientPressure.getValue());
        // With no surface selected, the existing default in sp is left unchanged instead of being
        // cleared.
        if (d_surfDefault.getSelectedItem() != null)
            sp.getMisc().setSurfDefault(d_surfDefault.getSelectedItem());
        sp.getRadiationTransport().setRadiationEnabled(d_radiation.isSelected());
    }

    /** The model's rasterization options with the dialog's geometry setting. */
    public RasterizationOptions saveRasterizationOptions()
    {
        // The check box state is applied to the options captured at construction, and the result
        // of that call is returned as is.
        return d_rastOptions.setFdsGeomEnabled(d_fdsGeom.isSelected());
    }
}
