package eltabex.treeview;

import java.awt.Font;
import java.awt.font.TextAttribute;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.INamed;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.tasks.SetNameTask;
import eltabex.gui.actions.Undo;
import eltabex.util.Util;

import thunderheadeng.gui.framework.UndoFramework;

/**
 * Base adapter that tells the tree view how to show and edit one kind of object. Each method's
 * default is a safe no-op or a plain fallback, and subclasses override only what their type
 * supports.
 */
public class TVEntryPoint<T> {
	protected static final Font s_plain = new Font("Sans Serif", Font.PLAIN, 11);
	protected static final Font s_bold = new Font("Sans Serif", Font.BOLD, 11);
	protected static final Font s_italic = new Font("Sans Serif", Font.ITALIC, 11);
	protected static final Font s_italicBold = s_italic.deriveFont(Font.BOLD);
	
	private final ImageIcon d_icon;
	private final String d_categoryName;
	
	public TVEntryPoint(String categoryName) {
		this(null, categoryName);
	}
	
	public TVEntryPoint(ImageIcon icon, String categoryName) {
		d_icon = icon;
		d_categoryName = categoryName;
	}
	
	/** Used to determine the section that this item belongs to when set is
	 * expanded.
	 * 
	 * @param obj
	 * @return
	 */
	public String getCategoryName(T obj) {
		return getCategoryName();
	}
	
	/** Alternative to getCategoryName(T) that does not require an example object */
	protected String getCategoryName() {
		return d_categoryName;
	}
	
	public String getName(T obj) {
		// Non-INamed objects fall back to toString(). A null obj throws here, so callers must pass
		// a real object.
		return (obj instanceof INamed) ? ((INamed) obj).getName() : obj.toString();
	}
	
	public String getDisplayName(T obj) {
		return getName(obj);
	}
	
	public String getTooltip(T obj) {
		return "";
	}
	
	/**
	 * Silently does nothing for objects that are not INamed. Callers should check canRename first.
	 */
	public void doSetName(PyroMod md, T obj, String newText) {
		if (obj instanceof INamed) {
			final INamed named = (INamed) obj;
			try {
				// Validation runs before the task is queued, so a rejected name shows a dialog and
				// never reaches the undo stack.
				final String validatedText = Util.validateName(md, named, newText);
				md.getTaskManager().exec(() -> {
					// The try-with-resources closes the undo session even if setName throws, so
					// the rename is recorded as one "Rename" step.
					try (UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo = md.undoStack().begin(Intl.intl("Rename"))) {
						SetNameTask.setName(undo, named, validatedText);
					}
				});
			} catch (Exception e) {
				// Catches only exceptions thrown while validating or queuing. Failures inside the
				// queued task happen later and are not reported here.
				JOptionPane.showMessageDialog(EltaBex.getApp().getActiveFrame(), e.getLocalizedMessage(), Intl.intl("Invalid Name"), JOptionPane.ERROR_MESSAGE);
			}
		}
	}
	
	public boolean objectInModel(PyroMod md, T obj) {
		if (!(obj instanceof IPyroObject)) {
			return false;
		}
		// Identity comparison: an object copied into another model counts as outside this one even
		// if it is equal.
		return ((IPyroObject) obj).getDomain() == md;
	}
	
	/**
	 * Called maximum of once each tree refresh for each object in the tree.  Note that a
	 * single object can potentially be present in the tree multiple times (though this
	 * doesn't currently happen; virtual nodes can be used to achieve a similar effect).
	 * 
	 * @param obj
	 * @return 
	 */
	public Object getTreeviewParent(PyroMod md, T obj) {
		// Returns null for non-IPyroObject values, and showInTree then treats the object as
		// detached and not shown.
		return obj instanceof IPyroObject ? ((IPyroObject) obj).getParent() : null;
	}
	
	public boolean canRename(PyroMod md, T obj) {
		return (obj instanceof INamed) && ((INamed) obj).isSetNameSupported();
	}
	
	public boolean isDependentSingleton(PyroMod md, T obj) {
		return false;
	}
	
	/**
	 * 
	 * @param md
	 * @param obj
	 * @param whenDone Called, with the final [openIcon, closedIcon] array passed as a
	 * parameter, if and only if the array contains a null entry when the method returns
	 * @return
	 */
	public Icon[] getIcons(PyroMod md, T obj, Consumer<Icon[]> whenDone) {
		// The closed icon is always null by default. By the contract above, whenDone would then be
		// due, yet this base version never calls it.
		return new Icon[] { d_icon, null };
	}
	
