/*
 * Holds an ordered, duplicate-free set of quantities and a velocity sign for an output request,
 * and keeps that set in step when a quantity it depends on is replaced. Setters replace the stored
 * state and then call changedEvt. Subclasses supply getOutputType, which decides which replacement
 * quantities are accepted. Dependency snapshots record every quantity as a weak link. Replacement
 * goes through the inner QuantReplacer, whose ReplaceOp swaps one quantity for another and returns
 * its own inverse for the undo session.
 */
package eltabex.domain.output;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import eltabex.PyroMod;
import eltabex.domain.APyroObject;
import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.QuantityReplacer;
import eltabex.domain.quantity.QuantityUtil;
import eltabex.domain.quantity.VelocitySign;
import eltabex.gui.actions.Undo;

import thunderheadeng.gui.framework.UndoFramework;

public abstract class AMeasurementSet extends APyroObject implements IDirectDependent {
	static final long serialVersionUID = 1;
	
	/**
	 * LinkedHashSet keeps insertion order and drops duplicates, so setQuantities(a, b, a) stores
	 * a, b.
	 */
	private final Set<IQuantity> d_measurements = new LinkedHashSet<>();
	private VelocitySign d_velocitySign;
	
	public AMeasurementSet(IQuantity ... measurements) {
		setQuantities(measurements);
		// The sign is assigned after setQuantities has already fired its change event, and it
		// starts as ALWAYS_POSITIVE.
		d_velocitySign = VelocitySign.ALWAYS_POSITIVE;
	}
	
	public VelocitySign getVelocitySign() {
		return d_velocitySign;
	}
	
	public void setVelocitySign(VelocitySign sign) {
		d_velocitySign = sign;
		changedEvt();
	}
	
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// Serialized data that carries no sign leaves the field null after defaultReadObject, so
		// it falls back to the constructor's default.
		if (d_velocitySign == null)
			d_velocitySign = VelocitySign.ALWAYS_POSITIVE;
	}
	
	abstract public long getOutputType();
	
	/**
	 * Only the quantity sets are compared; the velocity sign and the output type play no part in
	 * equality.
	 */
	@Override public boolean equals(Object o) {
		if (!(o instanceof AMeasurementSet))
			return false;
		
		AMeasurementSet p = (AMeasurementSet)o;
		return p.d_measurements.equals(d_measurements);
	}
	
	@Override public boolean isEquiv(Object obj) {
		return equals(obj);
	}
	
	public void setQuantities(IQuantity ... measurements) {
		setQuantities(Arrays.asList(measurements));
	}

	/**
	 * The whole set is replaced and one change event fires; duplicates in the argument collapse,
	 * and order follows the collection's iteration.
	 */
	public void setQuantities(Collection<IQuantity> measurements) {
		d_measurements.clear();
		d_measurements.addAll(measurements);
		changedEvt();
	}
	
	public Set<IQuantity> getQuantities() {
		// The view is read-only but live, so later replacements show through it.
		return Collections.unmodifiableSet(d_measurements);
	}
	
	@Override public boolean isEnabled() {
		// An empty set disables the output.
		return !d_measurements.isEmpty();
	}
	
	//---------------------------------------------------------------------------
	// Dependencies
	//---------------------------------------------------------------------------
	
	@Override public void takeDepSnapshot(final DepList deps) {
		QuantityUtil.takeDepSnapshot(deps, DLink.WEAK, d_measurements);
	}
	
	@Override public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs) {
		QuantReplacer replacer = new QuantReplacer();
		replacer.removeInvalidReplacements(old, objs, d_measurements);
	}

	@Override public void taskReplaceDep(UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo, IPyroObject old, IPyroObject replacement) {
		QuantReplacer replacer = new QuantReplacer();
		replacer.taskReplaceDep(undo, old, replacement, d_measurements);
	}
	
	private class QuantReplacer extends QuantityReplacer {
		@Override protected boolean canReplaceQuant(IQuantity old, IQuantity repl) {
			// A replacement is allowed only when QuantityUtil.canOutputAll accepts it for this
			// set's getOutputType.
			return QuantityUtil.canOutputAll(repl.get(), getOutputType());
		}
		
		@Override protected void taskReplaceQuant(UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo, IQuantity oldMsr, IQuantity newMsr) {
			ReplaceOp op = new ReplaceOp(oldMsr, newMsr);
			// The operation is applied at once, and the inverse it returns is what the undo
			// session records.
			undo.insertEntry(op.perform());
		}
		
		private class ReplaceOp implements UndoFramework.UndoOp {
			private final IQuantity d_oldMsr, d_newMsr;
			
			private ReplaceOp(IQuantity oldMsr, IQuantity newMsr) {
				d_oldMsr = oldMsr;
				d_newMsr = newMsr;
			}
			
			@Override public UndoFramework.UndoOp perform() {
				boolean added = false;
				
				if (d_oldMsr != null)
					d_measurements.remove(d_oldMsr);
				// A null old or new quantity turns the operation into a pure add or a pure remove.
				if (d_newMsr != null)
					added = d_measurements.add(d_newMsr);
				changedEvt();
				
				// If the new quantity was already in the set, add returns false, so the inverse
				// will not remove it. For example, with {a, b} and a replaced by b, the inverse is
				// ReplaceOp(null, a), which on undo only re-adds a, now at the end of the set's
				// order.
				return new ReplaceOp(added ? d_newMsr : null, d_oldMsr);
			}

			@Override public boolean isMajor() { return true; }
		}
	}
}
