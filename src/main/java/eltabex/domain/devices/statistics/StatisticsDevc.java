/*
 * Models a statistics measuring device that reads one quantity over a statistics geometry,
 * optionally reduced by a spatial and a temporal statistic, and publishes the result through one
 * numeric output pin and one alarm pin per device output, with a single freeze input pin. The
 * geometry fixes the number of outputs, and ordinary geometry changes are accepted only when that
 * number stays the same, so the pin lists survive. Setters that change the output unit run inside
 * pauseUpdates/resumeUpdates, update downstream units and fire a change event. Dependency
 * snapshots and replacements go through the geometry's dependency callbacks and a quantity
 * replacer.
 */
package eltabex.domain.devices.statistics;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serial;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.LongPredicate;
import java.util.logging.Logger;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.APyroObject;
import eltabex.domain.IImprintable;
import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.dependencies.SkipDep;
import eltabex.domain.devices.ASourceDevice;
import eltabex.domain.devices.AlarmInfo;
import eltabex.domain.devices.IDevice;
import eltabex.domain.devices.TripFlags;
import eltabex.domain.devices.measurers.IMeasureOutInfo;
import eltabex.domain.devices.measurers.IMeasurer;
import eltabex.domain.devices.measurers.IUpdatableSourceDevice;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.quantity.QuantityReplacer;
import eltabex.domain.quantity.QuantityStat;
import eltabex.domain.quantity.QuantityUtil;
import eltabex.domain.signals.IDoubleOutPin;
import eltabex.domain.signals.ILogicOutPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.ISignalSource;
import eltabex.domain.signals.LogicOutPin;
import eltabex.domain.signals.OneLogicInPin;
import eltabex.domain.tasks.Tasks;
import eltabex.gui.PyroGuiUtil;
import eltabex.gui.actions.Undo;
import eltabex.io.EltaBexObjectInputStream;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.gui.IDomainObject;
import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.util.theUtil;

/**
 * The two pin lists run in parallel: position i of d_outPins and of d_alarmPins both belong to
 * device output i. Both are unmodifiable lists built by initOutputPins, so they are replaced as a
 * whole and never edited in place.
 */
