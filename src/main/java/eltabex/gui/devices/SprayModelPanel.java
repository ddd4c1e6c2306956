/*
 * Edits one spray model through the editor cycle. init fills the fields from a model, or disables
 * them all for null. preview writes the fields straight into the given model. commit writes them
 * into a restore copy and imprints that copy on the model inside an undo session run by the
 * domain's task manager. The flow and jets that init loads are kept, so save can reuse the ramp,
 * skip an unchanged flow and keep the jets beyond the first. The flow-type choice decides which
 * flow fields are enabled.
 */
package eltabex.gui.devices;

import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;

import org.jscience.physics.units.NonSI;

import eltabex.EltaBex;
import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.domain.TimeFunction;
import eltabex.domain.devices.sprayers.SprayModel;
import eltabex.domain.devices.sprayers.SprayModel.ExplicitFlowRate;
import eltabex.domain.devices.sprayers.SprayModel.FlowRate;
import eltabex.domain.devices.sprayers.SprayModel.Jet;
import eltabex.domain.devices.sprayers.SprayModel.PressurizedFlowRate;
import eltabex.domain.particle.Particle;
import eltabex.gui.actions.Undo;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.units.UnitDouble;

/**
 * Edits a spray model (FDS PROP of a sprinkler or nozzle): its particle, the flow (a mass flow
 * rate, or an operating pressure with a K-factor), the spray offset, the droplets per second and
 * the first jet's velocity, orifice diameter and spray angles. Other jets and a pressure-ramp
 * flow are kept as they are.
 */
public class SprayModelPanel extends guiPanel implements IEditor<SprayModel>
{
    private static final long serialVersionUID = 1L;

    /**
     * Index 0 means a mass flow rate and index 1 means pressure and K-factor; updateFlowFields,
     * init and save all rely on this order.
     */
    private static final String[] FLOW_TYPES = {Intl.intl("Mass Flow Rate"), Intl.intl("Operating Pressure and K-Factor")};

    private final PyroMod d_domain;
    private final guiTextField d_name = new guiTextField();
    private final guiTextField d_fyi = new guiTextField();
    private final guiComboBox<Particle> d_particle = new guiComboBox<>();
    private final guiComboBox<String> d_flowType = new guiComboBox<>(FLOW_TYPES);
    /**
     * These are defaults until init. init only overwrites the fields of the loaded flow's kind, so
     * a pressurized flow leaves the mass-flow field at its previous value.
     */
    private final ValueField<UnitDouble> d_massFlow = ValueFields.udFld(SIUS.newud(60, 30), UnitSystem.getSource(30));
    private final ValueField<UnitDouble> d_pressure = ValueFields.udFld(SIUS.newud(0.5, 12), UnitSystem.getSource(12));
    private final ValueField<UnitDouble> d_kFactor = ValueFields.udFld(SIUS.newud(85, 58), UnitSystem.getSource(58));
    private final ValueField<UnitDouble> d_offset = ValueFields.udFld(SIUS.newud(0.05, 9), UnitSystem.getSource(9));
    private final ValueField<Integer> d_drops = ValueFields.intFld(5000);
    private final ValueField<UnitDouble> d_velocity = ValueFields.udFld(SIUS.newud(5, 8), UnitSystem.getSource(8));
    /**
     * The angles are plain numbers in degrees, and save wraps them as degree angles.
     */
    private final ValueField<Double> d_lat1 = ValueFields.doubleFld(60);
    private final ValueField<Double> d_lat2 = ValueFields.doubleFld(75);

    /**
     * This is the flow of the last model loaded. save compares against it so it can keep an
     * unchanged flow object, and takes its ramp from it.
     */
    private FlowRate d_loadedFlow;
    /**
     * A single default jet gives save an index 0 before any init.
     */
    private List<Jet> d_loadedJets = List.of(new Jet());

