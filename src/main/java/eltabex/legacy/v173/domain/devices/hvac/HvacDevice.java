/*
 * Defines an abstract legacy HVAC device that measures a single quantity and draws nothing itself.
 * Geometry comes from the subclass through getDevcGeom and is wrapped in a new node on each
 * getGeom call, while setGeom discards its argument. The quantity is the device's one added
 * dependency: takeDepSnapshot registers it as a strong link. Removal of invalid replacements and
 * undoable replacement both run the superclass logic first and then hand d_msr to a QuantReplacer.
 */
package eltabex.legacy.v173.domain.devices.hvac;

import java.util.Set;

import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;

import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.devices.ADevice;
import eltabex.domain.hvac.HvacNode;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.QuantityReplacer;
import eltabex.domain.quantity.QuantityUtil;
import eltabex.domain.tasks.Tasks;
import eltabex.gui.actions.Undo;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.units.UnitPoint3D;

public abstract class HvacDevice extends ADevice implements IDirectDependent
//=============================================================================
{
  static final long serialVersionUID = 1;

  private IQuantity d_msr;

  public HvacDevice(String name,IQuantity msr)
    //---------------------------------------------------------------------
  {
    super(name);
    d_msr=msr;
  }// HvacDevice()

  public IQuantity getQuantity()
    //---------------------------------------------------------------------
  {
    return(d_msr);
  }

  public void setQuantity(IQuantity msr)
    //---------------------------------------------------------------------
  {
    d_msr = msr;
  }

  // geometry is derived from getDevcGeom(), so it is not stored here
  @Override
  public void setGeom(IGeomNode geom)
    //-----------------------------------------------------------------------
  {
  }// setGeom()


  @Override
  public IGeomNode getGeom()
    //-----------------------------------------------------------------------
  {
    return(GeomNodeUtil.newNode(getDevcGeom()));
  }// getGeom()


  protected abstract IGeom getDevcGeom();


  @Override
  public DisplayGeom getDisplayGeom(IDisplayProps props)
    //-----------------------------------------------------------------------
  {
    // The device has no display geometry of its own, whatever display properties are passed.
    return(DisplayGeom.EMPTY);
  }// getDisplayGeom()


  public static Point3d getPointForNode(HvacNode n)
    //---------------------------------------------------------------------
  {
    // Returns null when the node is missing or has no XYZ property; otherwise the property is cast
    // to UnitPoint3D and read in meters.
    if(n == null || n.getProp("XYZ")==null) return(null);

    return(((UnitPoint3D)n.getProp("XYZ")).getPoint3dValue(SI.METER));
  }// getPointForNode()


  public static boolean isValidQuantity(IQuantity quantity)
    //---------------------------------------------------------------------
  {
    // Valid only when the quantity's type carries the hvac flag; the quantity argument must not be
    // null.
    return(quantity.get().quantityType.hvac);
  }// isValidQuantity()



  @Override
  public void takeDepSnapshot(DepList deps)
    //-------------------------------------------------------------------------
  {
    super.takeDepSnapshot(deps);

    // The quantity must be set before a snapshot is taken; the assert checks this only when
    // assertions are enabled.
    assert(d_msr != null);

    QuantityUtil.takeDepSnapshot(deps,DLink.STRONG,d_msr);
  }// takeDepSnapshot()


  @Override
  public <T extends IPyroObject> void removeInvalidReplacements(T old,Set<T> objs)
    //--------------------------------------------------------------------------
  {
    super.removeInvalidReplacements(old,objs);

    // A new replacer is made on each call and holds no state; it only carries the callback that
    // writes d_msr.
    QuantReplacer replacer = new QuantReplacer();

    replacer.removeInvalidReplacements(old,objs,d_msr);
  }// removeInvalidReplacements()


  @Override
  public void taskReplaceDep(UndoFramework<PyroMod,IPyroObject,IPyroObject,Undo>.UndoSession undo,
                             IPyroObject old,IPyroObject replacement)
    //------------------------------------------------------------------------
  {
    super.taskReplaceDep(undo,old,replacement);

    QuantReplacer replacer = new QuantReplacer();

    replacer.taskReplaceDep(undo,old,replacement,d_msr);
  }// taskReplaceDep()


  /**
   * An inner, non-static class, so its callback can assign the enclosing device's d_msr and then
   * fire changedEvt, letting listeners see the swap inside the undo session.
   */
  private class QuantReplacer
    extends QuantityReplacer
  {
    @Override
    protected void taskReplaceQuant(UndoFramework<PyroMod,IPyroObject,IPyroObject,Undo>.UndoSession undo,
                                    IQuantity oldMsr,IQuantity newMsr)
      //----------------------------------------------------------------------
    {
      Tasks.taskReplaceRef(undo,oldMsr,newMsr,
        val -> {d_msr = val; changedEvt();});
    }// taskReplaceQuant()
  }// class QuantReplacer
}// class HvacDevice
