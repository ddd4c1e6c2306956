/*
 * Abstract base for measuring devices that expose one quantity through a measurement output info
 * with an alarm label, plus a logic freeze input and a relative flag. The output info wraps a
 * QuantOutPin whose unit type is read straight from the device's quantity. Reading a serialized
 * device upgrades older streams: a bare QuantOutPin is wrapped into a MeasureOutInfo, its source
 * is reset to this device, and a missing freeze pin or relative flag gets a default. Quantity
 * references join dependency snapshots and undoable replacement, and imprint copies measuring
 * state from another measuring device.
 */
package eltabex.domain.devices.measurers;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamException;
import java.util.Set;
import java.util.logging.Logger;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.APyroObject;
import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.dependencies.SkipDep;
import eltabex.domain.devices.ASourceDevice;
import eltabex.domain.devices.IDevice;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.QuantityReplacer;
import eltabex.domain.quantity.QuantityUtil;
import eltabex.domain.signals.IDoubleOutPin;
import eltabex.domain.signals.ILogicOutPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.ISignalSource;
import eltabex.domain.signals.OneLogicInPin;
import eltabex.domain.tasks.Tasks;
import eltabex.gui.actions.Undo;
import eltabex.io.EltaBexObjectInputStream;

import thunderheadeng.gui.IDomainObject;
import thunderheadeng.gui.framework.UndoFramework;

