/*
 * Fan HVAC component. Its FDS values, including which of three fan models applies, go into the
 * inherited property map through setDefaults at construction. The tau time function and the
 * pressure-against-flow curve are held as fields outside the map, so imprint copies them and
 * equals compares them explicitly. Setters fire a change event only when the value actually
 * differs, and a restore object is a fresh fan with this one imprinted on it.
 */
package eltabex.domain.hvac;

import java.util.Arrays;
import java.util.Objects;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.domain.IImprintable;
import eltabex.domain.TimeFunction;
import eltabex.domain.variant.DefRampProfile;
import eltabex.domain.variant.Variant;
import eltabex.domain.variant.VariantProfile;
import eltabex.unitsystem.SIUS;

import thunderheadeng.units.UnitDouble;

/** A fan in an HVAC network: quadratic curve, constant volume flow, or a user-defined fan curve. */
public class HvacFan extends HvacComponent implements IImprintable<HvacFan>
{
    private static final long serialVersionUID = 1L;

    /**
     * Map key whose value is one of the three FAN_MODEL strings below. setDefaults picks volume
     * flow.
     */
    public static final String OPT_FAN_MODEL = "opt_fan_model";
    public static final String FAN_MODEL_QUADRATIC = "quadratic";
    public static final String FAN_MODEL_VOLFLOW = "volflow";
    public static final String FAN_MODEL_PRESDROP = "presdrop";

    /** Profile of the fan curve: pressure drop against flow. */
    public static final VariantProfile PRESSUREFLOW_PROFILE =
        new VariantProfile(new DefRampProfile(Intl.intl("Fan Curve"), 7,
            new DefRampProfile.Input[] { DefRampProfile.Input.TIME }));

    private TimeFunction<?> d_tauFunc = TimeFunction.newDefault();
    private Variant d_pressureFlow = PRESSUREFLOW_PROFILE.getDefault();

    public HvacFan(String name)
    {
        super(name);
        // Runs after the superclass constructor so the map exists. Each setProp fires a change
        // event.
        setDefaults(this);
    }

    public static void setDefaults(HvacFan obj)
    {
        obj.setProp("TYPE_ID", "FAN");
        obj.setProp(OPT_FAN_MODEL, FAN_MODEL_VOLFLOW);
        obj.setProp("MAX_FLOW", SIUS.newud(0.0, 24));
        obj.setProp("MAX_PRESSURE", SIUS.newud(0.0, 7));
        obj.setProp("VOLUME_FLOW", SIUS.newud(0.0, 24));
        // Arrays.asList gives a fixed-size list, so adding a loss entry means storing a new list
        // through setProp rather than calling add on this one.
        obj.setProp("LOSS", Arrays.asList(new UnitDouble(0.0, Unit.ONE)));
    }

    public TimeFunction<?> getTauFunc() { return d_tauFunc; }

    public void setTauFunc(TimeFunction<?> func)
    {
        // An equal function is ignored and fires nothing.
        if (Objects.equals(d_tauFunc, func))
            return;
        d_tauFunc = func;
        changedEvt();
    }

    public Variant getPressureFlow() { return d_pressureFlow; }

    public void setPressureFlow(Variant ramp)
    {
        if (Objects.equals(d_pressureFlow, ramp))
            return;
        d_pressureFlow = ramp;
        changedEvt();
    }

    /**
     * The new fan starts with the defaults, and imprint then overwrites them with this fan's
     * state.
     */
    @Override
    public HvacFan getRestoreObject() { return IImprintable.imprintOn(new HvacFan(getName()), this); }

    @Override
    public void imprint(HvacFan ref)
    {
        pauseUpdates();
        // Both fields are copied before super.imprint, whose change event then covers them too.
        d_tauFunc = ref.d_tauFunc;
        d_pressureFlow = ref.d_pressureFlow;
        super.imprint(ref);
        resumeUpdates();
    }

    @Override
    public boolean equals(Object obj)
    {
        // The casts run only after super.equals passes, because && short-circuits.
        return super.equals(obj) && Objects.equals(d_tauFunc, ((HvacFan) obj).d_tauFunc)
            && Objects.equals(d_pressureFlow, ((HvacFan) obj).d_pressureFlow);
    }

    /**
     * Only the inherited hash is used, so the tau function and the curve never affect it.
     */
    @Override
    public int hashCode() { return super.hashCode(); }
}
