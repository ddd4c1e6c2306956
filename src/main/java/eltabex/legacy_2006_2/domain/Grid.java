package eltabex.legacy_2006_2.domain;

import java.io.Serializable;

/** A 2006.2 mesh: a box in metres divided into uniform cells. */
public class Grid implements Serializable
{
    static final long serialVersionUID = 1;

    public String d_name;
    public double[] d_min;
    public double[] d_max;
    public int[] d_cells;

    public Grid(String name, double[] min, double[] max, int[] cells)
    {
        d_name = name;
        // Copies, so later changes to the caller's arrays do not alter the grid.
        d_min = min.clone();
        d_max = max.clone();
        d_cells = cells.clone();
    }
}
