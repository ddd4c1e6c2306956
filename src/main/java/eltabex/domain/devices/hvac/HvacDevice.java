/*
 * Abstract base for devices that measure one HVAC quantity and publish it through a single
 * measurement output with an alarm label, plus a logic freeze input. The quantity and an optional
 * temporal statistic together decide the unit type. Whenever either changes, updateInputUnits
 * pushes the matching unit to each dependent double input pin. The device draws nothing in the 3D
 * scene, and its geometry comes from the subclass through getDevcGeom. Quantity references join
 * dependency snapshots and undoable replacement, and imprint copies all measuring state from
 * another HVAC device.
 */
package eltabex.domain.devices.hvac;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.APyroObject;
import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.dependencies.Dependency;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.dependencies.SkipDep;
import eltabex.domain.devices.ASourceDevice;
import eltabex.domain.devices.IDevice;
import eltabex.domain.devices.measurers.IMeasurer;
import eltabex.domain.devices.measurers.MeasureOutInfo;
import eltabex.domain.devices.statistics.StatisticsDevc;
import eltabex.domain.hvac.HvacNode;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.QuantityReplacer;
import eltabex.domain.quantity.QuantityStat;
import eltabex.domain.quantity.QuantityUtil;
import eltabex.domain.signals.IDoubleInPin;
import eltabex.domain.signals.IDoubleOutPin;
import eltabex.domain.signals.ILogicOutPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.ISignalSource;
import eltabex.domain.signals.OneLogicInPin;
import eltabex.domain.tasks.Tasks;
import eltabex.gui.actions.Undo;
import eltabex.io.EltaBexObjectInputStream;
import eltabex.unitsystem.SIUS;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.gui.IDomainObject;
import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.nativebuffered.Object3D;
import thunderheadeng.scene3d.text.RenderString;
import thunderheadeng.units.UnitPoint3D;

public abstract class HvacDevice extends ASourceDevice implements IDirectDependent, IMeasurer
{
  static final long serialVersionUID = 1L;

  /**
   * Measured quantity. It may be null, in which case getUnitType falls back to unit type 28.
   */
  private IQuantity d_msr;
  /**
   * Optional statistic applied over time. When set it must be of type TEMPORAL, and it changes the
   * unit type the device reports.
   */
  private QuantityStat d_temporalStat;
  private OneLogicInPin d_freezePin;
  /**
   * Holds the OutPin that carries the value, labelled with the localized ALARM text; it is owned
   * by this device and cloned with it.
   */
  private MeasureOutInfo d_outPin;
  /**
   * Whether the measurement is reported as relative; streams older than version 182 read it as
   * false.
   */
  private boolean d_isRelativeMsr;

  /**
   * Both pins are created with this device as their owner so they point back to it. The temporal
   * statistic starts unset and the measurement starts absolute.
   */
  public HvacDevice(String name, IQuantity msr)
  {
    super(name);
    d_temporalStat = null;
    d_msr = msr;
    d_outPin = createOutInfo(this);
    d_freezePin = new OneLogicInPin(this);
    d_isRelativeMsr = false;
  }