public abstract class AMeasuringDevc extends ASourceDevice implements IDirectDependent,
        IMeasurer, IUpdatableSourceDevice
{

  static final long serialVersionUID = 1L;

  private Object d_outPin; //leave 'Object' type here, legacy streams may hold a QuantOutPin
  /**
   * Measured quantity. setQuantity asserts it is non-null, while takeDepSnapshot only logs a
   * warning when it is null.
   */
  private IQuantity d_measurement;
  private OneLogicInPin d_freezePin;

  private boolean d_isRelative;

  private final static Logger LOGGER = Logger.getLogger(AMeasuringDevc.class.getName());

  /**
   * Both pins are owned by this device from the start, and the relative flag starts false.
   */
  public AMeasuringDevc(String name, IQuantity measurment)
  {
    super(name);

    d_measurement = measurment;
    d_outPin = createOutInfo(new QuantOutPin(this));
    d_freezePin = new OneLogicInPin(this);

    d_isRelative = false;
  }

  @Override
  public boolean latches(ILogicOutPin pin)
  {
    return getMsrInfo().latches();
  }

  /**
   * Non-static so the info's owner is this device; readObject also uses it to wrap a pin read from
   * an old stream.
   */
  private MeasureOutInfo createOutInfo(QuantOutPin outPin)
  {
    return new MeasureOutInfo(this, true, outPin, Intl.intl("ALARM"));
  }

  /**
   * The steps run in order: wrapping a stored QuantOutPin must come before the cast to
   * MeasureOutInfo below, or that cast would fail on old streams.
   */
  @SuppressWarnings("deprecation")
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    in.defaultReadObject();

    // some objects were serialized with d_outPin as a QuantOutPin instead of a MeasureOutInfo
    if (d_outPin instanceof QuantOutPin) {
      d_outPin = createOutInfo((QuantOutPin) d_outPin);
    }

    //must set source of MeasureOutInfo for proper links
    ((MeasureOutInfo) d_outPin).legacySetSource(this);

    // old serialized objects may be missing the freeze pin field
    if (d_freezePin == null) {
      d_freezePin = new OneLogicInPin(this);
    }
    //legacy compat
    if (EltaBexObjectInputStream.getVersion(in) < 182) {
      //default false
      d_isRelative = false;
    }
  }

  @Override
  public OneLogicInPin getFreezePin()
  {
    return d_freezePin;
  }

  /**
   * Pins are cloned with the copy as their owner. After construction or reading, d_outPin is a
   * MeasureOutInfo, so the cast holds.
   */
  @Override
  public Object clone()
  {
    AMeasuringDevc clone = (AMeasuringDevc) super.clone();
    clone.d_outPin = ((MeasureOutInfo) d_outPin).clone(clone);
    clone.d_freezePin = (OneLogicInPin) d_freezePin.clone(clone);
    clone.d_isRelative = d_isRelative;

    return clone;
  }

  /**
   * Checks identity first, then type, then superclass state, the relative flag, the quantity, the
   * output info and the freeze pin.
   */
  @Override
  public boolean equals(Object obj)
  {
    if (obj == this) {
      return true;
    } else if (!(obj instanceof AMeasuringDevc)) {
      return false;
    }

    AMeasuringDevc devc = (AMeasuringDevc) obj;

    return super.equals(devc)
            && d_isRelative == devc.d_isRelative
            && d_measurement.equals(devc.d_measurement)
            && d_outPin.equals(devc.d_outPin)
            && d_freezePin.equals(devc.d_freezePin);
  }

  @Override
  public int getNumMeasurements()
  {
    return 1;
  }

  public IQuantity getQuantity()
  {
    return d_measurement;
  }

  @Override
  public IQuantity getQuantity(int index)
  {
    return getQuantity();
  }

  /**
   * Requires a non-null quantity. Setting an equal quantity does nothing; otherwise
   * updateDownstreamUnits and one change event run while updates are paused.
   */
  @Override
  public void setQuantity(IQuantity m)
  {
    assert (m != null);

    if (!d_measurement.equals(m)) {
      d_measurement = m;

      pauseUpdates();
      updateDownstreamUnits();
      changedEvt();
      resumeUpdates();
    }
  }

  /**
   * Unit type is taken directly from the quantity's value, with no statistic involved.
   */
  @Override
  public int getUnitType()
  {
    return d_measurement.get().unitType;
  }

  /**
   * The cast holds because readObject converts any stored QuantOutPin into a MeasureOutInfo.
   */
  public MeasureOutInfo getMsrInfo()
  {
    return (MeasureOutInfo) d_outPin;
  }

  @Override
  public MeasureOutInfo getMsrInfo(int index)
  {
    return getMsrInfo();
  }

  @Override
  public boolean isRelative()
  {
    return d_isRelative;
  }

  @Override
  public void setIsRelative(boolean isRelative)
  {
    d_isRelative = isRelative;
    changedEvt();
  }

  /**
   * Runs inside an event pause that try-with-resources closes. When the reference is also a
   * measuring device, the IMeasurer disconnect check runs before the superclass imprint.
   */
  @Override
  public void taskImprint(UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo, IDevice refObj)
  {
    try (IDomainObject.EventPause paused = openPause()) {
      if (refObj instanceof AMeasuringDevc) {
        AMeasuringDevc devc = (AMeasuringDevc) refObj;
        IMeasurer.taskImprintDisconnectIfAlarmWillDisable(undo, this, devc);
      }
      super.taskImprint(undo, refObj);
    }
  }

  /**
   * The reference must be an AMeasuringDevc. The output info is restored before the quantity is
   * set, and the outer pause groups the events each setter fires.
   */
  @Override
  public void imprint(IDevice refObject)
  {
    pauseUpdates();

    super.imprint(refObject);

    AMeasuringDevc mDev = (AMeasuringDevc) refObject;
    getMsrInfo().restoreFrom(mDev.getMsrInfo());
    setQuantity(mDev.getQuantity());
    getFreezePin().restoreFrom(mDev.getFreezePin());

    setIsRelative(mDev.isRelative());

    changedEvt();
    resumeUpdates();
  }

  /**
   * A null quantity adds no link and only logs a warning, so taking the snapshot does not fail.
   */
  @Override
  public void takeDepSnapshot(DepList deps)
  {
    super.takeDepSnapshot(deps);

    if (d_measurement != null) {
      QuantityUtil.takeDepSnapshot(deps, DLink.STRONG, d_measurement);
    } else {
      LOGGER.warning("Null quantity found while taking dependency snapshot.");
    }
  }

  @Override
  public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs)
  {
    super.removeInvalidReplacements(old, objs);
    QuantReplacer replacer = new QuantReplacer();
    replacer.removeInvalidReplacements(old, objs, d_measurement);
  }

  @Override
  public void taskReplaceDep(UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo, IPyroObject old, IPyroObject replacement)
  {
    super.taskReplaceDep(undo, old, replacement);
    QuantReplacer replacer = new QuantReplacer();
    replacer.taskReplaceDep(undo, old, replacement, d_measurement);
  }

  /**
   * Inner class so its callback can write d_measurement of the enclosing device and fire a change
   * event, while taskReplaceRef records the swap in the undo session.
   */
  private class QuantReplacer extends QuantityReplacer
  {

    @Override
    protected void taskReplaceQuant(UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo, IQuantity oldMsr, IQuantity newMsr)
    {
      Tasks.taskReplaceRef(undo, oldMsr, newMsr, val -> {
        d_measurement = val;
        changedEvt();
      });
    }

  }

  private static class QuantOutPin extends APyroObject implements IDoubleOutPin
  {

    static final long serialVersionUID = 1L;

    private @SkipDep
    ISignalSource d_source;

    public QuantOutPin(AMeasuringDevc source)
    {
      d_source = source;
    }

    @SuppressWarnings("deprecation")
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
      in.defaultReadObject();
    }

    @Override
    public ISignalSource getAttachedSource()
    {
      return d_source;
    }

    @Override
    public void setSource(ISignalSource source)
    {
      assert (source instanceof AMeasuringDevc);
      d_source = source;
    }

    @Override
    public void restoreFrom(IOutPin pin)
    {
    }

    @Override
    public String getName()
    {
      return Intl.intl("OUT");
    }

    @Override
    public void setName(String id)
    {
      //no-op
    }

    /**
     * Reads the owner's private quantity directly, so the source must be an AMeasuringDevc.
     */
    @Override
    public int getUnitType()
    {
      return ((AMeasuringDevc) d_source).d_measurement.get().unitType;
    }

    /**
     * Pins are equal when their attached sources are equal. hashCode uses the same source, which
     * keeps the two consistent.
     */
    @Override
    public boolean equals(Object obj)
    {
      return obj instanceof QuantOutPin
              && getAttachedSource().equals(((QuantOutPin) obj).getAttachedSource());
    }

    @Override
    public Object clone(ISignalSource newSource)
    {
      QuantOutPin pin = (QuantOutPin) super.clone();
      assert (newSource instanceof AMeasuringDevc);
      pin.d_source = newSource;
      return pin;
    }

    @Override
    public int hashCode()
    {
      return 160596815 + getAttachedSource().hashCode();
    }

    @Override
    public boolean isEquiv(Object obj)
    {
      return equals(obj);
    }
    
    /**
     * On deserialization, a pin that Clock.isClockSignal recognizes is replaced by the shared
     * Clock.INSTANCE_PIN; any other pin stays as read.
     */
    private Object readResolve() throws ObjectStreamException {
      if (Clock.isClockSignal(this)) {
        return Clock.INSTANCE_PIN;
      }
      return this;
    }

  }

}
