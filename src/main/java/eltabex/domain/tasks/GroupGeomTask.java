/*
 * Combines several model objects into one and places it where the earliest of them sat. run works
 * inside one undo session. In GENERIC mode it merges the GenericGeomSrc inputs by joining their
 * geometry and per-primitive display properties. Otherwise it merges the FDSObject inputs,
 * expanding colors and surfaces to per-primitive arrays, and wraps the result as an obstruction or
 * a hole. getInsertInfo then finds the target parent and index, all given objects are deleted
 * (including any filtered out of the merge), and the result is inserted and selected.
 */
package eltabex.domain.tasks;

import java.awt.Color;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.GeomUtil;
import eltabex.domain.Hierarchy;
import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.surf.PredefSurf;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.FDSObject;
import eltabex.domain.geom.GenericGeomSrc;
import eltabex.domain.geom.Hole;
import eltabex.domain.geom.IHole;
import eltabex.domain.geom.IModelObj;
import eltabex.domain.geom.IObstruction;
import eltabex.domain.geom.ModelComposite;
import eltabex.domain.geom.Obstruction;
import eltabex.gui.actions.Undo;

import thunderheadeng.geometry.objs.node.GeomNodesMerger;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.gui.framework.task.Task;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

public class GroupGeomTask implements Task {
	public enum ConvertType {
		HOLE,
		OBSTRUCTION,
		GENERIC
	}

	private final PyroMod d_mediator;
	private final Collection<? extends IModelObj> d_objs;
	private final ConvertType d_convertType;

	public GroupGeomTask( PyroMod mediator,
			Collection<? extends IModelObj> objs,
			ConvertType convertType ) {
		d_mediator = mediator;
		d_objs = objs;
		d_convertType = convertType;
	}

	@Override
	public void run() {
		try (UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo =
				d_mediator.undoStack().begin(Intl.intl("Group"))) {
			final IModelObj result;

			if( d_convertType == ConvertType.GENERIC )
				result = merge( theUtil.filter(d_objs, GenericGeomSrc.class) );
			else
				result = merge( theUtil.filter(d_objs, FDSObject.class), d_convertType );

			// The insertion point is computed before deletion because it needs the originals still
			// in the tree; deleting members at or after the minimum index does not shift that
			// index.
			final Pair<ModelComposite, Integer> insert = getInsertInfo( d_objs );

			Tasks.taskDelete(undo, d_objs );
			InsertTask.insert( undo, insert.v1, insert.v2, List.of(result) );
			SelectTask.select( undo, getDomain(), result );
		}
	}

	private static Pair<ModelComposite, Integer> getInsertInfo(
			Collection<? extends IModelObj> objs ) {
		// Assumes the common parent is a composite; the assertions run only when assertions are
		// enabled.
		final IPyroObject parent = Hierarchy.getCommonParent(objs);
		assert parent instanceof ModelComposite;
		final ModelComposite cparent = (ModelComposite)parent;
		// An identity map keeps distinct members apart even when they compare equal.
		final Map<IPyroObject, Integer> ixMap = new IdentityHashMap<IPyroObject, Integer>();

		int ix = 0;

		for( final IPyroObject member : cparent.getMembers() )
			ixMap.put(member, ix++);

		// Starting at the member count lets the minimum fall to the first position found.
		int index = cparent.getMembers().size();

		for( IPyroObject obj : objs ) {
			IPyroObject oparent;

			// Climbs to the ancestor that is a direct member of the common parent. With members
			// [a,b,c,d] and inputs c and a child of d, the indexes are 2 and 3, so the result is
			// 2.
			while( ( oparent = obj.getParent() ) != null
					&& oparent != cparent ) {
				obj = oparent;
			}

			assert oparent == cparent;
			assert ixMap.containsKey(obj);

			final int oix = ixMap.get(obj);

			if( oix < index )
				index = oix;
		}

		return new Pair<ModelComposite, Integer>(cparent, index);
	}

	private PyroMod getDomain() {
		return d_mediator;
	}

	private GenericGeomSrc merge(
			Collection<? extends GenericGeomSrc> objs ) {
		assert !objs.isEmpty();

		// A single input is returned as it is, with no new geometry built.
		if( objs.size() == 1 )
			return objs.iterator().next();

		final GeomNodesMerger builder = new GeomNodesMerger();

		final PropsBuilder props = new PropsBuilder();

		for( final GenericGeomSrc obj : objs ) {
			final IGeomNode geom = obj.getGeom();
			final int numPrims = geom.getNumPrims(7);
			// Display properties and geometry are added with the same primitive count, so property
			// runs line up with the merged primitives.
			props.add(obj.getDisplayProps(), numPrims);
			builder.add(geom, numPrims);
		}

		final IGeomNode node = builder.finish();

		return new GenericGeomSrc(
				objs.iterator().next().getName( ),
				node,
				props.finalizeProps()
				);
	}