public class StatisticsDevc extends ASourceDevice
    implements IDirectDependent, IMeasurer, IUpdatableSourceDevice {

  /**
   * Serialization Version.
   */
  private static final long serialVersionUID = 1;

  /**
   * Logger for class.
   */
  @SuppressWarnings("unused")
  private static final Logger LOGGER = Logger.getLogger(StatisticsDevc.class.getSimpleName());

  /**
   * Default Icon for all probes.
   */
  public static final ImageIcon ICON = PyroGuiUtil.loadEltaBexIcon("stat16.png");

  /**
   * Geometry of the statistic.
   */
  private IStatGeom d_geom;

  /**
   * Quantity to measure.
   */
  private IQuantity d_measurement;

  /**
   * Freeze pin.
   */
  private OneLogicInPin d_freezePin;

  /**
   * Output pin.
   */
  private List<OutPin> d_outPins;

  /**
   * Alarm pins.
   */
  private List<StatLogicOutPin> d_alarmPins;

  /**
   * Alarm Info.
   */
  private AlarmInfo d_alarmInfo;
  
  /**
   * Spatial Statistic, null if not-statistic
   */
  private QuantityStat d_spatialStat = null;
  
  /**
   * Temporal Statistic, null if not-statistic
   */
  private QuantityStat d_temporalStat = null;
  
  /**
   * If true, this measurer reports relative results.
   */
  private boolean d_isRelativeMeasurer = false;

  /**
   * Default constructor.
   *
   * @param name Default name for the object.
   * @param measurement Quantity to measure.
   */
  public StatisticsDevc(final String name, final IQuantity measurement, final QuantityStat spatial, final QuantityStat temporal,final IStatGeom geom)
  {
    super(name);
    assert spatial == null || spatial.type == QuantityStat.Type.SPATIAL;
    assert temporal == null || temporal.type == QuantityStat.Type.TEMPORAL;
    d_measurement = measurement;
    d_spatialStat = spatial;
    d_temporalStat = temporal;
    // d_geom must be assigned before initOutputPins, because the pins are counted from it and
    // StatLogicOutPin reads source.d_geom.isArray() while naming itself.
    d_geom = geom;
    d_freezePin = new OneLogicInPin(this);
    initOutputPins();
  }

  private void initOutputPins() {
    // Array geometries give pin i the index i, and non-array geometries give every pin index -1,
    // which makes the names drop the number, e.g. "OUT-2" for index 1 versus plain "OUT".
    d_outPins = IntStream.range(0,d_geom.getNumDevcOutputs())
                         .mapToObj(id -> new OutPin(this,d_geom.isArray()?id:-1))
                         .toList();
    d_alarmPins = IntStream.range(0,d_geom.getNumDevcOutputs())
                           .mapToObj(id -> new StatLogicOutPin(this,d_geom.isArray()?id:-1))
                           .toList();
  }

  @Override
  public Icon[] getIcons() {
    return new Icon[]{ICON,null};
  }

  @Override
  public boolean equals(final Object obj) {
    if (obj == this) {
      return true;
    }

    // Requires an exact class match, so an instance of a subclass never equals an instance of this
    // class.
    if (obj == null || (!obj.getClass().equals(getClass()))) {
      return false;
    }

    StatisticsDevc matObj = (StatisticsDevc) obj;

    return propsEquals(matObj)
    && d_geom.surrogateEquals(matObj.d_geom);
  }

  public boolean propsEquals(final StatisticsDevc matObj) {
    // Compares the statistics by identity and the quantity by equals. The alarm info comparison is
    // null-safe, and the output and alarm pin lists take no part.
    boolean propsEqual = super.equals(matObj)
           && d_spatialStat == matObj.d_spatialStat
           && d_temporalStat == matObj.d_temporalStat
           && d_measurement.equals(matObj.d_measurement)
           && d_freezePin.equals(matObj.d_freezePin)
           && (d_isRelativeMeasurer == matObj.d_isRelativeMeasurer)
           && (Objects.equals(matObj.d_alarmInfo, d_alarmInfo));
    return propsEqual;
  }

  @Override
  public StatisticsDevc clone() {
    final StatisticsDevc clone = (StatisticsDevc) super.clone();
    // Each pin is cloned with the new device as its source, so the clone's pins report the clone
    // and not this device.
    clone.d_outPins = d_outPins.stream().map(pin -> pin.clone(clone)).toList();
    clone.d_alarmPins = d_alarmPins.stream().map(pin -> pin.clone(clone)).toList();
    clone.d_freezePin = (OneLogicInPin) d_freezePin.clone(clone);
    clone.d_isRelativeMeasurer = d_isRelativeMeasurer;
    return clone;
  }

  @Serial
  private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException {
    in.defaultReadObject();
    // Streams older than version 182 get the relative flag set explicitly to false.
    if (EltaBexObjectInputStream.getVersion(in) < 182) {
      d_isRelativeMeasurer = false;
    }
  }

  /**
   * Spatial Statistic or null if none
   */
  public QuantityStat getSpatialStat() {
    return d_spatialStat;
  }
  
  /**
   * Set Spatial Statistic, null if none
   */
  public void setSpatialStat(final QuantityStat stat) {
    assert stat == null || (stat.type == QuantityStat.Type.SPATIAL);
    // Compared by identity; the same object returns without pausing or firing an event. The output
    // unit depends on the statistic (see getUnitType), so downstream units are refreshed before
    // the change event.
    if(d_spatialStat==stat) {
      return;
    }
    pauseUpdates();
    d_spatialStat = stat;
    updateDownstreamUnits();
    changedEvt();
    resumeUpdates();
  }

  /**
   * Temporal Statistic or null if none
   */
  public QuantityStat getTemporalStat() {
    return d_temporalStat;
  }
  
  /**
   * Set Temporal Statistic, null if none
   */
  public void setTemporalStat(final QuantityStat stat) {
    assert stat == null || (stat.type == QuantityStat.Type.TEMPORAL);
    if(d_temporalStat==stat) {
      return;
    }
    pauseUpdates();
    d_temporalStat = stat;
    updateDownstreamUnits();
    changedEvt();
    resumeUpdates();
  }

  @Override
  public int getNumMeasurements() {
    // Counts every device output, including those the geometry reports as disabled.
    return d_geom.getNumDevcOutputs();
  }

  @Override
  public IMeasureOutInfo getMsrInfo(int index) {
    // Builds a new view on each call; the view reads the pins and the geometry live from this
    // device.
    return new MeasureInfo(index);
  }

  @Override
  public IDevice getRestoreObject() {
    // Builds a fresh device from the current name, quantity, statistics and geometry, then
    // imprints this device's state onto it.
    return IImprintable.imprintOn(new StatisticsDevc(getName(), getQuantity(), getSpatialStat(), getTemporalStat(), getStatGeom()), this);
  }

  @Override
  public void taskImprint(UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo, final IDevice refObject) {
    try (IDomainObject.EventPause p = openPause()) {
      // Before state is copied, and only when the device belongs to a domain, IMeasurer is given
      // both enabled output counts so it can disconnect alarm links that the new state will
      // disable. try-with-resources closes the pause even if the imprint throws.
      if(getDomain()!=null && refObject instanceof StatisticsDevc sdevc) {
        IMeasurer.taskImprintDisconnectIfAlarmWillDisable(
            undo,this,getStatGeom().getNumEnabledDevcOutputs(),
                      sdevc,sdevc.getStatGeom().getNumEnabledDevcOutputs()
            );
      }
      super.taskImprint(undo,refObject);
    }
  }

  @Override
  public void imprint(IDevice refObject) {
    pauseUpdates();
    super.imprint(refObject);
    StatisticsDevc refStat = (StatisticsDevc) refObject;
    // The geometry is set first. setGeom leaves the current geometry in place if the reference
    // geometry is incompatible.
    setGeom(refStat.getStatGeom());
    setQuantity(refStat.getQuantity());
    getFreezePin().restoreFrom(refStat.getFreezePin());
    assert d_outPins.size() == refStat.d_outPins.size();
    // Pins are restored position by position, which needs both devices to have the same output
    // count, as the assertions check.
    d_outPins.forEach(p -> p.restoreFrom(refStat.d_outPins.get(d_outPins.indexOf(p))));
    assert d_alarmPins.size() == refStat.d_alarmPins.size();
    d_alarmPins.forEach(p -> p.restoreFrom(refStat.d_alarmPins.get(d_alarmPins.indexOf(p))));
    setAlarmInfo(refStat.getAlarmInfo());
    setSpatialStat(refStat.getSpatialStat());
    setTemporalStat(refStat.getTemporalStat());
    setIsRelative(refStat.isRelative());
    changedEvt();
    resumeUpdates();
  }
  
  @Override
  public boolean isRelative() {
    return d_isRelativeMeasurer;
  }
  
  @Override
  public void setIsRelative(final boolean yes) {
    d_isRelativeMeasurer = yes;
    changedEvt();
  }

  public class MeasureInfo implements IMeasureOutInfo {

    final public int index;

    public MeasureInfo(final int index) {
      this.index = index;
    }

    @Override
    public boolean isEnabled() {
      // Outputs are enabled from index 0 upward: with 4 outputs and 2 enabled, indexes 0 and 1 are
      // enabled and 2 and 3 are not.
      return index<d_geom.getNumEnabledDevcOutputs();
    }

    @Override
    public IDoubleOutPin getPin() {
      return d_outPins.get(index);
    }

    @Override
    public LogicOutPin getAlarmPin() {
      return d_alarmPins.get(index);
    }

    @Override
    public void setAlarmInfo(AlarmInfo ai) {
      // There is one alarm info per device, so setting it through any index changes it for every
      // output.
      StatisticsDevc.this.setAlarmInfo(ai);
    }

    @Override
    public AlarmInfo getAlarmInfo() {
      return StatisticsDevc.this.getAlarmInfo();
    }
  }

  public void setAlarmInfo(final AlarmInfo ai) {
    if (!theUtil.equal(d_alarmInfo, ai)) {
      d_alarmInfo = ai;
      changedEvt();
    }
  }

  public AlarmInfo getAlarmInfo() {
    return d_alarmInfo;
  }

  @Override
  public boolean latches(final ILogicOutPin outPin) {
    // The answer is the same for every pin and comes only from the device's trip flags; with no
    // alarm info it is false.
    return d_alarmInfo!=null && TripFlags.latch(d_alarmInfo.tripFlags);
  }

  @Override
  public OneLogicInPin getFreezePin() {
    return d_freezePin;
  }

  public IQuantity getQuantity() {
    return d_measurement;
  }
  
  @Override
  public IQuantity getQuantity(final int index) {
    // Every output index measures the same quantity.
    return getQuantity();
  }

  @Override
  public void setQuantity(IQuantity m) {
    assert m != null;
    // An equal quantity returns without an event. Otherwise the unit may change, so downstream
    // units are refreshed inside the pause.
    if (!d_measurement.equals(m)) {
      d_measurement = m;
      pauseUpdates();
      updateDownstreamUnits();
      changedEvt();
      resumeUpdates();
    }
  }
  
  public static int getUnitType(Quantity q, QuantityStat spatialStat, QuantityStat temporalStat) {
    // Applies the spatial statistic first and then the temporal one, each mapping the previous
    // unit type; with both null the quantity's own unit type is returned.
    int unit = q.unitType;
    if(spatialStat != null) {
      unit = spatialStat.toStatUnit(unit);
    }
    if(temporalStat != null) {
      unit = temporalStat.toStatUnit(unit);
    }
    return unit;
  }
  
  @Override
  public int getUnitType() {
    return getUnitType(d_measurement.get(),d_spatialStat,d_temporalStat);
  }

  public boolean isArray() {
    return d_geom.isArray();
  }

  @Override
  public void setGeom(final IGeomNode sgeom) {
    // Flattens the node and hands its local geometry to setGeom(IGeom); the boolean result is
    // dropped here.
    setGeom(sgeom.flatten().getLocalGeom());
  }
  
  public boolean isCompatible(final IStatGeom geom) {
    return isCompatible(geom.getArrayProfile());
  }
  public boolean isCompatible(final IStatGeom.ArrayProfile arrayProfile) {
    // A profile is compatible when it yields the same number of outputs, e.g. a profile giving 3
    // outputs fits only a device that already has 3 measurements.
    return IStatGeom.getNumDevcOutputs(arrayProfile) == getNumMeasurements();
  }
  
  public static boolean isCompatible(Quantity quantity, QuantityStat spatial, final IStatGeom.Type geomType) {
    // A spatial statistic alone decides, through its accepted geometry types.
    if(spatial!=null) {
      return spatial.geomTypes.contains(geomType);
    }
    // With no spatial statistic, the masks 1, 2 and 12 are tested in that order against the
    // quantity's output types and the first overlap decides, so a quantity overlapping both 1 and
    // 2 accepts only non-spatial types. With no overlap every type is accepted.
    LongPredicate  testOutput = outputs -> (quantity.outputTypes & outputs) != 0L;
    if(testOutput.test(1L)) {
      return !geomType.isSpatial();
    }
    else if(testOutput.test(2L)) {
      return geomType.isSpatial();
    }
    else if(testOutput.test(12L)) {
      // Under mask 12, only VOLUME spatial types pass; AREA and non-spatial (null) types fail.
      return switch(geomType.spatial) {
      case null:
        yield false;
      case VOLUME:
        yield true;
      case AREA:
        yield false;
      };
    }
    return true;
  }

  public void collectDisabledPins(Consumer<? super IOutPin> c,final AlarmInfo ai) {
    // When the alarm change will disable alarms, hands every enabled alarm pin, meaning the first
    // getNumEnabledDevcOutputs entries, to the consumer.
    if(AlarmInfo.testAlarmWillDisable(d_alarmInfo, ai)) {
      d_alarmPins.subList(0,d_geom.getNumEnabledDevcOutputs()).forEach(c);
    }
  }

  public void collectDisabledPins(Consumer<? super IOutPin> c,IGeom newGeom) {
    IStatGeom geom = getCompatibleStatGeom(newGeom);
    // A geometry that cannot be converted, or that is incompatible, is one setGeom would reject,
    // so nothing is reported.
    if(geom == null) {
      return;
    }
    // no change in geom, no output pins will be disabled
    if(d_geom.equals(geom)) {
      return;
    }
    int numEnabledPre = d_geom.getNumEnabledDevcOutputs();
    int numEnabledPost = geom.getNumEnabledDevcOutputs();
    // Only a drop in enabled outputs disables pins: going from 5 to 3 reports positions 3 and 4 of
    // both the output and the alarm list.
    if(numEnabledPre > numEnabledPost) {
      d_outPins.subList(numEnabledPost,numEnabledPre).forEach(c);
      d_alarmPins.subList(numEnabledPost,numEnabledPre).forEach(c);
    }
  }
  
  private IStatGeom getCompatibleStatGeom(IGeom geom) {
    // An IStatGeom is used as is. Any other geometry is tried against each type's converter in
    // enum order, and the first non-null result wins.
    IStatGeom statGeom = switch(geom) {
      case IStatGeom sgeom -> sgeom;
      default -> Stream.of(IStatGeom.Type.values())
                       .map(t -> (IStatGeom)t.toStatGeom.apply(geom))
                       .filter(sgeom -> sgeom != null)
                       .findFirst()
                       .orElse(null);
    };
    // The converted geometry must still match the current output count.
    return statGeom!=null && isCompatible(statGeom) ? statGeom : null;
  }

  /**
   * Attempt to set geometry. Returns false if the geometry is not compatible.
   * @param newGeom
   * @return true for success
   */
  public boolean setGeom(final IGeom newGeom) {
    IStatGeom statGeom = getCompatibleStatGeom(newGeom);
    if(statGeom!=null) {
      // An equal geometry still counts as success but fires no event.
      if(!d_geom.equals(statGeom)) {
        d_geom = statGeom;
        changedEvt();
      }
      return true;
    }
    return false;
  }

  public void forceArrayTypeConversion(IStatGeom sgeom) {
    // Reserved for a device with no parent. Compatibility is checked before d_geom is replaced,
    // because isCompatible compares against the current geometry's output count.
    assert getParent() == null;
    if(!d_geom.equals(sgeom)) {
      // Pins are rebuilt only when the output count changes; a geometry with the same count keeps
      // the existing pins and their connections.
      boolean rebuildPins = !isCompatible(sgeom);
      d_geom = sgeom;
      if(rebuildPins) {
        initOutputPins();
      }
      changedEvt();
    }
  }

  @Override
  public IGeomNode getGeom() {
    // Wraps the geometry in a new node on each call.
    return GeomNodeUtil.newNode(d_geom);
  }

  public IStatGeom getStatGeom() {
    return d_geom;
  }

  private static final Color s_spatialColor = new Color(0.2f,0.2f,1.0f,0.3f);
  private static final Color s_nonSpatialColor = new Color(0.2f,0.2f,1.0f,1.0f);
  @Override
  public DisplayGeom getDisplayGeom(final IDisplayProps drawInfo) {
    // Spatial geometries are drawn translucent (alpha 0.3) and all others opaque, in the same
    // blue.
    return d_geom.getDisplayGeom(drawInfo,d_geom.getType().isSpatial() ? s_spatialColor : s_nonSpatialColor);
  }

  @Override
  public List<? extends IStatOutPin> getOutputPins() {
    List<IStatOutPin> pins = new ArrayList<>();
    // Gathers the pins through IMeasurer's default traversal and casts each one to IStatOutPin.
    IMeasurer.super.getOutputPins(pin -> pins.add((IStatOutPin)pin));
    return pins;
  }

  @Override
  public void takeDepSnapshot(DepList deps) {
    super.takeDepSnapshot(deps);
    // Each geometry dependency callback adds its own snapshot entries, and the measured quantity
    // is then recorded as a strong link.
    d_geom.streamDependencies().forEach(callback -> callback.takeSnapshot().accept(this,deps));
    QuantityUtil.takeDepSnapshot(deps,DLink.STRONG,d_measurement);
  }
  
  @Override
  public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> newReplacements) {
    super.removeInvalidReplacements(old,newReplacements);
    // Only callbacks whose dependency type matches the old object take part.
    d_geom.streamDependencies().filter(callback -> callback.type().isInstance(old))
          .forEach(callback -> removeInvalidReplacements(callback,old,newReplacements));
    var replacer = new QuantReplacer();
    replacer.removeInvalidReplacements(old,newReplacements,d_measurement);
  }
  
  private <T extends IPyroObject> void removeInvalidReplacements(IStatGeom.DependencyInfo<T> callback, final T old, Set<T> newReplacements) {
    callback.removeInvalidRepl().accept(this,old,newReplacements);
  }

  @Override
  public void taskReplaceDep(final UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo,final IPyroObject old, final IPyroObject repl) {
    super.taskReplaceDep(undo,old,repl);
    d_geom.streamDependencies().filter(callback -> callback.type().isInstance(old))
          .forEach(callback -> {
            // The raw local lets the generic helper bind T for old and repl, which are known here
            // only as IPyroObject.
            IStatGeom.DependencyInfo cb = callback;
            taskReplaceDep(undo,cb,old,repl);
          });
    var replacer = new QuantReplacer();
    replacer.taskReplaceDep(undo,old,repl,d_measurement);
  }
  
  private <T extends IPyroObject> void taskReplaceDep(final UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo, IStatGeom.DependencyInfo<T> callback, final T old, final T repl) {
    // A null result means the geometry needs no change for this replacement. Otherwise the swap is
    // recorded in the undo session with setGeom as the setter.
    IStatGeom replacedGeom = callback.replaceDep().apply(this,old,repl);
    if(replacedGeom == null) {
      return;
    }
    Tasks.taskReplaceRef(undo,getStatGeom(),replacedGeom,this::setGeom);
  }

  private class QuantReplacer extends QuantityReplacer {
    @Override
    protected void taskReplaceQuant(UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo, final IQuantity oldMsr, final IQuantity newMsr) {
      // Assigns the field directly and fires a change event, without going through setQuantity.
      Tasks.taskReplaceRef(undo,oldMsr,newMsr, val -> {
        StatisticsDevc.this.d_measurement = val;
        StatisticsDevc.this.changedEvt();
      });
    }
    
  }

  public interface IStatOutPin extends IOutPin {
    public int getIndex();
  }
  
  private static class OutPin extends APyroObject implements IDoubleOutPin, IStatOutPin {

    static final long serialVersionUID = 1;

    @SkipDep private StatisticsDevc d_source;
    public final int index;

    public OutPin(final StatisticsDevc source,int id) {
      d_source = source;
      index = id;
    }

    @Serial
    private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException {
      in.defaultReadObject();
    }

    @Override
    public StatisticsDevc getAttachedSource() {
      return d_source;
    }

    @Override
    public void setSource(ISignalSource src) {
      assert src instanceof StatisticsDevc;
      d_source = (StatisticsDevc)src;
    }

    @Override
    public void restoreFrom(IOutPin src) {
    }
    
    @Override
    public int getIndex() {
      return index;
    }

    @Override
    public String getName() {
      // Names are 1-based for array pins: index 0 gives "OUT-1".
      return index==-1 ? Intl.intl("OUT") : String.format(Intl.intl("OUT-%d"),index+1);
    }
    
    @Override
    public void setName(String id) {
    }

    @Override
    public int getUnitType() {
      // The unit follows the device, so a change to the quantity or to either statistic shows on
      // every pin.
      return d_source.getUnitType();
    }

    @Override
    public boolean equals(final Object obj) {
      if (obj == this) {
        return true;
      }

      if (obj == null || (!obj.getClass().equals(getClass()))) {
        return false;
      }

      final OutPin matObj = (OutPin) obj;
      // Two pins are equal only when they share a source and an index, so the parallel position
      // alone tells the pins of one device apart.
      return getAttachedSource().equals(matObj.getAttachedSource())
             && index == matObj.index;
    }

    @Override
    public OutPin clone(final ISignalSource newSource) {
      final OutPin clone = (OutPin) super.clone();
      assert newSource instanceof StatisticsDevc;
      clone.d_source = (StatisticsDevc) newSource;
      return clone;
    }

    @Override
    public int hashCode() {
      // Built from the same source hash and index that equals compares, keeping equal pins' hashes
      // equal.
      return 160596815+getAttachedSource().hashCode()+index;
    }
    
    @Override
    public boolean isEquiv(Object obj) {
      return equals(obj);
    }
  }

  /**
   * Alarm output for one device output, carrying the same index scheme as OutPin.
   */
  private static class StatLogicOutPin extends LogicOutPin implements IStatOutPin {
    static final long serialVersionUID = 1;
    public final int index;
  
    public StatLogicOutPin(StatisticsDevc source,int index) {
      // The name depends on the source's current geometry being an array, so the source's d_geom
      // must already be set; index 0 gives "ALARM-1".
      super(source,source.d_geom.isArray()?String.format(Intl.intl("ALARM-%d"),index+1):Intl.intl("ALARM"));
      this.index = index;
    }
    
    @Override
    public StatLogicOutPin clone() {
      return (StatLogicOutPin)super.clone();
    }
    
    @Override
    public StatLogicOutPin clone(ISignalSource newSource) {
      return (StatLogicOutPin)super.clone(newSource);
    }
    
    @Override
    public int getIndex() {
      return index;
    }
  
    @Override
    public boolean equals(final Object obj) {
      if (obj == this) {
        return true;
      }
  
      if (obj == null || (!obj.getClass().equals(getClass()))) {
        return false;
      }
  
      final StatLogicOutPin matObj = (StatLogicOutPin) obj;
      // Adds the index to the base pin equality, so alarm pins at different positions differ.
      return super.equals(matObj) && index == matObj.index;
    }
  
    @Override
    public int hashCode() {
      return super.hashCode()+index;
    }
    
    @Override
    public boolean isEquiv(final Object obj) {
      return equals(obj);
    }
  }
}
