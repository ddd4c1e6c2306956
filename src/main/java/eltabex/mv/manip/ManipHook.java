/*
 * Connects the domain to a HandleMgr that edits selected geometry through on-screen handles. The
 * constructor builds the handle display manager and an IAppHook through which the handle manager
 * adds and removes geometry from the domain's geometry locator, recognises selection and
 * model-reset events and reads the current selection. The hook registers itself as a listener.
 * When a committed modification ends, it finalizes the edited node and queues an undoable task
 * that swaps it into the source object.
 */
package eltabex.mv.manip;

import java.util.Set;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.IPyroObject;
import eltabex.domain.tasks.Tasks;
import eltabex.geom.Geometry;
import eltabex.gui.actions.Undo;
import eltabex.mv.ModelView;
import eltabex.mv.displays.DisplayFilter;
import eltabex.mv.displays.DisplayManager;
import eltabex.mv.displays.HandleDispMgr;

import thunderheadeng.geometry.IMutableGeomSrc;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.gui.framework.task.Task;
import thunderheadeng.scene3d.IDisplayMgr;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.scene3d.manip.HandleEvent;
import thunderheadeng.scene3d.manip.HandleGroup;
import thunderheadeng.scene3d.manip.HandleMgr;
import thunderheadeng.scene3d.manip.IHandleListener;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventRecord;

public class ManipHook implements IHandleListener {

	private final PyroMod d_domain;

	private final HandleMgr d_handleMgr;

	public ManipHook(PyroMod domain,
		ModelView mv,
		DisplayManager dispMgr,
		ModelScene handleScene,
		DisplayFilter displayFilter)
	{
		// initialize
		d_domain = domain;
		// Handles are drawn into the separate handle scene, subject to the supplied display
		// filter.
		final HandleDispMgr handleDispMgr =
			new HandleDispMgr(domain, handleScene, displayFilter);

		// create the manager
		d_handleMgr =
			new HandleMgr(domain.getEvents(), EltaBex.getApp().getPrefs(), dispMgr,
				handleDispMgr, new HandleMgr.IAppHook() {

					// Left empty, so the handle manager gets no visibility update through this
					// hook.
					@Override
					public void updateVisibilityIfNeeded(Events events,
						IDisplayMgr<HandleGroup> handleDispMgr)
					{
					}

					@Override
					public void addSearch(IDisplayableGeomSrc val) {
						d_domain.getGeomLocator().add(val);
					}

					@Override
					public void removeSearch(IDisplayableGeomSrc val) {
						d_domain.getGeomLocator().remove(val);
					}

					@Override
					public <T> boolean isSelectionEvent(IEventRecord<T> pevts) {
						// Any change on the PyroMod selection channel counts as a selection event.
						return pevts.containsChange(PyroMod.EVT_SEL);
					}

					@Override
					public boolean isResetEvent(Events events) {
						final IEventRecord<PyroMod> pyroEvts =
							events.getEvents(PyroMod.class);
						// A model-changed event is reported as a reset for the handle manager.
						return pyroEvts.containsChange(PyroMod.EVT_MODEL_CHANGED);
					}

					@Override
					public <T> Set<T> getSelected(Class<T> type) {
						return d_domain.getSelectionModel().<T>getSelected(type);
					}
				});
		// Without this registration handleChanged never runs, and handle edits would never be
		// committed.
		d_handleMgr.addListener(this);
	}

	public HandleMgr getManager() {
		return d_handleMgr;
	}

	protected void begin() {
		// empty
	}

	protected void end() {
		// empty
	}

	protected void commit(IMutableGeomSrc src, IGeomNode newGeom) {
		// finalize the edited geometry before storing it
		final IGeomNode finalGeom = Geometry.finalize(newGeom, true);
		// src.getGeom() sits inside the lambda, so the geometry being replaced is read when the
		// task runs, not when commit is called.
		final Task t = () -> {
			try(UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo =
				d_domain.undoStack().begin(Intl.intl("Edit Object"))) {
				Tasks.taskReplaceRef(undo, src.getGeom(), finalGeom, src::setGeom);
			}
		};
		d_domain.getTaskManager().exec(t, 1);
	}

	@Override
	public void handleChanged(HandleEvent evt) {
		switch(evt.getType()) {
		case MOD_STARTED:
			begin();
			break;
		case MOD_ENDED:
			end();
			// Only committed endings are stored. The target is the handle manager's current source
			// object at the moment the modification ends.
			if(evt.isCommitted())
				commit(d_handleMgr.getCurrentSourceObj(), evt.getNewNode());
			break;
		}
	}

}
