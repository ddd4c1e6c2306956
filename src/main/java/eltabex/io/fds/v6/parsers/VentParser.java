/*
 * Turns FDS VENT records into Vent model objects. process chooses where the geometry comes from:
 * an explicit XB rectangle, a PBX/PBY/PBZ plane matched against mesh boundary faces and
 * obstruction polygons, or a named mesh boundary (MB/DB) whose vents GridUtil builds. Every vent
 * created goes through addVent, which reads the per-record properties and records the vent in
 * d_ventMap under its record. Mesh boundary faces are computed once on first use and cached in
 * d_gridFaces, so grid changes made after that first use are not seen by later records.
 */
package eltabex.io.fds.v6.parsers;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.Grid;
import eltabex.domain.GridMergeUtil;
import eltabex.domain.GridUtil;
import eltabex.domain.IPyroObject;
import eltabex.domain.TimeBasedValue;
import eltabex.domain.TimeFunction;
import eltabex.domain.boundcond.surf.PredefSurf;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.IObstruction;
import eltabex.domain.geom.ModelComposite;
import eltabex.domain.geom.TexOrigin;
import eltabex.domain.geom.Vent;
import eltabex.domain.tasks.AddGridBoundaryVentsTask;
import eltabex.geom.Geometry;
import eltabex.gui.actions.Undo;
import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSParseWarning;
import eltabex.io.fds.FDSRecordFormatException;
import eltabex.io.fds.v6.FDS6Const;
import eltabex.io.fds.v6.common.GeomUtil;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.objs.AARectangle;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

public class VentParser extends AFDSObjParser{

  /**
   * Receives DEVC_ID/CTRL_ID references from each vent so they can be resolved after parsing.
   */
  private final PinConnParser d_pinConns;
  /**
   * Insertion-ordered by record. process first stores null and addVent then overwrites it, so a
   * record that yields no vent keeps null, and a record that yields several vents keeps only the
   * last one.
   */
  private Map<FDSParseRecord,Vent> d_ventMap;

  /**
   * Null means "not computed yet"; filled lazily by getGridFaces.
   */
  private Map<Grid, GridMergeUtil.BoundaryInfo> d_gridFaces;

  public VentParser(FDS6ParsingInfo parsingInfo, PinConnParser pinConns, ExSpecParser specParser) {
    super(parsingInfo);
    d_pinConns = pinConns;
    d_ventMap = new LinkedHashMap<>();

    d_gridFaces = null;
  }

  public Map<FDSParseRecord,Vent> getVentMap() { return d_ventMap; }

  public void getRecordTypes(Set<String> types) {
    types.add("VENT");
  }

  /**
   * Each listed VENT field is reported with the marker UNSUPPORTED.
   */
  public void getUnsupportedFields(String type, Map<String, String> unsupportedFields){
    unsupportedFields.put("L_EDDY", "UNSUPPORTED");
    unsupportedFields.put("L_EDDY_IJ", "UNSUPPORTED");
    unsupportedFields.put("MULT_ID", "UNSUPPORTED");
    unsupportedFields.put("N_EDDY", "UNSUPPORTED");
    unsupportedFields.put("REYNOLDS_STRESS", "UNSUPPORTED");
    unsupportedFields.put("TMP_EXTERIOR_RAMP", "UNSUPPORTED");
    unsupportedFields.put("VEL_RMS", "UNSUPPORTED");
  }

