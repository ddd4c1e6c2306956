/*
 * Converts FDS objects to block-based geometry as one undoable "Convert to Blocks" step. run swaps
 * the given rasterization options into the model, rasterizes, then puts the old options back, with
 * each swap inside an event pause. With mergeIdentical set, all objects are rasterized together: a
 * result from one source replaces it, and a result shared by several sources replaces them with a
 * new object. Otherwise each object is rasterized alone. taskConvert applies the per-object
 * replacements by updating geometry in place, replacing with a composite, or deleting.
 */
package eltabex.domain.tasks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.Hierarchy;
import eltabex.domain.IPyroObject;
import eltabex.domain.geom.FDSObject;
import eltabex.domain.geom.IHole;
import eltabex.domain.geom.IObstruction;
import eltabex.domain.geom.ModelComposite;
import eltabex.domain.rasterization.FDSObjectRasterization;
import eltabex.domain.rasterization.FDSRasterization;
import eltabex.domain.rasterization.RasterizationOptions;
import eltabex.gui.actions.Undo;

import thunderheadeng.gui.IDomainObject;
import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.gui.framework.task.Task;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;

public class RasterizeTask implements Task {
	private final PyroMod d_pyMod;
	private final RasterizationOptions d_props;
	private final Collection<? extends FDSObject> d_objs;

	public RasterizeTask( PyroMod pyMod,
			Collection<? extends FDSObject> objs,
			RasterizationOptions props ) {
		d_pyMod = pyMod;
		// The input is copied, so later changes to the caller's collection do not affect the run.
		d_objs = new ArrayList<>(objs);
		d_props = props;
	}

	@Override
	public void run() {
		try (UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo =
				d_pyMod.undoStack().begin(Intl.intl("Convert to Blocks"))) {
			// Saved so the model's own rasterization settings are restored after this run.
			final RasterizationOptions oldOptions = d_pyMod.getRastOptions();

			try( IDomainObject.EventPause ignoreUpdates = d_pyMod.openPause(false) ) {
				d_pyMod.setRastProps( d_props );
			}

			if( d_props.mergeIdentical )
				taskRasterizeAsOne( undo );
			else
				taskRasterizeSeparately( undo );

			try( IDomainObject.EventPause ignoreUpdates = d_pyMod.openPause(false) ) {
				d_pyMod.setRastProps( oldOptions );
			}
		}
	}

	/* Rasterizes all objects together; results shared by several sources replace them as new objects */
	private void taskRasterizeAsOne( UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo ) {
		final FDSRasterization rast = d_pyMod.getRasterizations();
		final FDSObjectRasterization[] objRasts = rast.rasterize( d_objs );
		final Set<FDSObject> delObjs = new LinkedIdentityHashSet<>();
		final List<Pair<FDSObject, IPyroObject>> replacements =
				new ArrayList<>();
		final List<Runnable> tasks = new ArrayList<>();

		for( final FDSObjectRasterization rastObjs : objRasts ) {
			final IPyroObject newObj = rastObjs.getFrags( d_props.geomGroups );

			// A result with one source is converted in place like a separately rasterized object.
			if( rastObjs.sources.size() == 1 ) {
				replacements.add(new Pair<FDSObject, IPyroObject>(rastObjs.sources.get(0), newObj));
			} else {
				for( final FDSObject src : rastObjs.sources )
					delObjs.add(src);
				
				// Multi-source results always delete their sources; a null result adds nothing in
				// their place.
				if (newObj != null) {
					IPyroObject commonParent = Hierarchy.getCommonParent(rastObjs.sources);
					// Falls back to the obstructions root when the sources share no composite
					// parent.
					if(!(commonParent instanceof ModelComposite)) {
						commonParent = d_pyMod.getObstructions();
					}
					ModelComposite parent = (ModelComposite) commonParent;
					// Additions are deferred and run only after the deletions and in-place
					// conversions below.
					tasks.add(
							( Runnable )
							( )->AddTask.add(undo, parent, newObj) );
				}
			}
		}

		Tasks.taskDelete( undo, delObjs );
		taskConvert( undo, replacements );
		tasks.forEach(Runnable::run);
	}

	private void taskRasterizeSeparately( UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo ) {
		final FDSRasterization rast = d_pyMod.getRasterizations();
		final List<Pair<FDSObject, IPyroObject>> replacements =
				new ArrayList<Pair<FDSObject, IPyroObject>>();

		for( final FDSObject obj : d_objs ) {
			final FDSObjectRasterization objRast =
					rast.rasterize(obj);

			// A null rasterization leaves the object untouched, unlike null fragments, which
			// delete it in taskConvert.
			if( objRast == null )
				continue;

			final IPyroObject newObj = objRast.getFrags( d_props.geomGroups );
			replacements.add( new Pair<FDSObject, IPyroObject>(obj, newObj) );
		}

		taskConvert( undo, replacements );
	}

	private static void taskConvert(
			UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo,
			List<Pair<FDSObject, IPyroObject>> replacements ) {
		final List<IPyroObject> toDelete = new ArrayList<>();
		final List<FDSObject> originals = new ArrayList<>(replacements.size());
		final List<IPyroObject> replObjs = new ArrayList<>(replacements.size());

		for( final Pair<FDSObject, IPyroObject> replacement : replacements ) {
			final FDSObject obj = replacement.v1;
			final IPyroObject newObj = replacement.v2;

			// A null fragment result means the original is removed.
			if( newObj == null) {
				toDelete.add(replacement.v1);
				continue;
			}

			// Composite results are collected to replace the originals in the tree as one batch.
			if( newObj instanceof ModelComposite ) {
				originals.add( obj );
				replObjs.add( newObj );
				continue;
			}
			// Obstructions and holes keep their identity; only their geometry, surfaces and colors
			// are set through undoable tasks.
			if( obj instanceof IObstruction obst ) {
				final IObstruction
				newObst = (IObstruction)newObj;

				SetObstGeomTask.setObstGeom(
						undo,
						obst,
						newObst.getGeom(),
						newObst.getSurfaces(),
						newObst.getColors() );
			} else if( obj instanceof IHole hole ) {
				final IHole
				newHole = (IHole)newObj;

				SetHoleGeomTask.setHoleGeom(
						undo,
						hole,
						newHole.getGeom(),
						newHole.getColors() );
			}
		}

		if( !toDelete.isEmpty() )
			Tasks.taskDelete( undo, toDelete );

		if( !originals.isEmpty() )
			Tasks.taskReplace( undo, originals, replObjs, true );
	}
}
