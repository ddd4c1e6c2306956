/*
 * Models a hole as a geometry node that is drawn as a translucent face, picked as solid or
 * wireframe geometry, and rasterized by the obstruction fragment generator with thickening turned
 * off. The same node feeds display, picking and rasterization, and replacing it through setGeom
 * fires a change event. getRestoreObject returns a clone of the current state, which imprint later
 * copies back through the superclass.
 */
package eltabex.domain.geom;

import java.awt.Color;
import java.util.Collection;

import eltabex.domain.rasterization.FaceProps;
import eltabex.domain.rasterization.IFDSObjProps;
import eltabex.domain.rasterization.IFragGenerator;
import eltabex.domain.rasterization.ObstFragGenerator;
import eltabex.domain.rasterization.RasterizationOptions;

import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.picking.IPickable;

/** A hole (FDS HOLE): its volume is removed from the obstructions it overlaps. */
public class Hole extends AFDSObject implements IHole {
    static final long serialVersionUID = 1L;

    /** The color holes are shown in when none is set. */
    public static final Color DEF_COLOR = new Color(0xC0, 0xC0, 0xFF);

    /**
     * The hole's shape. It is read through getGeom by the display, pick and fragment paths, so a
     * replaced node shows up in all three.
     */
    private IGeomNode d_geom;

    public Hole(String name, IGeomNode geom) {
        super(name);
        d_geom = geom;
    }

    @Override
    public IGeomNode getGeom() {
        return d_geom;
    }

    @Override
    public void setGeom(IGeomNode geom) {
        // Compares by reference. Passing the same node again fires no event, but a different node
        // with equal content still fires one.
        if (d_geom == geom)
            return;
        d_geom = geom;
        changedEvt();
    }

    @Override
    public void getCustomFDSTypes(Collection<String> recTypes) {
        recTypes.add("HOLE");
    }

    @Override
    public boolean isControllable() {
        return true;
    }

    @Override
    public DisplayGeom getDisplayGeom(IDisplayProps props) {
        // Only the first color is used. A null entry falls back to DEF_COLOR.
        Color c = getColors()[0];
        // translucent, so the obstruction it cuts stays visible
        Color shown = (c == null) ? DEF_COLOR : c;
        // The alpha is forced to 96 of 255 whatever the chosen color had, so a fully opaque red
        // still comes out partly transparent.
        shown = new Color(shown.getRed(), shown.getGreen(), shown.getBlue(), 96);
        return new DisplayGeom(getGeom(), new IPrimProps.Face(shown, null, 0));
    }

    @Override
    public DisplayGeom getPickGeom(IDisplayProps props, Runnable validateProgress) {
        // Null props gives solid picking. Wireframe picking happens only when props asks for it
        // for this hole.
        boolean wire = props != null && props.isWireframe(this);
        return new DisplayGeom(getGeom().getPickable(validateProgress, wire), IPickable.DEF_PROPS);
    }

    @Override
    public IModelObj getRestoreObject() {
        return (Hole) clone();
    }

    @Override
    public void imprint(IModelObj obj) {
        // Checked only when assertions are enabled. Otherwise super.imprint runs on whatever
        // object is passed.
        assert obj instanceof Hole;
        super.imprint(obj);
    }

    @Override
    public IFDSObjProps getFragGenerator() {
        return new IFDSObjProps() {
            @Override
            public IFragGenerator getFragGenerator(RasterizationOptions options) {
                return new ObstFragGenerator(Hole.this, options);
            }

            @Override
            public FaceProps getFace(int ix) {
                Color[] colors = getColors();
                // A single color serves every face index. Otherwise the face takes its own entry,
                // so with six colors ix 2 gets colors[2]. An index past the array's end throws.
                return new FaceProps(null, colors.length == 1 ? colors[0] : colors[ix]);
            }

            @Override
            public boolean thickenEnabled() {
                return false;
            }
        };
    }
}