  /**
   * Geometry keys are checked in a fixed order, so XB wins over any plane key, PBX over PBY over
   * PBZ, and MB over DB. The result is false only when MB/DB finds no mesh boundaries; every other
   * path returns true, including the ones that only warn.
   */
  public boolean process(FDSParseRecord rec) throws FDSRecordFormatException {
    String surfName = (String)rec.get("SURF_ID", false);
    Surface surf = getSurfaceSafe(rec, surfName, Vent.getSurfaceFilter());
    // Registers the record before any vent exists so it appears in the map even when no vent is
    // built.
    d_ventMap.put(rec, null);

    String name = generateName(rec, "ID", Intl.intl("Vent"));

    if (rec.contains("XB")) {
      UnitPoint3D[] xb = parseXB(rec, "VENT", "XB", true);
      // More than two non-degenerate dimensions means the XB box has volume, which a vent cannot
      // have.
      if (countDimensions(xb[0],xb[1]) > 2) {
        throw new FDSRecordFormatException(rec, Intl.intl("Vents must be specified as two-dimensional objects."));
      }

      Vent vent;
      vent = new Vent(name, surf, AARectangle.construct(xb[0].getPoint3dValue(Geometry.LU), xb[1].getPoint3dValue(Geometry.LU), 1e-9, false));
      if (rec.contains("IOR")) {
        // An explicit IOR orientation code replaces whatever normal the rectangle would otherwise
        // get.
        vent.setNormal(GeomUtil.toWorldVec(rec.getInteger("IOR", false)));
      }

      addVent(rec, vent);
      addObject(vent);
    } else {
      if (rec.contains("PBX")) {
        double xPlane = rec.getUnitDouble("PBX", false).getValue(Geometry.LU);
        // The plane is ax+by+cz+d=0, so PBX=2.5 gives x - 2.5 = 0, the plane x = 2.5.
        Plane3d plane = new Plane3d(1,0,0,-xPlane);
        addVentsAlongPlane(rec, name, surf, plane);
      } else if (rec.contains("PBY")) {
        double yPlane = rec.getUnitDouble("PBY", false).getValue(Geometry.LU);
        Plane3d plane = new Plane3d(0,1,0,-yPlane);
        addVentsAlongPlane(rec, name, surf, plane);
      } else if (rec.contains("PBZ")) {
        double zPlane = rec.getUnitDouble("PBZ", false).getValue(Geometry.LU);
        Plane3d plane = new Plane3d(0,0,1,-zPlane);
        addVentsAlongPlane(rec, name, surf, plane);
      } else if (rec.contains("MB")) {
        String fdsMB = rec.getString("MB", false);
        FDS6Const.VentBoundary mb = getBoundary(fdsMB);
        return addVentsForGridFace(rec, surf, mb);
      } else if (rec.contains("DB")) {
        String fdsDB = rec.getString("DB", false);
        FDS6Const.VentBoundary db = getBoundary(fdsDB);
        return addVentsForGridFace(rec, surf, db);
      } else {
        addWarning(new FDSParseWarning(rec, Intl.intl("Vents must have geometry specified."), Intl.intl("Ignoring unsupported &VENT record.")));
      }
    }
    return true;
  }

  /**
   * Applies the record's shared properties to one vent; for plane and mesh-boundary records it
   * runs once per generated vent, so each vent reads the same fields.
   */
  private void addVent(FDSParseRecord rec, Vent vent) throws FDSRecordFormatException {
    AABox ventBounds = vent.getGeom().getBoundingBox(new AABox());

    // The bounding-box minimum is passed as the reference corner for the texture origin.
    TexOrigin texOrigin = parseTexLoc(rec, ventBounds.getMin(), "VENT", "TEXTURE_ORIGIN");
    vent.setTextureOrigin(texOrigin);

    // parse fire spread rate
    Pair<UnitPoint3D,UnitDouble> centerAndRate = parseFireSpread(rec, vent.getSurface(), ventBounds);
    if (centerAndRate != null) {
      vent.setFireSpreadRate(centerAndRate.v2);
      vent.setCenterPoint(centerAndRate.v1);
    }

    UnitDouble radius = rec.getUnitDouble("RADIUS");
    vent.setRadius(radius);

    Color color = parseColor(rec, "RGB", "COLOR", "TRANSPARENCY", false);
    applyColor(vent, color);

    // The DEVC_ID/CTRL_ID link is stored in d_pinConns rather than resolved now, since the
    // referenced device or control may not be parsed yet.
    markSingleInputForRetrieval(rec, vent, d_pinConns, "DEVC_ID", "CTRL_ID");

    vent.setOptions(1, rec.getBoolean("OUTLINE", true));
    vent.setEvac(parseEvac(rec, "EVACUATION", "MESH_ID"));

    Vent.OpenProps openProps = parseOpenProps(rec);
    if (openProps != null) {
      // OPEN properties are kept only when the vent's surface is the predefined OPEN surface;
      // otherwise they are dropped with a warning.
      if (vent.getSurface().isPredefined(PredefSurf.OPEN)) {
        vent.setOpenProps(openProps);
      } else {
        addWarning(rec, Intl.intl("OPEN vent properties specified for a non-OPEN vent."), Intl.intl("Ignoring OPEN vent properties"));
      }
    }

    // A PERIODIC vent that also has WIND gets its surface swapped to PERIODIC_FLOW_ONLY, and the
    // WIND value is not read.
    if (vent.getSurface().isPredefined(PredefSurf.PERIODIC) && rec.contains("WIND")) {
      vent.setSurface(getContainer().getSurfaceMgr().get(PredefSurf.PERIODIC_FLOW_ONLY));
      addWarning(rec,
          String.format(Intl.intl("%s is using a deprecated property WIND."), vent.getName()),
          String.format(Intl.intl("The WIND property was removed and the SURF_ID was changed to PERIODIC_FLOW_ONLY."), vent.getName()));
    }

    vent.setLouver(parseLouver(rec));

    addUnsupportedCustomFDSProps(vent, rec);

    d_ventMap.put(rec, vent);
    flagObjectAdded(vent);
  }

