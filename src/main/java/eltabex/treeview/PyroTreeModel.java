/*
 * Adapts the PyroMod object graph to a Swing tree model with drag and drop, with the mediator
 * itself as the root. Each object's children, parent, leaf state, renaming and drop rules come
 * from the entry point that ep returns for it. Child lists are fetched once per parent and kept in
 * d_caches until update sees a matching event. update turns a batch of model events into insert,
 * structure and node-change notifications, dropping stale caches first so that the reported
 * indexes match the new children. Drops and renames go back to the entry points, with drops run
 * inside an undoable task.
 */
package eltabex.treeview;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreePath;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.Hierarchy;
import eltabex.domain.IPyroObject;
import eltabex.domain.SimParams;
import eltabex.gui.actions.Undo;

import thunderheadeng.gui.IDnDTreeModel;
import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.gui.framework.task.Task;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.SortCache;
import thunderheadeng.util.theUtil;

public class PyroTreeModel implements IDnDTreeModel
{
	private final PyroMod d_mediator;
	private final List<TreeModelListener> d_listeners;
	private boolean d_dragging;

	/**
	 * Identity-keyed child lists per parent. An entry lives until invalidateCaches or
	 * invalidateChildCaches removes that parent, so getChild, getChildCount and getIndexOfChild
	 * all read the same snapshot.
	 */
	private Map<Object, SortCache> d_caches;

	public PyroTreeModel(PyroMod pMod)
	{
		d_mediator = pMod;
		d_listeners = new ArrayList<TreeModelListener>();
		d_dragging = false;
		d_caches = new IdentityHashMap<Object, SortCache>();
	}

	@Override
	public void addTreeModelListener(TreeModelListener tml)
	{
		d_listeners.add(tml);
	}

	@Override
	public void removeTreeModelListener(TreeModelListener tml)
	{
		d_listeners.remove(tml);
	}

	@SuppressWarnings("unchecked")
	public <T> TVEntryPoint<T> ep(T obj)
	{
		return TVEntryPoints.ep(obj);
	}

	@Override
	public Object getRoot()
	{
		return d_mediator;
	}

	private void invalidateCaches()
	{
		d_caches.clear();
	}

	/**
	 * Removes only the listed parents' entries; objects that are not cached are ignored, and their
	 * lists are rebuilt on the next access.
	 */
	private void invalidateChildCaches(Collection<?> parents)
	{
		d_caches.keySet().removeAll(parents);
	}

	@SuppressWarnings("unchecked")
	private SortCache getSortCache(Object mgr)
	{
		SortCache<?> cache = d_caches.get(mgr);

		if (cache == null) {
			TVEntryPoint ep = ep(mgr);

			if (ep != null) {
				cache = new SortCache(ep.getTreeviewChildren(d_mediator, mgr));
				d_caches.put(mgr, cache);
			}
		}

		return cache;
	}

	@Override
	public boolean isLeaf(Object obj)
	{
		TVEntryPoint ep = ep(obj);

		if (ep == null) {
			return true;
		}

		return ep.isLeaf(d_mediator, obj);
	}

	@Override
	public int getChildCount(Object parent)
	{
		SortCache ixCache = getSortCache(parent);

		if (ixCache == null) {
			return 0;
		}

		return ixCache.size();
	}

	@Override
	public Object getChild(Object parent, int index)
	{
		// Relies on the parent having an entry point; with assertions off, a missing cache throws
		// NullPointerException on the next line.
		SortCache ixCache = getSortCache(parent);
		assert ixCache != null;
		return ixCache.get(index);
	}

	@Override
	public int getIndexOfChild(Object parent, Object child)
	{
		SortCache ixCache = getSortCache(parent);
		assert ixCache != null;
		return ixCache.indexOf(child);
	}

