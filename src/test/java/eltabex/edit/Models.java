/*
 * Builds surfaces and obstructions for the edit tests and selects objects. Each helper makes its
 * change inside its own TestSupport.edit step, so every added surface or obstruction, and every
 * selection, is one undo step named after its label. EditMenuTest relies on these labels and on
 * one step per call when it reads "Add Obstruction" from the Recent Undos menu.
 */
package eltabex.edit;

import java.awt.Color;
import java.util.List;

import eltabex.PyroMod;
import eltabex.TestSupport;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import eltabex.domain.geom.Obstruction;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.tasks.AddTask;
import eltabex.domain.tasks.SelectTask;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.AABoxGeom;

/** Builds the small models these tests edit. */
final class Models {
    private Models() {
    }

    static Surface surface(PyroMod md, String name, Color c) {
        // The surface is created with the given name and colour and null as its third argument.
        Surface s = new Surface(name, c, null);
        TestSupport.edit(md, "Add Surface", undo -> AddTask.add(undo, md.getSurfaceMgr(), s));
        return s;
    }

    static Obstruction obst(PyroMod md, String name, Surface s) {
        // Every obstruction gets the same unit box from (0,0,0) to (1,1,1) and the one given
        // surface.
        Obstruction o = new Obstruction(name, GeomNodeUtil.newNode(new AABoxGeom(new AABox(0, 0, 0, 1, 1, 1))), new Surface[] { s });
        TestSupport.edit(md, "Add Obstruction", undo -> AddTask.add(undo, md.getObstructions(), o));
        return o;
    }

    static void select(PyroMod md, Object... objs) {
        // The whole selection is one undoable edit, replacing whatever was selected before.
        TestSupport.edit(md, "Select", undo -> SelectTask.select(undo, md, List.of(objs)));
    }

    static List<Obstruction> obsts(PyroMod md) {
        // Lists the Obstruction instances found by flattening the model's obstruction tree.
        return md.getObstructions().flatten(Obstruction.class);
    }

    static List<String> names(List<? extends eltabex.domain.INamed> objs) {
        // Returns the names in the same order as the objects.
        return objs.stream().map(eltabex.domain.INamed::getName).toList();
    }
}
