/*
 * Models a point detector that reports chamber obscuration and keeps a reference to a
 * SmokeLinkModel. The model is compared in equals, listed as a strong dependency, swapped inside
 * an undo session through setModel, and copied by imprint. A restore copy is a blank detector with
 * this one's state imprinted onto it.
 */
package eltabex.domain.devices.detectors;

import java.awt.Color;
import java.io.Serializable;
import java.util.Set;

import eltabex.PyroMod;
import eltabex.domain.IImprintable;
import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.devices.IDevice;
import eltabex.domain.geom.FreePointLoc;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.tasks.Tasks;
import eltabex.gui.actions.Undo;
import eltabex.util.Util;

import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.scene3d.geom.IPrimProps;

/**
 * Smoke detector.
 * Has a reference to a smoke link model {@link SmokeLinkModel}.
 * Is a point detector.
 */
public class SmokeDetector extends APointDetector
implements IDirectDependent, Serializable
{
  static final long serialVersionUID = 1;

  /// smoke link model
  private SmokeLinkModel d_model;

  /**
   * When no location is given, the detector gets a fresh FreePointLoc.
   */
  public SmokeDetector(String name, SmokeLinkModel model)
  { this(name, model, new FreePointLoc()); }
  public SmokeDetector(String name, SmokeLinkModel model, FreePointLoc loc)
  { super(name, loc); d_model=model; }

  @Override
  public boolean equals(Object obj)
  {
    // Equality needs matching inherited state and smoke link models that are equal by
    // SmokeLinkModel.equals.
    return (obj instanceof SmokeDetector) && super.equals(obj) &&
      d_model.equals(((SmokeDetector)obj).d_model);
  }

  @Override
  protected IQuantity getQuantity()
  {
    return Quantity.CHAMBER_OBSCURATION.create();
  }

  public SmokeLinkModel getModel() { return d_model; }
  public void setModel(SmokeLinkModel model)
  {
    assert model!=null;
    d_model=model;
    changedEvt();
  }

  @Override
  public void takeDepSnapshot(DepList deps)
  {
    super.takeDepSnapshot(deps);
    // The model follows the inherited dependencies and is held strongly.
    deps.add(DLink.STRONG, d_model);
  }

  @Override
  public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs)
  {
    super.removeInvalidReplacements(old, objs);
    // The candidates are restricted by type only when a SmokeLinkModel is being replaced.
    if (old instanceof SmokeLinkModel)
    { Util.keepIfNullOrMatchesType(objs, SmokeLinkModel.class); }
  }
  @Override
  public void taskReplaceDep(UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo, IPyroObject old, IPyroObject replacement)
  {
    // The stored model is matched by identity; other objects are passed to the base class.
    if (old==d_model)
    {
      assert replacement!=null;
      Tasks.taskReplaceRef(undo, SmokeLinkModel.class, old, replacement, this::setModel);
    }
    else { super.taskReplaceDep(undo, old, replacement); }
  }

  /**
   * These are the same props, green and size 10, that SprinklerLink uses, so the two device types
   * are drawn alike.
   */
  private static final IPrimProps s_primProps=new IPrimProps.Vertex(Color.GREEN, 10);
  @Override
  protected IPrimProps getPrimProps() { return s_primProps; }

  /**
   * The two-argument constructor gives the blank copy a null model and a new default location
   * before imprint overwrites them.
   */
  @Override
  public IDevice getRestoreObject()
  { return IImprintable.imprintOn(new SmokeDetector(getName(), null), this); }
  @Override
  public void imprint(IDevice refObject)
  {
    // The base state is copied before the model, inside the paused span, and changedEvt fires once
    // more after the setter's own event.
    pauseUpdates();
    super.imprint(refObject);
    SmokeDetector sDev=(SmokeDetector)refObject;
    setModel(sDev.getModel());
    changedEvt();
    resumeUpdates();
  }
}
