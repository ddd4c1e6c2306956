/*
 * A named control that passes on whatever drives its single adapter input. That input holds at
 * most one logic and one double signal, both from the same source. The bridge exposes a logic
 * output and a double output. Which signals are connected decides what the bridge reports: logic
 * only is an activation, a double signal is a math control, and both together are a detector. Tags
 * supply its dependencies through the ITaggable helpers. Imprinting copies a reference bridge's
 * name, pins, tags and write flag. Under an undo session it first drops logic-output connections
 * that the new alarm would disable. Deserialization upgrades older data to the adapter pin. Two
 * factories build bridges fed by a clock-driven custom control or by a sum op.
 */
package eltabex.domain.controls;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.function.UnaryOperator;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.IImprintable;
import eltabex.domain.INamed;
import eltabex.domain.IPyroObject;
import eltabex.domain.controls.MathOps.IMathOp;
import eltabex.domain.controls.MathOps.SumOp;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.devices.AlarmInfo;
import eltabex.domain.devices.measurers.Clock;
import eltabex.domain.signals.AInPin;
import eltabex.domain.signals.DoubleOutPin;
import eltabex.domain.signals.IDoubleInPin;
import eltabex.domain.signals.IDoubleOutPin;
import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.ILatchable;
import eltabex.domain.signals.ILogicInPin;
import eltabex.domain.signals.ILogicOutPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.ISignalSink;
import eltabex.domain.signals.ISignalSource;
import eltabex.domain.signals.LogicOutPin;
import eltabex.domain.signals.OneLogicInPin;
import eltabex.domain.signals.SignalsUtil;
import eltabex.domain.tags.ITaggable;
import eltabex.domain.tags.Tag;
import eltabex.gui.actions.Undo;
import eltabex.io.EltaBexObjectInputStream;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.gui.IDomainObject;
import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.util.IdentityHasher;
import thunderheadeng.util.ListSet;
import thunderheadeng.util.theUtil;

