/*
 * Combines one ModelGridSnapper per model grid into a single snapper the geometry locator can
 * search. Queries for bounds, visibility and picking are forwarded to each child. The active floor
 * is pushed to every child and remembered for snappers created later. addAll, removeAll and
 * processEvents keep the grid-to-snapper map in step with the model, then ask the mediator's
 * geometry locator to update this object.
 */
package eltabex.mv.snappers;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.Consumer;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.PyroMod;
import eltabex.domain.Floor;
import eltabex.domain.Grid;
import eltabex.mv.displays.GridDisplayManager;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.picking.IBoxCollector;
import thunderheadeng.scene3d.picking.IIsectCollector;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventRecord;

public class CompositeModelGridSnapper implements IGridSnapper {

	private final GridDisplayManager d_dispMgr;

	/**
	 * Keyed by grid identity, so two equal but distinct grids each get their own snapper.
	 */
	private final Map<Grid, ModelGridSnapper> d_snappers;

	/**
	 * Master switch: isVisible also needs at least one visible child.
	 */
	private boolean d_visible;

	private Floor d_activeFloor;

	public CompositeModelGridSnapper(GridDisplayManager dispMgr) {
		d_dispMgr = dispMgr;
		d_snappers = new IdentityHashMap<>();
		d_visible = true;
		d_activeFloor = null;
	}

	@Override
	public void setVisible(boolean visible) {
		d_visible = visible;
	}

	@Override
	public boolean isVisible() {
		// With d_visible true but no snappers, the loop finds nothing and the result is false.
		if(!d_visible)
			return false;

		for(ModelGridSnapper snapper : d_snappers.values()) {
			if(snapper.isVisible())
				return true;
		}
		return false;
	}

	public void setActiveFloor(Floor activeFloor) {
		d_activeFloor = activeFloor;
		// Stored in d_activeFloor too, so create can apply it to snappers added later.
		for(ModelGridSnapper snapper : d_snappers.values())
			snapper.setActiveFloor(activeFloor);
	}

	@Override
	public AABox getBounds() {
		// Starts from an empty box and grows it by each child's bounds. With no snappers the fresh
		// box is returned as is.
		final AABox bounds = new AABox();
		for(ModelGridSnapper snapper : d_snappers.values())
			bounds.add(snapper.getBounds());
		return bounds;
	}

	public void removeAll() {
		d_snappers.clear();

		// The locator is told after every change to the set of snappers.
		update();
	}

	public void addAll(PyroMod mod) {
		// A grid already in the map gets a fresh snapper that replaces the old one.
		for(Grid grid : mod.getGridManager().flatten(Grid.class))
			d_snappers.put(grid, create(grid));

		update();
	}

	private ModelGridSnapper create(Grid grid) {
		final ModelGridSnapper snapper = new ModelGridSnapper(d_dispMgr, grid);
		snapper.setActiveFloor(d_activeFloor);
		return snapper;
	}

	protected void update() {
		d_dispMgr.getMediator().getGeomLocator().update(this);
	}

	public void processEvents(Events events) {
		boolean modified = false;

		final IEventRecord<Grid> gevts = events.getEvents(Grid.class);
		// Changed grids keep their snapper and only reset its data. Additions and removals come
		// after, so a grid that is both added and removed in one record ends up removed.
		for(Grid grid : gevts.getChangedObjs(EventChannel.EVT_GENERAL)) {
			d_snappers.get(grid).resetData();
			modified = true;
		}

		for(Grid grid : gevts.getAddedObjs()) {
			d_snappers.put(grid, create(grid));
			modified = true;
		}

		for(Grid grid : gevts.getRemovedObjs()) {
			d_snappers.remove(grid);
			modified = true;
		}

		// The locator is updated at most once per batch of events.
		if(modified)
			update();
	}

	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props) {
		// Draws nothing itself. The children's geometry is not returned here.
		return DisplayGeom.EMPTY;
	}

	@Override
	public void pickBox(IBoxCollector result, IIsectFilter filter, ConvexHull box) {
		// If the filter rejects snapper objects, all children are skipped at once.
		if(!filter.acceptPickObjType(ModelGridSnapper.class))
			return;

		for(ModelGridSnapper snapper : d_snappers.values())
			snapper.pickBox(result, filter, box);
	}

	@Override
	public void getAll(Consumer<Object> result, IIsectFilter filter) {
		if(!filter.acceptPickObjType(ModelGridSnapper.class))
			return;

		for(ModelGridSnapper snapper : d_snappers.values())
			snapper.getAll(result, filter);
	}

	@Override
	public void pickPoints(IIsectCollector isects,
		IIsectFilter filter,
		Point3d rayBegin,
		Vector3d rayDirN,
		double maxDist,
		ITest<AABox> tester)
	{
		if(!filter.acceptPickObjType(ModelGridSnapper.class))
			return;

		for(ModelGridSnapper snapper : d_snappers.values()) {
			// Unlike pickBox and getAll, point picking skips hidden snappers and those whose
			// bounds fail the tester.
			if(!snapper.isVisible())
				continue;
			final AABox bounds = snapper.getBounds();
			if(tester.test(bounds).positive)
				snapper.pickPoints(isects, filter, rayBegin, rayDirN, maxDist, tester);
		}
	}

	@Override
	public void
		pickCells(IIsectCollector isects, Point3d rayBegin, Vector3d rayDir, ITest<AABox> tester)
	{
		// Unlike the other pick methods, pickCells has no filter check. It only applies the
		// visibility and bounds tests.
		for(ModelGridSnapper snapper : d_snappers.values()) {
			if(!snapper.isVisible())
				continue;
			final AABox bounds = snapper.getBounds();
			if(tester.test(bounds).positive)
				snapper.pickCells(isects, rayBegin, rayDir, tester);
		}
	}

}
