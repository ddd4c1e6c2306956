/*
 * Models a rectangular, axis-aligned vent with one surface, an optional facing normal, a louver
 * vector, fire-spread settings, texture mapping and open-boundary properties. Geometry leaves the
 * object as a VentGeom snapshot from getVentGeom or getGeom, which bundles the rectangle with
 * normal, louver, radius and center point. Editing tools transform or drag that snapshot and pass
 * it back through setGeom, which copies the fields into the vent. Each setter fires changedEvt.
 * Display builds a filled face plus an optional normal line, then may re-orient the face toward
 * the vent normal. While in a domain, the vent also re-fires a change when its surface's
 * appearance or color changes.
 */
package eltabex.domain.geom;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.Composite;
import eltabex.domain.ExSpec;
import eltabex.domain.GeomUtil;
import eltabex.domain.GridMergeUtil;
import eltabex.domain.IPyroObject;
import eltabex.domain.TimeBasedValue;
import eltabex.domain.TimeFunction;
import eltabex.domain.boundcond.surf.BurnerSurfDesc;
import eltabex.domain.boundcond.surf.Fuel;
import eltabex.domain.boundcond.surf.LayeredSurfDesc;
import eltabex.domain.boundcond.surf.PredefSurf;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.rasterization.IFDSObjProps;
import eltabex.domain.tasks.Tasks;
import eltabex.geom.Geometry;
import eltabex.geom.IPyroDisplayProps;
import eltabex.gui.actions.Undo;
import eltabex.unitsystem.SIUS;
import eltabex.util.Util;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.manip.ManipException;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.objs.AARectangle;
import thunderheadeng.geometry.objs.IDOF;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.IPrimitive;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.scene3d.Rectifier;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.DisplayGeomBuilder;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.UniformProps;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.scene3d.picking.IsectInfo;
import thunderheadeng.scene3d.picking.LineConstraint;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.Events;
import thunderheadeng.util.Filters;
import thunderheadeng.util.HashPool;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

/**
 * The rectangle is held as a plain AARectangle in d_quad, and the normal, louver, radius and
 * center point are kept in separate fields that VentGeom gathers for callers.
 */
public class Vent extends AFDSObject implements ISurfObj, IEventObserver {
  static final long serialVersionUID = 1L;

  /**
   * When this bit is set, display output is converted to an outline and the face orientation logic
   * is skipped.
   */
  public static final int OPTION_OUTLINE = 0x00000001;
  /**
   * Mask applied by filterOptions, so only these bits ever reach the shared flag word through the
   * option methods.
   */
  public static final int ALL_OPTIONS = OPTION_OUTLINE;
  public static final int DEF_OPTIONS = 0;
  /**
   * Never a VentGeom: the constructor copies the fields, and setGeom copies a VentGeom's fields
   * before storing them.
   */
  private AARectangle d_quad;
  /**
   * Null means no explicit direction; display then falls back to the merged mesh face found at the
   * vent center.
   */
  private Vector3d d_normal;
  private Surface d_surf;
  private TexOrigin d_texOrigin;
  /**
   * Declared as Object because older serialized files store an IElemSource here; readObject
   * converts it to a map, which getTexMappers then casts.
   */
  private Object d_texMapper;
  private Vector3d d_louver;
  private OpenProps d_openProps;

  /**
   * Kept even when the surface cannot spread fire; getFireSpreadRate hides it in that case.
   */
  private UnitDouble d_spreadRate;
  private UnitPoint3D d_centerPoint;
  private UnitDouble d_radius;

  public Vent(String name, Surface mat) {
    // Default vent is a 1 by 1 rectangle with corners (0,0) and (1,1) at plane value 0.
    this(name, mat, new AARectangle((byte) 2, 0.0, 0.0, 0, 1.0, 1.0, false), null, null);
  }

  public Vent(String name, Surface mat, AARectangle geom) {
    this(name, mat, geom, null, null);
  }

