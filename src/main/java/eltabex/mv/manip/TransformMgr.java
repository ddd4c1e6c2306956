/*
 * Drives an interactive transform (move or copy) of the selected objects. begin collects the
 * objects to transform from the selection, hides all handles, and opens a transform preview.
 * modify stores each new transform and pushes its matrix to the preview and to every transform
 * scene. commit queues an undoable task built from the captured state and then resets. cancel only
 * resets. A non-empty d_xformObjs is what marks a transform as in progress.
 */
package eltabex.mv.manip;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.IntFunction;

import javax.vecmath.Matrix4d;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.Hierarchy;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.IPyroObject;
import eltabex.domain.tasks.TransformTask;
import eltabex.gui.actions.Actions;
import eltabex.gui.actions.Undo;
import eltabex.mv.ModelView;
import eltabex.mv.displays.DisplayManager;
import eltabex.mv.displays.IPyroDisplayMgr;
import eltabex.mv.displays.RenderTarget;
import eltabex.mv.snappers.ModelGridSnapper;
import eltabex.util.GeomUtil;

import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.objs.IDOF;
import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.gui.framework.task.Task;
import thunderheadeng.scene3d.manip.HandleMgr;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.scene3d.tools.transform.ITransformMgr;
import thunderheadeng.scene3d.transformpreview.ITransformPreview;
import thunderheadeng.util.LinkedIdentityHashSet;

public class TransformMgr implements ITransformMgr {

	private final PyroMod d_domain;

	private final DisplayManager d_dispMgr;

	private final DisplayManager d_xformDispMgr;

	private final ModelView d_mv;

	/**
	 * An empty collection means no transform is running, because isTransforming tests only this.
	 */
	private Collection<IPyroObject> d_xformObjs;

	/**
	 * Flattened geometry sources held in an identity set, so isTransforming(Object) matches by
	 * reference.
	 */
	private Set<IPyroGeomSrc> d_objSet;

	private ITransform d_xform;

	private boolean d_copyMode;

	private ITransformPreview d_xformer;

	/**
	 * Computed lazily by getDOF and cleared by reset.
	 */
	private IDOF d_dof;

	public TransformMgr(PyroMod domain,
		ModelView mv,
		DisplayManager dispMgr,
		DisplayManager xformDispMgr)
	{
		d_domain = domain;
		d_dispMgr = dispMgr;
		d_mv = mv;
		d_xformDispMgr = xformDispMgr;
		d_xformObjs = Collections.EMPTY_LIST;
		d_objSet = Collections.EMPTY_SET;
		d_xform = null;
		d_copyMode = false;
	}

	public PyroMod getDomain() {
		return d_domain;
	}

	public Collection<IPyroObject> getXformObjects() {
		return d_xformObjs;
	}

	public boolean canTransform() {
		return !d_domain.getSelectionModel().flattenSel(IPyroGeomSrc.class).isEmpty();
	}

	@Override
	public boolean isTransforming() {
		return !d_xformObjs.isEmpty();
	}

	@Override
	public boolean isTransforming(Object obj) {
		// In copy mode the originals stay in place, so no object counts as being transformed.
		return isTransforming() && !getCopyMode() && d_objSet.contains(obj);
	}

	@Override
	public Object getProxySource(Object obj) {
		// A grid snapper stands in for its grid. A handle from the current handle set stands in
		// for the object that owns those handles.
		if(obj instanceof ModelGridSnapper) {
			final ModelGridSnapper snapper = (ModelGridSnapper)obj;
			return snapper.getGrid();
		}

		if(obj instanceof IHandle) {
			final HandleMgr handleMgr = d_mv.getHandleMgr();
			if(handleMgr.getCurrentHandles().contains(obj))
				return handleMgr.getCurrentSourceObj();
		}

		return obj;
	}

	@Override
	public boolean isTransformValid() {
		return isTransforming() && d_xform != null && !d_xform.isIdentity();
	}

	@Override
	public IDOF getDOF() {
		// Calling getDOF starts a transform as a side effect if none is running.
		if(d_dof == null) {
			begin();
			d_dof =
				GeomUtil.getDOF(Hierarchy.flatten(getXformObjects(), IPyroGeomSrc.class));
		}
		return d_dof;
	}

