/*
 * Records a named quantity measured at a 3D point, together with an orientation code; the IOR
 * constants pair each axis with its negative (±1 X, ±2 Y, ±3 Z). Each setter returns early when
 * the value is unchanged and otherwise fires changedEvt. The quantity is a strong dependency.
 * Replacing it goes through QuantReplacer, which passes the old and new quantity, with setQuantity
 * as the setter, to Tasks.taskReplaceRef so the undo session can record the change.
 */
package eltabex.domain.output;

import java.io.Serializable;
import java.util.Set;

import org.jscience.physics.units.Unit;

import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.QuantityReplacer;
import eltabex.domain.quantity.QuantityUtil;
import eltabex.domain.tasks.Tasks;
import eltabex.gui.actions.Undo;

import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.units.UnitPoint3D;

public class ProfRec extends NamedPyroObject implements Serializable, Cloneable, IDirectDependent {
	static final long serialVersionUID = 1;
	
	public static final int IOR_X = 1;
	public static final int IOR_X_NEG = -1;
	public static final int IOR_Y = 2;
	public static final int IOR_Y_NEG = -2;
	public static final int IOR_Z = 3;
	public static final int IOR_Z_NEG = -3;
	
	private int d_ior;
	private IQuantity d_q;
	private UnitPoint3D d_pt;
	
	public ProfRec(String id, int ior, IQuantity q, UnitPoint3D pt) {
		super(id);
		d_ior = ior;
		d_q = q;
		d_pt = pt;
	}
	
	/**
	 * The copy shares the quantity and point references with rec; nothing is deep-copied.
	 */
	public ProfRec(ProfRec rec) {
		super(rec.getName());
		d_ior = rec.d_ior;
		d_q = rec.d_q;
		d_pt = rec.d_pt;
	}
	
	/**
	 * Cloning goes through the copy constructor rather than Object.clone.
	 */
	@Override public Object clone() { return new ProfRec(this); }
	
	@Override public boolean equals(Object obj) {
		if (obj == this)
			return true;
		
		if (!(obj instanceof ProfRec))
			return false;
		
		ProfRec pr = (ProfRec)obj;
		
		// Besides super.equals, d_q and d_pt must be non-null for this comparison to work.
		return super.equals(obj) &&
				d_ior == pr.d_ior &&
				d_q.equals(pr.d_q) &&
				d_pt.equals(pr.d_pt);
	}
	
	public int getIOR() {
		return d_ior;
	}
	
	public IQuantity getQuantity() {
		return d_q;
	}
	
	public UnitPoint3D getPoint() {
		return d_pt;
	}
	
	public void setIOR(int ior) {
		if (d_ior == ior)
			return;
		
		d_ior = ior;
		changedEvt();
	}

	public void setQuantity(IQuantity q) {
		// d_q must be non-null; a null q compares unequal and is stored.
		if (d_q.equals(q))
			return;
		
		d_q = q;
		changedEvt();
	}
	
	public void setPoint(UnitPoint3D pt) {
		Unit u = d_pt.getUnit();
		// Both points are read in the current point's unit, so a point equal to the stored one
		// once read in that unit causes no change event.
		if (d_pt.getValue(u).equals(pt.getValue(u)))
			return;
		
		d_pt = pt;
		changedEvt();
	}
	
	@Override public void takeDepSnapshot(final DepList deps) {
		// The dependency is STRONG here, whereas the measurement sets and isosurfaces register
		// weak links.
		QuantityUtil.takeDepSnapshot(deps, DLink.STRONG, getQuantity());
	}
	
	@Override public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs) {
		QuantReplacer replacer = new QuantReplacer();
		replacer.removeInvalidReplacements(old, objs, getQuantity());
	}

	@Override public void taskReplaceDep(UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo, IPyroObject old, IPyroObject replacement) {
		QuantReplacer replacer = new QuantReplacer();
		replacer.taskReplaceDep(undo, old, replacement, getQuantity());
	}
	
	private class QuantReplacer extends QuantityReplacer {
		/**
		 * Only taskReplaceQuant is overridden, so the decision on which replacements are allowed
		 * is left to the base QuantityReplacer.
		 */
		@Override protected void taskReplaceQuant(UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo, IQuantity oldMsr, IQuantity newMsr) {
			Tasks.taskReplaceRef(undo, oldMsr, newMsr, ProfRec.this::setQuantity);
		}
	}
}
