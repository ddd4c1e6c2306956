/*
 * Presents a FreePointLoc to the geometry framework by passing bounds, exploding, picking and
 * search on to the inner geometry the location holds. The primitive count and type still describe
 * a single point. Instances never change their loc. A transform returns a new wrapper, and handles
 * are borrowed from the inner geometry when it can be manipulated. Each borrowed handle is wrapped
 * so that its edits are rebuilt into a new FreePointGeom, keeping the location's orientation and
 * rotation.
 */
package eltabex.domain.devices;

import java.util.Collection;
import java.util.Iterator;
import java.util.function.Consumer;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.domain.geom.FreePointLoc;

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
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.CancelObjectPicking;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.scene3d.picking.IsectInfo;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

public class FreePointGeom implements IGeom, IManipulatable
{
	private static final long serialVersionUID = 8277755820854432148L;
	
	/**
	 * Never reassigned. Edits through transform or a handle always produce a new FreePointGeom.
	 */
	public final FreePointLoc loc;
	
	public FreePointGeom(FreePointLoc loc)
	{
		this.loc = loc;
	}
	
	@Override
	public FreePointGeom optimize(IPointOptimizer pool)
	{
		return this;
	}
	
	/** {@inheritDoc} */
	@Override
	public IGeom transform(TransformInfo ti, int options)
	{
		// An identity transform returns this same instance. Any other transform builds a new
		// location from the matrix and leaves this object unchanged.
		if (ti.isIdentity())
			return this;
		
		final FreePointLoc newLoc = loc.transform(ti.getMatrix());
		return new FreePointGeom(newLoc);
	}

	/** {@inheritDoc} */
	@Override
	public AABox getBoundingBox(AABox aabb)
	{
		// The box comes entirely from the inner geometry.
		return loc.d_geom.getBoundingBox(aabb);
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
	 * The count comes only from the mask and ignores the inner geometry. For example, types 12
	 * gives 12 & 4 = 4, so the count is 1, while types 8 gives 0.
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
		return theUtil.iterate((byte) 4, 1);
	}

	@Override
	public boolean canExplode()
	{
		return true;
	}
	
	/**
	 * Adds the inner geometry instance itself, not a copy, and returns the same collection.
	 */
	@Override
	public Collection<IGeom> explode(Collection<IGeom> prims)
	{
		prims.add(getGeom());
		return prims;
	}
	
	/**
	 * This is the single source that bounds, picking, search and handles all go through.
	 */
	private IGeom getGeom()
	{
		return loc.d_geom;
	}

	/** {@inheritDoc} */
	@Override
	public void pickPoints(IIsectCollector isects, IIsectFilter filter,
		Object source, IElemSource<Boolean> creases, Point3d rayBegin,
		Vector3d rayDirN, double maxDist, ITest<AABox> tester)
	{
		getGeom().pickPoints(isects, filter, source, creases, rayBegin, rayDirN,
			maxDist, tester);
	}

	/** {@inheritDoc} */
	@Override
	public void pickBox(Object source, IElemSource<Boolean> visFaceEdges,
		IIsectFilter filter, ConvexHull region, IBoxCollector isects)
		throws CancelObjectPicking
	{
		getGeom().pickBox(source, visFaceEdges, filter, region, isects);
	}

	/** {@inheritDoc} */
	@Override
	public void find(ITest<AABox> test, IResult<? super FoundPrimitive> result)
	{
		getGeom().find(test, result);
	}

	/** {@inheritDoc} */
	@Override
	public void getAll(IResult<? super IPrimitive> result)
	{
		getGeom().getAll(result);
	}
	
	@Override
	public void generateManipHandles(Consumer<? super IHandle> handles)
	{
		// If the inner geometry cannot be manipulated, no handles are produced and the point
		// cannot be dragged. Otherwise each inner handle is wrapped as it is delivered.
		final IGeom geom = getGeom();
		if (geom instanceof IManipulatable)
			((IManipulatable) geom).generateManipHandles(
				handle -> handles.accept(new Handle(this, handle)));
	}
	
	/**
	 * Forwards display, filtering, constraints and begin to the inner handle. It turns the inner
	 * handle's geometry results back into a FreePointGeom held in d_geom.
	 */
	private static class Handle implements IHandle
	{
		private FreePointGeom d_geom;
		private IHandle d_geomHandle;
		
		public Handle(FreePointGeom geom, IHandle handle)
		{
			d_geom = geom;
			d_geomHandle = handle;
		}
		
		/** {@inheritDoc} */
		@Override
		public boolean equals(Object obj)
		{
			// Two wrappers are equal when their inner handles are equal. The held FreePointGeom
			// plays no part.
			if (obj == this)
				return true;
			if (!(obj instanceof Handle))
				return false;
			Handle hand = (Handle) obj;
			
			return d_geomHandle.equals(hand.d_geomHandle);
		}

		/** {@inheritDoc} */
		@Override
		public IGeomNode getGeom()
		{
			return d_geomHandle.getGeom();
		}
		
		/** {@inheritDoc} */
		@Override
		public Pair<SnapMode, IIsectFilter> getPickFilter()
		{
			return d_geomHandle.getPickFilter();
		}

		/** {@inheritDoc} */
		@Override
		public ISnapConstraint getConstraint(Point3d handleLoc)
		{
			return d_geomHandle.getConstraint(handleLoc);
		}
		
		/** {@inheritDoc} */
		@Override
		public void begin(Point3d handleLoc, ISnapConstraint constraint)
		{
			d_geomHandle.begin(handleLoc, constraint);
		}

		/** {@inheritDoc} */
		@Override
		public Object modify(IsectInfo constraintInfo, Point3d newLoc)
			throws ManipException
		{
			// Only an IGeom result from the inner handle replaces d_geom, with orientation and
			// rotation carried over from the previous FreePointGeom. Any other result leaves
			// d_geom as it was, and that earlier geometry is returned.
			final Object handleMod = d_geomHandle.modify(constraintInfo, newLoc);
			
			if (handleMod instanceof IGeom)
			{
				final FreePointLoc newFreeLoc = new FreePointLoc((IGeom) handleMod,
					d_geom.loc.d_orientation, d_geom.loc.d_rotation);
				
				d_geom = new FreePointGeom(newFreeLoc);
			}
			
			return d_geom;
		}

		/** {@inheritDoc} */
		@Override
		public Object end()
		{
			// The inner handle's end result is rebuilt in the same way as in modify. The final
			// geometry therefore follows what end returns, even if that differs from the last
			// modify. A non-geometry result keeps the last d_geom.
			final Object handleEnd = d_geomHandle.end();
			
			if (handleEnd instanceof IGeom)
			{
				final FreePointLoc newFreeLoc = new FreePointLoc((IGeom) handleEnd,
					d_geom.loc.d_orientation, d_geom.loc.d_rotation);
				
				d_geom = new FreePointGeom(newFreeLoc);
			}
			
			return d_geom;
		}
	}
}
