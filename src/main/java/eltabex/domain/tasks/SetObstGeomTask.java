/*
 * Replaces an obstruction's geometry, surfaces and colors as one undoable change. Performing
 * captures all three current values, sets the Op's values, and returns an Op with the captured
 * ones, which is the inverse.
 */
package eltabex.domain.tasks;

import java.awt.Color;

import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.IObstruction;
import eltabex.gui.actions.Undo;

import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.gui.framework.UndoFramework;

public class SetObstGeomTask {
    public static void setObstGeom(UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo, IObstruction obst,
            IGeomNode newGeom, Surface[] newSurfs, Color[] newColors) {
        // The geometry is baked when recommended before it is stored. Undo restores the previous
        // geometry as it was.
        IGeomNode safeGeom = newGeom.bakeIfRecommended();
        
        undo.insertEntry(new Op(
                obst,
                safeGeom,
                newSurfs,
                newColors)
                .perform());
    }

    private record Op(
            IObstruction obst,
            IGeomNode newGeom,
            Surface[] newSurfs,
            Color[] newColors) implements UndoFramework.UndoOp {
        
        @Override
        public boolean isMajor() {
            return true;
        }
        
        @Override
        public UndoFramework.UndoOp perform() {
            // All three old values are read before any setter runs, so the inverse Op holds the
            // prior state. The setters then apply geometry, colors and surfaces in that order on
            // both do and undo.
            IGeomNode oldGeom = obst.getGeom();
            Surface[] oldSurfs = obst.getSurfaces();
            Color[] oldColors = obst.getColors();
            obst.setGeom(newGeom);
            obst.setColors(newColors);
            obst.setSurfaces(newSurfs);

            return new Op(obst, oldGeom, oldSurfs, oldColors);
        }
    }

}