	public Font getBaseFont(PyroMod md, T obj) {
		return s_plain;
	}
	
	public Font getFont(PyroMod md, T obj) {
		Font base = getBaseFont(md, obj);
		if (!isEnabled(md, obj)) {
			// The map is copied so that deriving the struck-through font leaves the shared static
			// base fonts untouched.
			final Map<TextAttribute, Object> attribs = new HashMap<>(base.getAttributes());
			attribs.put(TextAttribute.STRIKETHROUGH, TextAttribute.STRIKETHROUGH_ON);
			base = base.deriveFont(attribs);
		}
		return base;
	}
	
	public boolean isVisible(PyroMod md, T obj) {
		return (obj instanceof IPyroGeomSrc) ? ((IPyroGeomSrc) obj).isVisible() : true;
	}
	
	/** If false, the item will be drawn with a strikethrough */
	public boolean isEnabled(PyroMod md, T obj) {
		return (obj instanceof IPyroObject) ? ((IPyroObject) obj).isEnabled() : true;
	}
	
	/** Returns true if the given object has no children in the tree.  Usually defined
	 * as whether it has members.
	 * 
	 * @param obj
	 * @return
	 */
	public boolean isLeaf(PyroMod md, T obj) {
		// Non-IPyroObject values are never reported as leaves, so the tree may offer to expand
		// them.
		return (obj instanceof IPyroObject) ? ((IPyroObject) obj).getMembers().isEmpty() : false;
	}
	
	/**
	 * Determines where to paste the given object.
	 * @param obj
	 * @return
	 */
	public Object getPasteLocation(PyroMod md, T obj) {
		// Pasting by default goes to the top-level category that contains obj, which may be null
		// if no category claims it.
		return getCategoryRoot(md, obj);
	}
	
	public boolean canPaste(PyroMod md, T obj, Object child) {
		return false;
	}
	
	public boolean canMerge(PyroMod md, T obj) {
		return false;
	}
	
	public T mergeToRoot(PyroMod md, T obj) {
		return null;
	}
	
	public boolean isOccluder(PyroMod md, T obj) {
		return true;
	}
	
	public boolean isDrawingSnappable(PyroMod md, T obj) {
		return true;
	}
	
	/**
	 * Determines whether the given object will be placed in the tree above any of its
	 * contained items and below any of its ancestors.  Nearly all objects in the tree
	 * don't contain any of their ancestors, so this is usually true, but there are some
	 * exceptions.
	 * 
	 * @param obj
	 * @return
	 */
	public boolean showInTree(PyroMod md, T obj) {
		// Normally we just need to start at the object and look up the parent hierarchy
		// until we get to md itself, OR get to a parent that is not visible within the tree.
		// In case the parent thinks it should be visible in the tree but somehow does
		// not have this child in its tree visible children list though, we also check
		// whether the immediate parent has this child in its list (ex. AssemblyCommands
		// are hidden, but most objects are not visible within lists of AssemblyCommands)
		Object curr = obj;
		// Recurses up through each parent's own entry point. Each step checks actual membership
		// in the immediate parent's children list.
		Object parent = getTreeviewParent(md, obj);
		if (parent != null) {
			final TVEntryPoint parentep = TVEntryPoints.ep(parent);
			if (parent == md) {
				// A direct child of the model is shown only if the model's entry point lists it.
				// This lets the model hide some of its direct members.
				return parentep.getTreeviewChildren(md, parent).contains(curr);
			}
			
			// An object deeper down is shown when its parent lists it and the parent is shown. A
			// hidden ancestor hides the whole subtree.
			return parentep.getTreeviewChildren(md, parent).contains(curr) && parentep.showInTree(md, parent);
		}
		return false;
	}
	
	public boolean mayBeReferenced(PyroMod md, T obj) {
		return true;
	}
	
	public Object getCategoryRoot(PyroMod md, T obj) {
		// For selecting paste location, "obj" is ANY member of the category we want
		// to paste into
		for (IPyroObject child : md.getMembers()) {
			// TODO this assumes that each category root's entry point is capable of
			// telling whether an object is a member of its subtree (isContainer) based
			// only on a single object; if we later find that we need to store entry
			// points differently to detect this (like specifc to the named category
			// root), we'd need to do so.
			if (TVEntryPoints.ep(child).isContainer(child, obj)) {
				return child;
			}
		}
		return null;
	}
	