  /**
   * Returns null when UVW is absent; otherwise the first three array entries become the vector
   * components.
   */
  private Vector3d parseLouver(FDSParseRecord rec) {
    if (!rec.contains("UVW")) {
      return null;
    }

    FDSArray<Double> uvw = rec.getArray("UVW", true);
    return new Vector3d(uvw.get(0), uvw.get(1), uvw.get(2));
  }

  /**
   * Returns null unless at least one of the three OPEN-vent keys is present. A PRESSURE_RAMP
   * without DYNAMIC_PRESSURE only warns and still builds the properties.
   */
  private Vent.OpenProps parseOpenProps(FDSParseRecord rec) throws FDSRecordFormatException {
    if (!rec.contains("TMP_EXTERIOR") && !rec.contains("PRESSURE_RAMP") && !rec.contains("DYNAMIC_PRESSURE")) {
      return null;
    }

    UnitDouble temp = rec.getUnitDouble("TMP_EXTERIOR", true);
    if (rec.contains("PRESSURE_RAMP") && !rec.contains("DYNAMIC_PRESSURE")) {
      addWarning(rec, Intl.intl("PRESSURE_RAMP specified without DYNAMIC_PRESSURE"), "");
    }
    UnitDouble pressure = rec.getUnitDouble("DYNAMIC_PRESSURE", true);
    TimeFunction timeFunc = parseTimeFunction(rec, (String)null, "PRESSURE_RAMP");
    TimeBasedValue<UnitDouble> pressureVal = new TimeBasedValue<UnitDouble>(pressure, timeFunc);

    return new Vent.OpenProps(temp, pressureVal);
  }

  /**
   * Fire spread is accepted only for a positive SPREAD_RATE, a surface that Vent accepts for
   * spreading, and an XYZ origin inside the vent's bounds. Each failure warns and returns null, so
   * the vent is kept without fire spread.
   */
  private Pair<UnitPoint3D,UnitDouble> parseFireSpread(FDSParseRecord rec, Surface surf, AABox bb) throws FDSRecordFormatException {
    final UnitDouble spreadRate = rec.getUnitDouble("SPREAD_RATE");
    if (spreadRate != null && spreadRate.getValueNoUnit() > 0) {
      if (!Vent.isValidFireSpreadSurf(surf)) {
        addWarning(rec,
            String.format(Intl.intl("%s is not a valid surface for spreading a fire on a vent."), surf.getName()),
            Intl.intl("Ignoring fire spread on vent."));
        return null;
      }

      UnitPoint3D origin = parseLoc(rec, Intl.intl("Vent"), "XYZ", false, false);
      if (origin == null) {
        addWarning(rec, Intl.intl("Vent with a fire spread rate did not specify a spread origin."), Intl.intl("Ignoring fire spread on vent."));
        return null;
      }

      UnitPoint3D min = new UnitPoint3D(bb.getMin(), Geometry.LU);
      UnitPoint3D max = new UnitPoint3D(bb.getMax(), Geometry.LU);

      // The bounds check is inclusive on every axis. For a vent from (0,0,0) to (1,1,0), the
      // origin (0.5,0.5,0) passes, but (0.5,0.5,0.1) fails on z.
      if (min.xu().compareTo(origin.xu()) > 0 ||
          max.xu().compareTo(origin.xu()) < 0 ||
          min.yu().compareTo(origin.yu()) > 0 ||
          max.yu().compareTo(origin.yu()) < 0 ||
          min.zu().compareTo(origin.zu()) > 0 ||
          max.zu().compareTo(origin.zu()) < 0 ) {
        addWarning(rec, Intl.intl("The fire spread origin must lie on the vent."), Intl.intl("Ignoring fire spread on vent."));
        return null;
      }

      return new Pair<UnitPoint3D,UnitDouble>(origin, spreadRate);
    }
    return null;
  }

