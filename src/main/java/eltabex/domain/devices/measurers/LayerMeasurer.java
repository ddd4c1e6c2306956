/*
 * A device that measures along a 3D beam segment and exposes three measurements: layer height,
 * upper temperature and lower temperature. Each measurement is held in a MeasureOutInfo that pairs
 * a value pin with an alarm, and the device also has a freeze input pin and a relative-measurement
 * flag. Index-based lookups map 0 to height, 1 to lower temperature and 2 to upper temperature.
 * Geometry edits convert between the beam and a plain LineSeg in Geometry.LU units. Imprinting
 * copies every piece of state from a reference device while updates are paused.
 */
package eltabex.domain.devices.measurers;

import java.awt.Color;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.IImprintable;
import eltabex.domain.IPyroObject;
import eltabex.domain.devices.ASourceDevice;
import eltabex.domain.devices.AlarmInfo;
import eltabex.domain.devices.IBeamDevice;
import eltabex.domain.devices.IDevice;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.signals.DoubleOutPin;
import eltabex.domain.signals.ILogicOutPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.ISignalSource;
import eltabex.domain.signals.OneLogicInPin;
import eltabex.geom.Geometry;
import eltabex.gui.actions.Undo;
import eltabex.io.EltaBexObjectInputStream;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.gui.IDomainObject;
import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.units.UnitLineSeg3D;

public class LayerMeasurer extends ASourceDevice implements IBeamDevice,IMeasurer{

   static final long serialVersionUID = 1L;

   /**
    * Localized pin names; the constructor also uses them to name the LayerPin of each measurement.
    */
   public static final String HEIGHT_ID=Intl.intl("HEIGHT");
   public static final String LOWERTEMP_ID=Intl.intl("LTEMP");
   public static final String UPPERTEMP_ID=Intl.intl("UTEMP");




   /**
    * The beam keeps its units; setBeam replaces it and fires a change event.
    */
   private UnitLineSeg3D d_beam;
   private MeasureOutInfo d_height;
   private MeasureOutInfo d_upperTemp;
   private MeasureOutInfo d_lowerTemp;
   private OneLogicInPin d_freezePin;
   /**
    * Defaults to false; clone and imprint copy it, and equals compares it.
    */
   private boolean d_isRelativeMsr;


   /**
    * The default device measures only height, along a vertical 3 m beam from the origin to
    * (0,0,3).
    */
   public LayerMeasurer(String name){
      this(name,true,false,false,new UnitLineSeg3D(0,0,0,0,0,3,SI.METER));
   }
   public LayerMeasurer(String name,boolean measureHeight,boolean measureUpperTemp,boolean measureLowerTemp,UnitLineSeg3D beam){
      super(name);
      d_beam=beam;
      // Each MeasureOutInfo gets a value pin typed by its quantity and named by the matching ID
      // constant, plus the localized alarm label passed here.
      d_height=new MeasureOutInfo(this, measureHeight, new LayerPin(this,HEIGHT_ID,Quantity.LAYER_HEIGHT.create()), Intl.intl("HT_ALARM"));
      d_upperTemp=new MeasureOutInfo(this, measureUpperTemp, new LayerPin(this,UPPERTEMP_ID,Quantity.UPPER_TEMPERATURE.create()), Intl.intl("UT_ALARM"));
      d_lowerTemp=new MeasureOutInfo(this, measureLowerTemp, new LayerPin(this,LOWERTEMP_ID,Quantity.LOWER_TEMPERATURE.create()), Intl.intl("LT_ALARM"));
      d_freezePin=new OneLogicInPin(this);
      d_isRelativeMsr=false;
   }

   /**
    * Fills in the freeze pin when the stream had none, and resets the relative flag for stream
    * versions below 182.
    */
   @SuppressWarnings("unused")
   private void readObject(java.io.ObjectInputStream in)throws java.io.IOException,ClassNotFoundException{
      in.defaultReadObject();
      if(d_freezePin==null){
         d_freezePin=new OneLogicInPin(this);
      }
      //older files carry no relative-measurement flag
      if(EltaBexObjectInputStream.getVersion(in)<182){
         d_isRelativeMsr=false;
      }
   }

   @Override
   public Object clone(){
      // Each MeasureOutInfo and the freeze pin are cloned with the new object as owner, so the
      // copy does not share them with this device.
      LayerMeasurer clone=(LayerMeasurer)super.clone();
      clone.d_height=(MeasureOutInfo)d_height.clone(clone);
      clone.d_upperTemp=(MeasureOutInfo)d_upperTemp.clone(clone);
      clone.d_lowerTemp=(MeasureOutInfo)d_lowerTemp.clone(clone);
      clone.d_freezePin=(OneLogicInPin)d_freezePin.clone(clone);
      clone.d_isRelativeMsr=d_isRelativeMsr;
      return clone;
   }

