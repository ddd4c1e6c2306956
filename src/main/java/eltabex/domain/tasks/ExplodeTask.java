/*
 * Splits model objects into one object per piece of their geometry, as one undo step. For each
 * object, explodeGeom breaks its geometry node into pieces. The object is then cloned once per
 * piece, and each clone gets the matching slice of the source's per-primitive colors, surfaces or
 * display properties. A single result replaces the object directly, while several are wrapped in a
 * composite named after it. All replacements are applied together with Tasks.taskReplace, and the
 * results are selected.
 */
package eltabex.domain.tasks;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import lombok.SneakyThrows;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.GeomUtil;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.FDSObject;
import eltabex.domain.geom.GenericGeomSrc;
import eltabex.domain.geom.IHole;
import eltabex.domain.geom.IModelObj;
import eltabex.domain.geom.IObstruction;
import eltabex.domain.geom.ModelComposite;
import eltabex.gui.actions.Undo;

import thunderheadeng.geometry.objs.GeomGroup;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.elem.ElementsBuilder;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.gui.framework.task.Task;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.util.IPropertySet;

public class ExplodeTask
implements Task {

    private final PyroMod d_mediator;
    private final Collection<? extends IModelObj> d_objs;

    public ExplodeTask(
        PyroMod mediator,
        Collection<? extends IModelObj> objs
    ) {
        d_mediator = mediator;
        d_objs = objs;
    }

    @Override
    public void run() {
        // The session closes at the end of the try, so the replacement and the selection form one
        // undo step.
        try (UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo = d_mediator.undoStack()
                .begin(Intl.intl("Explode"))) {

            ObstDecorator obstDec = new ObstDecorator();
            EmptyDecorator<IHole> holeDec = new EmptyDecorator<>();
            List<IPyroObject> addObjs = new ArrayList<>();
            List<IPyroObject> delObjs = new ArrayList<>();

            for (IModelObj obj : d_objs) {
                List<IGeomNode> explodedGeom = explodeGeom(obj);
                // Objects whose geometry cannot be split are neither deleted nor replaced.
                if (explodedGeom == null) {
                    continue;
                }

                // An object of none of the three handled kinds keeps this empty list and so is
                // replaced by a composite with no members.
                List<? extends IPyroObject> newObjs = Collections.EMPTY_LIST;
                if (obj instanceof IObstruction) {
                    newObjs = explodeFDSObject((IObstruction) obj, explodedGeom, obstDec);
                } else if (obj instanceof IHole) {
                    newObjs = explodeFDSObject((IHole) obj, explodedGeom, holeDec);
                } else if (obj instanceof GenericGeomSrc) {
                    newObjs = explode((GenericGeomSrc) obj, explodedGeom);
                }

                IPyroObject toAdd;
                if (newObjs.size() == 1) {
                    toAdd = newObjs.get(0);
                } else {
                    ModelComposite group = new ModelComposite(obj.getName());
                    group.addAll(newObjs);
                    toAdd = group;
                }

                delObjs.add(obj);
                addObjs.add(toAdd);
            }

            if (!addObjs.isEmpty()) {
                Tasks.taskReplace(undo, delObjs, addObjs, true);
                SelectTask.select(undo, d_mediator, addObjs);
            }
        }
    }

    @SuppressWarnings("null")
    private static List<GenericGeomSrc> explode(
        GenericGeomSrc obj,
        List<IGeomNode> explodedGeoms
    ) {
        IPropsSrc masterProps = obj.getDisplayProps();
        List<GenericGeomSrc> result = new ArrayList<>(explodedGeoms.size());

        GenericGeomSrc newObj = null;
        PropsBuilder props = null;
        int numPrims;
        int primOffset = 0;
        for (IGeomNode geom : explodedGeoms) {
            // The piece's primitive count sets the length of its slice of the source display
            // properties. primOffset advances by that count, so pieces of 4 and 6 primitives take
            // slices starting at 0 and 4.
            numPrims = geom.getNumPrims(7);
            props = new PropsBuilder();
            props.add(masterProps.subset(primOffset, numPrims), numPrims);
            IPropsSrc newProps = props.finalizeProps();

            newObj = obj.clone();
            newObj.setGeom(geom.bakeIfRecommended());
            newObj.setDisplayProps(newProps);

            result.add(newObj);

            primOffset += numPrims;
        }

        return result;
    }

    @SneakyThrows
    private static <T extends FDSObject> List<T> explodeFDSObject(
        T obj,
        List<IGeomNode> explodedGeoms,
        Decorator<T> decorator
    ) {
        // Colors are sliced per piece the same way. A single-entry color array is handed unchanged
        // to every piece by subArray.
        Color[] colors = obj.getColors();
        int colorIx = 0;
        decorator.begin(obj);
        List<T> newObjs = new ArrayList<>(explodedGeoms.size());
        for (IGeomNode geomObj : explodedGeoms) {
            int numColors = geomObj.getNumPrims(7);
            Color[] subColors = subArray(colors, colorIx, numColors);
            subColors = GeomUtil.optimize(subColors);
            colorIx += numColors;

            @SuppressWarnings("unchecked")
            T newObj = (T) obj.clone();
            newObj.setGeom(geomObj.bakeIfRecommended()); // just in case we exploded a bakeable
            newObj.setColors(subColors);
            decorator.decorateNext(newObj);
            newObjs.add(newObj);
        }
        return newObjs;
    }

    private static List<IGeomNode> explodeGeom(IPyroGeomSrc obj) {
        IGeomNode node = obj.getGeom();
        // Geometry can be split when its local geometry is an explodable group or when the node
        // has children.
        boolean canExplodeGeom = node.getLocalGeom() instanceof GeomGroup &&
            node.getLocalGeom().canExplode();
        // Returning null tells run to skip this object.
        if (!canExplodeGeom && node.getChildren().isEmpty()) {
            return null;
        }

        List<IGeomNode> result = new ArrayList<>();
        // The node's own transform is applied to every piece, so the pieces keep their placement
        // once they are separated from the node.
        TransformInfo xform = node.getLocalTransform().getInfo();
        IPropertySet elements = node.getLocalElements();

        if (canExplodeGeom) {
            List<IGeom> resultGeom = new ArrayList<>();
            node.getLocalGeom().explode(resultGeom);

            IGeomNode rnode = null;
            int poffset = 0;
            for (IGeom geom : resultGeom) {
                int numPrims = geom.getNumPrims(7);
                ElementsBuilder elBuilder = new ElementsBuilder();
                // Each piece takes the range of element properties matching its primitives,
                // starting where the previous piece ended; pieces of 3 and 5 take [0,3) and [3,8).
                elBuilder.addRange(elements, poffset, numPrims);
                rnode = GeomNodeUtil.newNode(
                    xform.xform,
                    geom,
                    elBuilder.finish()
                );
                result.add(rnode);
                poffset += numPrims;
            }
        }

        // Child nodes become pieces too, after the group's pieces, each with the node's transform
        // applied.
        for (IGeomNode child : node.getChildren()) {
            result.add(child.transform(xform));
        }
        return result;
    }

    /**
     * Lets explodeFDSObject copy type-specific per-piece data. begin is called once with the
     * source object, and then decorateNext once per clone, in piece order.
     */
    private interface Decorator<T extends FDSObject> {

        void begin(T obj);

        void decorateNext(T newObj);

    }


    private static class ObstDecorator
    implements Decorator<IObstruction> {

        /**
         * Holds the source surfaces and the index of the next unused one, shared across the
         * decorateNext calls for one object.
         */
        private Surface[] d_surfs;
        private int d_surfIx;

        @Override
        public void begin(IObstruction obj) {
            d_surfs = obj.getSurfaces();
            d_surfIx = 0;
        }

        @Override
        public void decorateNext(IObstruction newObj) {
            // Surfaces are counted with a different getNumPrims argument than colors, so the two
            // slices advance independently.
            int numSurfs = newObj.getGeom().getNumPrims(1);
            Surface[] subSurfs = subArray(d_surfs, d_surfIx, numSurfs);
            subSurfs = GeomUtil.optimize(subSurfs);
            d_surfIx += numSurfs;
            newObj.setSurfaces(subSurfs);
        }

    }

    /**
     * Used for holes, which get no extra per-piece data.
     */
    private static class EmptyDecorator<T extends FDSObject>
    implements Decorator<T> {

        @Override
        public void begin(@SuppressWarnings("unused") T obj) {}

        @Override
        public void decorateNext(@SuppressWarnings("unused") T newObj) {}

    }

    private static <T> T[] subArray(T[] baseArray, int offset, int count) {
        // A single-element array applies to every piece, so it is returned as is, and offset and
        // count are ignored. Otherwise, length 10 with offset 4 and count 3 copies elements 4 to
        // 6.
        if (baseArray.length == 1) {
            return baseArray;
        }
        return Arrays.copyOfRange(baseArray, offset, offset + count);
    }
}
