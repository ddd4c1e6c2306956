/*
 * Holds one mesh of a 2012.1 model: a named box given by its minimum and maximum corners per axis
 * and a cell count per axis, stored unchecked by the constructor.
 */
package eltabex.legacy_2012_1.domain;

import java.io.Serializable;

/** A 2012.1 mesh: a box in metres divided into uniform cells. */
public class Grid implements Serializable
{
    /**
     * Must stay 1, or saved 2012.1 meshes fail to deserialize with an InvalidClassException.
     */
    static final long serialVersionUID = 1;

    public String d_name;
    public double d_minX, d_minY, d_minZ;
    public double d_maxX, d_maxY, d_maxZ;
    public int d_cellsX, d_cellsY, d_cellsZ;

    public Grid(String name, double minX, double minY, double minZ, double maxX, double maxY, double maxZ,
        int cellsX, int cellsY, int cellsZ)
    {
        d_name = name;
        d_minX = minX;
        d_minY = minY;
        d_minZ = minZ;
        d_maxX = maxX;
        d_maxY = maxY;
        d_maxZ = maxZ;
        d_cellsX = cellsX;
        d_cellsY = cellsY;
        d_cellsZ = cellsZ;
    }
}
