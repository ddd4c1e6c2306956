/*
 * Handles both PROP and DEVC records: PROP records become heat, sprinkler or smoke link models,
 * and DEVC records become point measurers, heat or smoke detectors, timer controls, or the model's
 * shared clock. PROP comes before DEVC in FDS6Parser's order, so models already exist when a
 * device looks one up by PROP_ID. A null result leaves the record not taken. The clock is flagged
 * as added but never added again, and any other object gets its leftover fields as custom
 * parameters before it is added.
 */
package eltabex.io.fds.v6.parsers;

import java.util.Map;
import java.util.Set;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.domain.IPyroObject;
import eltabex.domain.controls.ControlBridge;
import eltabex.domain.controls.LogicOps;
import eltabex.domain.devices.detectors.HeatDetector;
import eltabex.domain.devices.detectors.HeatLinkModel;
import eltabex.domain.devices.detectors.SmokeDetector;
import eltabex.domain.devices.detectors.SmokeLinkModel;
import eltabex.domain.devices.detectors.SprinklerLinkModel;
import eltabex.domain.devices.measurers.Clock;
import eltabex.domain.devices.measurers.GasPointMeasurer;
import eltabex.domain.ExSpec;
import eltabex.domain.geom.FreePointLoc;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.signals.IOutPin;
import eltabex.geom.Geometry;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

/**
 * Reads PROP records into heat, sprinkler and smoke detector models, and DEVC records into point
 * measuring devices (QUANTITY at XYZ), heat and smoke detectors (PROP_ID), and timers
 * (QUANTITY='TIME' with a SETPOINT, a control). Other devices stay additional records.
 */
public class DevcParser extends AFDSObjParser {
    public DevcParser(FDS6ParsingInfo parsingInfo) {
        super(parsingInfo);
    }

    @Override
    public void getRecordTypes(Set<String> types) {
        types.add("PROP");
        types.add("DEVC");
    }

    @Override
    public void getUnsupportedFields(String type, Map<String, String> unsupportedFields) {
    }

    @Override
    public boolean process(FDSParseRecord rec) throws FDSRecordFormatException {
        // Any type other than PROP is one of the two registered types, so it goes to devc.
        IPyroObject obj = rec.getType().equals("PROP") ? prop(rec) : devc(rec);
        if (obj == null)
            return false;
        // An identity check against the singleton: the record counts as taken, but nothing new
        // enters the model.
        if (obj == Clock.INSTANCE)
            return true; // the model's own clock: nothing to add
        addUnsupportedCustomFDSProps(obj, rec);
        addObject(obj);
        return true;
    }

    private IPyroObject prop(FDSParseRecord rec) throws FDSRecordFormatException {
        // A PROP without QUANTITY is not taken.
        String quant = rec.getString("QUANTITY", false);
        if (quant == null)
            return null;
        String id = rec.getString("ID", true);
        switch (quant.toUpperCase()) {
            case "LINK TEMPERATURE" -> {
                HeatLinkModel m = new HeatLinkModel(id);
                // Each field is set only when present, so missing fields keep the model's own
                // values.
                if (rec.contains("ACTIVATION_TEMPERATURE"))
                    m.setActivationTemp(rec.getUnitDouble("ACTIVATION_TEMPERATURE"));
                if (rec.contains("RTI"))
                    m.setRti(rec.getUnitDouble("RTI"));
                if (rec.contains("INITIAL_TEMPERATURE"))
                    m.setInitialTemp(rec.getUnitDouble("INITIAL_TEMPERATURE"));
                return m;
            }
            case "SPRINKLER LINK TEMPERATURE" -> {
                SprinklerLinkModel m = new SprinklerLinkModel(id);
                if (rec.contains("ACTIVATION_TEMPERATURE"))
                    m.setActivationTemp(rec.getUnitDouble("ACTIVATION_TEMPERATURE"));
                if (rec.contains("RTI"))
                    m.setRti(rec.getUnitDouble("RTI"));
                if (rec.contains("C_FACTOR"))
                    m.setCFactor(rec.getUnitDouble("C_FACTOR"));
                if (rec.contains("INITIAL_TEMPERATURE"))
                    m.setInitialTemp(rec.getUnitDouble("INITIAL_TEMPERATURE"));
                return m;
            }
            case "CHAMBER OBSCURATION" -> {
                SmokeLinkModel m = new SmokeLinkModel(id);
                if (rec.contains("ACTIVATION_OBSCURATION"))
                    m.setActivationObscuration(rec.getUnitDouble("ACTIVATION_OBSCURATION"));
                // SPEC_ID must resolve through findObject, which also finds predefined species and
                // reference-model objects; otherwise the record is an error.
                String spec = rec.getString("SPEC_ID", false);
                if (spec != null) {
                    ExSpec s = getParsingInfo().findObject(ExSpec.class, spec);
                    if (s == null)
                        throw new FDSRecordFormatException(rec, String.format(Intl.intl("Unknown species %s."), spec));
                    m.setSmokeSpecies(s);
                }
                return m;
            }
            // Other PROP quantities are not taken.
            default -> {
                return null;
            }
        }
    }

