package eltabex.domain.devices;

import java.io.Serializable;
import java.util.Objects;

import thunderheadeng.units.UnitDouble;

/** The alarm of a measured value: the set point and the {@link TripFlags}. Immutable. */
public final class AlarmInfo implements Serializable
{
    private static final long serialVersionUID = 1L;

    public final UnitDouble setpoint;
    /**
     * Bits as defined in TripFlags.
     */
    public final int tripFlags;

    public AlarmInfo(UnitDouble setpoint, int tripFlags)
    {
        this.setpoint = setpoint;
        this.tripFlags = tripFlags;
    }

    public UnitDouble getSetpoint() { return setpoint; }

    public int getTripFlags() { return tripFlags; }

    /** @return whether going from the current alarm to the new one removes the alarm */
    public static boolean testAlarmWillDisable(AlarmInfo current, AlarmInfo next)
    {
        // Only a change from an alarm to none counts. Null to null, or one alarm to another, does
        // not.
        return current != null && next == null;
    }

    @Override
    public boolean equals(Object obj)
    {
        // Same fields as hashCode, so equal alarms hash alike.
        return obj instanceof AlarmInfo a && a.tripFlags == tripFlags && Objects.equals(a.setpoint, setpoint);
    }

    @Override
    public int hashCode() { return Objects.hash(setpoint, tripFlags); }

    @Override
    public String toString() { return "AlarmInfo[" + setpoint + ", " + tripFlags + "]"; }
}
