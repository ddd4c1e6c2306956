package eltabex.domain.signals;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.UnaryOperator;

import eltabex.domain.dependencies.IDirectDependent;

/** An input of a signal sink; it depends on the sources of the output pins it is connected to. */
public interface IInPin extends IDirectDependent
{
    /**
     * Returns a copy of the pin itself, without moving it to another sink.
     */
    Object clone();

    /** @return a copy of this pin (with the same connections) attached to another sink. */
    IInPin clone(ISignalSink newSink);

    void setSink(ISignalSink sink);

    ISignalSink getAttachedSink();

    Set<? extends IOutPin> getConnections();

    Set<ISignalSource> getConnectedSources();

    /** @return whether the output pin carries a kind of signal this pin takes. */
    boolean isCompatible(IOutPin pin);

    boolean canConnect(IOutPin pin);

    void connect(IOutPin pin);

    boolean isConnected(IOutPin pin);

    boolean disconnect(IOutPin pin);

    boolean disconnectAll();

    /** Replaces each connection by the replacer's result. @return the number replaced */
    int replaceConnections(UnaryOperator<IOutPin> replacer);

    /** Makes this pin's connections those of the reference pin. */
    default void restoreFrom(IInPin ref)
    {
        // The connections are copied first. If the reference is this pin, disconnectAll would
        // empty the set being read.
        List<IOutPin> pins = new ArrayList<>(ref.getConnections());
        disconnectAll();
        // Connections are made again in the order the reference's set returns them.
        for (IOutPin pin : pins)
            connect(pin);
    }
}
