package eltabex.domain.devices.measurers;

import java.awt.Color;
import java.io.ObjectStreamException;

import eltabex.domain.IPyroObject;
import eltabex.domain.devices.IDevice;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.signals.IOutPin;

import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;

/**
 * The simulation clock: one shared device that outputs the simulation time. Controls driven by
 * time connect to its pin; it has no place in the model geometry.
 */
public final class Clock extends AMeasuringDevc
{
    /**
     * The serialized form is never used as a new object, because readResolve swaps it for
     * INSTANCE.
     */
    private static final long serialVersionUID = 1L;

    /**
     * INSTANCE must be declared before INSTANCE_PIN. Static fields start in order, and the pin is
     * read from INSTANCE.
     */
    public static final Clock INSTANCE = new Clock();
    /** The clock's time output. */
    public static final IOutPin INSTANCE_PIN = INSTANCE.getMsrInfo().getPin();

    private Clock()
    {
        // The private constructor keeps this the only clock.
        super("CLOCK", Quantity.TIME.create());
    }

    /**
     * Because the class is final and has one instance, this test is the same as a check for
     * INSTANCE.
     */
    public static boolean isClock(IPyroObject obj) { return obj instanceof Clock; }

    /** @return whether the pin is the clock's output */
    public static boolean isClockSignal(IOutPin pin) { return pin != null && pin.getAttachedSource() instanceof Clock; }

    /** There is one clock: reading one gives the shared instance. */
    private Object readResolve() throws ObjectStreamException { return INSTANCE; }

    /**
     * A copy of the clock is the clock itself, so copying never makes a second one.
     */
    @Override
    public Object clone() { return this; }

    @Override
    public IGeomNode getGeom() { return GeomNodeUtil.EMPTY_NODE; }

    /**
     * The clock has no geometry, so edits to it are ignored.
     */
    @Override
    public void setGeom(IGeomNode geom) { }

    @Override
    public DisplayGeom getDisplayGeom(IDisplayProps props)
    {
        return new DisplayGeom(GeomNodeUtil.EMPTY_NODE, new IPrimProps.Vertex(Color.BLACK, 1));
    }

    /**
     * There is nothing to restore: the shared instance stands for itself.
     */
    @Override
    public IDevice getRestoreObject() { return this; }
}