	@Override
	public void valueForPathChanged(TreePath path, Object newVal)
	{
		Object obj = path.getLastPathComponent();
		// The editor value is taken as a String. Surrounding whitespace is dropped, and a blank
		// name leaves the object unchanged.
		String newName = ((String) newVal).trim();

		if (newName.isEmpty()) {
			return;
		}

		TVEntryPoint ep = ep(obj);

		// The rename happens only when the entry point allows it; otherwise the edit is silently
		// discarded.
		if (ep != null && ep.canRename(d_mediator, obj)) {
			ep.doSetName(d_mediator, obj, newName);
		}
	}

	protected void fireTreeStructureChanged(TreeModelEvent evt)
	{
		for (TreeModelListener listener : d_listeners)
		{
			listener.treeStructureChanged(evt);
		}
	}

	protected void fireTreeNodesChanged(TreeModelEvent evt)
	{
		for (TreeModelListener listener : d_listeners)
		{
			listener.treeNodesChanged(evt);
		}
	}

	protected void fireTreeNodesInserted(TreeModelEvent evt)
	{
		for (TreeModelListener listener : d_listeners)
		{
			listener.treeNodesInserted(evt);
		}
	}

	protected void fireTreeNodesRemoved(TreeModelEvent evt)
	{
		for (TreeModelListener listener : d_listeners)
		{
			listener.treeNodesRemoved(evt);
		}
	}

	/**
	 * Builds the root-to-object path by following parentForObject upward. It returns null for null
	 * input, for objects their entry point hides, and for chains that end anywhere but the root.
	 * Example: C, whose parent is B, whose parent is the root R, gives revPath [C, B, R], which is
	 * reversed into [R, B, C].
	 */
	public TreePath pathForObject(Object obj)
	{
		if (obj == null) {
			return null;
		}

		if (obj == getRoot()) {
			return new TreePath(obj);
		}

		TVEntryPoint ep = TVEntryPoints.ep(obj);

		if (!ep.showInTree(d_mediator, obj))
		{
			return null;
		}

		ArrayList<Object> revPath = new ArrayList<Object>();
		Object pathObj = obj;
		while (pathObj != null)
		{
			revPath.add(pathObj);
			pathObj = parentForObject(pathObj);
		}

		// A chain that stops before reaching the mediator means the object is not attached under
		// the root.
		if (revPath.isEmpty() || revPath.get(revPath.size() - 1) != getRoot())
		{
			System.err.println("returning null tree path for: " + obj.getClass().getName());
			return null;
		}

		Object[] path = new Object[revPath.size()];
		for (int i = revPath.size() - 1; i >= 0; i--)
		{
			// i counts down from the last index, so entry size-1, the root, lands in slot 0.
			path[revPath.size() - i - 1] = revPath.get(i);
		}

		return new TreePath(path);
	}

	public Object parentForObject(Object obj)
	{
		TVEntryPoint ep = ep(obj);
		return ep.getTreeviewParent(d_mediator, obj);
	}

