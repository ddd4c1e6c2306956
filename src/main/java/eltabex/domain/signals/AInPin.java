package eltabex.domain.signals;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.SkipDep;
import eltabex.domain.tasks.Tasks;
import eltabex.gui.actions.Undo;
import eltabex.util.Util;

import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.util.ICloneRequired;
import thunderheadeng.util.JavaHasher;
import thunderheadeng.util.ListSet;

/**
 * An abstract implementation of an {@link IInPin}, holding a reference to the {@code ISignalSink}
 * to which it is attached to.
 */
public abstract class AInPin implements IInPin, ICloneRequired, Serializable {
    static final long serialVersionUID = 1L;

    /** The sink that this input pin is attached to */
    @SkipDep
    private ISignalSink d_attachedSink;

    /*--------------------------------------------------------------------------------------------*
     * Construction                                                                               *
     *--------------------------------------------------------------------------------------------*/
    /** Creates a new pin. */
    public AInPin(ISignalSink sink) {
        d_attachedSink = sink;
    }

    /**
     * {@inheritDoc}<br>
     * <b>Note:</b> The clone has no attached sink; use {@link #clone(ISignalSink)} to set one
     */
    @Override
    public Object clone() {
        try {
        AInPin clone = (AInPin) super.clone();
        // The clone starts detached so it is not attached to the same sink as the original.
        // Subclass clone overrides copy the connection state.
        clone.d_attachedSink = null;
        return clone;
        } catch (CloneNotSupportedException e) { assert false; return null; }
    }

    /** Creates a clone and sets {@code newSink} as the clone's attached sink */
    @Override
    public AInPin clone(ISignalSink newSink) {
        AInPin pin = (AInPin) clone();
        pin.d_attachedSink = newSink;
        return pin;
    }

    /** Sets the sink object to which this pin is connected. */
    @Override
    public void setSink(ISignalSink sink) {
        d_attachedSink = sink;
    }
    /*--------------------------------------------------------------------------------------------*
     * Identity                                                                                   *
     *--------------------------------------------------------------------------------------------*/
    /**
     * {@inheritDoc}<br>
     * Two pins are the same if they have the same connections. Note that connections are a list set,
     * so order is neglected.
     */
    @Override
    public boolean equals(Object obj) {
        // Equality ignores the attached sink and depends only on the connected out-pins.
        if (!(obj instanceof AInPin pin)) {
            return false;
        }
        Set<? extends IOutPin> pins1 = getConnections();
        Set<? extends IOutPin> pins2 = pin.getConnections();
        // compare as sets using Java hashing when there is more than one connection
        if (pins1.size() > 1) {
            // Sets with more than one element are rewrapped with Java hashing, so subclasses that
            // use identity sets still compare out-pins by equals regardless of order.
            pins1 = new ListSet<>(JavaHasher.INSTANCE, pins1);
        }
        if (pins2.size() > 1) {
            pins2 = new ListSet<>(JavaHasher.INSTANCE, pins2);
        }
        return pins1.equals(pins2);
    }
    /** {@inheritDoc}<br>The hash code is based on the connections in this pin */
    @Override
    public int hashCode() {
        // The hash is a sum, so it does not depend on order and stays consistent with the
        // order-free equals.
        int hash = 215294;
        for (IOutPin outPin : getConnections()) {
            hash += outPin.hashCode();
        }
        return hash;
    }

    /** {@inheritDoc} */
    @Override
    public Set<ISignalSource> getConnectedSources() {
        // A LinkedHashSet keeps connection order and collapses several pins from the same source
        // into one entry.
        Set<ISignalSource> sources = new LinkedHashSet<>();
        for (IOutPin outPin : getConnections()) {
            sources.add(outPin.getAttachedSource());
        }
        return sources;
    }
    /*--------------------------------------------------------------------------------------------*
     * Connections                                                                                *
     *--------------------------------------------------------------------------------------------*/
    /** Returns the sink to which this pin is attached to. */
    @Override
    public ISignalSink getAttachedSink() {
        return d_attachedSink;
    }

    /**
     * {@inheritDoc}<br>
     * <br>
     * An {@code OutPin} can connect to an {@code InPin} if it is compatible and its source is not
     * the sink this {@code InPin} is attached to.
     */
    @Override
    public boolean canConnect(IOutPin pin2) {
        // subclasses will additionally check arity
        return pin2.getAttachedSource() != getAttachedSink() && isCompatible(pin2);
    }

    /** Convenience no-op implementation that may be overriden by subclasses */
    @Override
    public void connect(IOutPin pin2) {
    }

    /** Convenience no-op implementation that may be overriden by subclasses */
    @Override
    public boolean disconnect(IOutPin pin2) {
        return true;
    }

    /*--------------------------------------------------------------------------------------------*
     * IDirectDependent                                                                           *
     *--------------------------------------------------------------------------------------------*/
    /** {@inheritDoc} */
    @Override
    public void takeDepSnapshot(DepList deps) {
        for (IOutPin outPin : getConnections()) {
            deps.add(DLink.WEAK, outPin.getAttachedSource());
        }
    }

