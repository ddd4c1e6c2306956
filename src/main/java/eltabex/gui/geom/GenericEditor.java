package eltabex.gui.geom;

import eltabex.Intl;
import eltabex.domain.geom.GenericGeomSrc;

/** Editor for display-only (imported) geometry: name, description and group only. */
public class GenericEditor extends DefModelObjEditor<GenericGeomSrc> {
    public GenericEditor() {
        // Neither a color row nor a control row is added.
        super(GenericGeomSrc.class, Intl.intl("Display-Only Geometry Properties"), false, false);
    }
}