	@Override
	public void setCopyMode(boolean copyMode) {
		if(d_copyMode == copyMode)
			return;

		// flip the copy flag on the current preview
		d_copyMode = copyMode;
		// When no transform is running, the flag is only stored and is handed to the preview in
		// begin.
		if(isTransforming())
			d_xformer.setCopyMode(copyMode);
	}

	@Override
	public boolean getCopyMode() {
		return d_copyMode;
	}

	public void begin() {
		// Repeated calls do nothing while objects are being transformed.
		if(isTransforming())
			return;

		final EltaBex app = EltaBex.getApp();
		final Collection<IPyroObject> objs = Actions.getTransformObjs(app,
			app.getMediator(),
			new ArrayList<IPyroObject>(d_domain.getSelectionModel()
				.getSelected(IPyroObject.class)));

		// filter out all handles while transforming
		d_dispMgr.d_dispFilter.filterAllOfType(HandleMgr.FILTER_TYPE);

		d_xformObjs = objs;

		final Collection<IPyroGeomSrc> flattened =
			Hierarchy.flatten(d_xformObjs, IPyroGeomSrc.class);
		d_objSet = new LinkedIdentityHashSet<>(flattened);
		d_xformer =
			d_dispMgr.getTransformPreview(d_xformDispMgr, d_objSet, d_copyMode);
	}

	@Override
	public void modify(IntFunction<ITransform> gen) {
		// Only index 0 is requested. commit reuses this single transform for every copy.
		final ITransform xform = gen.apply(0);

		try {
			// A transform whose invert call throws is rejected: the method prints a message and
			// returns before d_xform is changed.
			xform.invert();
		}
		catch(Throwable e) {
			System.err.println("Cannot invert matrix.  Skipping transform.");
			return;
		}

		d_xform = xform;

		// An identity transform does not start a transform. The first non-identity one does.
		if(!d_xform.isIdentity() && !isTransforming())
			begin();

		// With no preview yet, for example after identity transforms only, the transform is stored
		// but nothing is displayed.
		if(d_xformer != null) {
			final Matrix4d mat = d_xform.toMatrix(false);
			d_xformer.setTransform(mat);
			applyToScenes(scene -> scene.setTransform(mat));
		}
	}

	private void reset() {
		for(final IPyroDisplayMgr dm : d_xformDispMgr.getDispManagers())
			dm.removeAll();
		applyToScenes(scene -> scene.setTransform(null));
		if(d_xformer != null) {
			d_xformer.end();
			d_xformer = null;
		}
		d_xform = null;
		d_xformObjs = Collections.EMPTY_LIST;
		d_objSet = Collections.EMPTY_SET;
		d_copyMode = false;
		d_dof = null;

		d_dispMgr.d_dispFilter.removeFilter(HandleMgr.FILTER_TYPE);
	}

	@Override
	public void cancel() {
		reset();
	}

	@Override
	public void inputChanged() {
		// empty
	}

	@Override
	public void commit(Runnable postOp) {
		// The task is built before reset, because reset clears d_xform, d_xformObjs and
		// d_copyMode. The values are captured into locals, and the objects are copied into a new
		// list.
		Task task = null;
		if(d_xform != null && !d_xform.isIdentity()) {
			final ITransform xform = d_xform;
			// Copy mode asks TransformTask for one copy. Otherwise 0 copies, which moves the
			// originals.
			final int numCopies = d_copyMode ? 1 : 0;
			final ArrayList<IPyroObject> xformObjs =
				new ArrayList<IPyroObject>(d_xformObjs);
			task = () -> {
				try(UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo =
					d_domain.undoStack().begin(Intl.intl("Transform Objects"))) {
					IntFunction<ITransform> xformer = i -> xform;
					TransformTask.transform(undo, d_domain, xformObjs, numCopies, xformer);
				}
			};
		}

		reset();

		// With no transform or an identity transform, commit only resets and runs postOp.
		if(task != null)
			d_domain.getTaskManager().exec(task, 1);

		postOp.run();
	}

	private void applyToScenes(Consumer<ModelScene> f) {
		for(IPyroDisplayMgr<?> dm : d_xformDispMgr.getDispManagers()) {
			// Each render target may or may not have a scene. Only scenes that are present receive
			// f.
			for(RenderTarget t : RenderTarget.values())
				dm.getScenes().apply(t).ifPresent(f);
		}
	}

}
