/*
 * Moves or copies a set of objects by a geometric transform inside an undo session. transform
 * builds an instance holding a copy of the objects and a function from step number to transform.
 * Zero copies moves the originals in place through a recorded run/undo pair. Otherwise copy k (1
 * to numCopies) is a clipboard-style copy transformed by step k and pasted beside its original,
 * after which the originals and all copies are selected. The rotate, mirror, translate and scale
 * factories build the step functions, so successive copies advance by multiples of one angle,
 * offset or factor.
 */
package eltabex.domain.tasks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.function.IntFunction;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;

import eltabex.PyroMod;
import eltabex.domain.Hierarchy;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.IPyroObject;
import eltabex.domain.reaction.Reaction;
import eltabex.geom.Geometry;
import eltabex.gui.actions.Actions;
import eltabex.gui.actions.IActionOp;
import eltabex.gui.actions.Undo;
import eltabex.io.PyroDataContainer;
import eltabex.treeview.TVEntryPoints;

import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.io.ObjectSelection;
import thunderheadeng.io.TeciLogging;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.theTimer;

public class TransformTask
	{
	private static final Logger LOGGER = Logger.getLogger(TransformTask.class.getSimpleName());
	
	private final PyroMod d_mediator;
	private final Collection<? extends IPyroObject> d_objs;

	/**
	 * Maps a 1-based step number to its transform: a move always uses step 1, and the copy made in
	 * loop pass i uses step i + 1.
	 */
	private final IntFunction<ITransform> getXFormForIteration;

	
	/////////////////////////////////////////////////////////////////////////////////////////////////
	
	
	private TransformTask(final PyroMod pyMod, final Collection<? extends IPyroObject> objs,
			final IntFunction<ITransform> getXFormForIteration)
		{
		d_mediator = pyMod;
		// Copied so the caller can change its collection afterwards without affecting which
		// objects are moved, copied or restored.
		d_objs = new ArrayList(objs);
		this.getXFormForIteration = getXFormForIteration;
		}
	

	public static void transform(final UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo,
			final PyroMod pyMod, 
			final Collection<? extends IPyroObject> objs,
			final int numCopies, 
			final IntFunction<ITransform> getXFormForIteration)
		{
		final TransformTask transformer = new TransformTask(pyMod, objs, getXFormForIteration);

		// Any non-zero count goes to taskCopy; a negative count runs no copy passes there and only
		// reselects the originals.
		if (numCopies == 0)
			transformer.taskMove(undo);
		else
			transformer.taskCopy(undo, numCopies);
		}
	
	
	/**
	 * Builds every copy and its paste task first, then runs all the paste tasks into the session
	 * in order, then sets the selection. A pass that throws is printed and left out, while the
	 * other passes still produce copies.
	 */
	private void taskCopy(final UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo,
			final int numCopies)
		{
		final theTimer timer = new theTimer();
		LOGGER.log(Level.INFO, "Transforming/Copying...");

		final List<IActionOp> copies = new ArrayList();
		// Starts with the originals so the final selection holds them together with every pasted
		// copy.
		final List selObjs = new ArrayList();
		selObjs.addAll(d_objs);
		
		// Paste copies with new transform
		for (int i = 0; i < numCopies; i++)
			{
			// Get transform for copy i
			final TransformInfo ti = getXFormForIteration.apply(i + 1).getInfo();
			try
				{
				// Copy all objects to transfer using flavor, apply transform, and construct task
				final ObjectSelection copy = Actions.copyObjects(d_mediator, d_objs, true, Actions.PYRO_DATA_FLAVOR);
				// The copy comes back as a transferable selection, and its data under the same
				// flavor is read back as the container of copied objects.
				final PyroDataContainer data = (PyroDataContainer) copy.getTransferData(Actions.PYRO_DATA_FLAVOR);

				// Build map of copies to originals so we can find the parents
				final Collection<? extends IPyroObject> copiedObjs = data.getObjects();
				// The first copied objects are paired with the originals by position, and
				// PasteCallback uses the pairs to place and name each copy.
				final Map<IPyroObject, IPyroObject> copyMap = getCopyMap(d_objs, copiedObjs);
				// Apply the transform
				for (final IPyroGeomSrc newObject : Hierarchy.flatten(copiedObjs, IPyroGeomSrc.class))
					{
					final IGeomNode node = newObject.getGeom();
					// Each copied geometry source is replaced by its transformed node, so the
					// originals' geometry stays untouched.
					newObject.setGeom(node.transform(ti));
					}
				// Construct the task
				final IActionOp task = Actions.preparePasteObjects(d_mediator, data.getObjects(), "", 0, 
						new PasteCallback(copyMap)).task();
				// Only the task is kept here; nothing enters the undo session until all passes
				// have finished.
				copies.add(task);
				
				selObjs.addAll(data.getObjects());
				}
			catch (final Throwable t)
				{ t.printStackTrace(); }
			}
		
		// The logged time covers building the copies, not running the paste tasks that follow.
		final double time = timer.curr();
		TeciLogging.log(LOGGER, Level.INFO, "done (%g s)", time);
		
		// Execute copy tasks
		copies.forEach(copy -> copy.accept(undo));
		
		SelectTask.select(undo, d_mediator, selObjs);
		}
	
	
	/**
	 * Builds a map of copies to originals.
	 */
	private static Map<IPyroObject, IPyroObject> getCopyMap(
			final Collection<? extends IPyroObject> originalObjs, 
			final Collection<? extends IPyroObject> copiedObjs)
		{
		// Iteration stops when the originals run out. For example, originals [A, B] and copies
		// [A', B', C'] give A'→A and B'→B, and C' stays unmapped. The identity map keys by
		// reference, so copies that compare equal cannot collide.
		assert copiedObjs.size() >= originalObjs.size();
		
		final Map<IPyroObject, IPyroObject> copyMap = new IdentityHashMap();
		// We assume in this identity map that the order is preserved in the copied collection
		final Iterator<? extends IPyroObject> copyit = copiedObjs.iterator();
		final Iterator<? extends IPyroObject> objit = originalObjs.iterator();
		while (objit.hasNext())
			copyMap.put(copyit.next(), objit.next());
		return copyMap;
		}
	
	
	
	/**
	 * To transform copies, we take advantage of the paste utilities.
	 * Paste has these methods controlled by the below paste callback.
	 */
	private static class PasteCallback extends Actions.APasteCallback
		{
		private final Map<IPyroObject, IPyroObject> d_copyMap;
		public PasteCallback(final Map<IPyroObject, IPyroObject> copyMap)
			{
			d_copyMap = copyMap;
			}
		
		@Override
		public Actions.PasteOverwrite getReplaceModelObject(final IPyroObject modelObj, final IPyroObject pasteObj)
				throws CancellationException
			{
			// A copy of a chosen object comes in beside its original under a new name; any other
			// clash keeps the existing model object
			return d_copyMap.get(pasteObj) == modelObj ? Actions.PasteOverwrite.RENAME_NEW
					: Actions.PasteOverwrite.KEEP_EXISTING;
			}
		
		@Override
		public Object getPasteLocation(final PyroMod pasteMod, final Object pasteObj)
			{
			// A copy goes under its original's parent when that parent's entry point accepts it.
			// Unmapped objects, or parents that refuse the paste, fall back to the default paste
			// location.
			final IPyroObject original = d_copyMap.get(pasteObj);
			if (original != null)
				{
				final IPyroObject parent = original.getParent();
				if (TVEntryPoints.ep(parent).canPaste(pasteMod, parent, pasteObj))
					return parent;
				}
			return super.getPasteLocation(pasteMod, pasteObj);
			}
		
		@Override
		public List<Reaction> getActiveReactions(final Collection<Reaction> oldReactions,
				final Map<Reaction, Actions.PasteCommand> newReactions, final List<Reaction> oldActives)
			throws CancellationException
			{
			// Active reactions are what they already are
			return oldActives;
			}
		}
	
	
	/////////////////////////////////////////////////////////////////////////////////////////////////
	
	
	private void taskMove(final UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo)
		{
		// A fresh Move per call, so its captured geometry belongs to this one session entry.
		final Move move = new Move();
		Tasks.taskConvertToUndoOpAndPerform(undo, move::run, move::undo);
		}
	
	
	private class Move
		{
		/**
		 * Stays null until the first run, then holds the pre-move geometry in the order
		 * Hierarchy.flatten yields the sources.
		 */
		private List<IGeomNode> d_oldGeom = null;
		
		private void run() 
			{
			final Collection<IPyroGeomSrc> geoms = Hierarchy.flatten(d_objs, IPyroGeomSrc.class);

			// The old geometry is captured only on the first run; a redo after undo reuses the
			// same list.
			if (d_oldGeom == null)
				{
				d_oldGeom = new ArrayList(geoms.size()); // capture old
				for (final IPyroGeomSrc obj : geoms)
					d_oldGeom.add(obj.getGeom());
				}
			
			// A move always applies step 1, so a rotate move turns by exactly one angle.
			final TransformInfo xform = getXFormForIteration.apply(1).getInfo();
			for (final IPyroGeomSrc o : geoms)
				{
				final IGeomNode newGeom = o.getGeom().transform(xform);
				o.setGeom(newGeom);
				}
			}
		
		private void undo() 
			{
			// Undo is valid only after run. Restoring is positional, so flatten must yield the
			// same sources in the same order as it did when run captured them.
			assert d_oldGeom != null;
			int ix = 0;

			final Collection<IPyroGeomSrc> geoms = Hierarchy.flatten(d_objs, IPyroGeomSrc.class);
			for (final IPyroGeomSrc o : geoms)
				o.setGeom(d_oldGeom.get(ix++)); // Restore old
			}
		}

	
	/////////////////////////////////////////////////////////////////////////////////////////////////
	
	
	public static IntFunction<ITransform> rotate(final UnitPoint3D base, 
			final Vector3d rotateAxis, final UnitDouble angle)
		{
		// Units are converted once, outside the lambda. Step i rotates by angle times i, so 30° at
		// step 3 gives 90°. The rotation sits between a translation to base and one back, so base
		// is the pivot rather than the origin.
		final double d_angle = angle.getValue(SI.RADIAN);
		final Point3d d_base = base.getPoint3dValue(Geometry.LU);
		final Vector3d d_rotateAxis = rotateAxis;
		return i -> 
			{
			final double itAngle = d_angle * i;
			ITransform xform = TransformUtil.translate(d_base.x, d_base.y, d_base.z);
			xform = xform.concatenate(TransformUtil.rotate(d_rotateAxis.x, d_rotateAxis.y,
					d_rotateAxis.z, itAngle));
			xform = xform.concatenate(TransformUtil.translate(-d_base.x, -d_base.y, -d_base.z));
			return xform;
			};
		}
	
	
	public static IntFunction<ITransform> mirror(final UnitDouble xPlane,
			final UnitDouble yPlane, final UnitDouble zPlane)
		{
		// Each non-null coordinate adds a reflection in the axis-aligned plane at that value; for
		// example, a zPlane of 2 gives Plane3d(0, 0, 1, -2). A null coordinate adds nothing, and
		// all three null leaves the identity.
		ITransform xform = TransformUtil.IDENTITY;
		if (zPlane != null)
			xform = xform.concatenate(TransformUtil.mirror(
					new Plane3d(0, 0, 1, -zPlane.getValue(Geometry.LU))));
		if (yPlane != null)
			xform = xform.concatenate(TransformUtil.mirror(
					new Plane3d(0, 1, 0, -yPlane.getValue(Geometry.LU))));
		if (xPlane != null)
			xform = xform.concatenate(TransformUtil.mirror(
					new Plane3d(1, 0, 0, -xPlane.getValue(Geometry.LU))));
		final ITransform finalXform = xform;
		// The step number is ignored, so every copy gets the same mirror image.
		return i -> finalXform;
		}
	
	
	public static IntFunction<ITransform> translate(final UnitPoint3D offset)
		{
		final Point3d d_offset = offset.getPoint3dValue(Geometry.LU);
		return i -> 
			{
			// Scaling a fresh point keeps the shared d_offset unchanged between calls. An offset
			// of (1, 0, 0) at step 3 gives (3, 0, 0).
			final Point3d itOffset = new Point3d(d_offset);
			itOffset.scale(i);
			return TransformUtil.translate(itOffset.x, itOffset.y, itOffset.z);
			};
		}
	
	
	public static IntFunction<ITransform> scale(final UnitPoint3D base,
			final Tuple3d scale)
		{
		final Point3d d_base = base.getPoint3dValue(Geometry.LU);
		// Copied so a later change to the caller's tuple cannot alter the transforms.
		final Vector3d d_scale = new Vector3d(scale);
		return i -> 
			{
			// Factors compound with the step: a factor of 2 at step 3 gives 8, so each copy is
			// scaled once more than the previous one, about base.
			final double scalex = Math.pow(d_scale.x, i);
			final double scaley = Math.pow(d_scale.y, i);
			final double scalez = Math.pow(d_scale.z, i);
			ITransform xform = TransformUtil.translate(d_base.x, d_base.y, d_base.z);
			xform = xform.concatenate(TransformUtil.scale(scalex, scaley, scalez));
			xform = xform.concatenate(TransformUtil.translate(-d_base.x, -d_base.y, -d_base.z));
			return xform;
			};
		}
	}