	public void update(Events events)
	{
		// invalidate treeview caches
		if (events.getEvents(PyroMod.class).containsChange(PyroMod.EVT_MODEL_CHANGED)) {
			// A whole-model change can replace any object, so every cached child list is dropped.
			invalidateCaches();
		} else {
			// Otherwise only parents that report child additions, removals or changes are rebuilt.
			invalidateChildCaches(events.getEvents(IPyroObject.class).getChangedObjs(
					PyroMod.EVT_CHILDREN_ADDED, PyroMod.EVT_CHILDREN_REMOVED,
					PyroMod.EVT_CHILDREN_CHANGED));
		}


		// These identity sets keep insertion order, so notifications go out in the order the
		// events listed the objects, and objects that are equal but distinct are not merged.
		Set<Object> structuresChanged = new LinkedIdentityHashSet<Object>();
		Set<Object> nodesChanged = new LinkedIdentityHashSet<Object>();
		Set<Object> addedObjs = new LinkedIdentityHashSet<Object>();

		boolean surfDefChanged = false;

		IEventRecord<IPyroObject> pyroEvts = events.getEvents(IPyroObject.class);

		structuresChanged.addAll(pyroEvts.getChangedObjs(PyroMod.EVT_CHILDREN_CHANGED,
				PyroMod.EVT_CHILDREN_REMOVED));

		addedObjs.addAll(pyroEvts.getAddedObjs());
		// Objects moved to a new parent are announced as insertions under that parent.
		addedObjs.addAll(pyroEvts.getChangedObjs(PyroMod.EVT_PARENT_CHANGED));

		// Every other change except selection and reparenting is reported as a node change.
		nodesChanged.addAll(pyroEvts.getChangedNotOfType(PyroMod.EVT_SEL,
				PyroMod.EVT_PARENT_CHANGED));

		surfDefChanged |= !events.getAffectedChannels(SimParams.Misc.class).isEmpty();

		// An inserted subtree is announced once, at its top; listeners read the descendants from
		// the model.
		addedObjs = pruneToHighestParents(addedObjs);

		// Each insertion event lists its children sorted by ascending index.
		for (TreeModelEvent evt : toEvents(addedObjs, SortMethod.ASCENDING))
		{
			fireTreeNodesInserted(evt);
		}

		structuresChanged = pruneToHighestParents(structuresChanged);

		// Objects without a visible path are skipped.
		for (Object obj : structuresChanged)
		{
			TreePath path = pathForObject(obj);

			if (path != null)
			{
				fireTreeStructureChanged(new TreeModelEvent(this, path));
			}
		}

		List<TreeModelEvent> changeEvents = toEvents(nodesChanged, SortMethod.NONE);

		for (TreeModelEvent changeEvent : changeEvents)
		{
			fireTreeNodesChanged(changeEvent);
		}

		// Any change on the SimParams.Misc channel refreshes the surface manager node.
		if (surfDefChanged) {
			fireTreeNodesChanged(new TreeModelEvent(this, pathForObject(d_mediator.getSurfaceMgr())));
		}
	}

	/**
	 * Keeps only the objects with no ancestor in the same set. Example: for {A, B, C}, where B is
	 * A's child and C is unrelated, the result is {A, C}.
	 */
	private Set<Object> pruneToHighestParents(Set<?> objs)
	{
		Set<Object> result = new LinkedIdentityHashSet<Object>(objs.size());

		for (Object obj : objs)
		{
			if (containsParent(objs, obj))
			{
				continue;
			}

			result.add(obj);
		}

		return result;
	}

	private boolean containsParent(Set<?> objs, Object obj)
	{
		// Walks every ancestor in turn, so a grandparent in the set also counts. The walk stops at
		// the root or at an object without an entry point.
		for (; obj != null; obj = parentForObject(obj))
		{
			TVEntryPoint ep = ep(obj);

			if (ep == null) {
				break;
			}

			Object parent = ep.getTreeviewParent(d_mediator, obj);

			if (parent != null && objs.contains(parent)) {
				return true;
			}
		}

		return false;
	}

	private static enum SortMethod
	{
		NONE, ASCENDING, DESCENDING;
	}

	/**
	 * Groups objects by parent and builds one event per visible parent, holding the visible
	 * children and their current indexes from the cache. With ASCENDING, children at indexes 5 and
	 * 2 are reordered to 2 then 5; NONE keeps the input order.
	 */
	private <E> List<TreeModelEvent> toEvents(Collection<E> objs, final SortMethod sorting)
	{
		Predicate<Object> showInTreeFilter = new Predicate<Object>()
		{
			@Override
			public boolean test(Object o)
			{
				return (TVEntryPoints.ep(o)).showInTree(d_mediator, o);
			}
		};

		// organize changed objs by parent
		Map<Object, List<E>> parentChildMap = getParentChildMap(objs);

		// build events: create events and sort if required
		List<TreeModelEvent> events = new ArrayList<TreeModelEvent>(parentChildMap.size());

		for (Map.Entry<?, List<E>> entry : parentChildMap.entrySet())
		{
			Object parent = entry.getKey();
			List<E> childSet = entry.getValue();

			TreePath parentPath = pathForObject(parent);

			if (parentPath == null) {
				continue;
			}

			// keep only children shown in the tree
			final Object[] children = theUtil.filter(childSet, showInTreeFilter).toArray();

			if (sorting != SortMethod.NONE) {
				// compare by order in master collection
				Comparator<Object> childIxComp = new Comparator<Object>()
				{
					@Override
					public int compare(Object o1, Object o2)
					{
						return sorting == SortMethod.ASCENDING ?
								getIndexOfChild(parent, o1) - getIndexOfChild(parent, o2)
								: getIndexOfChild(parent, o2) - getIndexOfChild(parent, o1);
					}
				};

				Arrays.sort(children, childIxComp);
			}

			int[] childIxes = new int[children.length];

			for (int i = 0; i < children.length; i++)
			{
				childIxes[i] = getIndexOfChild(parent, children[i]);
			}

			events.add(new TreeModelEvent(this, parentPath, childIxes, children));
		}

		return events;
	}

