/*
 * Lists the fixed ramp inputs, each with a name and a unit type id; the name is translated on each
 * getName call, and every input uses "T" as its ramp column keyword.
 */
package eltabex.domain.ramp;

import eltabex.Intl;

/** The built-in ramp inputs. */
public enum RampInputs implements IRampInput
{
    TIME("Time", 2),
    HEAT("Temperature", 1),
    DEPTH("Depth", 0),
    MASS("Mass", 77);

    private final String d_name;
    private final int d_unitType;

    RampInputs(String name, int unitType)
    {
        d_name = name;
        d_unitType = unitType;
    }

    @Override
    public String getName() { return Intl.intl(d_name); }

    @Override
    public int getUnitType() { return d_unitType; }

    @Override
    public String getTVar() { return "T"; }

    @Override
    public String toString() { return getName(); }
}
