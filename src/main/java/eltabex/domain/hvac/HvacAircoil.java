/*
 * Aircoil HVAC component whose FDS values live in the inherited property map, filled by
 * setDefaults at construction. The time-based fixed heat rate is held in its own field outside
 * that map, so imprint copies it and equals compares it explicitly. A restore object is a fresh
 * aircoil with this one imprinted on it.
 */
package eltabex.domain.hvac;

import java.util.Objects;

import org.jscience.physics.units.Unit;

import eltabex.domain.IImprintable;
import eltabex.domain.TimeBasedValue;
import eltabex.domain.TimeFunction;
import eltabex.unitsystem.SIUS;

import thunderheadeng.units.UnitDouble;

/** An aircoil in an HVAC network: a fixed heat exchange rate, or a coolant model. */
public class HvacAircoil extends HvacComponent implements IImprintable<HvacAircoil>
{
    private static final long serialVersionUID = 1L;

    public enum Model { FIXEDQ, COOLANT }

    public static final String OPT_AIRCOIL_MODEL = "opt_aircoil_model";

    /**
     * Starts at zero with the default time function.
     */
    private TimeBasedValue<UnitDouble> d_fixedQ =
        new TimeBasedValue<>(SIUS.newud(0.0, 37), TimeFunction.newDefault());

    public HvacAircoil(String name)
    {
        super(name);
        // Runs after the superclass constructor so the property map exists. Each setProp inside
        // fires a change event.
        setDefaults(this);
    }

    /**
     * Static, so it can also reset an existing aircoil. It overwrites only these six keys and
     * leaves any other keys untouched.
     */
    public static void setDefaults(HvacAircoil obj)
    {
        obj.setProp("TYPE_ID", "AIRCOIL");
        obj.setProp(OPT_AIRCOIL_MODEL, Model.FIXEDQ);
        obj.setProp("COOLANT_SPECIFIC_HEAT", SIUS.newud(4.186, 11));
        obj.setProp("COOLANT_MASS_FLOW", SIUS.newud(0.0, 38));
        obj.setProp("COOLANT_TEMPERATURE", SIUS.newud(20.0, 1));
        obj.setProp("EFFICIENCY", new UnitDouble(1.0, Unit.ONE));
    }

    /** @return the fixed heat exchange rate (positive heats the flow) and its ramp-up */
    public TimeBasedValue<UnitDouble> getFixedQ() { return d_fixedQ; }

    public void setFixedQ(TimeBasedValue<UnitDouble> q)
    {
        if (Objects.equals(d_fixedQ, q))
            return;
        d_fixedQ = q;
        changedEvt();
    }

    @Override
    public HvacAircoil getRestoreObject() { return IImprintable.imprintOn(new HvacAircoil(getName()), this); }

    @Override
    public void imprint(HvacAircoil ref)
    {
        pauseUpdates();
        // Copied before super.imprint, so the change event fired there also covers the new rate.
        d_fixedQ = ref.d_fixedQ;
        super.imprint(ref);
        resumeUpdates();
    }

    @Override
    public boolean equals(Object obj)
    {
        // Because && short-circuits, the cast runs only after super.equals has passed.
        return super.equals(obj) && Objects.equals(d_fixedQ, ((HvacAircoil) obj).d_fixedQ);
    }

    /**
     * Uses only the inherited hash, so aircoils that differ only in fixed Q share a hash, which
     * equals permits.
     */
    @Override
    public int hashCode() { return super.hashCode(); }
}