  /**
   * The rectangle fields are copied, so d_quad stays a plain AARectangle even when geom is a
   * VentGeom. Normal and radius come from geom only when it is a VentGeom. The louver is not read
   * from geom here; setGeom(IGeom) is the path that copies it.
   */
  public Vent(String name, Surface mat, AARectangle geom, UnitDouble spreadRate, UnitPoint3D centerPoint) {
    super(name);
    d_quad = new AARectangle(geom.d_plane, geom.d_planeVal, geom.d_minx, geom.d_miny, geom.d_maxx, geom.d_maxy, geom.flipped);
    assert !(d_quad instanceof VentGeom);
    d_surf = mat;
    d_normal = (geom instanceof VentGeom ? ((VentGeom)geom).normal : null);
    d_spreadRate = spreadRate;
    d_centerPoint = centerPoint;
    d_radius = (geom instanceof VentGeom ? ((VentGeom)geom).radius : null);
    d_texOrigin = TexOrigin.defaultWorld();
    d_texMapper = FDSUtil.getDefaultTexMapperSets();
    setOptions(DEF_OPTIONS, true);
  }

  /**
   * After default deserialization, a legacy single UV source becomes a map: Elements.NO_UV becomes
   * an empty map, and any other source becomes a one-entry map under the key "uvset".
   */
  private void readObject(ObjectInputStream in)
    throws IOException, ClassNotFoundException {
    in.defaultReadObject();
    // older files stored a single UV source instead of a map of UV sets
    if(d_texMapper instanceof IElemSource) {
      IElemSource<Point2d> uv = (IElemSource<Point2d>) d_texMapper;
      d_texMapper = (uv == Elements.NO_UV ? Collections.<String,IElemSource<Point2d>>emptyMap() : Collections.singletonMap("uvset", uv));
    }
  }

  /**
   * Accepts every surface; getSurfFilter narrows the choice to the current surface for HVAC vents.
   */
  public static Predicate<Surface> getSurfaceFilter() {
    return Filters.acceptAll();
  }

  public void getCustomFDSTypes(Collection<String> recTypes) {
    recTypes.add("VENT");
  }

  public boolean isControllable() {
    return isControllableSurf(d_surf);
  }

  /**
   * A surface is controllable unless it is one of the predefined OPEN, MIRROR or HVAC surfaces.
   */
  public static boolean isControllableSurf(Surface surf) {
    return !surf.isPredefined(PredefSurf.OPEN) && !surf.isPredefined(PredefSurf.MIRROR) && !surf.isPredefined(PredefSurf.HVAC);
  }

  /**
   * Drops bits outside ALL_OPTIONS, for example 0x3 becomes 0x1, so superclass flags stored in the
   * same word cannot be changed or read through the option methods.
   */
  private static int filterOptions(int options) {
    return options & (ALL_OPTIONS);
  }

  public void setOptions(int options, boolean set) {
    setFlags(filterOptions(options), set);

  }

  public boolean getOptions(int options) {
    return testFlags(filterOptions(options));
  }

  public int getSetOptions() {
    return filterOptions(super.getSetFlags());
  }

  public Vector3d getLouver() {
    return d_louver;
  }

  /**
   * Returns early when the value is unchanged according to theUtil.equal, so no change event
   * fires; setNormal has no such check.
   */
  public void setLouver(Vector3d louver) {
    if(theUtil.equal(d_louver,louver))
      return;
    d_louver = louver;
    changedEvt();
  }

  public void setNormal(Vector3d normal) {
    d_normal = normal;
    changedEvt();
  }

  public Vector3d getNormal() {
    return d_normal;
  }

  public TexOrigin getTextureOrigin() {
    return d_texOrigin;
  }

  public void setTextureOrigin(TexOrigin origin) {
    d_texOrigin = origin;
    changedEvt();
  }

  public void setOpenProps(OpenProps props) {
    d_openProps = props;
    changedEvt();
  }

  public OpenProps getOpenProps() {
    return d_openProps;
  }

  /**
   * A vent has exactly one face, so the surface array always has length 1, and setSurfaces asserts
   * that.
   */
  public int getNumFaces() { return 1; }
  public Surface[] getSurfaces() { return new Surface[] { getSurface() }; }
  public void setSurfaces(Surface[] surfs) {
    assert surfs.length == 1;
    setSurface(surfs[0]);
  }
  public Predicate<Surface> getSurfFilter() {
    // An HVAC vent may only keep its current surface; any other vent may take any surface.
    return d_surf.isPredefined(PredefSurf.HVAC) ? Filters.accept(d_surf) : Vent.getSurfaceFilter();
  }
  public Surface getSurface() { return d_surf; }

