package eltabex.domain.devices.measurers;

import java.util.function.Consumer;

import eltabex.domain.devices.AlarmInfo;
import eltabex.domain.signals.IDoubleOutPin;
import eltabex.domain.signals.ILogicOutPin;
import eltabex.domain.signals.IOutPin;

/** One measured output of a device: its value pin and the optional alarm on it. */
public interface IMeasureOutInfo
{
    /**
     * When this is false the output gives no pins, and its alarm cannot be disabled by a change.
     */
    boolean isEnabled();

    IDoubleOutPin getPin();

    ILogicOutPin getAlarmPin();

    AlarmInfo getAlarmInfo();

    void setAlarmInfo(AlarmInfo ai);

    /** @return whether changing to the alarm settings would disable this output's alarm pin */
    default boolean testAlarmWillDisable(AlarmInfo ai)
    {
        return isEnabled() && AlarmInfo.testAlarmWillDisable(getAlarmInfo(), ai);
    }

    /** Gives the pins in use: the value pin if enabled, and the alarm pin if there is an alarm. */
    default void getPins(Consumer<? super IOutPin> pins)
    {
        if (!isEnabled())
            return;
        pins.accept(getPin());
        if (getAlarmInfo() != null)
            pins.accept(getAlarmPin());
    }
}
