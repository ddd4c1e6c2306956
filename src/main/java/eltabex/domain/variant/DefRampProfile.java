package eltabex.domain.variant;

import java.util.List;

import eltabex.domain.ramp.IRampInput;
import eltabex.domain.ramp.Ramp;
import eltabex.domain.ramp.RampInputs;
import eltabex.unitsystem.SIUS;

/** The choice of a ramp giving values of a unit type against one of the allowed inputs. */
public class DefRampProfile extends AProfile
{
    /** The inputs a profile may offer for its ramp. */
    public enum Input
    {
        TIME(RampInputs.TIME),
        HEAT(RampInputs.HEAT),
        DEPTH(RampInputs.DEPTH),
        MASS(RampInputs.MASS);

        private final IRampInput d_input;

        Input(IRampInput input) { d_input = input; }

        public IRampInput getRampInput() { return d_input; }
    }

    private final int d_fUnitType;
    private final Input[] d_inputs;

    public DefRampProfile(String name, int fUnitType, Input[] inputs)
    {
        super(name);
        d_fUnitType = fUnitType;
        // The array is copied on the way in and on the way out, so callers cannot change the
        // profile's inputs.
        d_inputs = inputs.clone();
    }

    /** @return the unit type of the ramp's values. */
    public int getUnitType() { return d_fUnitType; }

    public Input[] getInputs() { return d_inputs.clone(); }

    @Override
    public Variant.Type getType() { return Variant.Type.RAMP; }

    /** @return a two-point ramp (input 0 and 1, value 0) against the first allowed input. */
    @Override
    public Variant getDefault()
    {
        // The first allowed input is used. An empty list falls back to time.
        IRampInput input = d_inputs.length > 0 ? d_inputs[0].getRampInput() : RampInputs.TIME;
        int tType = input.getUnitType();
        // For example, with inputs HEAT then TIME, the ramp runs against heat with points (0, 0)
        // and (1, 0), both in SI units.
        List<Ramp.Entry> entries = List.of(
            new Ramp.Entry(SIUS.newud(0.0, tType), SIUS.newud(0.0, d_fUnitType)),
            new Ramp.Entry(SIUS.newud(1.0, tType), SIUS.newud(0.0, d_fUnitType)));
        return Variant.ramp(new Ramp(entries, input, d_fUnitType));
    }
}