  /**
   * Builds one or more vents on the chosen boundary face of the meshes. False makes the caller
   * treat the record as not handled.
   */
  private boolean addVentsForGridFace(FDSParseRecord rec, Surface surf, FDS6Const.VentBoundary mb) throws FDSRecordFormatException {
    Map<Grid,GridMergeUtil.BoundaryInfo> gridFaces = getGridFaces();

    if (gridFaces.isEmpty()) {
      addWarning(rec, Intl.intl("Unable to match vent to mesh boundaries."), Intl.intl("Adding vent to Additional Records"));
      return false;
    }

    GridUtil.GridFace gf = null;
    // If mb matches none of the six cases, gf stays null when passed to constructVents.
    switch (mb) {
      case XMIN:
        gf = GridUtil.GridFace.XMIN;
        break;
      case XMAX:
        gf = GridUtil.GridFace.XMAX;
        break;
      case YMIN:
        gf = GridUtil.GridFace.YMIN;
        break;
      case YMAX:
        gf = GridUtil.GridFace.YMAX;
        break;
      case ZMIN:
        gf = GridUtil.GridFace.ZMIN;
        break;
      case ZMAX:
        gf = GridUtil.GridFace.ZMAX;
        break;
    }

    List<Pair<Grid,List<Vent>>> vents = GridUtil.constructVents(
        getContainer().getGridManager().flatten(Grid.class),
        gridFaces,
        surf,
        gf);

    // These vents go through addVent for their properties, but not through addObject; they are
    // added to the model by the task below.
    for (Pair<Grid,List<Vent>> gvents: vents) {
      for (Vent vent: gvents.v2) {
        addVent(rec, vent);
      }
    }

    // Runs the add inside a session that suppresses undo recording, so import does not leave
    // undoable steps; try-with-resources closes the session even if the task throws.
    try (UndoFramework<PyroMod,IPyroObject,IPyroObject,Undo>.UndoSession ignoreUndo = getContainer().undoStack().beginIgnoreNextUndoOps()) {
      AddGridBoundaryVentsTask.addGridBoundaryVents(ignoreUndo, getContainer(), vents);
    }
    return true;
  }

