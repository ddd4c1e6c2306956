package eltabex.domain.ramp;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.jscience.physics.units.Unit;

import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.signals.IDoubleOutPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.ISignalSource;
import eltabex.domain.tasks.Tasks;
import eltabex.gui.actions.Undo;
import eltabex.io.EltaBexObjectInputStream;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;
import eltabex.util.Util;

import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.units.UnitDouble;

/**
 * a force function: piecewise linear (should this be a general function? Or
 * just handle f only)
 */
public class Ramp implements Serializable, Cloneable, IDirectDependent {
    static final long serialVersionUID = 1L;

    /** records of ramp data.  Must be sorted by times and all times must be >= 0 */
    private List<Entry> d_rampRecords;

    /** what default value function do we use (no PO arg) */
    private final IRampInput d_defaultInput;

    /** what actual value function are we using now */
    private IRampInput d_input;

    /** f unit type */
    private final int d_fUnitType;

    public Ramp(Collection<Entry> entries, IRampInput defInput, int fUnitType) {
        // With one input given, the ramp starts on its default input.
        this(entries, defInput, defInput, fUnitType);
    }

    public Ramp(Collection<Entry> entries, IRampInput defInput,
            IRampInput input, int fUnitType) {
        // The entries are copied into a new list, so later changes to the caller's collection do
        // not reach this ramp.
        d_rampRecords = new ArrayList<>(entries);
        d_defaultInput = defInput;
        d_input = input;
        d_fUnitType = fUnitType;
    }

    private void readObject(ObjectInputStream ois) throws ClassNotFoundException,
            IOException {
        ois.defaultReadObject();
        // repairs inconsistent signal pins stored by files older than the
        // eltabex 180 format
        EltaBexObjectInputStream.fixPre180InconsistentSignalPins(ois, this);
    }

    /**
     * returns copy of this ramp with all values of f scaled by m (probably ==
     * 1(no action), -1(reverse direction of force), or 0 (turn off))
     */
    public Ramp scaleF(@SuppressWarnings("hiding") double m) {
        // Scaling by 1 returns this rather than a copy, so callers must not assume the result is a
        // separate ramp.
        if (m == 1)
            return this;
        List<Entry> newEntries = new ArrayList<>(getRecords().size());
        for (Entry entry : getRecords()) {
            // Times are kept and only f is scaled, so the order of the records stays valid.
            newEntries.add(new Entry(entry.t, entry.f.scale(m)));
        }
        // The copy keeps both inputs of this ramp, including a current signal input.
        return new Ramp(newEntries, d_defaultInput, d_input, d_fUnitType);
    }

    /**
     * @return t unit type (time)
     */
    public int getTUnitType() {
        // The time unit follows the current input, so it can change when the input is replaced.
        return d_input.getUnitType();
    }

    public IRampInput getDefaultInput() {
        return d_defaultInput;
    }

    /**
     * @return current input source for ramp function
     */
    public IRampInput getInput() {
        return d_input;
    }

    public int getFUnitType() {
        return d_fUnitType;
    }

    /**
     * returns a copy with copied records; the inputs are shared with this ramp
     */
    @Override
    public Object clone() {
        try {
            Ramp r = (Ramp) super.clone();
            // Records are copied one by one so changing the clone's list leaves this ramp alone.
            // Each Entry copy still shares its t and f values.
            r.d_rampRecords = new ArrayList<>(d_rampRecords.size());
            for (Entry e : d_rampRecords) {
                r.d_rampRecords.add((Entry) e.clone());
            }
            return r;
        } catch (CloneNotSupportedException e) {
            assert false; // imposs
            return null;
        }
    }

    /**
     * compares records, inputs and f unit type
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Ramp r))
            return false;
        return (d_rampRecords.equals(r.d_rampRecords) &&
                d_defaultInput.equals(r.d_defaultInput) &&
                d_input.equals(r.d_input) &&
                d_fUnitType == r.d_fUnitType
                );
    }

    @Override
    public int hashCode() {
        // Summing the same fields equals compares keeps equal ramps at equal hash codes.
        return (d_rampRecords.hashCode() +
                d_defaultInput.hashCode() +
                d_input.hashCode() +
                d_fUnitType);
    }

    /**
     * UNprotected for speed so we don't have to do un-necisary copies. Don't
     * modify (or at least if you do do not modify the List, just the members of
     * the records (which you think is bad form, I don't know, but it's not
     * checkable))
     * 
     * @return what records are we working with now
     */
    public List<Entry> getRecords() {
        return d_rampRecords;
    }

    public boolean isEmpty() {
        return d_rampRecords.isEmpty();
    }

    public static class Entry implements Serializable, Cloneable {
        static final long serialVersionUID = 1L;
        public final UnitDouble t;
        public final UnitDouble f;

        /**
         * Entries are immutable, so clone can return a new Entry that shares t and f.
         */
        public Entry(UnitDouble t, UnitDouble f) {
            this.t = t;
            this.f = f;
        }

