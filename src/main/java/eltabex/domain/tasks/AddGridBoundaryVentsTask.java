package eltabex.domain.tasks;

import java.util.List;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.Grid;
import eltabex.domain.IPyroObject;
import eltabex.domain.geom.ModelComposite;
import eltabex.domain.geom.Vent;
import eltabex.gui.actions.Undo;

import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.util.Pair;

public class AddGridBoundaryVentsTask {

    private static final String GRID_BOUNDARY_VENT_PARENT = Intl.intl("Mesh Boundary Vents");

    /**
     * Add vents to the "Mesh Boundary Vents" composite into subcomposites for each mesh.
     * This function does not overwrite existing vents.
     *
     * @param undo Undo session
     * @param mediator Domain
     * @param gridVentMap Vents to add for each mesh
     */
    public static void addGridBoundaryVents(
        UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo,
        PyroMod mediator,
        List<Pair<Grid, List<Vent>>> gridVentMap
    ) {
        // The parent composite is inserted at index 0 of the obstructions so it sits first; it is
        // reused if one with this name already exists.
        ModelComposite gridCompsParent = findOrCreateComposite(undo, mediator.getObstructions(),
            GRID_BOUNDARY_VENT_PARENT, 0);

        // for each grid, add vents to it
        for (Pair<Grid, List<Vent>> entry : gridVentMap) {
            String gridCompName = String.format(Intl.intl("Vents for %s"), entry.v1.getName());
            // Each mesh gets its own subcomposite, looked up by its formatted name, so repeated
            // calls add into the same group.
            ModelComposite gridComp =
                findOrCreateComposite(undo, gridCompsParent, gridCompName, null);
            AddTask.add(undo, gridComp, entry.v2);
        }
    }

    private static ModelComposite findOrCreateComposite(
        UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo,
        ModelComposite parent,
        String name,
        Integer insertIndex
    ) {
        // Only a ModelComposite with an exactly matching name counts; the false argument limits
        // the search as the find method defines it.
        ModelComposite composite = parent.find(name, ModelComposite.class, false);

        // create if not found
        if (composite == null) {
            composite = new ModelComposite(name);
            // A null index appends at the end; a non-null index places the new composite at that
            // position.
            if (insertIndex != null) {
                InsertTask.insert(undo, parent, insertIndex, List.of(composite));
            } else {
                AddTask.add(undo, parent, composite);
            }
        }

        return composite;
    }

}
