/*
 * Describes a slice on an axis-aligned plane, stored as an axis index (X, Y, Z = 0, 1, 2) and a
 * location that is converted to Geometry.LU when geometry is built. Arbitrary planes from a
 * PlanarSurface are snapped to the nearest axis by convert. For display and manipulation it builds
 * a SliceGeom holding one AARectangle for each grid whose bounding box the plane crosses.
 * Transforming or dragging that geometry produces a new SliceGeom, and setGeom copies its plane
 * and location back and fires a change event. PlanarSliceHash is a value key over plane, location,
 * quantity and name.
 */
package eltabex.domain.output;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.Grid;
import eltabex.domain.INamed;
import eltabex.domain.quantity.IQuantity;
import eltabex.geom.Geometry;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.manip.APlaneHandle;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.objs.AARectangle;
import thunderheadeng.geometry.objs.GeomGroup;
import thunderheadeng.geometry.objs.IDOF;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPointOptimizer;
import thunderheadeng.geometry.objs.PlanarSurface;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Global;
import thunderheadeng.util.Pair;

public class PlanarSlice extends Slice implements INamed {
	static final long serialVersionUID = 1;
	
	public static final int X = 0;
	public static final int Y = 1;
	public static final int Z = 2;
	
	private int d_plane;
	private UnitDouble d_location;
	
	public PlanarSlice(int plane, UnitDouble location, IQuantity measurement, boolean includeFlowVector, boolean cellCentered, String name) {
		// getDefaultName is static, so the default name can be built from the arguments before the
		// fields exist; a non-null name then overrides it.
		super(measurement, includeFlowVector, cellCentered, getDefaultName(plane, location, measurement));
		if (name != null)
			setName(name);
		d_plane = plane;
		d_location = location;
	}
	
	public PlanarSlice(int plane, UnitDouble location, IQuantity measurement, boolean includeFlowVector, boolean cellCentered) {
		this(plane, location, measurement, includeFlowVector, cellCentered, null);
	}
	
	public PlanarSlice(PlanarSurface geom, IQuantity quantity, boolean includeFlowVector, boolean cellCentered, String name) {
		// Unlike the other constructors, this one passes the name straight through with no
		// default-name fallback.
		super(quantity, includeFlowVector, cellCentered, name);
		
		Pair<Integer, UnitDouble> plane = convert(geom.plane);
		d_plane = plane.v1;
		d_location = plane.v2;
	}
	
	public int getPlane() { return d_plane; }
	
	public void setPlane(int plane) {
		d_plane = plane;
		changedEvt();
	}
	
	public UnitDouble getLocation() { return d_location; }
	
	public void setLocation(UnitDouble newLoc) {
		d_location = newLoc;
		changedEvt();
	}
	
	@Override public boolean equals(Object obj) {
		if (obj == this)
			return true;
		
		// The classes must match exactly, so an instance of a subclass never equals a PlanarSlice.
		if (obj == null || obj.getClass() != this.getClass())
			return false;
		
		PlanarSlice rec = (PlanarSlice)obj;
		// d_location must be non-null here.
		return super.equals(rec) &&
				d_plane == rec.d_plane &&
				d_location.equals(rec.d_location);
	}
	
	public void restoreFrom(PlanarSlice base) {
		// Each setter below fires its own change event; they run between pauseUpdates and
		// resumeUpdates, which must stay paired.
		pauseUpdates();
		setName(base.getName());
		setPlane(base.getPlane());
		setLocation(base.getLocation());
		setCellCentered(base.isCellCentered());
		setIncludeFlowVector(base.includeFlowVector());
		setQuantity(base.getQuantity());
		resumeUpdates();
	}
	
	@Override public AABox getBounds() {
		// Reports a box that is unbounded on every axis rather than the extent of any grid.
		return new AABox(
				Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY,
				Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY);
	}
	
	private static Pair<Integer, UnitDouble> convert(Plane3d plane) {
		Vector3d normal = plane.getNormal();
		
		// pick the axis closest to the plane normal
		int axis = Util3D.getClosestAxis(normal);
		// Any axis index other than 0 or 1 is treated as Z.
		Vector3d adir;
		int saxis;
		switch (axis) {
		case 0:
			adir = GeomConstants.VEC3D_XPOS;
			saxis = X;
			break;
		case 1:
			adir = GeomConstants.VEC3D_YPOS;
			saxis = Y;
			break;
		default:
			adir = GeomConstants.VEC3D_ZPOS;
			saxis = Z;
			break;
		}
		
		// negate the location if the normal is on the minus side of the axis
		// (if vec.dot(norm) = -1, then norm = -vec; if it's = +1, then norm = vec)
		double val = (adir.dot(normal) < 0 ? plane.w : -plane.w);
		return new Pair<>(saxis, new UnitDouble(val, Geometry.LU));
	}
	
