/*
 * Presents an AttachedPointLoc to the geometry framework as a single point placed at the
 * location's position, read in Geometry.LU units. Bounds, exploding, picking and searching all
 * work on that one point, and picking and searching go to a Point built fresh from the location.
 * Instances never change their loc. A transform returns a new wrapper, and so does dragging the
 * one manipulation handle, which keeps the face normal and rotation and replaces only the
 * position.
 */
package eltabex.domain.devices;

import java.util.Collection;
import java.util.Iterator;
import java.util.function.Consumer;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.domain.geom.AttachedPointLoc;
import eltabex.geom.Geometry;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.manip.IManipulatable;
import thunderheadeng.geometry.manip.ManipException;
import thunderheadeng.geometry.objs.IBoxCollector;
import thunderheadeng.geometry.objs.IDOF;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IIsectCollector;
import thunderheadeng.geometry.objs.IPointOptimizer;
import thunderheadeng.geometry.objs.IPrimitive;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.CancelObjectPicking;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.scene3d.picking.IsectInfo;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

public class AttachedPointGeom implements IGeom, IManipulatable
{
	private static final long serialVersionUID = -6537792298278955828L;
	
	/**
	 * Never reassigned, so any moved or transformed version of the point is a new
	 * AttachedPointGeom around a new location.
	 */
	public final AttachedPointLoc loc;
	
	public AttachedPointGeom(AttachedPointLoc loc)
	{
		this.loc = loc;
	}
	
	/**
	 * There are no stored points to pool, because the position is read from loc each time it is
	 * needed.
	 */
	@Override
	public AttachedPointGeom optimize(IPointOptimizer pool)
	{
		return this;
	}
	
	/** {@inheritDoc} */
	@Override
	public IGeom transform(TransformInfo ti, int options)
	{
		// An identity transform returns this same instance. Any other transform builds a new
		// location from the matrix and leaves this object untouched.
		if (ti.isIdentity())
			return this;
		
		final AttachedPointLoc newLoc = loc.transform(ti.getMatrix());
		return new AttachedPointGeom(newLoc);
	}

	/** {@inheritDoc} */
	@Override
	public AABox getBoundingBox(AABox aabb)
	{
		// Grows the caller's box by exactly one point, the location in Geometry.LU units, and
		// returns the same box so calls can be chained.
		aabb.add(loc.d_location.getPoint3dValue(Geometry.LU));
		return aabb;
	}

	/** {@inheritDoc} */
	@Override
	public boolean getBakeTransform()
	{
		return true;
	}

	/** {@inheritDoc} */
	@Override
	public IDOF getDOF()
	{
		return IDOF.FREE;
	}

	/** {@inheritDoc} */
	@Override
	public IDOF getRetainingDOF()
	{
		return IDOF.FREE;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isAxisAlignedBlock(TransformInfo parentXform)
	{
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isShell()
	{
		return true;
	}

	/**
	 * The argument is a bit mask of primitive types. For example, types 5 gives 5 & 4 = 4, so the
	 * count is 1, while types 3 gives 0.
	 */
	@Override
	public int getNumPrims(int types)
	{
		// 4 is the point primitive type
		if ((types & 4) == 4)
			return 1;
		
		return 0;
	}
	
	@Override
	public Iterator<Byte> iteratePrimTypes(int offset)
	{
		// Yields the point type once, and the sequence is the same for any offset.
		return theUtil.iterate((byte) 4, 1);
	}

	@Override
	public boolean canExplode()
	{
		return true;
	}
	
	/**
	 * Adds one newly built Point to the caller's collection and returns that same collection.
	 */
	@Override
	public Collection<IGeom> explode(Collection<IGeom> prims)
	{
		prims.add(getPoint());
		return prims;
	}
	
	/**
	 * A new Point is made on each call from the current location. Because picking and search go
	 * through it, their results match those of a plain point at the device position.
	 */
	private Point getPoint()
	{
		return new Point(loc.d_location.getPoint3dValue(Geometry.LU));
	}

	/** {@inheritDoc} */
	@Override
	public void pickPoints(IIsectCollector isects, IIsectFilter filter,
		Object source, IElemSource<Boolean> creases, Point3d rayBegin,
		Vector3d rayDirN, double maxDist, ITest<AABox> tester)
	{
		getPoint().pickPoints(isects, filter, source, creases, rayBegin, rayDirN,
			maxDist, tester);
	}

	/** {@inheritDoc} */
	@Override
	public void pickBox(Object source, IElemSource<Boolean> visFaceEdges,
		IIsectFilter filter, ConvexHull region, IBoxCollector isects)
		throws CancelObjectPicking
	{
		getPoint().pickBox(source, visFaceEdges, filter, region, isects);
	}

	/** {@inheritDoc} */
	@Override
	public void find(ITest<AABox> test, IResult<? super FoundPrimitive> result)
	{
		// The temporary Point is reported as the found primitive, not this wrapper.
		getPoint().find(test, result);
	}

	/** {@inheritDoc} */
	@Override
	public void getAll(IResult<? super IPrimitive> result)
	{
		getPoint().getAll(result);
	}
	
	@Override
	public void generateManipHandles(Consumer<? super IHandle> handles)
	{
		// Exactly one handle is offered, and it moves the whole point.
		handles.accept(new Handle(this));
	}
	
	/**
	 * Holds the latest geometry for one drag. The field starts as the geometry that created the
	 * handle and is replaced on each modify.
	 */
	private static class Handle implements IHandle
	{
		private AttachedPointGeom d_geom;
		
		public Handle(AttachedPointGeom geom)
		{
			d_geom = geom;
		}
		
		/** {@inheritDoc} */
		@Override
		public boolean equals(Object obj)
		{
			// Equality ignores the held geometry, so any Handle equals any other Handle.
			return obj == this || obj instanceof Handle;
		}

		/** {@inheritDoc} */
		@Override
		public IGeomNode getGeom()
		{
			// Rebuilt on each call from the current d_geom, so the displayed handle follows the
			// position after each modify.
			return GeomNodeUtil.newNode(new Point(d_geom.loc.d_location.getPoint3dValue(Geometry.LU)));
		}
		
		/** {@inheritDoc} */
		@Override
		public Pair<SnapMode, IIsectFilter> getPickFilter()
		{
			// The handle supplies no pick filter and no snap constraint.
			return null;
		}

		/** {@inheritDoc} */
		@Override
		public ISnapConstraint getConstraint(Point3d handleLoc)
		{
			return null;
		}
		
		/** {@inheritDoc} */
		@Override
		public void begin(Point3d handleLoc, ISnapConstraint constraint)
		{
		}

		/** {@inheritDoc} */
		@Override
		public Object modify(IsectInfo constraintInfo, Point3d newLoc)
			throws ManipException
		{
			// The dragged point becomes the new location, stored in Geometry.LU units. Face normal
			// and rotation are copied from the previous geometry, so they carry through every step
			// of a drag. The constraintInfo argument is not read.
			final AttachedPointLoc newFreeLoc = new AttachedPointLoc(
				new UnitPoint3D(newLoc, Geometry.LU), d_geom.loc.d_faceNormal,
				d_geom.loc.d_rotation);
			
			d_geom = new AttachedPointGeom(newFreeLoc);
			
			return d_geom;
		}

		/** {@inheritDoc} */
		@Override
		public Object end()
		{
			// Returns the geometry from the last modify, or the starting geometry if modify was
			// never called.
			return d_geom;
		}
	}
}
