package eltabex.domain.geom;

import java.awt.Color;

import eltabex.domain.ICustomFDSPropsContainer;
import eltabex.domain.rasterization.IFDSObjProps;
import eltabex.domain.signals.ISignalSink;
import eltabex.domain.signals.OneLogicInPin;
import eltabex.domain.tags.ITaggable;

/**
 * A model object written as an FDS record of its own (OBST, HOLE, VENT, INIT...). It may be
 * switched by a control through its input pin, carries colors and evacuation settings, and tells
 * how it becomes mesh-aligned blocks.
 */
public interface FDSObject extends IModelObj, ICustomFDSPropsContainer, ISignalSink, ITaggable {
    @Override
    OneLogicInPin getInputPin();

    /** @return whether the object may be driven by a control (DEVC_ID/CTRL_ID). */
    boolean isControllable();

    EvacProps getEvac();

    /**
     * EvacProps is immutable, so settings change by passing a new value, normally from
     * EvacProps.get.
     */
    void setEvac(EvacProps evac);

    /** @return the colors: one for the whole object, or one per face; index 0 always exists. */
    Color[] getColors();

    void setColors(Color... colors);

    /** @return how the object is cut into mesh blocks, or null if it is not rasterized. */
    IFDSObjProps getFragGenerator();
}