	public static class SliceGeom extends GeomGroup {
		private static final long serialVersionUID = -4738852155242983374L;
		
		/**
		 * These fields are public and final; optimize, transform and the handle read them to
		 * rebuild the geometry.
		 */
		public final Collection<? extends Grid> grids;
		public final int plane;
		public final double loc;
		
		public SliceGeom(int plane, double loc, Collection<? extends Grid> grids) {
			// The rectangles are computed first because the call to this(...) must be the
			// constructor's first statement.
			this(getQuads(plane, loc, grids), plane, loc, grids);
		}
		
		private SliceGeom(List<? extends IGeom> quads, int plane, double loc, Collection<? extends Grid> grids) {
			super(quads);
			this.plane = plane;
			this.loc = loc;
			this.grids = grids;
		}
		
		private static List<AARectangle> getQuads(int plane, double loc, Collection<? extends Grid> grids) {
			// Grids that the plane misses add no rectangle, so with no crossing grids the group is
			// empty. The bounds test is inclusive: a grid spanning x from 0 to 5 still yields a
			// rectangle at loc 5.
			List<AARectangle> quads = new ArrayList<>();
			for (Grid g : grids) {
				AABox bounds = g.getGeom().getBoundingBox(new AABox());
				switch (plane) {
				case 0:
					// For an X plane, the rectangle spans the box's Y and Z extents at x = loc;
					// the other two cases use the remaining pair of axes.
					if (bounds.getMinX() <= loc && loc <= bounds.getMaxX()) {
						quads.add(new AARectangle(
								(byte) 0, loc, bounds.getMinY(), bounds.getMinZ(), bounds.getMaxY(), bounds.getMaxZ(),
								false));
					}
					break;
				case 1:
					if (bounds.getMinY() <= loc && loc <= bounds.getMaxY()) {
						quads.add(new AARectangle(
								(byte) 1, loc, bounds.getMinX(), bounds.getMinZ(), bounds.getMaxX(), bounds.getMaxZ(),
								false));
					}
					break;
				case 2:
					if (bounds.getMinZ() <= loc && loc <= bounds.getMaxZ()) {
						quads.add(new AARectangle(
								(byte) 2, loc, bounds.getMinX(), bounds.getMinY(), bounds.getMaxX(), bounds.getMaxY(),
								false));
					}
					break;
				}
			}
			return quads;
		}
		
		@Override public GeomGroup optimize(IPointOptimizer pool) {
			GeomGroup optimized = super.optimize(pool);
			// When optimization changes nothing, the same object is returned; otherwise the
			// optimized children are wrapped again so plane, loc and grids are kept.
			return (optimized == this) ? this : new SliceGeom(optimized.children, plane, loc, grids);
		}
		
		@Override public IDOF getDOF() {
			return IDOF.ALIGNED;
		}
		
		@Override public IGeom transform(TransformInfo ti, int options) {
			// The identity transform returns this object unchanged.
			if (ti.isIdentity())
				return this;
			
			// Transform the plane
			Matrix4d xform = ti.getMatrix();
			Plane3d plane;
			switch (this.plane) {
			// The slice is rebuilt as a plane equation with a unit axis normal and w = -loc; for
			// example x = 3 becomes (1, 0, 0, -3).
			case 0: plane = new Plane3d(1, 0, 0, -loc); break;
			case 1: plane = new Plane3d(0, 1, 0, -loc); break;
			case 2: plane = new Plane3d(0, 0, 1, -loc); break;
			default: assert false; plane = null;
			}
			plane = plane.transformBy(xform);
			
			// Find the closest axis (X, Y or Z) to the plane normal, and then create
			// a new slice geom based on that.
			Point3d pOnPlane = new Point3d(-plane.x * plane.w, -plane.y * plane.w, -plane.z * plane.w);
			Vector3d newNorm = plane.getNormal();
			int newAxis = Util.getClosestAxis(newNorm);
			switch (newAxis) {
			case 0: return new SliceGeom(0, pOnPlane.x, grids);
			case 1: return new SliceGeom(1, pOnPlane.y, grids);
			case 2: return new SliceGeom(2, pOnPlane.z, grids);
			default: return this;
			}
		}
		