  public void setSurface(Surface surf) {
    // Compares by identity, so only a different Surface instance fires an event.
    if(d_surf == surf)
      return;
    d_surf = surf;
    changedEvt();
  }

  public IFDSObjProps getFragGenerator() {
    return null;
  }

  /**
   * Returns a clone as the restore snapshot; imprint copies such a snapshot's properties back onto
   * this vent.
   */
  public IModelObj getRestoreObject() {
    return (Vent)clone();
  }

  public void imprint(IModelObj obj) {
    if(obj instanceof Vent) {
      Vent refVent = (Vent)obj;
      // The setters below run between pauseUpdates and resumeUpdates, the same bracketing
      // setGeom(IGeomNode) uses. The spread rate is read through refVent's getter, so null is
      // copied when refVent's surface does not qualify for fire spread.
      pauseUpdates();
      super.imprint(obj);
      setSurfaces(refVent.getSurfaces());
      setFireSpreadRate(refVent.getFireSpreadRate());
      setCenterPoint(refVent.getCenterPoint());
      setNormal(refVent.getNormal());
      setTextureOrigin(refVent.getTextureOrigin());
      setTexMappers(refVent.getTexMappers());
      setLouver(refVent.getLouver());
      setOpenProps(refVent.getOpenProps());
      resumeUpdates();
    } else {
      assert false;
    }
  }

  /**
   * Immutable geometry snapshot: all extra fields are final. transform and the normal handle
   * return new instances instead of changing this one.
   */
  public static class VentGeom extends AARectangle {
    static final long serialVersionUID = -7721415650741267503L;

    public VentGeom(Vent vent) {
      this(vent.d_quad, vent.d_normal, vent.d_centerPoint, vent.d_louver, vent.d_radius);
    }

    public final Vector3d normal;
    public final Vector3d louver;
    public final UnitDouble radius;
    public final UnitPoint3D centerPoint;

    public VentGeom(AARectangle rect, Vector3d normal, UnitPoint3D centerPoint, Vector3d louver, UnitDouble radius) {
      super(rect.d_plane, rect.d_planeVal, rect.d_minx, rect.d_miny, rect.d_maxx, rect.d_maxy, rect.flipped);
      this.normal = normal;
      this.louver = louver;
      this.radius = radius;
      this.centerPoint = centerPoint;
    }

    /**
     * Returns this unchanged, so the extra vent fields stay with the object.
     */
    public AARectangle optimize(HashPool<Point3d> pool) {
      return this;
    }

    public IDOF getDOF() {
      return IDOF.ALIGNED;
    }

    /**
     * Maps the bounding-box corners through the matrix and rebuilds an axis-aligned rectangle with
     * a 1e-09 tolerance. For example, a 90 degree turn about z maps corner (2,1,0) to (-1,2,0),
     * which is why the corners pass through Rectifier.rectify first. If construct returns null,
     * the untransformed snapshot is returned. The normal is transformed and renormalized, the
     * louver is transformed without renormalizing, and the radius carries over as it is.
     */
    public IPolygon transform(TransformInfo ti, int options) {
      if(ti.isIdentity())
        return this;
      Matrix4d xform = ti.getMatrix();

      AABox bounds = new AABox();
      super.getBoundingBox(bounds);

      Point3d newMin = Util3D.xform(xform, bounds.getMin());
      Point3d newMax = Util3D.xform(xform, bounds.getMax());
      Rectifier.rectify(newMin, newMax);

      AARectangle rect  = AARectangle.construct(newMin, newMax, 1e-09, false);
      if(rect == null)
        return this;

      Vector3d newNormal = normal;
      if(normal != null) {
        newNormal = Util3D.xform(xform, normal);
        newNormal.normalize();
      }

      UnitPoint3D newCenterPoint = centerPoint;
      if(centerPoint != null) {
        newCenterPoint = Geometry.xform(xform,centerPoint);
      }

      Vector3d newLouver = (louver == null ? null : Util3D.xform(xform, louver));
      return new VentGeom(rect, newNormal, newCenterPoint, newLouver, radius);
    }

    /**
     * Adds one handle for dragging the normal after the rectangle's own handles.
     */
    public void generateManipHandles(Consumer<? super IHandle> handles) {
      super.generateManipHandles(handles);
      handles.accept(new NormalHandle(this));
    }

