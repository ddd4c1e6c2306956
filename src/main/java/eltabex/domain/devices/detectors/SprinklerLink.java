/*
 * Models a point detector that reports sprinkler link temperature and keeps a reference to a
 * SprinklerLinkModel. The model is part of equality, is listed as a strong dependency, can be
 * swapped inside an undo session through setModel, and is copied when one link is imprinted onto
 * another. A restore copy is a blank link with this one's state imprinted onto it.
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
 * Represents a sprinkler link.
 * This is not to be confused with the sprinkler link model
 * {@link SprinklerLinkModel}.
 * <p>
 * This is a point detector with the quantity
 * SPRINKLER_LINK_TEMPERATURE and an additional reference
 * to a specific sprinkler link model.
 */
public class SprinklerLink extends APointDetector
  implements IDirectDependent, Serializable
{

  static final long serialVersionUID=1;

  private SprinklerLinkModel d_linkDesc;

  public SprinklerLink(
    String name, SprinklerLinkModel desc, FreePointLoc loc
  )
  {
    super(name, loc); d_linkDesc=desc;
  }

  @Override
  public boolean equals(Object obj)
  {
    // Equality needs matching inherited detector state and link models that are equal by
    // SprinklerLinkModel.equals.
    return (obj instanceof SprinklerLink) &&
           super.equals(obj) &&
           d_linkDesc.equals(((SprinklerLink)obj).d_linkDesc);
  }

  @Override
  protected IQuantity getQuantity()
  {
    // A fresh quantity object is returned on each call.
    return Quantity.SPRINKLER_LINK_TEMPERATURE.create();
  }

  public SprinklerLinkModel getModel() { return d_linkDesc; }
  /**
   * This setter takes any value, with no null assertion, and then fires a change event.
   */
  public void setModel(SprinklerLinkModel link) { d_linkDesc=link; changedEvt(); }

  @Override
  public void takeDepSnapshot(DepList deps)
  {
    super.takeDepSnapshot(deps);
    // The link model is appended after the inherited dependencies, as a strong link.
    deps.add(DLink.STRONG, d_linkDesc);
  }
  @Override
  public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs)
  {
    super.removeInvalidReplacements(old, objs);
    // Candidates are filtered by SprinklerLinkModel type only when the model is the object being
    // replaced; base filtering runs first either way.
    if (old instanceof SprinklerLinkModel)
    { Util.keepIfNullOrMatchesType(objs, SprinklerLinkModel.class); }
  }
  @Override
  public void taskReplaceDep(UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo, IPyroObject old, IPyroObject replacement)
  {
    // The current model is matched by identity, and every other dependency is passed to the base
    // class.
    if (old==getModel())
    {
      assert replacement!=null;
      Tasks.taskReplaceRef(undo, SprinklerLinkModel.class, old, replacement, this::setModel);
    }
    else { super.taskReplaceDep(undo, old, replacement); }
  }

  /**
   * One green vertex of size 10 is shared by all sprinkler links.
   */
  private static final IPrimProps s_primProps=new IPrimProps.Vertex(Color.GREEN, 10);
  @Override
  protected IPrimProps getPrimProps() { return s_primProps; }

  /**
   * The blank link starts with a null model and a null location; imprint then copies this link's
   * state onto it.
   */
  @Override
  public IDevice getRestoreObject()
  { return IImprintable.imprintOn(new SprinklerLink(getName(), null, null), this); }
  @Override
  public void imprint(IDevice refObject)
  {
    // Inherited state is copied before the model, all between pauseUpdates and resumeUpdates, with
    // a final changedEvt after the setter's own.
    pauseUpdates();
    super.imprint(refObject);
    SprinklerLink slDev=(SprinklerLink)refObject;
    setModel(slDev.getModel());
    changedEvt();
    resumeUpdates();
  }
}
