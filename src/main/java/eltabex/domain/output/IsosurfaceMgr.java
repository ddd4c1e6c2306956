/*
 * Keeps a composite of Isosurface objects, finds them by their quantity, and keeps them valid when
 * a quantity they use is replaced. Every dependency method walks flatten() and treats each
 * isosurface's quantity as a weak dependency. Replacement runs through QuantReplacer: it deletes
 * the old isosurface, then either adds a clone bound to the new quantity or merges the contour
 * values into the isosurface that already uses that quantity. Each of these steps is recorded in
 * the undo session.
 */
package eltabex.domain.output;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.Composite;
import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.QuantityReplacer;
import eltabex.domain.quantity.QuantityUtil;
import eltabex.domain.tasks.AddTask;
import eltabex.domain.tasks.DeleteTask;
import eltabex.domain.tasks.Tasks;
import eltabex.gui.actions.Undo;

import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.units.UnitDouble;

public class IsosurfaceMgr extends Composite<Isosurface> implements IDirectDependent {
	static final long serialVersionUID = 1;
	
	public IsosurfaceMgr() {
		this(Intl.intl("Isosurfaces"));
	}
	
	public IsosurfaceMgr(String name) {
		super(name, Isosurface.class);
	}
	
	public Isosurface getIso(IQuantity m) {
		// A linear scan that returns the first isosurface whose quantity equals m; it returns null
		// for null input or when nothing matches.
		if (m == null)
			return null;
		else {
			for (Isosurface iso : flatten()) {
				if (iso.getQuantity().equals(m))
					return iso;
			}
			return null;
		}
	}
	
	@Override public void takeDepSnapshot(DepList deps) {
		flatten().stream()
				.map(iso -> iso.getQuantity())
				.forEach(quant -> QuantityUtil.takeDepSnapshot(deps, DLink.WEAK, quant));
	}
	
	@Override public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs) {
		QuantReplacer replacer = new QuantReplacer();
		flatten().stream()
				.map(iso -> iso.getQuantity())
				.forEach(quant -> replacer.removeInvalidReplacements(old, objs, quant));
	}
	
	@Override public void taskReplaceDep(UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo, IPyroObject old, IPyroObject replacement) {
		QuantReplacer replacer = new QuantReplacer();
		// All quantities are gathered into one list so the replacer sees them together; toList
		// yields an unmodifiable list.
		List<IQuantity> quantities = flatten().stream()
				.map(iso -> iso.getQuantity())
				.toList();
		replacer.taskReplaceDep(undo, old, replacement, quantities);
	}
	
	private class QuantReplacer extends QuantityReplacer {
		@Override protected boolean canReplaceQuant(IQuantity old, IQuantity repl) {
			// The replacement must have the same unitType as the old quantity and must pass
			// canOutputAll for the fixed mask 32L.
			return old.get().unitType == repl.get().unitType &&
					QuantityUtil.canOutputAll(repl.get(), 32L);
		}
		
		@Override protected void taskReplaceQuant(UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo, IQuantity oldMsr, IQuantity newMsr) {
			Isosurface oldIso = getIso(oldMsr);
			// The old quantity is expected to belong to some isosurface; if none is found, the
			// assertion fires and nothing is changed.
			if (oldIso == null) {
				assert false;
				return;
			}
			
			// If there is already an isosurface for the replacement value, add the
			// contours from both isosurfaces to it, and remove the old isosurface.
			// Otherwise, replace the old isosurface with a copy using the new quantity.
			
			DeleteTask.delete(undo, List.of(oldIso));
			// A null replacement just leaves the old isosurface deleted.
			if (newMsr != null) {
				Isosurface existingReplIso = getIso(newMsr);
				if (existingReplIso == null) {		// same as replacing quantity
					// The new isosurface starts as a clone of the old one and differs only in its
					// quantity.
					Isosurface newIso = (Isosurface)oldIso.clone();
					newIso.setQuantity(newMsr);
					AddTask.add(undo, IsosurfaceMgr.this, newIso);
				} else {
					// The existing contours are copied so the unchanged list can serve as the undo
					// value. For example, old contours [300, 500] and existing contours [400, 500]
					// merge into the set {300, 500, 400}, where the shared 500 is dropped by
					// UnitDouble equality, and sorting gives [300, 400, 500].
					List<UnitDouble> oldValues = new ArrayList<>(existingReplIso.getContours());
					Set<UnitDouble> newValuesSet = new LinkedHashSet<>(oldIso.getContours());
					newValuesSet.addAll(oldValues);
					List<UnitDouble> newValues = new ArrayList<>(newValuesSet);
					newValues.sort(UnitDouble::compareTo);
					
					Tasks.taskReplaceRef(undo, oldValues, newValues, values -> existingReplIso.setContours(values));
				}
			}
		}
	}
}
