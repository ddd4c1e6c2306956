package eltabex.domain.quantity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.gui.actions.Undo;
import eltabex.util.Util;

import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.theUtil;

/**
 * This is used to handle dependencies between quantities and the objects they reference.
 * Subclass this and implement {@link #taskReplaceQuant(UndoFramework.UndoSession, IQuantity, IQuantity)} to add your behavior.
 */
public abstract class QuantityReplacer {
	/**
	 * Default hook that accepts every replacement. Subclasses override it to veto a candidate, and
	 * removeInvalidReplacements then drops that candidate.
	 */
	protected boolean canReplaceQuant(IQuantity old, IQuantity repl) {
		return true;
	}
	
	/**
	 * Called once per ObjectQuantity that refers to the replaced object. repl is null when the
	 * object is being removed instead of replaced.
	 */
	protected abstract void taskReplaceQuant(UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo,
			IQuantity old, IQuantity repl);
	
	public <T extends IPyroObject> void removeInvalidReplacements(
			T old, Set<T> objs, IQuantity refedQuantity) {
		// Wraps the single quantity in a one-element list so both overloads share the
		// collection-based logic.
		List<IQuantity> qs = Arrays.asList(new IQuantity[]{refedQuantity});
		removeInvalidReplacements(old, objs, qs);
	}
	
	/** Remove candidate replacements for 'old' which are incompatible with the quantities referring to 'old'.
	 * @param old Object which is being replaced.
	 * @param objs Candidate replacements; incompatible entries are removed from this set.
	 * @param refedQuantities Quantities which may refer to 'old'.
	 */
	public <T extends IPyroObject> void removeInvalidReplacements(
			T old, Set<T> objs, Collection<? extends IQuantity> refedQuantities) {
		// Each pair holds a quantity that references 'old' and every argument slot where it does.
		// A quantity can refer to 'old' in more than one slot.
		List<Pair<ObjectQuantity, int[]>> quantRefs = getObjectRefs(old, refedQuantities);
		// Filter out any objects whose type is incompatible.
		for (var ref : quantRefs) {
			// Every slot is checked on its own, because each slot carries its own required type
			// and filter. A candidate must satisfy all of them.
			for (int ix : ref.v2) {
				// Remove objects with incorrect type.
				Util.keepIfNullOrMatchesType(objs, ref.v1.get().requiredTypes[ix]);
				
				// Remove objects which fail the type filter.
				Predicate filter = ref.v1.get().typeFilters[ix];
				// This compares by identity with the shared always-true predicate. That skips the
				// pass over the set for unfiltered slots, but an equivalent predicate built some
				// other way still gets the full pass.
				if (filter != Predicates.alwaysTrue()) {
					Iterator<T> it = objs.iterator();
					while (it.hasNext()) {
						T next = it.next();
						// Again explicitly allow null.
						if (next != null && !filter.test(next)) {
							it.remove();
						}
					}
				}
			}
		}
		// Now remove all objects which will cause an illegal state.
		for (Iterator<?> objit = objs.iterator(); objit.hasNext();) {
			var prod = objit.next();
			// Allow null.
			if (prod == null || !(prod instanceof IPyroObject)) continue;
			for (var ref : quantRefs) {
				ObjectQuantity newQuant = replaceObjRef(ref.v1, ref.v2, (IPyroObject)prod);
				if (!canReplaceQuant(ref.v1, newQuant)) {
					objit.remove();
					// One rejecting quantity is enough to drop the candidate, so the remaining
					// refs are not checked.
					break;
				}
			}
		}
	}
	
	public void taskReplaceDep(UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo,
			IPyroObject old, IPyroObject replacement, IQuantity refedQuantity) {
		List<IQuantity> qs = Arrays.asList(new IQuantity[]{refedQuantity});
		taskReplaceDep(undo, old, replacement, qs);
	}
	
	/** 
	 * @param old Object being replaced.
	 * @param replacement New object (can be {@code null}).
	 * @param refedQuantities Quantities which may refer to the replaced object.
	 */
	public void taskReplaceDep(UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo,
			IPyroObject old, IPyroObject replacement, Collection<? extends IQuantity> refedQuantities) {
		List<Pair<ObjectQuantity, int[]>> quantRefs = getObjectRefs(old, refedQuantities);
		
		for (var ref : quantRefs) {
			// A null replacement is passed straight through as a null new quantity instead of
			// building one with null arguments.
			ObjectQuantity newQuant = replacement == null ? null : replaceObjRef(ref.v1, ref.v2, replacement);
			taskReplaceQuant(undo, ref.v1, newQuant);
		}
	}
	
	private static ObjectQuantity replaceObjRef(ObjectQuantity quant, int[] ixes, IPyroObject newObj) {
		// Works on a copy so the existing quantity's objects array is never changed. The old
		// quantity stays intact for undo and comparison.
		IPyroObject[] newArgs = Arrays.copyOf(quant.objects, quant.objects.length);
		for (int ix : ixes) {
			// Every matching slot gets the new object. For example, objects [A, B, A] with ixes
			// [0, 2] becomes [N, B, N].
			newArgs[ix] = newObj;
		}
		// The quantity's own definition builds the new quantity, so it keeps the same kind with
		// only the arguments swapped.
		return quant.get().create(newArgs);
	}
	
	private static List<Pair<ObjectQuantity, int[]>> getObjectRefs(IPyroObject obj, 
			Collection<? extends IQuantity> refedQuants) {
		List<Pair<ObjectQuantity, int[]>> result = new ArrayList<>();
		List<Integer> ixes = new ArrayList<>();
		for (IQuantity refedQuant : refedQuants) {
			// Quantities that are not ObjectQuantity cannot reference objects and are skipped.
			if (!(refedQuant instanceof ObjectQuantity)) continue;
			ObjectQuantity oq = (ObjectQuantity) refedQuant;
			for (int m = 0; m < oq.objects.length; ++m) {
				// Matching uses identity, not equals, so only the exact instance being replaced is
				// found.
				if (oq.objects[m] == obj) ixes.add(m);
			}
			// Quantities that never mention obj are left out, so callers only see real references.
			if (ixes.isEmpty()) continue;
			result.add(new Pair<>(oq, theUtil.toIntArray(ixes)));
			// The index list is reused across quantities and cleared after each one is copied into
			// an int array.
			ixes.clear();
		}
		return result;
	}
}