        @Override
        public Object clone() {
            return new Entry(t, f);
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof Entry e))
                return false;
            return t.equals(e.t) && f.equals(e.f);
        }

        @Override
        public int hashCode() {
            return t.hashCode() + f.hashCode();
        }
    }

    @Override
    public void takeDepSnapshot(DepList deps) {
        if (d_input instanceof SignalInput) {
            SignalInput si = (SignalInput) d_input;
            // A weak link, since losing the signal source need not delete the ramp; taskReplaceDep
            // then falls back to the default input.
            deps.add(DLink.WEAK, si.input.getAttachedSource());
        }
    }

    @Override
    public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs) {
        assert d_input instanceof SignalInput;
        IDoubleOutPin oldPin = ((SignalInput) d_input).input;
        // After this call every non-null element of objs is an ISignalSource, which makes the cast
        // below hold.
        Util.keepIfNullOrMatchesType(objs, ISignalSource.class);
        // ^^^ subtle. This means that after this operation, all that's left in
        // objs can be cast to
        // an ISignalSource
        for (Iterator<T> it = objs.iterator(); it.hasNext();) {
            final ISignalSource src = (ISignalSource) it.next();
            // A null entry stands for "no replacement" and is kept, since taskReplaceDep treats it
            // as falling back to the default input.
            if (src == null)
                continue;
            final IDoubleOutPin replPin = getReplacementPin(oldPin, src);
            if (replPin == null) {
                it.remove();
            }
        }
    }

    /**
     * Prefers a double pin whose name matches the old pin and otherwise takes the first double pin
     * in output order. Returns null only when src has no double output pin at all.
     */
    private static IDoubleOutPin getReplacementPin(IDoubleOutPin oldPin, ISignalSource src) {
        IDoubleOutPin firstDPin = null;
        for (IOutPin pin : src.getOutputPins()) {
            if (pin instanceof IDoubleOutPin) {
                if (firstDPin == null) {
                    firstDPin = (IDoubleOutPin) pin;
                }
                if (pin.getName().equals(oldPin.getName()))
                    return (IDoubleOutPin) pin;
            }
        }
        return firstDPin;
    }

    @Override
    public void taskReplaceDep(UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo,
            IPyroObject old, IPyroObject replacement) {
        // Only called while the input is a signal, since that is the only case where
        // takeDepSnapshot records a dependency.
        assert (replacement == null || replacement instanceof ISignalSource) &&
                d_input instanceof SignalInput;
        SignalInput oldInput = (SignalInput) d_input;
        final ISignalSource newSrc = (ISignalSource) replacement;
        // No owners are notified for a dependency replacement.
        final List<IPyroObject> owners = List.of();
        if (newSrc == null) {
            // no replacement source: fall back to the default input
            taskSetInput(undo, getDefaultInput(), owners);
            return;
        }

        // Non-null here because removeInvalidReplacements dropped every source without a double
        // output pin.
        final IDoubleOutPin newPin = getReplacementPin(oldInput.input, newSrc);
        assert newPin != null;
        final SignalInput newInput = new SignalInput(newPin);
        taskSetInput(undo, newInput, owners);
    }

    public void taskSetInput(UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo,
            IRampInput newInput, Collection<? extends IPyroObject> rampOwners) {
        SetInput task = new SetInput(newInput, rampOwners);
        Tasks.taskConvertToUndoOpAndPerform(undo, task::run, task::undo);
    }

    public void legacySetInput(IRampInput newInput) {
        // Runs without an undo entry and notifies no owners.
        new SetInput(newInput, List.of()).run();
    }

    private class SetInput {
        private final IRampInput newInput;
        final List<IPyroObject> owners;

        private List<Entry> d_oldVals;
        private IRampInput d_oldInput;

        private SetInput(IRampInput newInput, Collection<? extends IPyroObject> rampOwners) {
            this.newInput = newInput;
            owners = new ArrayList<>(rampOwners);
        }

        private void run() {
            d_oldInput = d_input;
            final UnitSystem us;
            if (EltaBex.getApp() != null)
                us = EltaBex.getApp().getUnitSystem();
            else
                us = SIUS.getInstance();
            // Time units are taken from the first record; an empty ramp has none and needs no
            // record conversion. When the new input's unit cannot convert from the old one,
            // each t keeps its number and only its unit changes, e.g. 5 s under a length input
            // becomes 5 m.
            Unit oldUnit = d_rampRecords.isEmpty() ? null : d_rampRecords.get(0).t.getUnit();
            Unit newUnit = us.getUnit(newInput.getUnitType());
            if (oldUnit != null && !UnitDouble.areCompatible(oldUnit, newUnit)) {
                // The old list is kept whole and the new one built beside it, so undo can restore
                // it by reference without copying back.
                d_oldVals = d_rampRecords;
                List<Entry> newRecs = new ArrayList<>(d_rampRecords.size());
                for (Entry oldEntry : d_rampRecords) {
                    UnitDouble newT = oldEntry.t.reinterpret(newUnit);
                    newRecs.add(new Entry(newT, oldEntry.f));
                }
                d_rampRecords = newRecs;
            } else {
                // Null marks "records untouched", which tells undo to leave d_rampRecords alone.
                d_oldVals = null;
            }
            d_input = newInput;
            // Owners are notified only after both records and input are set, so listeners see a
            // consistent ramp.
            owners.forEach(owner -> owner.changedEvt());
        }

        private void undo() {
            d_input = d_oldInput;
            if (d_oldVals != null) {
                d_rampRecords = d_oldVals;
            }
            owners.forEach(owner -> owner.changedEvt());
        }
    }
}
