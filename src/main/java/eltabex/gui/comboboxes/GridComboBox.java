package eltabex.gui.comboboxes;

import eltabex.domain.Grid;
import eltabex.domain.GridList;

/** Chooses a mesh of the model. */
public class GridComboBox extends PyroComboBox<Grid>
{
    private static final long serialVersionUID = 1L;

    public GridComboBox(GridList grids)
    {
        // There is no "no mesh" row, so selecting null leaves nothing selected.
        super(grids, Grid.class);
    }
}
