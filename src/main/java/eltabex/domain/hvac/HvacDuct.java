/*
 * Models an HVAC duct between two nodes, keeping its settings in named properties and its flow as
 * a separate time-based value. Geometry is derived on demand: DuctGeom is a polyline from the
 * first node through the stored waypoints to the second node, and setGeom writes the node
 * references and interior vertices back into properties. Once added to a domain, the duct observes
 * nodes, fans and aircoils and raises its own change event when a referenced one changes, ignoring
 * selection events. Display adds a flow arrow for fan or volume-flow ducts, a name label, and one
 * label per waypoint.
 */
package eltabex.domain.hvac;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.GeomUtil;
import eltabex.domain.IImplicitGeomSrc;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.IPyroObject;
import eltabex.domain.TimeBasedValue;
import eltabex.domain.TimeFunction;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.geom.IModelObj;
import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.ISignalSink;
import eltabex.domain.signals.OneLogicInPin;
import eltabex.domain.tasks.Tasks;
import eltabex.geom.Geometry;
import eltabex.gui.actions.Undo;
import eltabex.unitsystem.SIUS;
import eltabex.util.Util;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.objs.EmptyGeom;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.ILinearCurve;
import thunderheadeng.geometry.objs.IPointOptimizer;
import thunderheadeng.geometry.objs.PolyLine;
import thunderheadeng.geometry.objs.Triangle;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.FlattenedProps;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.scene3d.nativebuffered.Object3D;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.DefaultFilter;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.text.RenderString;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

/**
 * Defines an HVAC duct.
 */
