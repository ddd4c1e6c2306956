package eltabex.domain.signals;

import java.util.Collections;
import java.util.Set;
import java.util.function.UnaryOperator;

import eltabex.domain.dependencies.SkipDep;

import thunderheadeng.util.IdentityHasher;
import thunderheadeng.util.ListSet;

/**
 * An implementation of {@link AInPin} that can accept multiple connections.
 * <p>
 * An input pin is assigned a maximum number of connections at creation, and it
 * can only accept up to that number of connections. The number of allowed connections
 * ranges typically from 1 to {@code Integer.MAX_VALUE}.
 */
public abstract class AMultiInPin extends AInPin {
    static final long serialVersionUID = 1L;

    /** Maximum number of connections allowed */
    private final int d_maxConnections;
    /** List of outputs connected to this input */
    @SkipDep // serialized
    private ListSet<IOutPin> d_connections;

    /**
     * Creates a new pin and initializes the maximum number of connections at
     * {@code numPossibleConnections}, be it {@code Integer.MAX_VALUE} or some other number.
     */
    public AMultiInPin(ISignalSink sink, int numPossibleConnections) {
        super(sink);
        // Integer.MAX_VALUE is not used as a capacity, so an unlimited pin does not allocate a
        // huge backing array.
        d_connections = newSet(numPossibleConnections);
        d_maxConnections = numPossibleConnections;
    }

    /** Creates a new set with an internal capacity of {@code initCapacity} */
    private static ListSet<IOutPin> newSet(int initCapacity) {
        // Connections are stored by identity, so two equal but distinct out-pins can both be
        // connected.
        return initCapacity != Integer.MAX_VALUE
            ? new ListSet<>(initCapacity, IdentityHasher.INSTANCE)
            : new ListSet<>(IdentityHasher.INSTANCE);
    }

    /** {@inheritDoc} */
    @Override
    public Object clone() {
        AMultiInPin clone = (AMultiInPin) super.clone();
        // Clones get their own set; otherwise connecting on the clone would also change the
        // original.
        clone.d_connections = new ListSet<>(IdentityHasher.INSTANCE, d_connections);
        return clone;
    }

    /** {@inheritDoc} - The arity is also taken into account for equality in this object */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof AMultiInPin pin)) {
            return false;
        }
        // Pins with the same connections but a different maximum are not equal.
        return super.equals(obj) && d_maxConnections == pin.d_maxConnections;
    }

    /**
     * Returns the hashCode of any {@code AInPin}, but a spread is stirred to prevent
     * collisions with other items in multi-pins
     */
    @Override
    public int hashCode() {
        // Arity is added to the hash to match equals.
        return super.hashCode() + 231503 + d_maxConnections;
    }

    /*--------------------------------------------------------------------------------------------*
     * Connections                                                                                *
     *--------------------------------------------------------------------------------------------*/
    /**
     * {@inheritDoc}
     * <p>
     * An {@code OutPin} can connect to an {@code InPin} if it is compatible and the {@code InPin}
     * is either set to accept more connections or there are no connections at all.
     */
    @Override
    public boolean canConnect(IOutPin pin2) {
        // A maximum of 0 means the pin never accepts a connection.
        return super.canConnect(pin2) && d_connections.size() < d_maxConnections;
    }

    /** {@inheritDoc} */
    @Override
    public void connect(IOutPin pin2) {
        // connect relies on the caller having checked canConnect and only asserts it. With
        // assertions off, the limit is not enforced here.
        assert canConnect(pin2);
        d_connections.add(pin2);
        super.connect(pin2);
    }

    /** {@inheritDoc} */
    @Override
    public boolean isConnected(IOutPin pin2) {
        return d_connections.contains(pin2);
    }

    /** {@inheritDoc} */
    @Override
    public boolean disconnect(IOutPin pin2) {
        if (!d_connections.remove(pin2)) {
            return false;
        }
        return super.disconnect(pin2);
    }

    /** {@inheritDoc} */
    @Override
    public boolean disconnectAll() {
        if (d_connections.isEmpty()) {
            return false;
        }
        for (IOutPin pin : d_connections.toArray(new IOutPin[0])) {
            disconnect(pin);
        }
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public int replaceConnections(UnaryOperator<IOutPin> replacer) {
        // A fresh set is built so that, when nothing changes, the original set and its order are
        // left as they were.
        ListSet<IOutPin> newConns = newSet(d_connections.size());
        int numReplaced = 0;
        for (IOutPin pin : d_connections) {
            IOutPin newPin = replacer.apply(pin);
            if (newPin != pin) {
                numReplaced++;
            }
            newConns.add(newPin);
        }
        // When nothing was replaced the old set is kept, and the result is 0.
        if (numReplaced == 0) {
            return 0;
        }
        d_connections = newConns;
        return numReplaced;
    }

    /** {@inheritDoc} */
    @Override
    public Set<? extends IOutPin> getConnections() {
        return Collections.unmodifiableSet(d_connections);
    }
}