		@Override public void generateManipHandles(Consumer<? super IHandle> handles) {
			// A single plane handle is offered for dragging.
			handles.accept(new Handle(this));
		}
		
		private static class Handle extends APlaneHandle<SliceGeom> {
			public Handle(SliceGeom geom) {
				super(geom);
			}
			
			@Override public boolean equals(Object obj) {
				return super.equals(obj) &&
						obj instanceof Handle;
			}
			
			@Override public IGeomNode getGeom() {
				return GeomNodeUtil.newNode(getManipGeom());
			}
			
			@Override protected Vector3d getPlaneNormal(SliceGeom geom) {
				// An invalid plane index gives no normal (null).
				switch (geom.plane) {
				case 0: return GeomConstants.VEC3D_XPOS;
				case 1: return GeomConstants.VEC3D_YPOS;
				case 2: return GeomConstants.VEC3D_ZPOS;
				default: return null;
				}
			}
			
			@Override protected SliceGeom modify(SliceGeom origGeom, double offset) {
				// Dragging moves the location by offset along the slice's axis and keeps the same
				// grids.
				return new SliceGeom(origGeom.plane, origGeom.loc + offset, origGeom.grids);
			}
		}
	}
	
	@Override public IGeom getSliceGeom() {
		// A slice that is not attached to a domain falls back to the application mediator for its
		// grids.
		PyroMod domain = getDomain();
		if (domain == null)
			domain = EltaBex.getApp().getMediator();
		
		@SuppressWarnings("unchecked")
		Collection<? extends Grid> grids = (domain != null) ?
				domain.getGridManager().flatten(Grid.class) :
				(Collection<? extends Grid>)Collections.EMPTY_LIST;
		
		return new SliceGeom(d_plane, d_location.getValue(Geometry.LU), grids);
	}
	
	@Override public void setGeom(IGeom geom) {
		// A SliceGeom is copied as is and a PlanarSurface is snapped to an axis; any other
		// geometry is ignored and fires no event.
		if (geom instanceof SliceGeom sg) {
			d_plane = sg.plane;
			d_location = new UnitDouble(sg.loc, Geometry.LU);
			changedEvt();
		} else if (geom instanceof PlanarSurface ps) {
			Pair<Integer, UnitDouble> plane = convert(ps.plane);
			d_plane = plane.v1;
			d_location = plane.v2;
			changedEvt();
		}
	}
	
	public static class PlanarSliceHash {
		/**
		 * The plane is boxed so that equals and hashCode can call Integer methods on it.
		 */
		private final Integer d_plane;
		private final UnitDouble d_loc;
		private final IQuantity d_measurement;
		private final String d_name;
		
		public PlanarSliceHash(int plane, UnitDouble loc, IQuantity measurement, String name) {
			d_plane = plane;
			d_loc = loc;
			d_measurement = measurement;
			d_name = name;
		}
		
		@Override public int hashCode() {
			// The hash is the sum of the four field hashes; all four fields must be non-null, or
			// both hashCode and equals throw NullPointerException.
			return d_plane.hashCode() + d_loc.hashCode() + d_measurement.hashCode() + d_name.hashCode();
		}
		
		@Override public boolean equals(Object obj) {
			if (!(obj instanceof PlanarSliceHash))
				return false;
			
			PlanarSliceHash hash2 = (PlanarSliceHash)obj;
			return hash2.d_plane.equals(d_plane) &&
					hash2.d_loc.equals(d_loc) &&
					hash2.d_measurement.equals(d_measurement) &&
					hash2.d_name.equals(d_name);
		}
	}
	
	@Override public String toString() { return getName(); }
	@Override public boolean isSetNameSupported() { return true; }
	
	public String getDefaultName() {
		return getDefaultName(getPlane(), getLocation(), getQuantity());
	}
	
	public static String getDefaultName(int plane, UnitDouble location, IQuantity quantity) {
		// An unknown plane index leaves the axis label empty. The location and quantity parts are
		// added only when non-null, which gives the form "Y = <formatted location>: <quantity
		// description>".
		String defaultName = "";
		switch (plane) {
		case X: defaultName = Intl.intl("X"); break;
		case Y: defaultName = Intl.intl("Y"); break;
		case Z: defaultName = Intl.intl("Z"); break;
		}
		if (location != null)
			defaultName += " = " + Global.format(location);
		if (quantity != null)
			defaultName += ": " + quantity.getDescription();
		return defaultName;
	}
}