    /**
     * Handle placed on the normal line; dragging it along that line sets the normal's sign or
     * clears the normal.
     */
    private static class NormalHandle implements IHandle {
      private VentGeom geom;

      public NormalHandle(VentGeom geom) {
        this.geom = geom;
      }

      /**
       * Any two normal handles compare equal regardless of which geometry they hold.
       */
      public boolean equals(Object obj) {
        return obj instanceof NormalHandle;
      }

      public Pair<SnapMode, IIsectFilter> getPickFilter() {
        return null;
      }

      protected Point3d getMidPoint() {
        AABox bb = geom.getBoundingBox(new AABox());
        Point3d min = bb.getMin();
        Point3d max = bb.getMax();
        return Util3D.getMidPoint(min, max);
      }

      public IGeomNode getGeom() {
        return GeomNodeUtil.newNode(new Point(getLocation()));
      }

      /**
       * Offsets the box midpoint along the normal by getNormalDistFromCenter. Without a normal,
       * the handle sits at the midpoint.
       */
      protected Point3d getLocation() {
        Point3d mid = getMidPoint();
        Vector3d normalU = geom.normal;
        if(normalU != null) {
          Vector3d normal = new Vector3d(normalU);
          normal.scale(getNormalDistFromCenter());
          mid.add(normal);
        }
        return mid;
      }

      public ISnapConstraint getConstraint(Point3d handleLoc) {
        // Dragging is limited to the line through the handle along the rectangle's geometric
        // normal.
        return new LineConstraint(handleLoc, geom.getNormal(true));
      }

      public void begin(Point3d handleLoc, ISnapConstraint constraint)
      {
      }

      /**
       * tOnLine gives newLoc's signed parameter along the normal from the midpoint. For a 4 by 2
       * rectangle the handle distance is 1.0, so a parameter of 0.3 clears the normal and -2 gives
       * the reversed normal. The stored geom is replaced, so later modify and end calls work on
       * the result.
       */
      public VentGeom modify(IsectInfo constraintInfo, Point3d newLoc) throws ManipException {
        Vector3d normal = geom.getNormal(true);
        Point3d mid = getMidPoint();
        double dist = Util3D.tOnLine(mid, normal, newLoc);
        Vector3d newNormal;
        // dragging close to the face clears the normal
        if(Math.abs(dist) < getNormalDistFromCenter()*0.5) {
          newNormal = null;
        } else {
          newNormal = Util3D.scale(normal, Math.signum(dist));
        }
        geom = new VentGeom(geom, newNormal, geom.centerPoint, geom.louver, geom.radius);
        return geom;
      }

      public Object end()
      {
        return geom;
      }

      /**
       * Recomputed from the current snapshot's bounds, so the handle distance follows the
       * rectangle's size.
       */
      public double getNormalDistFromCenter() {
        return Vent.getNormalDistFromCenter(geom.getBoundingBox(new AABox()));
      }
    }
  }

  /**
   * Applies only to filled vents with EltaBex display props. The flattened primitives are walked
   * with the same index m used for dg.props, and each face's orientation comes from getCullOrient.
   * getCullOrient returns a non-null value whenever a direction is known, even when that value
   * equals the current orientation. In that case the geometry is still rebuilt, and the original
   * dg is returned only when no face got one.
   */
  public DisplayGeom getDisplayGeom(IDisplayProps dispProps) {
    Vent vent = this;
    DisplayGeom dg = getBaseDisplayGeom(dispProps);
    // Face orientation is only adjusted for filled vents drawn with EltaBex display props;
    // outlines and other props get the base geometry.
    if(!vent.getOptions(OPTION_OUTLINE) && dispProps instanceof IPyroDisplayProps) {
      IPyroDisplayProps pyroProps = (IPyroDisplayProps)dispProps;
      boolean modified = false;
      IGeomNode fnode = dg.node.flatten();
      List<IPrimitive> prims = GeomUtil.explodeToTypes(fnode.getLocalGeom(), 7);
      DisplayGeomBuilder dgbuilder = new DisplayGeomBuilder();

      for(int m=0; m<prims.size(); m++) {
        IPrimitive prim = prims.get(m);
        IPrimProps pp = dg.props.get(m);
        IPropertySet elements = Elements.getPrimElements(fnode.getLocalElements(), m);
        if(prim instanceof IFace) {
          Elements.Orient currOrient = elements.get(Elements.ORIENT).getPrimElement(0);
          Elements.Orient newOrient = getCullOrient(pyroProps, (IFace)prim, currOrient);
          if(newOrient != null) {
            modified = true;
            int options = pp.getOptions() | 2;
            pp = pp.setOptions(options);
            elements = Elements.copyOf(elements);
            elements.setIfNotDefault(Elements.ORIENT, (newOrient == Elements.Orient.CCW ? Elements.CCW : Elements.CW));
            elements = Elements.finalizeElements(elements);
          }
        }
        dgbuilder.add(prim, new UniformProps(pp), elements);
      }
      if(!modified)
        return dg;
      else
        return dgbuilder.finish().toDisplay();
    }
    return dg;
  }

