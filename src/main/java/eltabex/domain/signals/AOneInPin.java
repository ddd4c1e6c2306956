package eltabex.domain.signals;

import java.util.Collections;
import java.util.Set;
import java.util.function.UnaryOperator;

import eltabex.domain.dependencies.SkipDep;

import thunderheadeng.util.ListSet;

/**
 * An implementation of {@link AInPin} that can accept only one connection.
 * <p>
 * This abstract class adds some convenience methods on top of {@link AInPin} that
 * checks that there will only ever be one connection allowed.
 */
public abstract class AOneInPin extends AInPin {
    static final long serialVersionUID = 1L;

    /** The attached output pin */
    @SkipDep // serialized
    private IOutPin d_outPin;

    /** Creates a new pin */
    public AOneInPin(ISignalSink sink) {
        super(sink);
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof AOneInPin && super.equals(obj);
    }

    /** Returns the hashCode of any {@code AInPin}, but a spread is stirred to prevent
     *  collisions with other items in single pins. */
    @Override
    public int hashCode() {
        return super.hashCode() + 627604;
    }

    /** {@inheritDoc} */
    @Override
    public void connect(IOutPin pin2) {
        // A second connect requires a disconnect first, and this is checked only when assertions
        // are on.
        assert d_outPin == null;
        d_outPin = pin2;
        assert d_outPin != null;
        super.connect(pin2);
    }

    /** {@inheritDoc} */
    @Override
    public boolean isConnected(IOutPin pin2) {
        // Matching is by identity, not by equals.
        return d_outPin != null && d_outPin == pin2;
    }

    /** {@inheritDoc} */
    @Override
    public boolean disconnect(IOutPin pin2) {
        if (d_outPin != null && d_outPin == pin2) {
            d_outPin = null;
            return super.disconnect(pin2);
        }
        return false;
    }

    /** {@inheritDoc} */
    @Override
    public boolean disconnectAll() {
        return d_outPin != null && disconnect(d_outPin);
    }

    /** {@inheritDoc} */
    @Override
    public boolean canConnect(IOutPin pin2) {
        return d_outPin == null && super.canConnect(pin2);
    }

    /** {@inheritDoc} */
    @Override
    public Set<? extends IOutPin> getConnections() {
        // Each call builds a new set, so changes to it do not reach the pin.
        return d_outPin == null ? Collections.EMPTY_SET : new ListSet<>(d_outPin);
    }

    /** {@inheritDoc} */
    @Override
    public int replaceConnections(UnaryOperator<IOutPin> replacer) {
        if (d_outPin == null) {
            return 0;
        }
        // The replacer may return null, which leaves the pin unconnected, and that case still
        // counts as 1 replaced.
        IOutPin replacement = replacer.apply(d_outPin);
        if (replacement == d_outPin) {
            return 0;
        }
        d_outPin = replacement;
        return 1;
    }
}
