package eltabex.gui.grid;

import eltabex.domain.Grid;

import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.UnitPoint3D;

/**
 * One way of dividing a mesh's bounds into cells (a card of GridPanel): it shows its own panel,
 * loads the divisions of a grid and builds a new grid for given bounds.
 */
public interface GridCreator {
    guiPanel getPanel();

    /** The name shown in the division-method box. */
    String getPanelName();

    /** Loads the divisions of g, or defaults when g is null. */
    void setValues(Grid g);

    /**
     * Checks only this method's own entries.
     */
    boolean validateData(boolean showWarn, boolean allowModify);

    /**
     * GridPanel calls this only once its validateData has passed.
     */
    Grid createGrid(UnitPoint3D minPt, UnitPoint3D maxPt);

    /** Brings any derived cell sizes up to date with the entries. */
    void calcCellSizes();
}