   @Override
   public boolean equals(Object obj) {
      // Equal only when the base state, all three measurement infos, the beam, the freeze pin and
      // the relative flag all match.
      if(!(obj instanceof LayerMeasurer)){
         return false;
      }
      LayerMeasurer layer=(LayerMeasurer)obj;
      return super.equals(obj) &&
             d_height.equals(layer.d_height) && d_lowerTemp.equals(layer.d_lowerTemp) && d_upperTemp.equals(layer.d_upperTemp) &&
             d_beam.equals(layer.d_beam) &&
             d_freezePin.equals(layer.d_freezePin) &&
             d_isRelativeMsr==layer.d_isRelativeMsr;
   }

   @Override
   public boolean latches(ILogicOutPin pin){
      // Pins are matched by identity to each measurement's alarm pin; a pin owned by none of the
      // three gives false.
      if(pin==d_height.getAlarmPin()){
         return d_height.latches();
      }
      if(pin==d_upperTemp.getAlarmPin()){
         return d_upperTemp.latches();
      }
      if(pin==d_lowerTemp.getAlarmPin()){
         return d_lowerTemp.latches();
      }
      return false;
   }

   @Override
   public OneLogicInPin getFreezePin(){
      return d_freezePin;
   }

   @Override
   public int getNumMeasurements(){
      // A fixed count; valid indices are 0 to 2 in the order used by getQuantity and getMsrInfo.
      return 3;  //height, ltemp, utemp
   }

   @Override
   public IQuantity getQuantity(int ix){
      // Must keep the same index order as getMsrInfo; any other index returns null. A new quantity
      // instance is created on every call.
      switch(ix){
         case 0: return Quantity.LAYER_HEIGHT.create();
         case 1: return Quantity.LOWER_TEMPERATURE.create();
         case 2: return Quantity.UPPER_TEMPERATURE.create();
      }
      return null;
   }

   @Override
   public MeasureOutInfo getMsrInfo(int ix){
      // The constructor builds upper temperature before lower, but index 1 is lower and 2 is upper
      // here.
      switch(ix){
         case 0: return d_height;
         case 1: return d_lowerTemp;
         case 2: return d_upperTemp;
      }
      return null;
   }

   public MeasureOutInfo getHeightInfo(){
      return d_height;
   }

   public MeasureOutInfo getLowerTempInfo(){
      return d_lowerTemp;
   }

   public MeasureOutInfo getUpperTempInfo(){
      return d_upperTemp;
   }

   /**
    * Reports both pins of each measurement that is enabled now but would be turned off; for
    * example, height enabled with heightEnabled false yields the height value pin and alarm pin,
    * while a measurement that is already off reports nothing.
    */
   public void collectDisabledPins(Consumer<? super IOutPin> disabledPins,boolean heightEnabled,boolean ltempEnabled,boolean utempEnabled){
      BiConsumer<MeasureOutInfo,Boolean> test=(info,enabled)->{
         if(!enabled && info.isEnabled()){
            disabledPins.accept(info.getPin());
            disabledPins.accept(info.getAlarmPin());
         }
      };
      test.accept(d_height,heightEnabled);
      test.accept(d_lowerTemp,ltempEnabled);
      test.accept(d_upperTemp,utempEnabled);
   }

   /**
    * Reports only alarm pins, and only for measurements whose MeasureOutInfo says the proposed
    * AlarmInfo will disable that alarm.
    */
   public void collectDisabledPins(Consumer<? super IOutPin> disabledPins,AlarmInfo heightAlarm,AlarmInfo ltempAlarm,AlarmInfo utempAlarm){
      BiConsumer<MeasureOutInfo,AlarmInfo> test=(info,ai)->{
         if(info.testAlarmWillDisable(ai)){
            disabledPins.accept(info.getAlarmPin());
         }
      };
      test.accept(d_height,heightAlarm);
      test.accept(d_lowerTemp,ltempAlarm);
      test.accept(d_upperTemp,utempAlarm);
   }

   public void setHeight(boolean height){
      d_height.setEnabled(height);
   }

   public void setLowerTemp(boolean lowerTemp){
      d_lowerTemp.setEnabled(lowerTemp);
   }

   public void setUpperTemp(boolean upperTemp){
      d_upperTemp.setEnabled(upperTemp);
   }

