/*
 * Keeps a list of floors plus one active floor, which may be null. setActive raises
 * EVT_ACTIVE_FLOOR_CHANGED on the old floor, the new floor and the manager itself. taskSetActive
 * routes that change through an undo session. The dependency hooks record the active floor as a
 * weak link and redirect it when that floor is replaced.
 */
package eltabex.domain;

import java.io.Serializable;
import java.util.Set;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.tasks.Tasks;
import eltabex.gui.actions.Undo;

import thunderheadeng.gui.framework.UndoFramework;

/**
 * Stores a list of the floors in a model, as well as the current
 * active floor (if any).
 */
public class FloorManager extends Composite<Floor> implements Serializable, IDirectDependent {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Event pushed to notify that the active floor has changed.
	 */
	public static final Object EVT_ACTIVE_FLOOR_CHANGED = new Object();
	
	/** The currently-active floor. */
	private Floor d_activeFloor;
	
	public FloorManager() {
		this(Intl.intl("Floors"));
	}
	
	public FloorManager(final String name) {
		super(name, Floor.class);
	}
	
	public void addDefaults() {
		addDefault(new Floor(Intl.intl("Default")));
	}
	
	/**
	 * Gets the currently-active floor.
	 */
	public Floor getActive() {
		return d_activeFloor;
	}
	
	/**
	 * Sets the currently-active floor.
	 */
	public void setActive(final Floor floor) {
		// Setting the floor that is already active returns here, so no events fire.
		if (floor == d_activeFloor) {
			return;
		}
		// The three change events are raised between pauseUpdates and resumeUpdates, so these
		// calls must stay paired.
		pauseUpdates();
		if (d_activeFloor != null) {
			d_activeFloor.changedEvt(EVT_ACTIVE_FLOOR_CHANGED);
		}
		d_activeFloor = floor;
		if (d_activeFloor != null) {
			d_activeFloor.changedEvt(EVT_ACTIVE_FLOOR_CHANGED);
		}
		changedEvt(EVT_ACTIVE_FLOOR_CHANGED);
		resumeUpdates();
	}
	
	public void taskSetActive(final UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo, final Floor floor) {
		final Floor oldFloor = getActive();
		final Floor newFloor = floor;
		Tasks.taskReplaceRef(undo, oldFloor, newFloor, this::setActive);
	}

	@Override
	public void takeDepSnapshot(final DepList deps) {
		deps.add(DLink.WEAK, d_activeFloor);
	}
	
	@Override
	public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs) {
		// no-op
	}
	
	@Override
	public void taskReplaceDep(UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo, IPyroObject old,
			IPyroObject replacement) {
		// Replacements of any other object are ignored, since the active floor is the only
		// dependency this manager holds.
		if (d_activeFloor == old) {
			taskSetActive(undo, (Floor)replacement);
		}
	}

}
