package eltabex.domain.rasterization;

import eltabex.domain.Grid;

/** Makes the mesh-aligned blocks ("fragments") of one object in one mesh. */
public interface IFragGenerator {
    /** Marks the cells of the mesh that the object fills. */
    void generate(Grid grid, MeshRaster raster);
}
