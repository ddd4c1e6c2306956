/*
 * Replaces a hole's geometry and colors undoably. Performing swaps in the Op's values and returns
 * an Op holding the previous ones, which is the inverse.
 */
package eltabex.domain.tasks;

import java.awt.Color;

import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.domain.geom.IHole;
import eltabex.gui.actions.Undo;

import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.gui.framework.UndoFramework;

public class SetHoleGeomTask {
    public static void setHoleGeom(UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo,
            IHole hole, IGeomNode newGeom, Color[] newColors) {
        // The new geometry is baked when its node recommends it, and only here. The previous
        // geometry goes back unchanged on undo.
        Op op = new Op(hole, newGeom.bakeIfRecommended(), newColors);
        undo.insertEntry(op.perform());
    }

    private record Op(
            IHole hole,
            IGeomNode newGeom,
            Color[] newColors) implements UndoFramework.UndoOp {
        
        @Override
        public boolean isMajor() {
            return true;
        }
        
        @Override
        public UndoFramework.UndoOp perform() {
            // The old values are read before any setter runs, so the inverse holds the true prior
            // state.
            IGeomNode oldGeom = hole.getGeom();
            Color[] oldColors = hole.getColors();
            hole.setGeom(newGeom);
            hole.setColors(newColors);
            return new Op(hole, oldGeom, oldColors);
        }
    }
}
