/*
 * A custom control driven by a double input. It carries an initial logic state and a sorted set of
 * trip values, and outputs a single logic signal. With no trip values it counts as a wire. Its
 * input pin updates the trip values when the input unit changes, by reinterpreting them or by
 * keeping their numbers under the new unit. If the input's dependency is replaced by nothing, the
 * input falls back to the Clock. Clones get their own pins and their own copy of the trip set.
 */
package eltabex.domain.controls;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.domain.devices.measurers.Clock;
import eltabex.domain.signals.AOneDoubleInPin;
import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.ISignalSource;
import eltabex.domain.signals.LogicOutPin;
import eltabex.gui.actions.Undo;
import eltabex.io.EltaBexObjectInputStream;

import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.theUtil;

public class CustomCtrl extends AControl
{
    private static final long serialVersionUID = 1L;
    private IInPin d_inPin;
    private IOutPin d_outPin;
    private boolean d_initState;
    private SortedSet<UnitDouble> d_tripValues;
    
    public
    CustomCtrl()
    {
        // Starts with no trip values and a false initial state.
        this(false, new ArrayList<UnitDouble>());
    }
    
    public
    CustomCtrl(final boolean initState, final Collection<UnitDouble> tripValues)
    {
        // Copying into a TreeSet sorts the values by their natural order and drops duplicates.
        this(initState, new TreeSet<UnitDouble>(tripValues));
    }
    
    public
    CustomCtrl(
            final boolean initState,
            final SortedSet<UnitDouble> tripValues)
    {
        d_initState = initState;
        // The set passed in is stored as it is, without a copy, so the caller shares it.
        d_tripValues = tripValues;
        d_inPin = new AOneDoubleInPin(this)
        {
            private static final long serialVersionUID = 7930361730409851012L;
            
            /*
             * (non-Javadoc)
             * 
             * @see
             * eltabex.domain.signals.AOneDoubleInPin#getMatchedOutPin(eltabex.domain.signals
             * .ISignalSource, eltabex.domain.signals.IOutPin)
             */
            @Override
            public IOutPin
            getMatchedOutPin(ISignalSource source, IOutPin pin)
            {
                // When no output pin is matched by name, the first compatible output pin of the
                // source is used. If none is compatible, the result is null.
                IOutPin nameMatchedPin = super.getMatchedOutPin(source, pin);
                if (nameMatchedPin != null)
                    return nameMatchedPin;
                else
                    return (IOutPin) source.getOutputPins().stream()
                        .filter(testPin -> isCompatible(testPin))
                        .findFirst()
                        .orElse(null);
            }
            
            @Override
            public void
            taskReplaceDep(
                    final UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo,
                    final IPyroObject old,
                    IPyroObject replacement)
            {
                // Removing the input's source leaves the input fed by the Clock instead of empty.
                if (replacement == null)
                    replacement = Clock.INSTANCE;
                super.taskReplaceDep(undo, old, replacement);
            }
            
            @Override
            public void
            updateInputUnit(final Unit newUnit)
            {
                // Each trip value goes through reinterpret with the new unit. changeInputUnit
                // below instead keeps the bare number and just attaches the new unit.
                SortedSet<UnitDouble> newTripValues = new TreeSet<>();
                for (UnitDouble oldTrip : d_tripValues)
                    newTripValues.add(oldTrip.reinterpret(newUnit));
                d_tripValues = newTripValues;
                // Built as a new set and then swapped in. The change event is sent on the
                // enclosing control, not the pin.
                CustomCtrl.this.changedEvt();
            }
            
            @Override
            protected void
            changeInputUnit(final Unit unit)
            {
                SortedSet<UnitDouble> newTripValues = new TreeSet<>();
                // Example: a stored 5 in one unit becomes 5 in the new unit, with no conversion of
                // the number.
                for (UnitDouble oldTrip : d_tripValues)
                    newTripValues.add(new UnitDouble(oldTrip.getValueNoUnit(), unit));
                d_tripValues = newTripValues;
                CustomCtrl.this.changedEvt();
            }
            
        };
        d_outPin = new LogicOutPin(this);
    }
    
    private void
    readObject(final ObjectInputStream ois) throws ClassNotFoundException, IOException
    {
        ois.defaultReadObject();
        
        // Called after defaultReadObject, so the stored pins are already in place.
        EltaBexObjectInputStream.fixPre180IncosistentSignalPins(ois, this);
    }
    
    @Override
    protected String
    getDefaultName()
    {
        return Intl.intl("custom");
    }
    
    @Override
    public boolean
    isWire()
    {
        // Trip values make it switch. An empty set means the control only passes its input
        // through.
        return d_tripValues.isEmpty();
    }
    
    @Override
    public Object
    clone()
    {
        CustomCtrl clone = (CustomCtrl) super.clone();
        clone.d_inPin = (IInPin) d_inPin.clone(clone);
        clone.d_outPin = (IOutPin) d_outPin.clone(clone);
        // The trip set is copied, so editing the clone's values leaves the original unchanged. The
        // pins are cloned with the clone as owner.
        clone.d_tripValues = new TreeSet<UnitDouble>(d_tripValues);
        return clone;
    }
    
    @Override
    public boolean
    equals(final Object obj)
    {
        // Equality adds the input pin, the initial state and the trip values to AControl's name
        // check. The output pin is not compared.
        if (obj instanceof CustomCtrl)
        {
            CustomCtrl ctrl = (CustomCtrl) obj;
            return super.equals(obj)
                && d_inPin.equals(ctrl.d_inPin)
                && d_initState == ctrl.d_initState
                && d_tripValues.equals(ctrl.d_tripValues);
        }
        else
            return false;
    }
    
    @Override
    public int
    hashCode()
    {
        return
            super.hashCode() +
                0x334f9df +
                d_inPin.hashCode() +
                theUtil.hashCode(d_initState) +
                d_tripValues.hashCode();
    }
    
    public boolean
    isEquiv(Object obj)
    {
        return equals(obj);
    }
    
    public IInPin
    getInputPin()
    {
        return d_inPin;
    }
    
    public List<? extends IOutPin>
    getOutputPins()
    {
        return Arrays.asList(d_outPin);
    }
    
    public boolean
    getInitialState()
    {
        return d_initState;
    }
    
    public void
    setInitialState(final boolean initState)
    {
        d_initState = initState;
        changedEvt();
    }
    
    public SortedSet<UnitDouble>
    getTripValues()
    {
        // Callers get a read-only view that still reflects later changes to the trip set.
        return Collections.unmodifiableSortedSet(d_tripValues);
    }
    
    public void
    setTripValues(final Collection<UnitDouble> tripValues)
    {
        // The new values are copied and sorted, so the caller's collection is not kept.
        d_tripValues = new TreeSet<UnitDouble>(tripValues);
        changedEvt();
    }
}