  /**
   * Returns null when outlined, when the face is not a polygon, or when no direction can be found.
   * Otherwise it keeps orient if the polygon normal matches the vent normal within 1e-09
   * componentwise, and flips it if not. For example, a vent normal (0,0,1) against a polygon
   * normal (0,0,-1) gives orient.flip().
   */
  private Elements.Orient getCullOrient(IPyroDisplayProps pyroProps, IFace face, Elements.Orient orient) {
    Vent vent = this;
    if(vent.getOptions(OPTION_OUTLINE))
      return null;
    if(!(face instanceof IPolygon))
      return null;
    Vector3d ventNorm = vent.getNormal();
    if(ventNorm == null) {
      // without an explicit normal, face away from the merged mesh face at the vent center
      GridMergeUtil.MergeResult mr = pyroProps.getMergedMeshes();
      if(mr == null)
        return null;
      Point3d center = face.getBoundingBox(new AABox()).getCenter();
      // Only the first merged mesh face found at the center is used, and its normal is negated.
      for(Face gridFace : mr.model.findFaces(new AABox(center))) {
        ventNorm = Util3D.negate(gridFace.plane.getNormal());
        break;
      }
      if(ventNorm == null)
        return null;
    }
    assert ventNorm != null;

    IPolygon poly = (IPolygon) face;
    Vector3d polyNorm = poly.getNormal(orient.isCCW());
    if(ventNorm.epsilonEquals(polyNorm, 1e-09))
      return orient;
    else
      return orient.flip();
  }

  /**
   * Builds the textured face from the current snapshot using the first color and the surface. When
   * the vent has a normal and orientation display is not switched off, it adds a black line from
   * the box midpoint to midpoint plus normal times getNormalDistFromCenter. Outline conversion
   * happens last, so it covers both the face and the line.
   */
  private DisplayGeom getBaseDisplayGeom(IDisplayProps drawProps) {
    IPyroDisplayProps pyroProps = (drawProps instanceof IPyroDisplayProps ? (IPyroDisplayProps) drawProps : null);
    DisplayGeomBuilder dgbuilder = new DisplayGeomBuilder();

    VentGeom vgeom = getVentGeom();
    IGeomNode node = GeomNodeUtil.newNode(vgeom, Elements.newElements(Elements.UV, getTexMappers()));
    node = FDSUtil.finalizeUVElements(node, d_texOrigin);
    Color color = getColors()[0];
    IPrimProps faceProps = FDSUtil.newObstFaceProps(color, getSurface(), 0);
    dgbuilder.add(node.getLocalGeom(), faceProps, node.getLocalElements());

    if(vgeom.normal != null && (pyroProps == null || pyroProps.getVentOrientVisible())) {
      AABox bb = vgeom.getBoundingBox(new AABox());
      Point3d mid = Util3D.getMidPoint(bb.getMin(), bb.getMax());
      Point3d normalEndpoint = new Point3d(vgeom.normal);
      normalEndpoint.scale(getNormalDistFromCenter(bb));
      normalEndpoint.add(mid);
      LineSeg seg = new LineSeg(mid, normalEndpoint);
      dgbuilder.add(seg, new UniformProps(new IPrimProps.Edge(color.BLACK,1, IPrimProps.DEF_STIPPLE, 0)), Elements.NONE);
    }
    DisplayGeom dispGeom = dgbuilder.finish().toDisplay();
    if(getOptions(OPTION_OUTLINE)) {
      dispGeom =  GeomUtil.convertToOutline(dispGeom);
    }
    return dispGeom;
  }

