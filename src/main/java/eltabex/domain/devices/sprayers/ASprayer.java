/*
 * An abstract base for sprayer devices placed at a free point location, holding a spray model, a
 * location and one logic output pin labeled as the nozzle alarm. The spray model is recorded as a
 * strong dependency and can be swapped through an undo-aware task; when a model is replaced,
 * candidates are limited to SprayModel instances or null. Geometry edits convert between the
 * location and a FreePointGeom, or derive a new location from a point, line segment or block.
 * Imprinting copies model, location and pin state while updates are paused.
 */
package eltabex.domain.devices.sprayers;

import java.awt.Color;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.vecmath.Matrix4d;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.devices.ADevice;
import eltabex.domain.devices.FreePointGeom;
import eltabex.domain.devices.IDevice;
import eltabex.domain.devices.IFreePointDevice;
import eltabex.domain.geom.FreePointLoc;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.LogicOutPin;
import eltabex.domain.tasks.Tasks;
import eltabex.gui.actions.Undo;
import eltabex.util.Util;

import thunderheadeng.geometry.objs.BlockGeom;
import thunderheadeng.geometry.objs.IDOF;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;

public abstract class ASprayer extends ADevice implements ISprayer,IDirectDependent,IFreePointDevice{

   static final long serialVersionUID = 1L;

   /**
    * May be null: takeDepSnapshot skips it then, and equals compares it with Objects.equals.
    */
   private SprayModel d_sprayDescription;
   private FreePointLoc d_location;
   private LogicOutPin d_sprayAlarmPin;

   public ASprayer(String name,SprayModel desc){
      this(name,desc,new FreePointLoc());
   }

   public ASprayer(String name,SprayModel desc,FreePointLoc loc){
      super(name);
      d_sprayDescription=desc;
      d_location=loc;
      // The only output pin; getOutputPins returns it as a one-element list.
      d_sprayAlarmPin=new LogicOutPin(this,Intl.intl("NOZZLE"));
   }


   @SuppressWarnings("unused")
   private void readObject(java.io.ObjectInputStream in)throws java.io.IOException,ClassNotFoundException{
      // Creates the alarm pin when the stream had none; otherwise reattaches this device as its
      // source when the stored pin has none.
      in.defaultReadObject();
      if(d_sprayAlarmPin==null){
         d_sprayAlarmPin=new LogicOutPin(this,Intl.intl("NOZZLE"));
      }
      else if(d_sprayAlarmPin.getAttachedSource()==null){
         d_sprayAlarmPin.setSource(this);
      }
   }

   @Override
   public boolean equals(Object obj){
      // Compares base state, spray model and location; the alarm pin is not compared.
      if (!(obj instanceof ASprayer)) {
         return false;
      }
      ASprayer spry=(ASprayer) obj;
      return super.equals(obj)&&
             Objects.equals(d_sprayDescription, spry.d_sprayDescription)&&
             Objects.equals(d_location, spry.d_location);
   }
   @Override
   public ASprayer clone(){
      ASprayer clone=(ASprayer)super.clone();
      // The alarm pin is cloned with the new object as owner.
      clone.d_sprayAlarmPin=(LogicOutPin)d_sprayAlarmPin.clone(clone);
      return clone;
   }


   @Override
   public List<? extends IOutPin> getOutputPins(){
      // An immutable one-element list, so callers cannot add pins through it.
      return Collections.singletonList(d_sprayAlarmPin);
   }
   public LogicOutPin getNozzleAlarmPin(){
      return d_sprayAlarmPin;
   }
   @Override
   public FreePointLoc getLocation(){
      return d_location;
   }
   @Override
   public void setLocation(FreePointLoc loc){
      d_location=loc;
      changedEvt();
   }
   public IDOF getDOF(){
      return IDOF.FREE;
   }
   protected void transform(Matrix4d xform){
      // The transformed location is stored through setLocation, so a change event fires.
      setLocation(d_location.transform(xform));
   }
   protected void imprintGeom(Object from){
      // The cast requires from to be an ASprayer.
      setLocation(((ASprayer)from).d_location);
   }
   public SprayModel getSprayModel(){
      return d_sprayDescription;
   }
   public void setSprayModel(SprayModel desc){
      d_sprayDescription=desc;
      changedEvt();
   }
   @Override
   public void takeDepSnapshot(DepList deps){
      super.takeDepSnapshot(deps);
      if (d_sprayDescription != null) {
         deps.add(DLink.STRONG, d_sprayDescription);
      }
   }
   @Override
   public <T extends IPyroObject> void removeInvalidReplacements(T old,Set<T> objs){
      super.removeInvalidReplacements(old,objs);
      // When a spray model is being replaced, the candidate set is filtered to SprayModel
      // instances or null.
      if(old instanceof SprayModel){
         Util.keepIfNullOrMatchesType(objs, SprayModel.class);
      }
   }
   @SuppressWarnings("unchecked")
   @Override
   public void taskReplaceDep(UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo,IPyroObject old,IPyroObject replacement){
      // Matched by identity; a non-null replacement is swapped in through Tasks.taskReplaceRef,
      // which calls setSprayModel, while any other dependency goes to the base class.
      if(old==d_sprayDescription){
         assert replacement!=null;
         Tasks.taskReplaceRef(undo, SprayModel.class, old, replacement, this::setSprayModel);
      }
      else{
         super.taskReplaceDep(undo,old,replacement);
      }
   }
   /**
    * Sprayers are drawn as a blue vertex of size 10.
    */
   private static final IPrimProps s_primProps=new IPrimProps.Vertex(Color.BLUE,10.0);
   @Override
   public DisplayGeom getDisplayGeom(IDisplayProps drawProps){
      return new DisplayGeom(getGeom(),s_primProps);
   }

   @Override
   public IGeomNode getGeom(){
      return GeomNodeUtil.newNode(getSprayerGeom());
   }
   public IGeom getSprayerGeom(){
      return new FreePointGeom(d_location);
   }
   @Override
   public void setGeom(IGeomNode geom){
      setGeom(geom.flatten().getLocalGeom());
   }	
   public void setGeom(IGeom geom){
      // A FreePointGeom sets the location directly; a Point, LineSeg or BlockGeom is passed to the
      // current location to derive a new one; any other geometry is ignored.
      if(geom instanceof  FreePointGeom){
         FreePointGeom p=(FreePointGeom)geom;
         setLocation(p.loc);
      }
      else if(geom instanceof Point || geom instanceof LineSeg || geom instanceof BlockGeom){
         setLocation(d_location.setGeom(geom));
      }

   }
   @Override
   public void getCustomFDSTypes(Collection<String> recTypes){
      // Sprayers contribute the DEVC record type.
      recTypes.add("DEVC");
   }
   @Override
   public void imprint(IDevice refObject){
      // setSprayModel and setLocation each fire changedEvt, so updates are paused and one final
      // changedEvt is sent; the cast requires refObject to be an ASprayer.
      pauseUpdates();
      super.imprint(refObject);
      ASprayer refSprayer=(ASprayer)refObject;
      setSprayModel(refSprayer.d_sprayDescription);
      setLocation(refSprayer.d_location);
      d_sprayAlarmPin.restoreFrom(refSprayer.d_sprayAlarmPin);
      changedEvt();
      resumeUpdates();

   }


}
