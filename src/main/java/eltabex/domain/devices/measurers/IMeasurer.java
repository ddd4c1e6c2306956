package eltabex.domain.devices.measurers;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.domain.devices.IFreezable;
import eltabex.domain.devices.IRelative;
import eltabex.domain.devices.ISourceDevice;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.signals.ILatchable;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.ISignalSink;
import eltabex.domain.signals.SignalsUtil;
import eltabex.gui.actions.Undo;

import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.util.LinkedIdentityHashSet;

/*
 * for any measurer device having an ordered list of measurement outputs;
 * addresses the commonalities in these measurers' use
 */
public interface IMeasurer extends
    ISourceDevice, ILatchable, ISignalSink, IFreezable, IRelative
{
    /**
     * Measurements are indexed 0 to getNumMeasurements() - 1, and pin order follows that index.
     */
    int getNumMeasurements();
    IQuantity getQuantity(int index);
    IMeasureOutInfo getMsrInfo(int index);

    @Override
    default List<? extends IOutPin> getOutputPins()
    {
        List<IOutPin> result = new ArrayList<>();
        getOutputPins(result::add);
        return result;
    }

    /**
     * Pins are pushed to the consumer in measurement order, each measurement adding its own pins.
     */
    default void getOutputPins(Consumer<? super IOutPin> pins)
    {
        int nmsr = getNumMeasurements();
        for (int m = 0; m < nmsr; ++m)
            getMsrInfo(m).getPins(pins);
    }

    /**
     * @param undo Undo session
     * @param target     target measurer, in the current state of the model
     * @param refObj        reference measurer, storing the target state for a snapshot restore
     */
    static void taskImprintDisconnectIfAlarmWillDisable(
        UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo,
        IMeasurer target, IMeasurer refObj
    )
    {
        taskImprintDisconnectIfAlarmWillDisable(undo,
            target, target.getNumMeasurements(),
            refObj, refObj.getNumMeasurements());
    }

    /**
     * Disconnects outputs from the measurer that (a) will become disabled or (b) will
     * cease to hold alarm information.
     *
     * @param undo              undo session
     * @param target            target measurer, in the current state of the model
     * @param targetOutputCount currently existing output count in target (previous to update)
     * @param refObj            reference measurer, storing the target state for a snapshot restore
     * @param refOutputCount    Updated output count from refObj
     */
    static void taskImprintDisconnectIfAlarmWillDisable(
        UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo,
        IMeasurer target, int targetOutputCount,
        IMeasurer refObj, int refOutputCount
    )
    {
        // A measurer with no domain has no connections to cut.
        if (target.getDomain() == null)
            return;
        // Keeps insertion order and compares by identity, so pins that compare equal are not
        // merged.
        Set<IOutPin> disabledOutputs = new LinkedIdentityHashSet<>();

        // examine removed indexes
        int numMsrRef = Math.min(refOutputCount, refObj.getNumMeasurements());
        int numMsrTarget = Math.min(targetOutputCount, target.getNumMeasurements());
        if (numMsrRef < numMsrTarget)
        {
            // Measurements past the reference count will be removed, so their output pin and any
            // alarm pin lose their connections.
            IntStream.range(numMsrRef, numMsrTarget)
            .mapToObj(i -> target.getMsrInfo(i))
            .flatMap(msrInfo -> (msrInfo.getAlarmInfo() != null)
                ? Stream.of(msrInfo.getPin(), msrInfo.getAlarmPin())
                : Stream.of(msrInfo.getPin()))
            .forEach(disabledOutputs::add);
        }

        // examine remaining indexes
        IntStream.range(0, Math.min(numMsrRef, numMsrTarget))
        .forEach(i ->
        {
            IMeasureOutInfo targetMsr = target.getMsrInfo(i);
            IMeasureOutInfo refMsr = refObj.getMsrInfo(i);

            // An output that becomes disabled takes its alarm pin with it; otherwise only the
            // alarm pin is dropped if its alarm will no longer apply.
            if (targetMsr.isEnabled() && !refMsr.isEnabled())
            {
                disabledOutputs.add(targetMsr.getPin());
                disabledOutputs.add(targetMsr.getAlarmPin());
            }
            else if (target.getMsrInfo(i).testAlarmWillDisable(refMsr.getAlarmInfo()))
            {
                disabledOutputs.add(targetMsr.getAlarmPin());
            }
        });

        SignalsUtil.taskDisconnectDisabledPins(undo,
            target.getDomain(), target, disabledOutputs);
    }
}
