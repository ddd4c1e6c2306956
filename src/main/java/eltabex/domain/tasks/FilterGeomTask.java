/*
 * Hides every geometry object in the model except the given ones, as one undoable step. run
 * snapshots all geometry, and each object's visibility in the same order, then hides everything
 * and shows the selection. undo walks that snapshot to restore each flag and then drops it, so
 * undo relies on a run having happened before it.
 */
package eltabex.domain.tasks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import eltabex.PyroMod;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.IPyroObject;
import eltabex.gui.actions.Undo;

import thunderheadeng.gui.framework.UndoFramework;

public class FilterGeomTask {
	private final PyroMod d_mediator;
	private final List<? extends IPyroGeomSrc> d_selObjs;
	private List<? extends IPyroGeomSrc> d_allObjs;
	private boolean[] d_oldVisible;

	private FilterGeomTask( PyroMod med,
			Collection<? extends IPyroGeomSrc> objs ) {
		d_mediator = med;
		// The selection is copied, so later changes to the caller's collection do not alter what
		// run shows.
		d_selObjs = new ArrayList<IPyroGeomSrc>(objs);
	}

	private void undo() {
		int count = 0;

		for( final IPyroGeomSrc o : d_allObjs ) {
			o.setVisible( d_oldVisible[count++] );
		}

		d_oldVisible = null;
		d_allObjs = null;
	}

	private void run() {
		d_allObjs = new ArrayList<IPyroGeomSrc>( d_mediator.getAllGeom() );
		d_oldVisible = new boolean[d_allObjs.size()];
		int count = 0;

		for( final IPyroGeomSrc o : d_allObjs ) {
			d_oldVisible[count++] = o.isVisible();
			o.setVisible( false );
		}

		for( final IPyroGeomSrc selObjs : d_selObjs ) {
			selObjs.setVisible( true );
		}
	}

	public static void taskHideUnselected(
			UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo,
			PyroMod med,
			Collection<? extends IPyroGeomSrc> objs ) {
		final FilterGeomTask task = new FilterGeomTask( med, objs );
		// run and undo are handed over as the do/undo pair of a single undo operation.
		Tasks.taskConvertToUndoOpAndPerform(undo, task::run, task::undo);
	}
}
