/*
 * Holds one measured output of a signal source: the value pin, an enabled flag, an alarm pin made
 * at construction, and optional alarm settings. State changes are reported to the owning source
 * through fireChanged, and both setters return without an event when the value is unchanged.
 * clone(ISignalSource) and restoreFrom let a device copy an output while binding the pins to a
 * different owner.
 */
package eltabex.domain.devices.measurers;

import java.io.Serializable;
import java.util.Objects;

import eltabex.domain.devices.AlarmInfo;
import eltabex.domain.devices.TripFlags;
import eltabex.domain.signals.IDoubleOutPin;
import eltabex.domain.signals.ISignalSource;
import eltabex.domain.signals.LogicOutPin;

/** A measured output held by a device: the value pin, whether it is output, and its alarm. */
public class MeasureOutInfo implements IMeasureOutInfo, Serializable, Cloneable
{
    private static final long serialVersionUID = 1L;

    private ISignalSource d_source;
    private boolean d_enabled;
    private IDoubleOutPin d_pin;
    private LogicOutPin d_alarmPin;
    private AlarmInfo d_alarmInfo;

    public MeasureOutInfo(ISignalSource source, boolean enabled, IDoubleOutPin pin, String alarmName)
    {
        d_source = source;
        d_enabled = enabled;
        d_pin = pin;
        // The alarm pin exists even when no alarm is set; a null d_alarmInfo means there is no
        // alarm.
        d_alarmPin = new LogicOutPin(source, alarmName);
    }

    @Override
    public boolean isEnabled() { return d_enabled; }

    public void setEnabled(boolean enabled)
    {
        if (d_enabled == enabled)
            return;
        d_enabled = enabled;
        fireChanged();
    }

    @Override
    public IDoubleOutPin getPin() { return d_pin; }

    @Override
    public LogicOutPin getAlarmPin() { return d_alarmPin; }

    @Override
    public AlarmInfo getAlarmInfo() { return d_alarmInfo; }

    @Override
    public void setAlarmInfo(AlarmInfo ai)
    {
        // Objects.equals treats null as a value, so clearing an alarm that is already absent fires
        // nothing.
        if (Objects.equals(d_alarmInfo, ai))
            return;
        d_alarmInfo = ai;
        fireChanged();
    }

    /** @return whether the alarm latches once tripped */
    public boolean latches() { return d_alarmInfo != null && TripFlags.latch(d_alarmInfo.tripFlags); }

    private void fireChanged()
    {
        // A null source is allowed and only suppresses the event.
        if (d_source != null)
            d_source.changedEvt();
    }

    /** Re-attaches the pins to the source (for objects read from old files). */
    @Deprecated
    public void legacySetSource(ISignalSource source)
    {
        d_source = source;
        d_pin.setSource(source);
        d_alarmPin.setSource(source);
    }

    /** Copies the settings (not the source) of the other output. */
    public void restoreFrom(MeasureOutInfo other)
    {
        // Unlike the setters, this copies the fields directly and fires one event at the end, even
        // when nothing differed.
        d_enabled = other.d_enabled;
        d_alarmInfo = other.d_alarmInfo;
        d_pin.restoreFrom(other.d_pin);
        d_alarmPin.restoreFrom(other.d_alarmPin);
        fireChanged();
    }

    /** @return a copy whose pins belong to the new source */
    public MeasureOutInfo clone(ISignalSource newSource)
    {
        try
        {
            // super.clone gives a shallow copy, so the source and both pins are replaced to point
            // at the new owner, while the alarm settings object stays shared with the original.
            MeasureOutInfo copy = (MeasureOutInfo) super.clone();
            copy.d_source = newSource;
            copy.d_pin = (IDoubleOutPin) d_pin.clone(newSource);
            copy.d_alarmPin = d_alarmPin.clone(newSource);
            return copy;
        }
        catch (CloneNotSupportedException e)
        {
            // The class implements Cloneable, so this exception cannot occur.
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == this)
            return true;
        if (!(obj instanceof MeasureOutInfo m))
            return false;
        // Pins are compared by name only and the source is not compared, so outputs on different
        // sources can compare equal.
        return d_enabled == m.d_enabled && Objects.equals(d_alarmInfo, m.d_alarmInfo)
            && Objects.equals(d_pin.getName(), m.d_pin.getName())
            && Objects.equals(d_alarmPin.getName(), m.d_alarmPin.getName());
    }

    /**
     * Hashes a subset of the fields that equals compares, which keeps equal objects' hashes equal.
     */
    @Override
    public int hashCode() { return Objects.hash(d_enabled, d_alarmInfo, d_pin.getName()); }
}