    public SprayModelPanel(guiDialog parent)
    {
        d_domain = EltaBex.getApp().getMediator();
        d_name.setEditable(false);
        // Switching the flow type swaps which flow fields are enabled.
        d_flowType.addItemListener(e -> updateFlowFields());

        GridBagHelper gb = new GridBagHelper(this);
        gb.addRow(Intl.intl("Spray Model ID:"), d_name, 0, 1.0);
        gb.addRow(Intl.intl("Description:"), d_fyi, 0, 1.0);
        gb.addRow(Intl.intl("Particle:"), d_particle, 0);
        gb.addRow(Intl.intl("Flow:"), d_flowType, 0);
        gb.addRow(Intl.intl("Mass flow rate:"), d_massFlow, 0);
        gb.addRow(Intl.intl("Operating pressure:"), d_pressure, 0);
        gb.addRow(Intl.intl("K-factor:"), d_kFactor, 0);
        gb.addRow(Intl.intl("Spray offset:"), d_offset, 0);
        gb.addRow(Intl.intl("Droplets per second:"), d_drops, 0);
        gb.addRow(Intl.intl("Jet velocity:"), d_velocity, 0);
        gb.addRow(Intl.intl("Spray angle from (deg):"), d_lat1, 0);
        gb.addRow(Intl.intl("Spray angle to (deg):"), d_lat2, 0);
        gb.finalizeRows();
        setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));

        // The panel stays disabled until init receives a model.
        setEnabled(false);
        setModified(false);
    }

    private void updateFlowFields()
    {
        boolean mass = d_flowType.getSelectedIndex() == 0;
        // A field is enabled only when the panel is; for example, index 1 on an enabled panel
        // disables the mass field and enables pressure and K-factor.
        d_massFlow.setEnabled(isEnabled() && mass);
        d_pressure.setEnabled(isEnabled() && !mass);
        d_kFactor.setEnabled(isEnabled() && !mass);
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        // The three flow fields are left out here, because updateFlowFields enables them according
        // to the flow type.
        for (var c : new java.awt.Component[] {d_fyi, d_particle, d_flowType, d_offset, d_drops, d_velocity, d_lat1, d_lat2})
            c.setEnabled(enabled);
        updateFlowFields();
    }

    @Override
    public void init(SprayModel model)
    {
        // With null, the fields are disabled and keep their previous contents.
        setEnabled(model != null);
        if (model != null)
        {
            List<Particle> parts = new ArrayList<>(d_domain.getPartList().flatten(Particle.class, SprayModel.getParticleFilter()));
            // The model's own particle is placed first when the filter excludes it, so it can
            // still be shown selected.
            if (model.getParticle() != null && !parts.contains(model.getParticle()))
                parts.add(0, model.getParticle());
            d_particle.setItems(parts);
            d_particle.setSelectedItem(model.getParticle());

            d_name.setText(model.getName());
            d_fyi.setText(model.getFYI());
            d_loadedFlow = model.getFlowRate();
            if (d_loadedFlow instanceof PressurizedFlowRate p)
            {
                d_flowType.setSelectedIndex(1);
                d_pressure.setValue(p.d_opPressure);
                d_kFactor.setValue(p.d_kFactor);
            }
            else
            {
                // Any flow that is not pressurized, including null, shows as mass flow, but only
                // an explicit rate fills the mass field.
                d_flowType.setSelectedIndex(0);
                if (d_loadedFlow instanceof ExplicitFlowRate r)
                    d_massFlow.setValue(r.d_rate);
            }
            d_offset.setValue(model.getSprayOffset());
            d_drops.setValue(model.getDropsPerSecond());
            d_loadedJets = model.getJets();
            Jet jet = d_loadedJets.get(0);
            d_velocity.setValue(jet.d_velocity);
            // A missing angle shows as 0.
            d_lat1.setValue(jet.d_lat1 == null ? 0 : jet.d_lat1.getValue(NonSI.DEGREE_ANGLE));
            d_lat2.setValue(jet.d_lat2 == null ? 0 : jet.d_lat2.getValue(NonSI.DEGREE_ANGLE));
            // This call keeps the flow fields in step even when setting the same index fires no
            // item event.
            updateFlowFields();
        }
        setModified(false);
    }

    private void save(SprayModel model)
    {
        // The description is always written, but the particle only when one is selected; an empty
        // selection keeps the model's particle.
        model.setFYI(d_fyi.getText());
        if (d_particle.getSelectedItem() != null)
            model.setParticle(d_particle.getSelectedItem());
        // A new flow keeps the loaded flow's ramp, or with no loaded flow the ramp of a default
        // explicit rate.
        TimeFunction ramp = d_loadedFlow != null ? d_loadedFlow.d_ramp : new ExplicitFlowRate().d_ramp;
        boolean mass = d_flowType.getSelectedIndex() == 0;
        // The flow is replaced only when its kind or its values changed. Switching from an
        // explicit rate to index 1 always builds a PressurizedFlowRate.
        if (mass && !(d_loadedFlow instanceof ExplicitFlowRate r && r.d_rate.equals(d_massFlow.getValue())))
            model.setFlowRate(new ExplicitFlowRate(d_massFlow.getValue(), ramp));
        else if (!mass && !(d_loadedFlow instanceof PressurizedFlowRate p && p.d_opPressure.equals(d_pressure.getValue())
            && p.d_kFactor.equals(d_kFactor.getValue())))
            model.setFlowRate(new PressurizedFlowRate(d_pressure.getValue(), d_kFactor.getValue(), ramp));
        model.setSprayOffset(d_offset.getValue());
        model.setDropsPerSecond(d_drops.getValue());

        // Only the first jet is rebuilt: velocity and angles come from the fields, while the
        // orifice diameter, flow fraction and the long1/long2 values come from the loaded jet.
        // Later jets are copied unchanged.
        Jet old = d_loadedJets.get(0);
        List<Jet> jets = new ArrayList<>(d_loadedJets);
        jets.set(0, new Jet(d_velocity.getValue(), old.d_orificeDiam, old.d_flowFrac, old.d_long1, old.d_long2,
            new UnitDouble(d_lat1.getValue(), NonSI.DEGREE_ANGLE), new UnitDouble(d_lat2.getValue(), NonSI.DEGREE_ANGLE)));
        model.setJets(jets);
    }

    @Override
    public SprayModel commit(SprayModel model)
    {
        // The copy takes the edits, so the model itself only changes when the task imprints it
        // within the undo session.
        SprayModel tmp = model.getRestoreObject();
        save(tmp);
        d_domain.getTaskManager().exec(() -> {
            try (UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo = d_domain.undoStack()
                .begin(Intl.intl("Edit Spray Model")))
            {
                model.taskImprint(undo, tmp);
            }
        });
        setModified(false);
        return model;
    }

    @Override
    public SprayModel preview(SprayModel model)
    {
        // Here the fields go directly into the model given, without any undo session.
        save(model);
        return model;
    }

    @Override
    public guiPanel getEditorPanel()
    {
        return this;
    }
}