  /**
   * Returns a quarter of the largest box extent; for a 4 by 2 by 0 box that gives 1.0. Starting
   * from Double.MIN_VALUE means a box with all extents zero yields a tiny positive value instead
   * of zero.
   */
  public static double getNormalDistFromCenter( AABox bounds )
  {
    double  xdiff = bounds.getWidth();
    double  ydiff = bounds.getDepth();
    double  zdiff = bounds.getHeight();
    double  largest = Double.MIN_VALUE;
    if( xdiff > largest )
      largest = xdiff;
    if( ydiff > largest )
      largest = ydiff;
    if( zdiff > largest && zdiff > 0 )
      largest = zdiff;

    return largest * 0.25;
  }


  /**
   * Builds a fresh snapshot on each call and attaches the current UV map as element data.
   */
  public IGeomNode getGeom() {
    IPropertySet elems = Elements.newElements(Elements.UV, getTexMappers());
    return GeomNodeUtil.newNode(getVentGeom(), elems);
  }

  public VentGeom getVentGeom() {
    return new VentGeom(this);
  }

  /**
   * The node is flattened first, so only local geometry and elements are read. Geometry is set
   * before the UV map, inside one pause/resume pair.
   */
  public void setGeom(IGeomNode geom) {
    geom = geom.flatten();
    pauseUpdates();
    setGeom(geom.getLocalGeom());
    setTexMappers(geom.getLocalElements().get(Elements.UV));
    resumeUpdates();
  }

  public void setTexMappers(Map<String, IElemSource<Point2d>> uvSets) {
    // Skips the change event when the maps are equal by Objects.equals.
    if(Objects.equals(uvSets, d_texMapper))
      return;
    d_texMapper = uvSets;
    changedEvt();
  }

  public Map<String, IElemSource<Point2d>> getTexMappers() { return (Map<String,IElemSource<Point2d>>) d_texMapper; }

  /**
   * A VentGeom replaces the rectangle and all four extra fields with one event. A plain
   * AARectangle is stored as given and leaves the normal, louver, radius and center point
   * untouched. Any other geometry type is ignored and fires no event.
   */
  public void setGeom(IGeom geom)
  {
    if(geom instanceof VentGeom) {
      VentGeom vg = (VentGeom)geom;
      d_quad = new AARectangle(vg.d_plane, vg.d_planeVal, vg.d_minx, vg.d_miny, vg.d_maxx, vg.d_maxy, vg.flipped);
      d_normal = vg.normal;
      d_centerPoint = vg.centerPoint;
      d_radius = vg.radius;
      d_louver = vg.louver;
      changedEvt();
    } else if(geom instanceof AARectangle) {
      pauseUpdates();
      d_quad = (AARectangle)geom;
      changedEvt();
      resumeUpdates();
    }
  }

  /**
   * The center of the geometry's bounding box, tagged with the application's current length unit.
   */
  public UnitPoint3D getDefaultCenterPoint()
  {
    AABox bounds = new AABox();
    getGeom().getBoundingBox(bounds);
    return new UnitPoint3D( ( bounds.getMaxX() + bounds.getMinX() ) / 2, ( bounds.getMaxY() + bounds.getMinY() ) / 2,
                          ( bounds.getMaxZ() + bounds.getMinZ() ) / 2, EltaBex.getApp().getUnitSystem().getLengthUnit() );
  }

  /**
   * Returns null while the surface cannot spread fire, but the stored rate is kept for when a
   * qualifying surface is set again.
   */
  public UnitDouble getFireSpreadRate() {
    if(isValidFireSpreadSurf(d_surf)) {
      return d_spreadRate;
    } else
      return null;
  }

  public void setFireSpreadRate(UnitDouble spread) {
    d_spreadRate = spread;
    changedEvt();
  }

  public UnitPoint3D getCenterPoint() {
    return d_centerPoint;
  }

  public void setCenterPoint(UnitPoint3D p3d) {
    d_centerPoint = p3d;
    changedEvt();
  }

  public UnitDouble getRadius() {
    return d_radius;
  }

  public void setRadius(UnitDouble radius) {
    d_radius = radius;
    changedEvt();
  }