    /** {@inheritDoc} */
    @Override
    public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs) {
        // Null is kept in objs because replacing with nothing is always allowed.
        Util.keepIfNullOrMatchesType(objs, ISignalSource.class);

        // Only the pins from the old source are checked, since those are the only connections the
        // replacement would affect.
        List<IOutPin> connectedPins = getConnectedPins((ISignalSource) old);
        SignalsUtil.filterIncompatibleBridges(old, objs, connectedPins);
        // remove all replacements that would produce an invalid connection...
        for (Iterator<T> objit = objs.iterator(); objit.hasNext();) {
            ISignalSource source = (ISignalSource) objit.next();
            if (source == null) {
                continue; // always OK to replace with nothing
            }
            for (IOutPin connectedPin : connectedPins) {
                // A replacement must offer a compatible pin with the same name for every pin that
                // old supplied, or it is rejected.
                IOutPin pin = getMatchedOutPin(source, connectedPin);
                if (pin == null) {
                    objit.remove();
                    break;
                }
                // reject replacements that would create a cycle
                if (source instanceof ISignalSink && SignalsUtil.containsCycle(getAttachedSink(), (ISignalSink) source)) {
                    objit.remove();
                    break;
                }
            }
        }
    }

    /** Returns all pins in this pin's connections which are connected to {@code connectedSrc} */
    private List<IOutPin> getConnectedPins(ISignalSource connectedSrc) {
        Set<? extends IOutPin> connections = getConnections();
        List<IOutPin> connectedPins = new ArrayList<>(connections.size());
        for (IOutPin connectedPin : connections) {
            if (connectedPin.getAttachedSource() == connectedSrc) {
                connectedPins.add(connectedPin);
            }
        }
        return connectedPins;
    }

    /** {@inheritDoc} */
    @Override
    public void taskReplaceDep(UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo, IPyroObject old,
            IPyroObject replacement) {
        // Other kinds of dependency are ignored, since connections refer only to signal sources.
        if (old instanceof ISignalSource) {
            taskReplaceSignalSource(undo, (ISignalSource) old, (ISignalSource) replacement);
        }
    }

    private void taskReplaceSignalSource(UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo,
            ISignalSource old, ISignalSource replacement) {
        ReplaceSignalSourceDepTask repl = new ReplaceSignalSourceDepTask(this, old, replacement);
        // run performs the replacement and undo restores the previous connections.
        Tasks.taskConvertToUndoOpAndPerform(undo, repl::run, repl::undo);
    }

    private static class ReplaceSignalSourceDepTask {
        private final AInPin d_inputPin;
        private List<IOutPin> d_oldPins;
        private final ISignalSource d_oldSourceObj;
        private final ISignalSource d_newSourceObj;

        private ReplaceSignalSourceDepTask(AInPin inputPin, ISignalSource old, ISignalSource replacement) {
            d_inputPin = inputPin;
            d_oldSourceObj = old;
            d_newSourceObj = replacement;
        }

        private void undo() {
            // just disconnect everything and resume - no need to be smarter about this
            d_inputPin.disconnectAll();
            // Undo reconnects from the snapshot taken in run, so run must be performed before
            // undo.
            d_oldPins.forEach(d_inputPin::connect);
            d_oldPins = null;
        }

        private void run() {
            // This snapshot of every connection lets undo rebuild the exact prior state.
            d_oldPins = new ArrayList<>(d_inputPin.getConnections());
            if (d_newSourceObj != null) {
                List<IOutPin> toDisconnect = new ArrayList<>();
                Map<IOutPin, IOutPin> toReplace = new IdentityHashMap<>();
                for (IOutPin connectedPin : d_oldPins) {
                    if (connectedPin.getAttachedSource() == d_oldSourceObj) {
                        IOutPin newPin = d_inputPin.getMatchedOutPin(d_newSourceObj, connectedPin);
                        // removeInvalidReplacements is expected to have filtered out sources that
                        // lack a matching pin.
                        assert newPin != null;
                        // If the new pin is already connected, the old one is dropped rather than
                        // replaced, which avoids a duplicate connection.
                        if (d_inputPin.isConnected(newPin)) {
                            toDisconnect.add(connectedPin);
                        } else {
                            toReplace.put(connectedPin, newPin);
                        }
                    }
                }
                // first disconnect (any OutPin that is already connected)
                toDisconnect.forEach(d_inputPin::disconnect);
                // now replace the other ones (any OutPin that is NOT connected)
                d_inputPin.replaceConnections(pin -> toReplace.getOrDefault(pin, pin));
            } else {
                // replacing with null: just disconnect all to the old
                List<IOutPin> toDisconnect = d_inputPin.getConnectedPins(d_oldSourceObj);
                toDisconnect.forEach(d_inputPin::disconnect);
                // no replacements necessary
            }
        }
    }

    /**
     * Returns the {@code IOutPin} in the {@code source} matched by {@code pin},
     * if it can be an acceptable connection for this input pin, otherwise {@code null} is returned
     */
    public IOutPin getMatchedOutPin(ISignalSource source, IOutPin pin) {
        IOutPin result = SignalsUtil.getPin(source, pin.getName());
        // A pin with the same name that is not compatible counts as no match.
        return (result == null || isCompatible(result)) ? result : null;
    }
}
