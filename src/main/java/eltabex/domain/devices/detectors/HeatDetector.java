/*
 * Models a point detector that reports link temperature and keeps a reference to a HeatLinkModel,
 * on top of the state it inherits from APointDetector. That model is part of equality and is
 * listed as a strong dependency. It can be swapped for another model inside an undo session
 * through setModel. A restore copy is made by building a blank detector and imprinting this one's
 * state onto it.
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
 * Represents a heat detector.
 * This is not to be confused with the heat link model
 * {@link HeatLinkModel}.
 * <p>
 * This class is essentially a point detector with the quantity
 * LINK_TEMPERATURE and an additional reference to the
 * link model.
 */
public class HeatDetector extends APointDetector
  implements IDirectDependent, Serializable
{

  static final long serialVersionUID=1;

  /// link model
  private HeatLinkModel d_link;

  public HeatDetector(String name, HeatLinkModel link, FreePointLoc loc)
  {
    super(name, loc); d_link=link;
  }

  @Override
  public boolean equals(Object obj)
  {
    // Two heat detectors are equal only when the inherited detector state matches and their link
    // models are equal by the model's own equals.
    return (obj instanceof HeatDetector) &&
      super.equals(obj) && d_link.equals(((HeatDetector)obj).d_link);
  }

  /**
   * A new quantity object is created on every call, so callers never share one instance.
   */
  @Override
  protected IQuantity getQuantity() { return Quantity.LINK_TEMPERATURE.create(); }

  public HeatLinkModel getModel() { return d_link; }
  public void setModel(HeatLinkModel link)
  {
    assert link!=null;
    d_link=link;
    changedEvt();
  }

  @Override
  public void takeDepSnapshot(DepList deps)
  {
    super.takeDepSnapshot(deps);
    // The link model is added after the inherited dependencies, as a strong link.
    deps.add(DLink.STRONG, d_link);
  }

  @Override
  public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs)
  {
    super.removeInvalidReplacements(old, objs);
    if (old instanceof HeatLinkModel)
    {
      // The candidate set is narrowed to HeatLinkModel entries only when the model is the object
      // being replaced; other dependencies get only the base class filtering.
      Util.keepIfNullOrMatchesType(objs, HeatLinkModel.class);
    }
  }
  @Override
  public void taskReplaceDep(UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo, IPyroObject old, IPyroObject replacement)
  {
    // This is an identity check, so only the exact model instance held here is handled; any other
    // object goes to the base class.
    if (old==getModel())
    {
      assert replacement!=null;
      Tasks.taskReplaceRef(undo, HeatLinkModel.class, old, replacement, this::setModel);
    }
    else { super.taskReplaceDep(undo, old, replacement); }
  }

  /**
   * One red vertex of size 10 is shared by every heat detector.
   */
  private static final IPrimProps s_primProps=new IPrimProps.Vertex(Color.RED, 10);
  @Override
  protected IPrimProps getPrimProps() { return s_primProps; }

  @Override
  public IDevice getRestoreObject()
  { return IImprintable.imprintOn(new HeatDetector(getName(), null, null), this); }
  @Override
  public void imprint(IDevice refObject)
  {
    // The base state is imprinted first and the model second; both run between pauseUpdates and
    // resumeUpdates, and one more changedEvt follows the setter's own.
    pauseUpdates();
    super.imprint(refObject);
    HeatDetector hDev=(HeatDetector)refObject;
    setModel(hDev.getModel());
    changedEvt();
    resumeUpdates();
  }
}