	/**
	 * Objects whose parent is null, such as the root, are left out. Each parent's list keeps the
	 * input order.
	 */
	private <E> Map<Object, List<E>> getParentChildMap(Collection<E> objs)
	{
		// organize objs by parent
		Map<Object, List<E>> map = new LinkedIdentityHashMap<>();

		for (E obj : objs)
		{
			Object parent = parentForObject(obj);

			if (parent == null) {
				continue;
			}

			List<E> children = map.get(parent);

			if (children == null)
			{
				children = new ArrayList<E>();
				map.put(parent, children);
			}

			children.add(obj);
		}

		return map;
	}

	@Override
	public IDragPacket preparePacket(List<? extends TreePath> dragPaths)
	{
		return new DragPacket(dragPaths);
	}

	@Override
	public boolean canDrop(IDragPacket packet, Object target)
	{
		if (target == null) {
			return false;
		}

		DragPacket pyroPacket = (DragPacket) packet;

		TVEntryPoint ep = ep(target);
		return ep.canDrop(d_mediator, target, pyroPacket.objs, pyroPacket.commonParent);
	}

	public void doDrop(TVEntryPoint ep, DragPacket pyroPacket, Object target, int insertPos)
	{
		// The drop runs as a task inside an undo session named "Reorder Objects";
		// try-with-resources closes the session whether taskDrop returns or throws.
		Task task = () -> {
			try (UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo = d_mediator.undoStack()
					.begin(Intl.intl("Reorder Objects"))) {
				ep.taskDrop(undo, d_mediator, target, insertPos, pyroPacket.objs);
			}
		};

		d_mediator.getTaskManager().exec(task);
	}

	@Override
	public void drop(IDragPacket packet, Object target, int insertPos)
	{
		DragPacket pyroPacket = (DragPacket) packet;

		TVEntryPoint ep = ep(target);
		doDrop(ep, pyroPacket, target, insertPos);
	}

	@Override
	public void drop(IDragPacket packet, Object target)
	{
		// Dropping onto a node without a position inserts at index 0.
		drop(packet, target, 0);
	}

	@Override
	public void setDragging(boolean dragging)
	{
		d_dragging = dragging;
	}

	@Override
	public boolean isDragging()
	{
		return d_dragging;
	}

	@Override
	public boolean isLeafDroppable(Object leaf)
	{
		return ep(leaf).isDroppable(d_mediator, leaf);
	}

	/**
	 * Records the dragged objects in drag order, one entry per distinct object, plus the common
	 * parent that Hierarchy computes for the IPyroObject ones. canDrop and doDrop pass these to
	 * the target's entry point.
	 */
	public static class DragPacket extends DefaultDragPacket
	{
		public final Set<Object> objs;
		public final IPyroObject commonParent;

		public DragPacket(List<? extends TreePath> paths)
		{
			super(paths);

			objs = new LinkedIdentityHashSet<Object>(paths.size());

			for (TreePath path : paths)
			{
				objs.add(path.getLastPathComponent());
			}

			commonParent = Hierarchy.getCommonParent(theUtil.filter(
					objs,
					IPyroObject.class));
		}

	}
}