    private IPyroObject devc(FDSParseRecord rec) throws FDSRecordFormatException {
        // devices on solid surfaces, over areas or repeated stay additional records
        if (rec.contains("IOR") || rec.contains("XB") || rec.contains("MULT_ID"))
            return null;
        String quant = rec.getString("QUANTITY", false);
        String id = generateName(rec, "ID", Intl.intl("Device"));
        if (quant != null && quant.equalsIgnoreCase("TIME")) {
            Double setpoint = rec.getDouble("SETPOINT", false);
            // The record is the clock only when it has no SETPOINT, its ID equals the clock's name
            // ignoring case, and it has at most three fields, such as ID, QUANTITY and XYZ. Any
            // extra field makes it an ordinary record.
            if (setpoint == null && id.equalsIgnoreCase(Clock.INSTANCE.getName()) && rec.getKeys().size() <= 3) {
                // the model's clock, written for the controls that use it
                rec.get("XYZ");
                flagObjectAdded(Clock.INSTANCE);
                return Clock.INSTANCE;
            }
            // A TIME device that has no SETPOINT and is not the clock is not taken.
            if (setpoint == null)
                return null;
            // XYZ is read only to mark it as used, so it is not kept as a leftover field; the
            // timer itself has no location.
            rec.get("XYZ");
            // The SETPOINT is taken in seconds, and INITIAL_STATE defaults to false.
            LogicOps.TimeOp op = new LogicOps.TimeOp(new UnitDouble(setpoint, SI.SECOND), rec.getBoolean("INITIAL_STATE", false));
            ControlBridge bridge = new ControlBridge(id);
            for (IOutPin pin : op.getOutputPins())
                if (bridge.getInputPin().canConnect(pin))
                    bridge.getInputPin().connect(pin);
            return bridge;
        }
        // Without a location the device is not taken.
        UnitPoint3D xyz = parseLoc(rec, Intl.intl("Device"), "XYZ", false, false);
        if (xyz == null)
            return null;
        // The point is converted into the geometry's length unit.
        FreePointLoc loc = new FreePointLoc(xyz.getPoint3dValue(Geometry.LU));
        String propId = rec.getString("PROP_ID", false);
        // A heat model is looked up first and a smoke model second. A device that also has a
        // QUANTITY, or whose PROP_ID names neither model class, is not taken.
        if (propId != null) {
            HeatLinkModel heat = getParsingInfo().findObject(HeatLinkModel.class, propId);
            if (heat != null && quant == null)
                return new HeatDetector(id, heat, loc);
            SmokeLinkModel smoke = getParsingInfo().findObject(SmokeLinkModel.class, propId);
            if (smoke != null && quant == null)
                return new SmokeDetector(id, smoke, loc);
            return null;
        }
        // With neither PROP_ID nor QUANTITY there is nothing to measure, so the record is not
        // taken.
        if (quant == null)
            return null;
        IQuantity q = getParsingInfo().getQuantityMap().parseQuantity(getParsingInfo(), rec, "QUANTITY", "PART_ID", "SPEC_ID",
            "MATL_ID", "DUCT_ID", "NODE_ID", "CTRL_ID", true);
        return new GasPointMeasurer(id, q, loc);
    }
}