	private FDSObject merge(
			Collection<? extends FDSObject> objs, ConvertType convertType ) {
		// The predefined inert surface is given to every face of an input that is not an
		// obstruction.
		final Surface inert = getDomain().getSurfaceMgr().get(PredefSurf.INERT);
		final List<Surface> surfs = new ArrayList<Surface>(objs.size());
		final List<Color> colors = new ArrayList<Color>(objs.size());
		final GeomNodesMerger builder = new GeomNodesMerger();

		for( final FDSObject obj : objs ) {
			final IGeomNode objGeom = obj.getGeom();
			final int numFaces = objGeom.getNumPrims(1);
			// Colors are expanded to one per primitive when an object stores a single shared
			// color.
			final java.awt.Color[] subColors = flatten(java.awt.Color.class, obj.getColors(), obj.getGeom().getNumPrims(7));
			final Surface[] subSurfs;

			if(obj instanceof IObstruction obst ) {
				subSurfs = flatten(Surface.class, obst.getSurfaces(), numFaces);
			} else {
				subSurfs = new Surface[numFaces];

				for( int m = 0; m < subSurfs.length; ++m )
					subSurfs[m] = inert;
			}

			// Surfaces and colors are appended in the same order as the geometry goes to the
			// builder, so the indexes of all three stay aligned.
			surfs.addAll( Arrays.asList(subSurfs) );
			colors.addAll( Arrays.asList(subColors) );
			builder.add(objGeom, numFaces);
		}

		final Color[] colorsArr = GeomUtil.optimize(colors.toArray( new Color[colors.size()] ));
		final Surface[] surfsArr = GeomUtil.optimize(surfs.toArray( new Surface[surfs.size()] ));
		final IGeomNode newGeom = builder.finish().bakeIfRecommended();

		// Any type other than OBSTRUCTION yields a hole, and holes carry no surfaces.
		return convertType == ConvertType.OBSTRUCTION
				? convertToObst( objs, newGeom, colorsArr, surfsArr )
						: convertToHole( objs, newGeom, colorsArr );
	}

	/**
	 * Lombok lets a checked exception, such as one clone may declare, escape without a throws
	 * clause.
	 */
	@SneakyThrows
	private static IObstruction convertToObst(
			Collection<? extends FDSObject> objs,
			IGeomNode geom,
			java.awt.Color[] colors,
			Surface[] surfs ) {
		final Collection<IObstruction> obsts = theUtil.filter(objs, IObstruction.class);
		final IObstruction result;

		if( !obsts.isEmpty() ) {
			final IObstruction baseObst = obsts.iterator().next();
			// Cloning the first obstruction among the inputs keeps its other settings; only
			// geometry, surfaces and colors are replaced.
			result = (IObstruction)baseObst.clone();
			result.setGeom( geom );
			result.setSurfaces( surfs );
		} else {
			result = new Obstruction(
					Intl.intl("Obstruction"),
					geom,
					surfs
					);
		}

		result.setColors( colors );

		return result;
	}

	@SneakyThrows
	private static IHole convertToHole(
			Collection<? extends FDSObject> objs,
			IGeomNode geom,
			java.awt.Color[] colors ) {
		final Collection<IHole> holes = theUtil.filter(objs, IHole.class);
		final IHole result;

		if( !holes.isEmpty() ) {
			final IHole baseHole = holes.iterator().next();
			// As with obstructions, the first hole is cloned and only its geometry and colors are
			// replaced.
			result = (IHole)baseHole.clone();
			result.setGeom( geom );
		} else {
			result = new Hole(Intl.intl("Hole"), geom);
		}

		result.setColors(colors);

		return result;
	}

	@SuppressWarnings("unchecked")
	private static <T> T[] flatten( Class<T> clazz,
			T[] baseArr,
			int count )
	{
		// A one-element array is repeated to fill count slots: [red] with a count of 4 becomes
		// four reds. A count of 0 gives an empty array.
		if( baseArr.length == 1
				&& count != 1 )
		{
			final T[] newArr = (T[])Array.newInstance(clazz, count);

			for( int m = 0; m < count; ++m )
				newArr[m] = baseArr[0];

			return newArr;
		} else {
			// Otherwise the array must already match count, and it is returned itself, not copied.
			assert baseArr.length == count;

			return baseArr;
		}
	}
}