   public boolean measureHeight(){
      return d_height.isEnabled();
   }

   public boolean measureLowerTemp(){
      return d_lowerTemp.isEnabled();
   }

   public boolean measureUpperTemp(){
      return d_upperTemp.isEnabled();
   }

   public void setBeam(UnitLineSeg3D beam){
      d_beam=beam;
      changedEvt();
   }

   @Override
   public UnitLineSeg3D getBeam(){
      return d_beam;
   }

   /**
    * A shared style for every layer measurer: an edge of color (0.7, 0.7, 0), width 1, default
    * stipple.
    */
   private static final IPrimProps s_primProps=new IPrimProps.Edge(new Color(0.7f,0.7f,0),1.0,IPrimProps.DEF_STIPPLE,0);

   @Override
   public DisplayGeom getDisplayGeom(IDisplayProps drawProps){
      return new DisplayGeom(getGeom(),s_primProps);
   }
   @Override
   public IGeomNode getGeom(){
      return GeomNodeUtil.newNode(getLayerGeom());
   }
   public IGeom getLayerGeom(){
      // Endpoints are converted to Geometry.LU to build a unitless segment for display and
      // editing.
      return new LineSeg(d_beam.getP1(Geometry.LU),d_beam.getP2(Geometry.LU));
   }
   @Override
   public void setGeom(IGeomNode geom){
      setGeom(geom.flatten().getLocalGeom());
   }
   /**
    * Only a LineSeg is accepted, with endpoints read as Geometry.LU values; any other geometry
    * leaves the beam unchanged.
    */
   public void setGeom(IGeom geom){
      if(geom instanceof LineSeg){
         LineSeg ls=(LineSeg)geom;
         setBeam(new UnitLineSeg3D(ls.p1,ls.p2,Geometry.LU));
      }
   }
   @Override
   public IDevice getRestoreObject(){
      // Builds a fresh device with the same name and imprints this one onto it, giving a copy of
      // the current state for restore.
      return IImprintable.imprintOn(new LayerMeasurer(getName()), this);
   }
   @Override
   public void taskImprint(UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo,IDevice refObject){
      // Try-with-resources closes the event pause even if an exception is thrown; the disconnect
      // step runs before super.taskImprint, while this device still holds its pre-imprint
      // settings.
      try(IDomainObject.EventPause paused=openPause()){
         if(refObject instanceof LayerMeasurer){
            LayerMeasurer ldevc=(LayerMeasurer)refObject;
            IMeasurer.taskImprintDisconnectIfAlarmWillDisable(undo, this, ldevc);
         }
         super.taskImprint(undo, refObject);

      }
   }
   @Override
   public void imprint(IDevice refObject){
      // Each setter below fires changedEvt, so updates are paused and one final changedEvt is sent
      // before resuming; the cast requires refObject to be a LayerMeasurer.
      pauseUpdates();
      super.imprint(refObject);
      LayerMeasurer refMeasuerer=(LayerMeasurer)refObject;
      setBeam(refMeasuerer.getBeam());
      getHeightInfo().restoreFrom(refMeasuerer.getHeightInfo());
      getUpperTempInfo().restoreFrom(refMeasuerer.getUpperTempInfo());
      getLowerTempInfo().restoreFrom(refMeasuerer.getLowerTempInfo());
      getFreezePin().restoreFrom(refMeasuerer.getFreezePin());
      setIsRelative(refMeasuerer.isRelative());
      changedEvt();
      resumeUpdates();
   }
   @Override
   public boolean isRelative(){
      return d_isRelativeMsr;
   }

   @Override
   public void setIsRelative(boolean relative){
      d_isRelativeMsr=relative;
      changedEvt();
   }
   /**
    * A double output pin that also carries the quantity it reports.
    */
   public static class LayerPin extends DoubleOutPin{
      static final long serialVersionUID = 5796923347439345807L;

      public final IQuantity d_measurement;

      public LayerPin(ISignalSource src,String name,IQuantity msr){
         // The pin's unit type is taken from the quantity, e.g. a temperature pin gets a
         // temperature unit type.
         super(src,name,msr.get().unitType);
         d_measurement=msr;
      }

      @Override
      public boolean equals(Object obj) {
         return (obj instanceof LayerPin && super.equals(obj) && d_measurement.equals(((LayerPin)obj).d_measurement));
      }

      @Override
      public int hashCode() {
         // Folds in the quantity's hash, matching equals, which also compares d_measurement.
         return super.hashCode()-1719520006+d_measurement.hashCode();
      }

   }




}