  /**
   * Burner surfaces qualify. Layered surfaces qualify only with a Fuel.ManualReac reaction. A null
   * surface or any other description does not qualify.
   */
  public static boolean isValidFireSpreadSurf(Surface surf) {
    if(surf == null)
      return false;
    if(surf.getSurfDesc() instanceof BurnerSurfDesc) {
      return true;
    } else if(surf.getSurfDesc() instanceof LayeredSurfDesc) {
      LayeredSurfDesc desc = (LayeredSurfDesc)surf.getSurfDesc();
      return desc.d_iReac instanceof Fuel.ManualReac;
    } else {
      return false;
    }
  }

  public void takeDepSnapshot(DepList deps)
  {
    super.takeDepSnapshot(deps);
    // Records the surface as a required dependency of this vent.
    deps.add(DLink.REQUIRED, d_surf);
  }

  /**
   * When the replaced object is this vent's surface, candidates are narrowed to Surfaces or null;
   * when it is an ExSpec, they are narrowed to ExSpecs or null.
   */
  public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs) {
    if(old == d_surf) {
      Util.keepIfNullOrMatchesType(objs, Surface.class);
    } else if(old instanceof ExSpec) {
      Util.keepIfNullOrMatchesType(objs, ExSpec.class);
    }
  }

  protected void addToDomain(PyroMod domain, IPyroObject parent) {
    super.addToDomain(domain, parent);
    // Subscribes to appearance and color events from Surfaces in the domain; removeFromDomain
    // unsubscribes before the superclass removal runs.
    domain.getEvents().addObserverInDomain(this,
            Surface.class, false, false, Surface.EVT_APPEARANCE, Surface.EVT_COLOR);
  }

  protected void removeFromDomain(PyroMod domain) {
    domain.getEvents().removeObserverInDomain(this);
    super.removeFromDomain(domain);
  }

  /**
   * Matches the two events registered in addToDomain, so update re-fires a change only when this
   * vent's own surface changed in one of those ways.
   */
  private static final Predicate<Object> s_surfChangeFilter = Filters.accept(Surface.EVT_APPEARANCE, Surface.EVT_COLOR);
  public void update(Events events) {
    if(events.isChanged(d_surf, s_surfChangeFilter)) {
      changedEvt();
    }
  }

  public void taskReplaceDep(UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo, IPyroObject old, IPyroObject replacement) {
    super.taskReplaceDep(undo, old, replacement);
    if(old instanceof Surface) {
      // Swaps the surface reference through setSurface as part of the given undo session.
      Tasks.taskReplaceRef(undo, Surface.class, old, replacement, this::setSurface);
    }
  }

  /**
   * Immutable temperature and time-based pressure pair. DEFAULT has no temperature and a zero
   * pressure with the default time function.
   */
  public static class OpenProps implements Serializable {
    static final long serialVersionUID = 1L;
    public static final OpenProps DEFAULT = new OpenProps(null, new TimeBasedValue<>(new UnitDouble(0.0, SIUS.unit(39)), TimeFunction.newDefault()));
    public final UnitDouble temp;
    public final TimeBasedValue<UnitDouble> pressure;

    public OpenProps(UnitDouble temp, TimeBasedValue<UnitDouble> pressure) {
      this.temp = temp;
      this.pressure = pressure;
    }
  }

  /**
   * Accessor that lets composite property editing read and write the vent's surface.
   */
  public static final Composite.AObjectProp<Vent, Surface> surfProp = new Composite.AObjectProp<Vent, Surface>(Vent.class) {
    @Override
    public void set(Vent obj, Surface prop) {
      obj.setSurface(prop);
    }

    @Override
    public Object get(Vent obj) {
      return obj.getSurface();
    }
  };

  /**
   * Accessor bound to one option bit; set and get go through the option methods, so bits outside
   * ALL_OPTIONS have no effect.
   */
  public static class OptionProp extends Composite.AObjectProp<Vent, Boolean> {
    private final int d_option;
    public OptionProp(int option) {
      super(Vent.class);
      d_option = option;
    }

    @Override
    public void set(Vent obj, Boolean prop) {
      obj.setOptions(d_option, prop);
    }

    @Override
    public Object get(Vent obj) {
      return obj.getOptions(d_option);
    }
  }

}