public class ControlBridge
extends AControl
implements INamed, ILatchable, ITaggable, IImprintable<ControlBridge>
{
    static final long serialVersionUID = 1L;
    
    /**
     * After construction or deserialization this is always a ControlBridgeAdapterInPin. The
     * adapter getters and the role checks cast it without testing.
     */
    private IInPin d_inPin;
    private IOutPin d_outPin;
    private IDoubleOutPin d_doubleOutPin;
    /**
     * Starts as the immutable empty set. setTags and imprint replace the reference rather than
     * adding to it.
     */
    private Set<Tag> d_tags;
    
    public
    ControlBridge(String name)
    {
        super(name);
        d_inPin = new ControlBridgeAdapterInPin(this);
        d_outPin = new LogicOutPin(this);
        d_doubleOutPin = new DoubleOutPin(this, Intl.intl("FLOAT"), 0x1c);
        d_tags = Collections.emptySet(); 
    }
    
    protected String
    getDefaultName()
    {
        return Intl.intl("bridge");
    }
    
    @Override
    public boolean
    latches(final ILogicOutPin pin)
    {
        // The argument is ignored; latching depends only on what drives the input.
        return Util.inputLatches(d_inPin);
    }
    
    public List<? extends IOutPin>
    getOutputPins()
    {
        // The logic pin comes first, so index 0 is the logic output and index 1 the double output.
        return Arrays.asList(d_outPin, d_doubleOutPin);
    }
    
    public IDoubleOutPin
    getDoubleOutPin()
    {
        return d_doubleOutPin;
    }
    
    public ILogicOutPin
    getLogicOutPin()
    {
        return (ILogicOutPin) d_outPin;
    }
    
    public ControlBridgeAdapterInPin
    getAdapterInPin()
    {
        return (ControlBridgeAdapterInPin) d_inPin;
    }
    
    public IInPin
    getInputPin()
    {
        return d_inPin;
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see eltabex.domain.controls.AControl#clone()
     */
    @Override
    public Object
    clone()
    {
        ControlBridge clone = (ControlBridge) super.clone();
        // Each pin is cloned with the new bridge as its owner, so the clone's pins do not point
        // back to this bridge.
        clone.d_inPin = (IInPin) d_inPin.clone(clone);
        clone.d_outPin = (IOutPin) d_outPin.clone(clone);
        clone.d_doubleOutPin = (IDoubleOutPin) d_doubleOutPin.clone(clone);
        return clone;
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see eltabex.domain.controls.AControl#equals(java.lang.Object)
     */
    @Override
    public boolean
    equals(final Object obj)
    {
        if (obj == this)
            return true;
        if (!(obj instanceof ControlBridge))
            return false;
        ControlBridge op = (ControlBridge) obj;
        // Compared are the name (through AControl), the input pin, and the tag sets by element
        // identity. The output pins are not compared.
        return
            super.equals(obj) &&
                d_inPin.equals(op.d_inPin) &&
                eltabex.util.Util.<Tag> identitySetsEqual(this.getTags(), op.getTags());
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see eltabex.domain.controls.AControl#hashCode()
     */
    @Override
    public int
    hashCode()
    {
        // Tags are left out of the hash. Equal bridges still hash the same, since they share name
        // and input pin.
        return super.hashCode() + 0x92938fa + d_inPin.hashCode();
    }
    
    public boolean
    isEquiv(Object obj)
    {
        return equals(obj);
    }
    
    public boolean
    isWire()
    {
        return true;
    }
    
    @Override
    public void
    setName(String name)
    {
        // The bridge's rename and its driver's rename happen inside one paused span. resumeUpdates
        // below ends that span.
        pauseUpdates();
        super.setName(name);
        
        // Rename the driver of our input if appropriate
        ISignalSource src = !d_inPin.getConnections().isEmpty() ?
            d_inPin.getConnectedSources().iterator().next() : null;
        // A driving control takes the bridge's name. Another bridge driving this one is not
        // renamed.
        if (src instanceof IControl && !(src instanceof ControlBridge))
            ((IControl) src).setName(name);
        
        resumeUpdates();
    }
    
    public boolean
    isMathControl()
    {
        // Depends only on whether a double signal is connected, so a detector also counts as a
        // math control.
        return ((ControlBridgeAdapterInPin) d_inPin).isDoubleInput();
    }
    
    public boolean
    isLogicWire()
    {
        return ((ControlBridgeAdapterInPin) d_inPin).isLogicInput();
    }
    
    public boolean
    isActivation()
    {
        // Example: logic connected and double absent gives true. Connecting a double signal from
        // the same source turns it into a detector instead.
        return this.isLogicWire() && !this.isMathControl();
    }
    
    public boolean
    isDetector()
    {
        return this.isMathControl() && this.isLogicWire();
    }
    
    // Java serialization
    private void
    readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        // defaultReadObject must run first so the fields below hold the stored values before they
        // are checked.
        in.defaultReadObject();
        
        // Older data may lack the double output pin
        if (d_doubleOutPin == null)
            d_doubleOutPin = new DoubleOutPin(this, 0x1c);
        
        // Older data used a logic-only input pin; move its connections
        // to an adapter pin that accepts both double and logic signals
        if (d_inPin instanceof OneLogicInPin)
        {
            // Each source is moved across one at a time. The new adapter pin's connect asserts
            // canConnect, which only admits one logic and one double signal from a single source.
            ControlBridgeAdapterInPin newInPin = new ControlBridgeAdapterInPin(this);
            
            for (IOutPin sourcePin : d_inPin.getConnections())
            {
                d_inPin.disconnect(sourcePin);
                newInPin.connect(sourcePin);
            }
            
            // From here on the cast to ControlBridgeAdapterInPin in the getters holds.
            d_inPin = newInPin;
        }
        if (d_tags == null)
            d_tags = Collections.emptySet();
        
        // Runs after the pin upgrade, so it sees the adapter pin rather than the old logic-only
        // pin.
        EltaBexObjectInputStream.fixPre180IncosistentSignalPins(in, this);
    }
    
    public void
    takeDepSnapshot(final DepList deps)
    {
        // Tags are the only dependencies this bridge records; the input connection is not part of
        // the snapshot.
        ITaggable.addTagsToDepSnapshot(this, deps);
    }
    
    public <T extends IPyroObject> void
    removeInvalidReplacements(final T old, final Set<T> objs)
    {
        ITaggable.removeInvalidTagReplacements(old, objs);
    }
    
    public void
    taskReplaceDep(UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo, IPyroObject old, IPyroObject replacement)
    {
        ITaggable.taskReplaceTagDep(undo, old, replacement, this);
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see eltabex.domain.tags.ITaggable#getTags()
     */
    @Override
    public Set<Tag>
    getTags()
    {
        return d_tags;
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see eltabex.domain.tags.ITaggable#setTags(java.util.Set)
     */
    @Override
    public void
    setTags(Set<Tag> tags)
    {
        d_tags = tags;
        changedEvt();
    }
    
    public ControlBridge
    getRestoreObject()
    {
        // Builds a fresh bridge with the same name, then copies this bridge's full state onto it
        // through imprinting.
        return IImprintable.imprintOn(new ControlBridge(getName()), this);
    }
    
    public void
    taskImprint(UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo, ControlBridge refObj)
    {
        // try-with-resources closes the pause even when disconnecting or imprinting throws.
        try (IDomainObject.EventPause paused = openPause())
        {
            // Must run before the imprint. It compares this bridge's current math op with the
            // reference's, and the imprint overwrites this bridge's input pin.
            taskDisconnectDisabledOutputs(undo, refObj);
            IImprintable.super.taskImprint(undo, refObj);
        }
    }
    
    private void
    taskDisconnectDisabledOutputs(UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo, ControlBridge refCtrl)
    {
        // A bridge outside a domain has no connections to disconnect.
        if (getDomain() == null)
            return;
        
        // Gives the math op driving a bridge's input, or null when the input is empty or driven by
        // something else.
        Function<ControlBridge, IMathOp> getMathOp = ctrl ->
        {
            Set<ISignalSource> connections =
                ctrl.getInputPin().getConnectedSources();
            if (connections.isEmpty())
                return null;
            
            // Single-output-pin MathOps means that this is okay
            assert connections.size() == 1;
            ISignalSource input = connections.iterator().next();
            return input instanceof IMathOp ? (IMathOp) input : null;
        };
        
        IMathOp thisMathOp = getMathOp.apply(this);
        IMathOp newMathOp = getMathOp.apply(refCtrl);
        // Changes are checked only when both the current and the reference inputs are math ops.
        // The assertion expects both to be absent or both present.
        if (thisMathOp == null || newMathOp == null)
        {
            assert thisMathOp == null && newMathOp == null;
            return;
        }
        
        AlarmInfo alarm = newMathOp.getMeasureInfo().getAlarmInfo();
        // Nothing is disconnected unless this op's measure info reports that the reference op's
        // alarm will disable it.
        if (!thisMathOp.getMeasureInfo().testAlarmWillDisable(alarm))
            return;
        
        // Only the logic output's connections are considered. They are removed inside the undo
        // session, so the disconnection can be undone.
        SignalsUtil.taskDisconnectDisabledPins(
            undo,
            getDomain(),
            this,
            Set.of(getLogicOutPin()));
    }
    
    /**
     * Overwrite the object state with that of the reference object.
     * 
     * @param refObject
     */
    public void
    imprint(final ControlBridge refObject)
    {
        assert this != refObject;
        
        pauseUpdates();
        // Uses the overridden setName, so the control driving the input is renamed as well.
        setName(refObject.getName());
        d_inPin.restoreFrom(refObject.d_inPin);
        d_outPin.restoreFrom(refObject.d_outPin);
        d_doubleOutPin.restoreFrom(refObject.d_doubleOutPin);
        // The tag set is shared with the reference, not copied.
        d_tags = refObject.d_tags;
        // The write flag is copied last among the state, and then a single change event is sent
        // before updates resume.
        setForceWrite(refObject.isForceWrite());
        
        changedEvt();
        resumeUpdates();
    }
    
    /**
     * Magic "MathCtrl-to-control adapter" input pin
     * 
     * Sometimes, a control needs to "accept" a Double. This input pin
     * class is compatible with both ILogicInputs and IDoubleInputs; it holds
     * at most one logic and one double signal, both from the same source.
     */
    public static class ControlBridgeAdapterInPin extends AInPin implements ILogicInPin, IDoubleInPin
    {
        static final long serialVersionUID = 1L;
        /**
         * At most one signal of each kind. canConnect keeps both from the same source.
         */
        private IDoubleOutPin d_doubleSignal;
        private ILogicOutPin d_logicSignal;
        
        public
        ControlBridgeAdapterInPin(ISignalSink sink)
        {
            super(sink);
        }
        
        public Object
        clone()
        {
            ControlBridgeAdapterInPin clone = (ControlBridgeAdapterInPin) super.clone();
            // The clone refers to the same source pins, so it appears connected to the same
            // signals.
            clone.d_doubleSignal = d_doubleSignal;
            clone.d_logicSignal = d_logicSignal;
            return clone;
        }
        
        public boolean
        equals(final Object obj)
        {
            if (!(obj instanceof ControlBridgeAdapterInPin))
                return false;
            ControlBridgeAdapterInPin pin = (ControlBridgeAdapterInPin) obj;
            
            return super.equals(obj) &&
                theUtil.equal(d_logicSignal, pin.d_logicSignal) &&
                theUtil.equal(d_doubleSignal, pin.d_doubleSignal);
        }
        
        public int
        hashCode()
        {
            // Ignores the connected signals. This stays consistent with equals, which only adds
            // conditions on top of super.equals.
            return super.hashCode() - 0x4b78647;
        }
        
        /**
         * Each slot is replaced only when the replacer returns a different pin of the same kind.
         * For example, a replacer that maps the double pin to a logic pin leaves the double slot
         * unchanged. The result is the number of slots changed, 0 to 2.
         */
        public int
        replaceConnections(UnaryOperator<IOutPin> replacer)
        {
            int numReplaced = 0;
            
            if (d_doubleSignal != null)
            {
                IOutPin replacement = replacer.apply(d_doubleSignal);
                if (replacement != d_doubleSignal && replacement instanceof IDoubleOutPin)
                {
                    d_doubleSignal = (IDoubleOutPin) replacement;
                    ++numReplaced;
                }
            }
            if (d_logicSignal != null)
            {
                IOutPin replacement = replacer.apply(d_logicSignal);
                if (replacement != d_logicSignal && replacement instanceof ILogicOutPin)
                {
                    d_logicSignal = (ILogicOutPin) replacement;
                    ++numReplaced;
                }
            }
            
            return numReplaced;
        }
        
        @Override
        public boolean
        canConnect(IOutPin signalPin)
        {
            // Example: with a logic pin from source S connected, a double pin from S is accepted.
            // A double pin from another source T is rejected, and so is any further logic pin.
            // Once both slots are filled, nothing more is accepted.
            if (!super.canConnect(signalPin))
                return false;
            else if ((d_logicSignal == null) && (d_doubleSignal == null))
                return true; // neither kind connected so far
            else if ((d_logicSignal != null) && (d_doubleSignal == null))
            {
                // With only a logic signal present, any non-logic pin is accepted as long as it
                // shares the logic signal's source.
                if (signalPin instanceof ILogicOutPin)
                    return false; // we already have a logic signal
                else
                    return signalPin.getAttachedSource().equals(
                        d_logicSignal.getAttachedSource());
            }
            else if ((d_logicSignal == null) && (d_doubleSignal != null))
            {
                if (signalPin instanceof IDoubleOutPin)
                    return false; // we already have a double signal
                else
                    return signalPin.getAttachedSource().equals(
                        d_doubleSignal.getAttachedSource());
            }
            else
                return false; // both signals present, no more!!!
                
        }
        
        @Override
        public void
        connect(IOutPin signalPin)
        {
            // The assertion only checks when assertions are enabled. A pin that is both logic and
            // double fills both slots.
            assert this.canConnect(signalPin);
            if (signalPin instanceof ILogicOutPin)
                d_logicSignal = (ILogicOutPin) signalPin;
            if (signalPin instanceof IDoubleOutPin)
                d_doubleSignal = (IDoubleOutPin) signalPin;
        }
        
        @Override
        public boolean
        isConnected(IOutPin pin2)
        {
            // Matching uses equals, not identity.
            if (pin2 != null && pin2.equals(d_doubleSignal))
                return true;
            if (pin2 != null && pin2.equals(d_logicSignal))
                return true;
            return false;
        }
        
        @Override
        public boolean
        disconnect(IOutPin pin2)
        {
            // The double slot is checked first. A pin held in both slots needs two calls to be
            // fully removed.
            if (pin2 != null && pin2.equals(d_doubleSignal)) {
                d_doubleSignal = null;
                return true;
            }
            if (pin2 != null && pin2.equals(d_logicSignal)) {
                d_logicSignal = null;
                return true;
            }
            return false;
        }
        
        @Override
        public boolean
        disconnectAll()
        {
            // Reports whether anything was connected before both slots are cleared.
            boolean connected = d_logicSignal != null || d_doubleSignal != null;
            d_logicSignal = null;
            d_doubleSignal = null;
            return connected;
        }
        
        @Override
        public Set<? extends IOutPin>
        getConnections()
        {
            // A new identity-based set is built on each call, logic pin first. Changing it does
            // not change the pin's connections.
            Set<IOutPin> pins = new ListSet<>(IdentityHasher.INSTANCE);
            if (d_logicSignal != null)
                pins.add(d_logicSignal);
            if (d_doubleSignal != null)
                pins.add(d_doubleSignal);
            return pins;
        }
        
        public boolean
        isCompatible(IOutPin pin2)
        {
            // Any pin is compatible; canConnect decides what may be connected
            return true;
        }
        
        @Override
        public void
        changeInputUnits(final UnitSystem us)
        {
            // Nothing to do
        }
        
        @Override
        public void
        updateInputUnit(final Unit newUnit)
        {
            // Nothing to do
        }
        
        public boolean
        isDoubleInput()
        {
            return d_doubleSignal != null;
        }
        
        public boolean
        isLogicInput()
        {
            return d_logicSignal != null;
        }
    }
    
    public static ControlBridge
    initNewCustomCtrl(String name)
    {
        // Since Custom requires a source, hook it by default to the Clock 
        CustomCtrl custom = new CustomCtrl();
        // The custom control's input takes the first output pin of the shared Clock instance.
        IOutPin clockOutPin = Clock.INSTANCE.getOutputPins().iterator().next();
        // The default CustomCtrl has no trip values, so it acts as a wire.
        custom.getInputPin().connect(clockOutPin);
        
        // Set up the controlbridge
        ControlBridge bridge = new ControlBridge(name);
        // Index 0 is the custom control's only output, a logic pin. So the new bridge reports
        // itself as an activation.
        bridge.getInputPin().connect(custom.getOutputPins().get(0));
        
        return bridge;
    }
    
    public static ControlBridge
    initNewMathCtrl(String name)
    {
        ControlBridge bridge = new ControlBridge(name);
        
        // Default to a sum op
        SumOp math = new SumOp();
        // Every output pin of the new SumOp is connected to the adapter input. connect asserts
        // canConnect, which accepts at most one logic and one double from that single source.
        for (IOutPin mathPin : math.getOutputPins())
            bridge.getInputPin().connect(mathPin);
        
        return bridge;
    }
}
