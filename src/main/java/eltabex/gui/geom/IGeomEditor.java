package eltabex.gui.geom;

import java.util.Collection;

import eltabex.domain.IPyroGeomSrc;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.gui.guiPanel;

/**
 * Edits the geometry (of kind T) of one or more objects at once. Values the objects do not share
 * show blank and are left as they are on save.
 */
public interface IGeomEditor<T extends IGeom> {
    /** @return the name of the geometry kind, for titles ("Box", "Point"...). */
    String getGeomName();

    /**
     * The component holding the editor's fields, for placing in a dialog.
     */
    guiPanel getPanel();

    /**
     * Fills the fields from the objects. Values they do not all share show blank.
     */
    void load(Collection<? extends IPyroGeomSrc> objs);

    /** Writes the entered values into the objects' geometry. */
    void save(Collection<? extends IPyroGeomSrc> objs);

    /**
     * Checks the entered values against each object as it would be after saving. Returns false on
     * the first failure.
     */
    boolean validateData(Collection<? extends IPyroGeomSrc> objs, boolean showWarn, boolean allowModify);

    /** @return the number of faces of the edited geometry (0 if it has none). */
    int getNumFaces();

    /** @return a name for each face, in face order. */
    String[] getFaceNames();

    /** @return for each face name, the index of that face among the node's faces. */
    int[] getFaceOrder(IGeomNode geom);
}
