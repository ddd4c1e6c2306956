package eltabex.gui;

import thunderheadeng.gui.GridBagHelper;

/** A panel that lays its rows out into another panel's grid, so the labels of several panels line up. */
public interface IGridBagAdder
{
    /**
     * Adds this panel's rows to gb, the grid shared with other panels.
     */
    void add(GridBagHelper gb);
}