public class HvacDuct extends AHvacGeomComponent implements ISignalSink,
      IImplicitGeomSrc, IEventObserver {
   private static final long serialVersionUID = -4887397052092333390L;
   /**
    * Zero flow used as the comparison point when testing the sign of the volume flow in
    * getDisplayGeom; it is built the same way as the constructor's default flow.
    */
   private static final UnitDouble ZERO_VF = SIUS.newud(0, 24);

   public enum Shape {
      CIRCULAR, NON_CIRCULAR
   }

   public enum AirflowObj {
      NONE, DAMPER, FAN, AIRCOIL, VOLFLOW
   }

   /**
    * Display names are passed through Intl, so they are localized when the constants are created.
    */
   public enum FrictionType {
      NO_FRICTION(Intl.intl("No Friction")),
      COMPUTED_FRICTION(Intl.intl("Minimum Friction")),
      EXPLICIT(Intl.intl("Explicit"));
      public final String displayName;

      private FrictionType(String displayName) {
         this.displayName = displayName;
      }
   }

   /**
    * Property keys; OPT_AIRFLOW's string value stands as is and must match the key stored on
    * existing objects.
    */
   public static final String OPT_SHAPE = "opt_shape";
   public static final String OPT_AIRFLOW = "opt_none_damper_fan";
   public static final String OPT_FRICTION_TYPE = "opt_friction_type";

   public transient String d_n1;
   public transient String d_n2;
   /**
    * Held outside the property map: setProp asserts against a "VOLUME_FLOW" key, and clone and
    * imprint handle this field separately.
    */
   private TimeBasedValue<UnitDouble> d_volflow;

   /**
    * Input pin owned by this duct; clone replaces it with a pin bound to the clone.
    */
   private IInPin d_inPin;

   /**
    * Properties are set before the pin and flow exist; the flow starts at zero with the default
    * time function.
    */
   public HvacDuct(String id) {
      super(id);
      setDefaults(this);
      d_inPin = new OneLogicInPin(this);
      d_volflow = new TimeBasedValue<>(SIUS.newud(0, 24),
            TimeFunction.newDefault());
   }

   /**
    * defaultReadObject restores the fields first, and only then are absent properties filled in. A
    * missing friction type is derived from ROUGHNESS: null gives NO_FRICTION, exactly 0 gives
    * COMPUTED_FRICTION, and any other value, such as 0.001 m, gives EXPLICIT.
    */
   private void readObject(ObjectInputStream in) throws IOException,
         ClassNotFoundException {
      in.defaultReadObject();

      if (!isPropDefined(OPT_FRICTION_TYPE)) {
         UnitDouble roughness = getProp("ROUGHNESS");
         if (roughness == null) {
            setProp(OPT_FRICTION_TYPE, FrictionType.NO_FRICTION);
         } else if (roughness.getValueNoUnit() == 0.0) {
            setProp(OPT_FRICTION_TYPE, FrictionType.COMPUTED_FRICTION);
         } else {
            setProp(OPT_FRICTION_TYPE, FrictionType.EXPLICIT);
         }
      }

      // WAYPOINTS and NETWORK_ID are defined here so later getProp calls, such as in
      // DuctGeom.verticesOf, find a value.
      if (!isPropDefined("WAYPOINTS")) {
         setProp("WAYPOINTS", Collections.emptyList());
      }
      if (!isPropDefined("NETWORK_ID")) {
         setProp("NETWORK_ID", null);
      }
   }

   public TimeBasedValue<UnitDouble> getVolflow() {
      return d_volflow;
   }

   /**
    * theUtil.equal makes a repeated set of the same flow a no-op, so no change event fires.
    */
   public void setVolflow(TimeBasedValue<UnitDouble> func) {
      if (theUtil.equal(d_volflow, func)) {
         return;
      }
      d_volflow = func;
      changedEvt();
   }

   /**
    * NODE_ID starts as a two-slot list of nulls, so getNodes always has two entries and
    * getDuctGeom yields empty geometry until both are set. A null LENGTH means the duct is not
    * fixed-length.
    */
   private static void setDefaults(HvacDuct obj) {
      obj.setProp("TYPE_ID", "DUCT");
      obj.setProp(OPT_SHAPE, Shape.CIRCULAR);
      obj.setProp("DIAMETER", new UnitDouble(1.0, NonSI.FOOT));
      obj.setProp("AREA", new UnitDouble(0.0, SI.METER.pow(2)));
      obj.setProp("PERIMETER", new UnitDouble(0.0, SI.METER));
      obj.setProp(HvacDuct.OPT_AIRFLOW, AirflowObj.NONE);
      obj.setProp("FAN_ID", null);
      obj.setProp("AIRCOIL_ID", null);
      obj.setProp("LENGTH", null);
      obj.setProp("LOSS", Arrays.asList(new UnitDouble(0.0, Unit.ONE),
            new UnitDouble(0.0, Unit.ONE)));
      obj.setProp("NODE_ID", Arrays.asList((HvacNode) null, (HvacNode) null));
      obj.setProp("REVERSE", false);
      obj.setProp("ROUGHNESS", new UnitDouble(0.001, SI.METER));
      obj.setProp(OPT_FRICTION_TYPE, FrictionType.EXPLICIT);
      obj.setProp("WAYPOINTS", Collections.emptyList());
      obj.setProp("NETWORK_ID", null);
   }

   /**
    * @return true if the duct has a set length.
    */
   public boolean isFixedLength() {
      return getProp("LENGTH") != null;
   }

   /**
    * @return true if the duct is flipped in the direction of fluid flow
    */
   public boolean isReverse() {
      // The cast unboxes the stored Boolean; REVERSE is always set by setDefaults.
      return (boolean) getProp("REVERSE");
   }

   /**
    * Straight-line distance between the node locations in Geometry.LU; waypoints are not counted.
    */
   public static UnitDouble getDistance(HvacNode node1, HvacNode node2) {
      double dist = node1.getLocation().distance(node2.getLocation());
      return new UnitDouble(dist, Geometry.LU);
   }

   /**
    * Registers the aircoil, fan and node references so they are tracked as dependencies of this
    * duct.
    */
   @Override
   public void takeDepSnapshot(DepList deps) {
      super.takeDepSnapshot(deps);
      addDep(deps, "AIRCOIL_ID"); // NOI18N
      addDep(deps, "FAN_ID"); // NOI18N
      addDep(deps, "NODE_ID"); // NOI18N
   }

   /**
    * Narrows the candidate replacements for a referenced object by type. For a node, the duct's
    * other node is removed, so a replacement cannot make both ends the same node, while old itself
    * stays allowed.
    */
   @SuppressWarnings("unchecked")
   @Override
   public <T extends IPyroObject> void removeInvalidReplacements(T old,
         Set<T> objs) {
      super.removeInvalidReplacements(old, objs);

      if (old instanceof HvacNode) {
         Util.keepIfNullOrMatchesType(objs, HvacNode.class);

         List<HvacNode> nodeIds = getProp("NODE_ID");
         for (HvacNode n : nodeIds) {
            if (n != null && n != old) {
               objs.remove(n);
            }
         }
      } else if (old instanceof HvacAircoil) {
         Util.keepIfNullOrMatchesType(objs, HvacAircoil.class);
      } else if (old instanceof HvacFan) {
         Util.keepIfNullOrMatchesType(objs, HvacFan.class);
      }
   }

   /**
    * Observes all nodes, aircoils and fans in the domain on the general channel; update then
    * filters for the ones this duct references.
    */
   @Override
   protected void addToDomain(PyroMod domain, IPyroObject parent) {
      super.addToDomain(domain, parent);

      domain.getEvents().addObserverInDomain(this, HvacNode.class, false,
            false, EventChannel.EVT_GENERAL);
      domain.getEvents().addObserverInDomain(this, HvacAircoil.class, false,
            false, EventChannel.EVT_GENERAL);
      domain.getEvents().addObserverInDomain(this, HvacFan.class, false, false,
            EventChannel.EVT_GENERAL);
   }

   @Override
   protected void removeFromDomain(PyroMod domain) {
      // The observer is removed before the superclass detaches the duct from the domain.
      domain.getEvents().removeObserverInDomain(this);
      super.removeFromDomain(domain);
   }

   /**
    * Rejects the selection event, so selecting a referenced object does not mark the duct changed.
    */
   private static final Predicate<Object> s_ignoreSelection = Filters
         .reject(PyroMod.EVT_SEL);

   /**
    * Raises one change event when the aircoil, the fan, or any of the nodes reports a
    * non-selection change.
    */
   @Override
   public void update(Events events) {
      if (events.isChanged(getProp("AIRCOIL_ID"), s_ignoreSelection)
            || events.isChanged(getProp("FAN_ID"), s_ignoreSelection)
            || getNodes().stream().anyMatch(
                  node -> events.isChanged(node, s_ignoreSelection))) {
         changedEvt();
      }
   }

   /**
    * Slot indices are recorded before the task runs so the replacement goes into the same slots.
    * Example: nodes [A, B] with old B gives ixes [1], and the task sets [A, R]. If A fills both
    * slots, both are replaced.
    */
   @Override
   public void taskReplaceDep(
         UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo,
         IPyroObject old, IPyroObject replacement) {
      if (old instanceof HvacNode) {
         List<HvacNode> nodes = getNodes();

         List<Integer> ixList = new ArrayList<>();
         for (int m = 0; m < nodes.size(); m++) {
            if (nodes.get(m) == old) {
               ixList.add(m);
            }
         }
         int[] ixes = theUtil.toIntArray(ixList);

         Tasks.taskReplaceRef(undo, HvacNode.class, old, replacement, obj -> {
            List<HvacNode> newNodes = new ArrayList<>(getNodes());
            for (int ix : ixes) {
               newNodes.set(ix, obj);
            }
            setNodes(newNodes.get(0), newNodes.get(1));
         });
      } else if (old instanceof HvacAircoil) {
         Tasks.taskReplaceRef(undo, HvacAircoil.class, old, replacement,
               this::setAircoil);
      } else if (old instanceof HvacFan) {
         Tasks.taskReplaceRef(undo, HvacFan.class, old, replacement,
               this::setFan);
      } else {
         super.taskReplaceDep(undo, old, replacement);
      }
   }

   /**
    * pauseUpdates/resumeUpdates bracket the two property writes so observers see one change. A
    * null aircoil clears the reference and sets the airflow option to NONE.
    */
   private void setAircoil(HvacAircoil obj) {
      pauseUpdates();
      setProp("AIRCOIL_ID", obj);
      AirflowObj airflowOpt = obj == null ? AirflowObj.NONE : AirflowObj.AIRCOIL;
      setProp(HvacDuct.OPT_AIRFLOW, airflowOpt);
      resumeUpdates();
   }

   private void setFan(HvacFan obj) {
      pauseUpdates();
      setProp("FAN_ID", obj);
      AirflowObj airflowOpt = obj == null ? AirflowObj.NONE : AirflowObj.FAN;
      setProp(HvacDuct.OPT_AIRFLOW, airflowOpt);
      resumeUpdates();
   }

   /**
    * Adds both nodes to the caller's collection and returns that same collection.
    */
   @Override
   public Collection<IPyroGeomSrc> getDefiningObjs(
         Collection<IPyroGeomSrc> objs) {
      objs.addAll(getNodes());
      return objs;
   }

   /**
    * Returns the stored property list itself, not a copy.
    */
   public List<HvacNode> getNodes() {
      return (List<HvacNode>) getProp("NODE_ID");
   }

   public void setNodes(HvacNode node1, HvacNode node2) {
      setNodes(Arrays.asList(node1, node2));
   }

   /**
    * The list must hold exactly two nodes (checked only when assertions are enabled).
    */
   public void setNodes(List<HvacNode> nodes) {
      assert nodes.size() == 2;
      setProp("NODE_ID", nodes);
   }

   @Override
   public void setProp(String key, Object value) {
      // Enforced only when assertions are enabled; the flow lives in d_volflow instead.
      assert !key.equals("VOLUME_FLOW") : "Use HvacDuct.setVolflow() instead.";
      super.setProp(key, value);
   }

   @Override
   public OneLogicInPin getInputPin() {
      return (OneLogicInPin) d_inPin;
   }

   @Override
   public Object clone() {
      // Pin and flow are cloned after the superclass clone so the copy does not share them with
      // this duct.
      HvacDuct clone = (HvacDuct) super.clone();
      clone.d_inPin = (IInPin) d_inPin.clone(clone);
      clone.d_volflow = d_volflow.clone();
      return clone;
   }

   @Override
   public boolean equals(Object obj) {
      // Besides superclass equality, the two input pins must be equal.
      return (obj instanceof HvacDuct) && super.equals(obj)
            && d_inPin.equals(((HvacDuct) obj).d_inPin);
   }

   public boolean isNodeAttached(HvacNode node) {
      // An empty list yields false; otherwise slots 0 and 1 are compared. node must be non-null,
      // since equals is called on it.
      final List<HvacNode> nodes = getProp("NODE_ID");
      return !nodes.isEmpty()
            && (node.equals(nodes.get(0)) || node.equals(nodes.get(1)));
   }

   // >>>> IModelObj

   @Override
   public IModelObj getRestoreObject() {
      // Snapshot used with imprint to restore this duct later.
      return (HvacDuct) this.clone();
   }

   @Override
   public void imprint(IModelObj obj) {
      // Updates are paused so properties, flow and pin are restored as one change; a non-duct
      // argument is ignored apart from the assertion.
      if (obj instanceof HvacDuct) {
         HvacDuct duct = (HvacDuct) obj;

         pauseUpdates();

         super.imprint(duct);
         setVolflow(duct.getVolflow());

         getInputPin().restoreFrom(duct.getInputPin());

         resumeUpdates();
      } else {
         assert false;
      }
   }

   // <<<< IModelObj

   private static final Color DUCT_COLOR = new Color(0xFFA500);
   /**
    * Two edge styles: a 3-pixel orange line, then a 1-pixel darker line.
    */
   private static final IPropsSrc DISPLAY_GEOM_STYLE = new FlattenedProps(
         new IPrimProps.Edge(DUCT_COLOR, 3.0, IPrimProps.DEF_STIPPLE, 0),
         new IPrimProps.Edge(DUCT_COLOR.darker(), 1.0, IPrimProps.DEF_STIPPLE,
               0));

   /**
    * Fan and volume-flow ducts with a non-null flow get an arrow triangle at the midpoint, merged
    * with the duct geometry.
    */
   @Override
   public DisplayGeom getDisplayGeom(IDisplayProps props) {
      IGeomNode geom = getGeom();
      if (geom == GeomNodeUtil.EMPTY_NODE) {
         return DisplayGeom.EMPTY;
      } else {
         Object airflow = getProp(OPT_AIRFLOW);
         boolean isFan = AirflowObj.FAN.equals(airflow)
               || AirflowObj.VOLFLOW.equals(airflow);
         if (isFan && getVolflow() != null && getVolflow().val != null
               && getDuctGeom() instanceof DuctGeom ductGeom) {
            Point3d ductA = ductGeom.getEndpointA();
            Point3d ductB = ductGeom.getEndpointB();
            Point3d a = ductA, b = ductB;

            // Arrow points against the duct when exactly one of negative flow
            // and reversal applies
            int inverts = 0;
            // Example: negative flow on a reversed duct counts 2, which is even, so the arrow
            // keeps A to B.
            inverts += ((UnitDouble) getVolflow().val).lt(ZERO_VF, 0) ? 1 : 0;
            inverts += isReverse() ? 1 : 0;
            if (inverts % 2 != 0) {
               a = ductB;
               b = ductA;
            }

            // Measured straight between the endpoints, so waypoints do not change the arrow size,
            // and the arrow sits on that straight segment.
            double ductLen = a.distance(b);
            // The arrow spans szt of the segment, at most 0.3 long. For length 2, szt = 0.15 and
            // head and base sit at 0.575 and 0.425. For length 0.5, szt is capped at 0.3, giving
            // 0.65 and 0.35.
            double szt = Math.min(0.3, 0.3 / ductLen);

            Point3d headPt = Util3D.linesegPoint(a, b, 0.5 + 0.5 * szt);
            Point3d baseOnDuct = Util3D.linesegPoint(a, b, 0.5 - 0.5 * szt);

            // The wing tips come from rotating the head-to-base vector by +15 and -15 degrees
            // about the Z axis and adding it to the head, so the triangle lies in the XY plane.
            Point3d b1 = Util3D.add(headPt, Util3D.rotate(
                  Util3D.vector(headPt, baseOnDuct), Util3D.VEC3D_ZPOS,
                  Math.toRadians(15)));
            Point3d b2 = Util3D.add(headPt, Util3D.rotate(
                  Util3D.vector(headPt, baseOnDuct), Util3D.VEC3D_ZPOS,
                  Math.toRadians(-15)));

            IGeomNode extra = GeomNodeUtil.newNode(new Triangle(b1, b2, headPt));
            geom = GeomNodeUtil.newNode(Arrays.asList(geom, extra));
         }

         return new DisplayGeom(geom, DISPLAY_GEOM_STYLE);
      }
   }

   /**
    * Wraps whatever getDuctGeom returns in a geometry node.
    */
   @Override
   public IGeomNode getGeom() {
      // Assumes duct geom is independent of transformation.
      return GeomNodeUtil.newNode(getDuctGeom());
   }

   /**
    * Both node slots must be set; passing this makes the stored waypoints part of the polyline.
    */
   public IGeom getDuctGeom() {
      List<HvacNode> nodes = getNodes();
      if (nodes.size() >= 2 && nodes.get(0) != null && nodes.get(1) != null) {
         return new DuctGeom(nodes.get(0), nodes.get(1), this);
      } else {
         return EmptyGeom.INSTANCE;
      }
   }

   @Override
   public void setGeom(IGeomNode geom) {
      // Flattens the node and uses its local geometry.
      setGeom(geom.flatten().getLocalGeom());
   }

   /**
    * Any geometry that is not a DuctGeom is ignored. Example: 4 vertices give waypoints verts[1]
    * and verts[2], since the end vertices are the node locations.
    */
   public void setGeom(IGeom geom) {
      if (geom instanceof DuctGeom) {
         DuctGeom dg = (DuctGeom) geom;

         List<HvacNode> nodes = new ArrayList<>(2);
         // Assumes nodes of DuctGeom agree with the duct's nodes.
         nodes.add(dg.node1);
         nodes.add(dg.node2);

         setProp("NODE_ID", nodes);

         // Sync waypoints
         List<Point3d> waypoints = new ArrayList<>();
         for (int i = 1; i < dg.verts.length - 1; i++) {
            waypoints.add(dg.verts[i]);
         }
         setProp("WAYPOINTS", waypoints);
      }
   }

   /**
    * Accepts a node only if it is in a domain and getOpenDuctCount, given the number of ducts
    * connected to it, is above zero; NodeHandle uses this filter when picking a node for an
    * endpoint.
    */
   private static final Predicate<HvacNode> s_nodeFilter = o -> {
      PyroMod domain = o.getDomain();
      if (domain == null) {
         return false;
      }
      int numDucts = HvacUtil.getConnectedDucts(domain.getObstructions(), o)
            .size();
      int remaining = o.getOpenDuctCount(numDucts);
      return 0 < remaining;
   };

   public static Predicate<HvacNode> getNodeFilter() {
      return s_nodeFilter;
   }

   /**
    * Keeps the node and duct references alongside the vertices so setGeom can write both back to
    * the duct.
    */
   public static class DuctGeom extends PolyLine {
      private static final long serialVersionUID = -6451536396755602607L;
      public final HvacNode node1, node2;
      public final HvacDuct duct;

      public DuctGeom(HvacNode node1, HvacNode node2, HvacDuct duct) {
         this(node1, node2, duct, verticesOf(node1, node2, duct));
      }

      /**
       * Without a duct, the polyline has just the two node locations.
       */
      private static Point3d[] verticesOf(HvacNode node1, HvacNode node2,
            HvacDuct duct) {
         List<Point3d> verts = new ArrayList<>();
         verts.add(node1.getLocation());
         if (duct != null) {
            verts.addAll(duct.getProp("WAYPOINTS"));
         }
         verts.add(node2.getLocation());
         return verts.toArray(new Point3d[0]);
      }

      private DuctGeom(HvacNode node1, HvacNode node2, HvacDuct duct,
            Point3d... points) {
         super(points);
         this.node1 = node1;
         this.node2 = node2;
         this.duct = duct;
      }

      /**
       * New curves, such as one edited through a handle, keep the same node and duct references.
       */
      @Override
      public DuctGeom newCurve(Point3d... points) {
         return new DuctGeom(node1, node2, duct, points);
      }

      @Override
      public PolyLine optimize(IPointOptimizer pool) {
         // Returns itself unchanged, since the vertices come from node locations and waypoints.
         return this;
      }

      @Override
      public PolyLine transform(TransformInfo ti, int options) {
         // Transforms are ignored for the same reason, matching the assumption noted in getGeom.
         return this;
      }

      @Override
      public boolean equals(Object obj) {
         // Equality uses the identity of the nodes and duct, not the vertex positions.
         return (obj == this)
               || ((obj instanceof DuctGeom) && ((DuctGeom) obj).node1 == node1
                     && ((DuctGeom) obj).node2 == node2
                     && ((DuctGeom) obj).duct == duct);
      }

      public Point3d getEndpointA() {
         return verts[0];
      }

      public Point3d getEndpointB() {
         return verts[verts.length - 1];
      }

      @Override
      public void generateManipHandles(Consumer<? super IHandle> handles) {
         // The end vertices get NodeHandles that snap to nodes; interior waypoints get ordinary
         // curve handles.
         for (int i = 0; i < verts.length; i++) {
            if (i == 0 || i == verts.length - 1) {
               handles.accept(new NodeHandle(this, i)); // Node endpoints
            } else {
               handles.accept(new ILinearCurve.Handle(this, i)); // curve
            }
         }
      }

      /**
       * Restricts endpoint picking to HvacNode objects that pass getNodeFilter.
       */
      protected static class NodeHandle extends ILinearCurve.Handle {
         public NodeHandle(DuctGeom geom, int ix) {
            super(geom, ix);
         }

         @Override
         public boolean equals(Object obj) {
            return obj == this || (obj instanceof NodeHandle && super.equals(obj));
         }

         @Override
         public Pair<SnapMode, IIsectFilter> getPickFilter() {
            // Picking is filtered in one pass, and the anonymous filter accepts only HvacNode
            // objects passing the node filter.
            return new Pair<>(SnapMode.FILTERED_ONE_PASS,
                  new DefaultFilter(HvacNode.class) {
                     @Override
                     public boolean acceptPickObject(Object obj) {
                        return obj instanceof HvacNode
                              && HvacDuct.getNodeFilter().test((HvacNode) obj);
                     }
                  });
         }
      }
   }

   @Override
   public List<RenderString> getStrings(IDisplayProps displayProps,
         Object3D geomDisplay) {
      List<RenderString> strings = new ArrayList<>(1);

      // Label text is the duct name, followed for any airflow option but NONE by "/" and the
      // damper or volume-flow text or the fan or aircoil name, e.g. "Duct1/Damper".
      Supplier<String> formatName = () -> {
         final HvacDuct duct = this;
         String txt = duct.getName();
         AirflowObj airflow = duct.getProp(OPT_AIRFLOW);
         if (airflow != AirflowObj.NONE) {
            txt += "/";
            switch (airflow) {
            case DAMPER:
               txt += Intl.intl("Damper");
               break;
            case FAN:
               txt += ((HvacFan) duct.getProp("FAN_ID")).getName();
               break;
            case AIRCOIL:
               txt += ((HvacAircoil) duct.getProp("AIRCOIL_ID")).getName();
               break;
            case VOLFLOW:
               txt += Intl.intl("Volume Flow");
               break;
            default:
               break;
            }
         }
         return txt;
      };
      strings.add(new RenderString(formatName.get(), GeomUtil
            .getTextColor(displayProps, this), GeomConstants.IDENTITY4d,
            RenderString.Justification.LEFT, new Point3d(0.5, 0, 0.5),
            GeomUtil.DEF_TEXT_PADDING, geomDisplay, RenderString.Offset.CENTER));

      // The index is shown as given; the loop below starts it at 1, so the first waypoint reads
      // "Waypoint[1]".
      Function<Integer, String> waypointNameFormatter = ix -> getName()
            + String.format(Intl.intl(": Waypoint[%d]"), ix); // NOI18N
      // Waypoint labels are placed by a translation from the bounds center to each waypoint, while
      // the name label uses the identity matrix.
      Point3d ductCentroid = getBounds().getCenter();
      int workingIx = 1;
      for (Point3d waypoint : this.<Collection<? extends Point3d>> getProp(
            "WAYPOINTS")) {
         Matrix4d transformToWaypoint = thunderheadeng.geometry.Util
               .translateMat(waypoint.x - ductCentroid.x,
                     waypoint.y - ductCentroid.y, waypoint.z - ductCentroid.z);
         strings.add(new RenderString(
               waypointNameFormatter.apply(workingIx),
               GeomUtil.getTextColor(displayProps, this), transformToWaypoint,
               RenderString.Justification.LEFT, new Point3d(0.5, 0, 0.5),
               GeomUtil.DEF_TEXT_PADDING, geomDisplay,
               RenderString.Offset.CENTER));
         workingIx++;
      }

      return strings;
   }
}
