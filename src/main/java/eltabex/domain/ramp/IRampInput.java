package eltabex.domain.ramp;

import java.io.Serializable;

/** What a ramp's independent variable is (time, temperature, a control signal...). */
public interface IRampInput extends Serializable
{
    /** @return the user-visible name of the input. */
    String getName();

    /** @return the unit type id of the input values. */
    int getUnitType();

    /** @return the FDS ramp column keyword for the input ("T" for the independent variable). */
    String getTVar();
}