  /**
   * Restores the serialized fields, then forces the relative flag to false for streams written
   * before version 182, which do not carry it.
   */
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    in.defaultReadObject();
    //legacy compat
    if (EltaBexObjectInputStream.getVersion(in) < 182) {
      //default false
      d_isRelativeMsr = false;
    }
  }
  
  public IQuantity getQuantity()
  {
    return d_msr;
  }

  /**
   * Compares with Objects.equals, so null on either side is allowed and setting an equal quantity
   * fires nothing. Otherwise the new unit is pushed to dependents and one change event is sent,
   * all inside a paused-update span.
   */
  public void setQuantity(IQuantity msr)
  {
    if (!Objects.equals(d_msr, msr)) {
      d_msr = msr;

      pauseUpdates();
      updateInputUnits();
      changedEvt();
      resumeUpdates();
    }
  }

  public QuantityStat getTemporalStat()
  {
    return d_temporalStat;
  }

  /**
   * Accepts only null or a TEMPORAL statistic, checked by assertion. It returns early on the same
   * reference; otherwise it refreshes dependent units and fires a change while updates are paused.
   */
  public void setTemporalStat(QuantityStat stat)
  {
    assert (stat == null ||
      stat.type == QuantityStat.Type.TEMPORAL);

    if (d_temporalStat == stat) {
      return;
    }

    pauseUpdates();

    d_temporalStat = stat;
    updateInputUnits();
    changedEvt();

    resumeUpdates();
  }
  
  /**
   * Returns 28 when no quantity is set. Otherwise it asks StatisticsDevc for the unit of the
   * quantity's value under the temporal statistic, passing null as the middle argument.
   */
  public int getUnitType()
  {
    if (d_msr == null) {
      return 28;
    }
    return StatisticsDevc.getUnitType(d_msr.get(), null, d_temporalStat);
  }
  
  /**
   * Does nothing until the device belongs to a domain, because the dependencies are looked up
   * there.
   */
  protected void updateInputUnits()
  {
    //pushes the unit of the current quantity to the dependent input pins

    if (getDomain() == null) {
      return;
    }
    int newUnitType = getUnitType();
    // Uses the running application's unit system when one is available, else the SI unit for the
    // same type, so this also works with no application.
    Unit newUnit = (Unit) EltaBex.getAppOpt().
      map(app -> app.getUnitSystem().getUnit(newUnitType)).
      orElse(SIUS.unit(newUnitType));

    // Only dependencies whose source is a double input pin get the new unit; other dependents are
    // left untouched.
    DepSnapshot ds = getDomain().getDependencies(this);
    Set<Dependency> deps = ds.getDependents(this);
    for (Dependency dep : deps) {
      if (dep.source instanceof IDoubleInPin) {
        IDoubleInPin pin = (IDoubleInPin) dep.source;
        pin.updateInputUnit(newUnit);
      }
    }
  }
  
  @Override
  public boolean isRelative()
  {
    return d_isRelativeMsr;
  }
  
  @Override
  public void setIsRelative(boolean relative)
  {
    d_isRelativeMsr = relative;
    changedEvt();
  }

  @Override
  public void setGeom(IGeomNode geom)
  {  
  }
  
  /**
   * Builds a new node around the subclass geometry on each call, so no node is shared between
   * callers.
   */
  @Override
  public IGeomNode getGeom()
  {
    return GeomNodeUtil.newNode(getDevcGeom());
  }
  
  protected abstract IGeom getDevcGeom();

  @Override
  public DisplayGeom getDisplayGeom(IDisplayProps props)
  {
    return DisplayGeom.EMPTY;
  }

  /**
   * Reads the node's XYZ property and converts it to a point in metres. Returns null when the node
   * is null or has no XYZ property.
   */
  public static Point3d getPointForNode(HvacNode n)
  {
    //returns the node position in METERS
    if (n != null && n.getProp("XYZ") != null) {
      UnitPoint3D upt = (UnitPoint3D)n.getProp("XYZ");
      return upt.getPoint3dValue(SI.METER);
    }
    return null;
  }
  
  /**
   * True when the quantity type of the quantity's value is flagged as HVAC.
   */
  public static boolean isValidQuantity(IQuantity quantity)
  {
    return quantity.get().quantityType.hvac; 
  }

  /**
   * Exactly one measurement, so the indexed accessors below ignore their index and return the
   * single quantity and output info.
   */
  @Override
  public int getNumMeasurements()
  {
    return 1;
  }

  @Override
  public IQuantity getQuantity(int index)
  {
    return getQuantity();
  }

  @Override
  public MeasureOutInfo getMsrInfo(int index)
  {
    return getMsrInfo();
  }
  
  public MeasureOutInfo getMsrInfo()
  {
    return d_outPin;
  }
  
  /**
   * Latching is decided by the measurement output info, whichever pin is passed.
   */
  @Override
  public boolean latches(ILogicOutPin pin)
  {
    return getMsrInfo().latches();
  }
  
  @Override
  public OneLogicInPin getFreezePin()
  {
    return d_freezePin;
  }
  
  /**
   * Pins are cloned with the copy as their new owner; otherwise the copy would share pins whose
   * source is still the original device.
   */
  @Override
  public Object clone()
  {
    HvacDevice clone = (HvacDevice) super.clone();
    clone.d_outPin = (MeasureOutInfo) d_outPin.clone(clone);
    clone.d_freezePin = (OneLogicInPin) d_freezePin.clone(clone);
    clone.d_isRelativeMsr = d_isRelativeMsr;
    return clone;
  }

  /**
   * Adds a strong dependency link to the measured quantity on top of the superclass links.
   */
  @Override
  public void takeDepSnapshot(DepList deps)
  {
    super.takeDepSnapshot(deps);
    QuantityUtil.takeDepSnapshot(deps, DLink.STRONG, d_msr);
  }

  /**
   * Passes the current quantity to QuantReplacer so that replacement candidates are also checked
   * against it.
   */
  @Override
  public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs)
  {
    super.removeInvalidReplacements(old, objs);
    QuantReplacer replacer = new QuantReplacer();
    replacer.removeInvalidReplacements(old, objs, d_msr);
  }

  /**
   * After the superclass replacements, hands the current quantity to QuantReplacer, which may swap
   * it within the same undo session.
   */
  @Override
  public void taskReplaceDep(UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo, IPyroObject old, IPyroObject replacement)
  {
    super.taskReplaceDep(undo, old, replacement);
    QuantReplacer replacer = new QuantReplacer();
    replacer.taskReplaceDep(undo, old, replacement, d_msr);
  }

  /**
   * Inner class so its callback can write d_msr of the enclosing device. taskReplaceRef records
   * the swap in the undo session, and the callback sets the value and fires a change event.
   */
  private class QuantReplacer extends QuantityReplacer
  {
    @Override
    protected void taskReplaceQuant(UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo, IQuantity oldMsr, IQuantity newMsr)
    {
      Tasks.taskReplaceRef(undo, oldMsr, newMsr, val -> {
        d_msr = val;
        changedEvt();
      });
    }

  }
  
  /**
   * Runs inside an event pause that try-with-resources closes. When the reference is also an HVAC
   * device, the IMeasurer disconnect check runs before the superclass imprint.
   */
  @Override
  public void taskImprint(UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo, IDevice refObj)
  {
    try (IDomainObject.EventPause paused = openPause()) {
      if (refObj instanceof HvacDevice) {
        HvacDevice devc = (HvacDevice) refObj;
        IMeasurer.taskImprintDisconnectIfAlarmWillDisable(undo, this, devc);
      }
      super.taskImprint(undo, refObj);
    }
  }
  
  /**
   * Casts the reference to HvacDevice, so it must be one. The quantity is set before the temporal
   * statistic, each setter pushes units on its own, and the outer pause groups their events.
   */
  @Override
  public void imprint(IDevice refObject)
  {
    pauseUpdates();
    super.imprint(refObject);
    HvacDevice refHvac = (HvacDevice) refObject;
    setQuantity(refHvac.getQuantity());
    setTemporalStat(refHvac.getTemporalStat());
    getMsrInfo().restoreFrom(refHvac.getMsrInfo());
    getFreezePin().restoreFrom(refHvac.getFreezePin());
    this.setIsRelative(refHvac.isRelative());
    changedEvt();
    resumeUpdates();
  }

  private static class OutPin extends APyroObject implements IDoubleOutPin {

    private static final long serialVersionUID = 1L;
    
    @SkipDep
    private HvacDevice d_source;

    public OutPin(HvacDevice src) {
      d_source = src;
    }

    @Override
    public ISignalSource getAttachedSource() {
      return d_source;
    }

    @Override
    public void setSource(ISignalSource source) {
      assert (source instanceof HvacDevice);
      d_source = (HvacDevice) source;
    }
    
    @Override
    public void restoreFrom(IOutPin pin) {
    }
    
    @Override
    public String getName() {
      return Intl.intl("OUT");
    }

    @Override
    public void setName(String id) {
      //no-op
    }

    @Override
    public int getUnitType() {
      // Matches the device's own getUnitType, including the temporal statistic and the fallback
      // when the quantity is null.
      return d_source.getUnitType();
    }

    /**
     * Two pins are equal when their attached devices are equal. hashCode is derived from the same
     * device, so equal pins hash alike.
     */
    @Override
    public boolean equals(Object obj) {
      return obj instanceof OutPin
        && getAttachedSource().equals(((OutPin) obj).getAttachedSource());
    }

    /**
     * Shallow-clones the pin and rebinds it to the new device, which must be an HvacDevice.
     */
    @Override
    public Object clone(ISignalSource newSource) {
      OutPin pin = (OutPin) super.clone();
      assert (newSource instanceof HvacDevice);
      pin.d_source = (HvacDevice) newSource;
      return pin;
    }

    @Override
    public int hashCode() {
      return 76557876 + getAttachedSource().hashCode();
    }

    @Override
    public boolean isEquiv(Object obj) {
      return equals(obj);
    }
  }
  
  /**
   * Wraps a fresh OutPin in the measurement info, labelled with the localized ALARM text.
   */
  private static MeasureOutInfo createOutInfo(HvacDevice devc) 
  {
    OutPin pin = new OutPin(devc);
    return new MeasureOutInfo(devc, true, pin, Intl.intl("ALARM"));
  }
  
  /**
   * Shows no text labels in the scene, matching the empty display geometry.
   */
  @Override
  public List<RenderString> getStrings(IDisplayProps displayProps, Object3D geomDisplay)
  {
    return List.of();
  }
}
