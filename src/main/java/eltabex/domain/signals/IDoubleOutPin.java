package eltabex.domain.signals;

/** An output pin carrying a number; the unit type says which unit the number is in. */
public interface IDoubleOutPin extends IOutPin
{
    /**
     * An int key, looked up with UnitSystem.getUnit to get the unit of the number.
     */
    int getUnitType();
}
