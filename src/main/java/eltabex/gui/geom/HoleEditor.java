package eltabex.gui.geom;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.geom.IHole;

/** Editor for holes: color and the control that opens or closes them. */
public class HoleEditor extends DefModelObjEditor<IHole> {
    public HoleEditor(PyroMod mod) {
        // Holes get both the color row and the control row.
        super(IHole.class, Intl.intl("Hole Properties"), true, true);
    }
}