  /**
   * Collects every axis-aligned rectangle lying in the plane, from mesh boundary faces and from
   * faces of obstructions the plane touches, and makes one vent per rectangle.
   */
  private void addVentsAlongPlane(FDSParseRecord rec, String name, Surface surf, final Plane3d plane) throws FDSRecordFormatException {
    final List<AARectangle> vfaces = new ArrayList<>();

    Map<Grid,GridMergeUtil.BoundaryInfo> meshFaces = getGridFaces();
    for (Map.Entry<Grid,GridMergeUtil.BoundaryInfo> entry: meshFaces.entrySet()) {
      for (Face face: entry.getValue().faces) {
        // Plane orientation is ignored, so faces whose normal points either way along the plane's
        // axis match.
        if (equal(face.plane, plane, 1e-9)) {
          AABox bounds = face.getBounds();
          AARectangle rect = AARectangle.construct(bounds.getMin(), bounds.getMax(), 1e-9, false);
          // A null rectangle from construct is skipped.
          if (rect == null) continue;
          vfaces.add(rect);
        }
      }
    }

    // A box intersects when any corner lies on the plane within 1e-9 or its corners fall on both
    // sides. For plane x = 2, a box spanning x 1..3 has corners on both sides and intersects; a
    // box spanning x 3..4 is OUTSIDE.
    ITest<AABox> test = new ITest<AABox>() {
      public Containment test(AABox bounds) {
        int pcount = 0;
        int ncount = 0;
        for (Point3d vert: bounds.getVerts()) {
          double dot = plane.dot(vert);
          if (theUtil.eq0(dot, 1e-9)) {
            return Containment.INTERSECTS;
          } else if (theUtil.gt0(dot, 1e-9)) {
            ++pcount;
          } else {
            ++ncount;
          }
          if (pcount > 0 && ncount > 0) {
            return Containment.INTERSECTS;
          }
        }
        return Containment.OUTSIDE;
      }
    };
    IResult<IDisplayableGeomSrc> result = new IResult<IDisplayableGeomSrc>() {
      public void mark(IDisplayableGeomSrc obj, Containment ctmt) {
        if (!(obj instanceof IObstruction)) return;
        IObstruction obst = (IObstruction)obj;
        IGeom geom = obst.getGeom().flatten().getLocalGeom();
        // Shell geometry contributes faces only when the obstruction's option 1 is set; solid
        // geometry always contributes.
        if (geom.isShell()) {
          if (!obst.getOptions(1)) {
            return;
          }
        }
        for (IPolygon face: thunderheadeng.geometry.objs.GeomUtil.explode(geom, IPolygon.class)) {
          AARectangle rect = rectFromFace(face, plane);
          if (rect == null) continue;
          vfaces.add(rect);
        }
      }
    };
    // Refreshes the spatial index first so objects added earlier in parsing can be found.
    getContainer().getGeomLocator().updateDirty();
    getContainer().getGeomLocator().find(test, result, true, true);

    // With no matching face, the record makes no vent and its map entry stays null.
    if (vfaces.isEmpty()) {
      String warning = Intl.intl("Vent does not intersect any solid obstructions.");
      String action = Intl.intl("Skipping vent.");
      addWarning(new FDSParseWarning(rec, warning, action));
    } else {
      int count = 0;
      List<Vent> vents = new ArrayList<>(vfaces.size());
      for (AARectangle rect: vfaces) {
        // Suffixes are added only when there are several rectangles, e.g. "Vent[0]", "Vent[1]"; a
        // single rectangle keeps the plain name.
        String vname = vfaces.size() > 1 ? String.format("%s[%d]", name, count++) : name;
        Vent vent = new Vent(vname, surf, rect);
        addVent(rec, vent);
        vents.add(vent);
      }

      // One vent is added directly; several are grouped in a ModelComposite carrying the base
      // name.
      if (vents.size() == 1) {
        addObject(vents.get(0));
      } else {
        ModelComposite group = new ModelComposite(name);
        group.addAll(vents);
        getContainer().getObstructions().add(group);
      }
    }
  }

  /**
   * Returns null for non-polygon faces and for polygons not lying in the plane, either
   * orientation; otherwise returns the face's bounding rectangle.
   */
  private static AARectangle rectFromFace(IFace face, Plane3d plane) {
    if (!(face instanceof IPolygon)) return null;
    IPolygon poly = (IPolygon)face;
    if (!equal(poly.getPlane(true), plane, 1e-9)) {
      return null;
    }

    AABox bounds = face.getBoundingBox(new AABox());
    return AARectangle.construct(bounds.getMin(), bounds.getMax(), 1e-9, false);
  }

  private void applyColor(Vent vent, Color color) {
    // Identity comparison: only the INVISIBLE_COLOR sentinel hides the vent and clears its colors.
    if (color == INVISIBLE_COLOR) {
      vent.setVisible(false);
      vent.setColors((Color)null);
    } else {
      vent.setColors(color);
    }
  }

  /**
   * Matches the FDS name case-insensitively against each boundary constant and throws for any
   * unknown value.
   */
  protected static FDS6Const.VentBoundary getBoundary(String boundary) throws FDSRecordFormatException {
    for (FDS6Const.VentBoundary vb: FDS6Const.VentBoundary.values()) {
      if (boundary.equalsIgnoreCase(vb.fdsName)) return vb;
    }
    throw new FDSRecordFormatException(String.format(Intl.intl("Unrecognized value for %1$S: %2$s"), "VENT", boundary));
  }

  /**
   * All grids are merged with an empty second list, and only the resulting boundary faces per grid
   * are kept.
   */
  protected Map<Grid,GridMergeUtil.BoundaryInfo> getGridFaces() {
    if (d_gridFaces == null) {
      d_gridFaces = GridMergeUtil.mergeGrids(
          getContainer().getGridManager().flatten(Grid.class),
          Collections.EMPTY_LIST).faces;
    }
    return d_gridFaces;
  }

  /**
   * Two planes are equal when they match within tol either directly or with one negated, e.g. x -
   * 2 = 0 and -x + 2 = 0.
   */
  protected static boolean equal(Plane3d plane1, Plane3d plane2, double tol) {
    return plane1.epsilonEquals(plane2, tol) || plane1.epsilonEquals(plane2.negate(), tol);
  }

}