	public Collection<?> getTreeviewChildren(PyroMod md, T obj) {
		// Uses the raw EMPTY_LIST, which is immutable, so callers must not add to the returned
		// collection.
		return (obj instanceof IPyroObject) ? ((IPyroObject) obj).getMembers() : Collections.EMPTY_LIST;
	}
	
	public boolean isContainer(T obj, Object child) {
		return false;
	}
	
	public boolean canDelete(PyroMod md, T obj, Object child) {
		return false;
	}
	
	public boolean preserveIndexOnDelete(PyroMod md, T obj, Object child) {
		return true;
	}
	
	public boolean add(T obj, Object child) {
		return false;
	}
	
	public boolean addAll(T obj, Collection<?> children) {
		boolean added = false;
		for (Object child : children) {
			// Uses a non-short-circuit |= so that add is still tried for every child after one
			// succeeds. The result is true if any child was added.
			added |= add(obj, child);
		}
		return added;
	}

	public int indexOf(T group, Object child) {
		return -1;
	}
	
	public boolean remove(T obj, Object child) {
		return false;
	}
	
	public boolean removeAll(T obj, Collection<?> children) {
		boolean removedAll = true;
		for (Object child : children) {
			// &= keeps calling remove for every child after a failure. The result is true only if
			// all removals succeeded, and it is true for an empty collection.
			removedAll &= remove(obj, child);
		}
		return removedAll;
	}
	
	public void reorder(T obj, Collection<?> newOrder) {}
	
	/**
	 * Returns an object with the same name as the given child if it is added to the
	 * given category root, or null if no such name exists.  Once one is returned, the
	 * component will either rename the incoming object or overwrite the existing object.
	 * 
	 * If the returned object is not the child itself, this must return null when the
	 * given child is added to the root (that is, we must not copy or overwrite the
	 * child's name).  If we do a rename and the child is added to the root under an
	 * already-used but different name, it will be added under that name.
	 * 
	 * @param categoryRoot
	 * @param child
	 * @return
	 */
	public Object getConflict(PyroMod md, T categoryRoot, Object child) {
		return null;
	}
	
	/**
	 * Conflicts are normally identified by finding equal names, but sometimes we realize
	 * that two unequal items are semantically equivalent under another scheme, in which
	 * case one or the other can be omitted.
	 * 
	 * @param md Destination model
	 * @param categoryRoot
	 * @param existing
	 * @param incoming
	 * @return
	 */
	public boolean isEquivalent(PyroMod md, T categoryRoot, Object existing, Object incoming) {
		// Throws if existing is null, so callers must pass a real existing object.
		return existing.equals(incoming);
	}
	
	public enum ConflictResolution {
		OVERWRITE_EXISTING,
		RENAME_NEW;
	}
	
	public static interface IRenameGroup {
		Collection<?> getGroupedObjects(PyroMod pm);
	}
	
	/**
	 * Should do all of the actual work involved in copying or moving an object from
	 * one domain to another.
	 * @param pasteLoc Destination group (parent, category root, etc).  Must be non-null.
	 * @param newObj
	 * @param existingObj Object in the |pasteLoc| that the new object should overwrite.
	 * Must be null if {@code cr != OVERWRITE_EXISTING}.
	 * @param cr Should take {@link #getConflict(PyroMod, Object, Object)} into account
	 * to determine whether the existing object should be overwritten or the new object
	 * should be renamed.
	 */
	public void taskPaste(UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo, PyroMod md, T pasteLoc, Object newObj,
			Object existingObj, ConflictResolution cr, DepSnapshot deps) {}

	public boolean isDroppable(PyroMod md, T target) {
		return false;
	}
	
	public boolean canDrop(PyroMod md, T target, Set<?> objs, Object commonParent) {
		return false;
	}
	
	public void taskDrop(UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo, PyroMod md, T target, int insertPos, Collection<?> objs) {}
	
	/**
	 * Returns the rename group the given object belongs to, or null if it is renamed
	 * independently.  Objects within a group are all linked with a shared base name.
	 * 
	 * @param refObj
	 * @return
	 */
	public IRenameGroup getRenameGroup(PyroMod pm, T refObj) {
		return null;
	}
}
