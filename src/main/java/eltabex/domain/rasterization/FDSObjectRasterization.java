/*
 * Holds the merged blocks made for a list of source objects and turns them into display geometry
 * or into new model objects. The display geometry is built on first request and kept in a volatile
 * field; two threads may both build it, and the last write wins. getFrags builds either one object
 * whose geometry holds every block or a composite with one object per block, and each new object
 * copies the kind and settings of the first source.
 */
package eltabex.domain.rasterization;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.FDSObject;
import eltabex.domain.geom.FDSUtil;
import eltabex.domain.geom.Hole;
import eltabex.domain.geom.IHole;
import eltabex.domain.geom.IModelObj;
import eltabex.domain.geom.IObstruction;
import eltabex.domain.geom.ISurfObj;
import eltabex.domain.geom.ModelComposite;
import eltabex.domain.geom.Obstruction;

import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.DisplayGeomBuilder;
import thunderheadeng.scene3d.geom.FlattenedProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.IPropsSrc;

/**
 * The mesh-aligned blocks that one or more FDS objects become. Several sources share one result
 * when identical objects were converted together.
 */
public class FDSObjectRasterization {
    public final List<FDSObject> sources;
    private final List<MeshRaster.Block> d_blocks;
    private volatile DisplayGeom d_display;

    public FDSObjectRasterization(List<? extends FDSObject> sources, List<MeshRaster.Block> blocks) {
        // The sources are copied before wrapping, so later changes to the caller's list do not
        // show here.
        this.sources = Collections.unmodifiableList(new ArrayList<>(sources));
        // List.copyOf gives an unmodifiable list and rejects null blocks, so getBlocks can return
        // it directly.
        d_blocks = List.copyOf(blocks);
    }

    public List<MeshRaster.Block> getBlocks() {
        return d_blocks;
    }

    /** @return the blocks as display geometry, each side showing its surface and color. */
    public DisplayGeom getDisplayGeom() {
        DisplayGeom d = d_display;
        if (d == null) {
            DisplayGeomBuilder b = new DisplayGeomBuilder();
            for (MeshRaster.Block block : d_blocks)
                b.add(new AABoxGeom(block.box()), sideProps(block), Elements.NONE);
            // With no blocks the shared empty geometry is used and the builder is never finished.
            d = d_display = d_blocks.isEmpty() ? DisplayGeom.EMPTY : b.finish().toDisplay();
        }
        return d;
    }

    private static IPropsSrc sideProps(MeshRaster.Block block) {
        // Reads faces 0 to 5 in the side order -x, +x, -y, +y, -z, +z, so each block's faces list
        // must hold at least six entries.
        IPrimProps[] p = new IPrimProps[6];
        for (int s = 0; s < 6; s++) {
            FaceProps f = block.faces().get(s);
            p[s] = FDSUtil.newObstFaceProps(f.color(), f.surf(), 0);
        }
        return new FlattenedProps(p);
    }

    /**
     * @param geomGroups keep the result one object whose geometry groups the blocks
     * @return null if nothing is left; otherwise one object like the (first) source, or a group of
     *         such objects with one block each
     */
    public IPyroObject getFrags(boolean geomGroups) {
        if (d_blocks.isEmpty() || sources.isEmpty())
            return null;
        FDSObject src = sources.get(0);
        // A single block takes this path even without geomGroups, so a one-block result is never
        // wrapped in a composite.
        if (geomGroups || d_blocks.size() == 1) {
            List<IGeomNode> nodes = new ArrayList<>(d_blocks.size());
            List<FaceProps> faces = new ArrayList<>();
            for (MeshRaster.Block b : d_blocks) {
                nodes.add(GeomNodeUtil.newNode(new AABoxGeom(b.box())));
                // The faces of all blocks are joined in block order, six per block, before being
                // reduced to one entry or kept whole in newObj.
                faces.addAll(b.faces());
            }
            // One node is used as it is; several are put under one parent node.
            IGeomNode node = nodes.size() == 1 ? nodes.get(0) : GeomNodeUtil.newNode(nodes);
            return newObj(src, src.getName(), node, faces);
        }
        ModelComposite group = new ModelComposite(src.getName());
        int ix = 1;
        for (MeshRaster.Block b : d_blocks)
            group.add(newObj(src, src.getName() + "[" + ix++ + "]", GeomNodeUtil.newNode(new AABoxGeom(b.box())), b.faces()));
        return group;
    }

    /** A copy of the source with the new name, geometry and face props. */
    private static IModelObj newObj(FDSObject src, String name, IGeomNode node, List<FaceProps> faces) {
        Surface[] surfs = uniformOrAll(faces.stream().map(FaceProps::surf).toArray(Surface[]::new));
        Color[] colors = uniformOrAll(faces.stream().map(FaceProps::color).toArray(Color[]::new));
        IModelObj obj;
        // A source that implements the hole or obstruction interface without being the concrete
        // class is rebuilt as that concrete class; any other source is cloned, keeping its own
        // settings.
        if (src instanceof IHole && !(src instanceof Hole))
            obj = new Hole(name, node);
        else if (src instanceof IObstruction && !(src instanceof Obstruction))
            obj = new Obstruction(name, node, surfs);
        else
            obj = (IModelObj) src.clone();
        obj.setName(name);
        obj.setGeom(node);
        // Only objects with surfaces take the surface array, but colors are set on every result,
        // which must therefore be an FDSObject.
        if (obj instanceof ISurfObj so)
            so.setSurfaces(surfs);
        ((FDSObject) obj).setColors(colors);
        return obj;
    }

    /**
     * Returns a one-element copy when every entry equals the first (two nulls count as equal),
     * else the array itself; six faces all on surface S give [S]. An empty array gives a
     * one-element array holding null.
     */
    private static <T> T[] uniformOrAll(T[] all) {
        for (T t : all)
            if (!Objects.equals(t, all[0]))
                return all;
        return Arrays.copyOf(all, 1);
    }
}
