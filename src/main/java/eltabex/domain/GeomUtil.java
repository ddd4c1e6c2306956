package eltabex.domain;

import java.awt.Color;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import javax.vecmath.Point3d;

import eltabex.domain.boundcond.surf.Surface;
import eltabex.geom.IPyroDisplayProps;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.GeomGroup;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.IPrimitive;
import thunderheadeng.geometry.objs.PolyLine;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.DisplayGeomBuilder;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.scene3d.nativebuffered.Object3D;
import thunderheadeng.scene3d.text.RenderString;
import thunderheadeng.scene3d.text.TextAttrs;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Pair;

/** Geometry helpers of the model: bounds, display conversion, labels and per-face arrays. */
public final class GeomUtil {
    private GeomUtil() {
    }

    public static final TextAttrs DEF_TEXT_ATTRS = TextAttrs.DEFAULT;
    /** Space between a label and the object it names, in pixels. */
    public static final double DEF_TEXT_PADDING = 4.0;

    /** @return the union of the objects' bounds (invalid if there are none). */
    public static AABox getBounds(Collection<? extends IPyroGeomSrc> objs) {
        // The box stays invalid while nothing with valid bounds is added.
        AABox box = new AABox();
        for (IPyroGeomSrc o : objs) {
            AABox b = o.getBounds();
            if (b.isValid())
                box.add(b);
        }
        return box;
    }

    /** @return the array shortened to one entry if all entries are equal (per-face arrays). */
    public static <T> T[] optimize(T[] values) {
        // Arrays with zero or one entries are returned as they are.
        if (values.length <= 1)
            return values;
        for (T v : values)
            if (!Objects.equals(v, values[0]))
                return values;
        @SuppressWarnings("unchecked")
        T[] r = (T[]) Array.newInstance(values.getClass().getComponentType(), 1);
        r[0] = values[0];
        return r;
    }

    /**
     * @return the per-face surfaces and colors held by display props: a face whose material is not
     *         a surface gets fillSurf; each array is shortened to one entry when uniform
     */
    public static Pair<Surface[], Color[]> getSurfsAndColors(int numFaces, IPropsSrc props, Surface fillSurf) {
        // There is at least one entry even for zero faces, so props index 0 is always read.
        Surface[] surfs = new Surface[Math.max(1, numFaces)];
        Color[] colors = new Color[surfs.length];
        for (int m = 0; m < surfs.length; m++) {
            IPrimProps p = props.get(m);
            // A material that is not a surface gives fillSurf, while the color is still taken from
            // the props.
            surfs[m] = (p.getMaterial() instanceof Surface s) ? s : fillSurf;
            colors[m] = p.getColor();
        }
        return new Pair<>(optimize(surfs), optimize(colors));
    }

    /** Reports the material of every primitive of the geometry. */
    public static void getUsedAppearances(IGeomNode geom, IPropsSrc props, Consumer<IMaterial> result) {
        // 7 asks for faces, curves and points together (1 | 2 | 4).
        int n = geom.getNumPrims(7);
        for (int m = 0; m < n;) {
            // Each step covers a run of primitives sharing props. A material is reported once per
            // run, so alternating runs report it again.
            int count = props.getUniformCount(m, n - m);
            result.accept(props.get(m).getMaterial());
            // Stepping at least one avoids an endless loop when the run count is 0.
            m += Math.max(1, count);
        }
    }

    /** @return the pieces of the node tree with their full transforms. */
    public static List<GeomNodeUtil.QuickFlatten> flatten(IGeomNode node) {
        return GeomNodeUtil.quickFlatten(node);
    }

    /** @return the primitives of the geometry whose type bit is in types (1 faces, 2 curves, 4 points). */
    public static List<IPrimitive> explodeToTypes(IGeom geom, int types) {
        List<IPrimitive> prims = thunderheadeng.geometry.objs.GeomUtil.prims(geom);
        List<IPrimitive> result = new ArrayList<>(prims.size());
        Iterator<Byte> it = geom.iteratePrimTypes(0);
        for (IPrimitive p : prims) {
            // When the type iterator runs out, faces count as FACES and other primitives as 0, so
            // those are never selected.
            byte type = it.hasNext() ? it.next() : (byte) (p instanceof IFace ? IGeom.FACES : 0);
            if ((type & types) != 0)
                result.add(p);
        }
        return result;
    }

    /**
     * Converts the polygons of a geometry into a face model for boolean operations. Each face
     * goes into group getFaceId(index, props) and keeps the winding given by the elements.
     */
    public static Model toModel(TransformInfo xform, IGeom geom, BiFunction<Integer, IPrimProps, Integer> getFaceId,
            IPropsSrc props, int propOffset, IPropertySet elements, int elemOffset) {
        List<Face> faces = new ArrayList<>();
        List<IPrimitive> prims = thunderheadeng.geometry.objs.GeomUtil.prims(geom);
        for (int m = 0; m < prims.size(); m++) {
            if (!(prims.get(m) instanceof IPolygon poly))
                continue;
            Point3d[] src = poly.getVerts();
            Point3d[] verts = new Point3d[src.length];
            // m counts all primitives, not only polygons, so element and prop offsets index by
            // primitive.
            boolean ccw = elements.get(Elements.ORIENT).getPrimElement(elemOffset + m).isCCW();
            for (int v = 0; v < src.length; v++)
                verts[ccw ? v : src.length - 1 - v] = xform.transform(new Point3d(src[v]));
            faces.add(new Face(verts, getFaceId.apply(m, props.get(propOffset + m))));
        }
        return new Model(faces);
    }

    /**
     * @return the faces of the model as polygons of one node (a shell unless isSolid); the props
     *         and the immersed-geometry flag of the source do not change the polygons
     */
    public static IGeomNode toGeomNode(Model model, IPropsSrc props, boolean isSolid, boolean immersed) {
        List<IGeom> polys = new ArrayList<>(model.getFaces().size());
        for (Face f : model.getFaces())
            polys.add(f.toPolygon());
        // A single polygon is not wrapped in a group, and the group flag then does not apply.
        IGeom geom = polys.size() == 1 ? polys.get(0) : new GeomGroup(polys, !isSolid);
        return GeomNodeUtil.newNode(geom);
    }

    /** @return the display with every polygon replaced by its closed outline, in the face's color. */
    public static DisplayGeom convertToOutline(DisplayGeom disp) {
        IGeomNode flat = disp.node.flatten();
        List<IPrimitive> prims = thunderheadeng.geometry.objs.GeomUtil.prims(flat.getLocalGeom());
        DisplayGeomBuilder b = new DisplayGeomBuilder();
        for (int m = 0; m < prims.size(); m++) {
            IPrimitive p = prims.get(m);
            // Props are indexed by position in the flattened primitive list.
            IPrimProps props = disp.props.get(m);
            if (p instanceof IPolygon poly) {
                Point3d[] v = poly.getVerts();
                Point3d[] loop = new Point3d[v.length + 1];
                System.arraycopy(v, 0, loop, 0, v.length);
                // The first vertex is repeated to close the loop: a triangle gives 4 points, the
                // last equal to the first.
                loop[v.length] = v[0];
                b.add(new PolyLine(loop), new IPrimProps.Edge(props.getColor(), 1, IPrimProps.DEF_STIPPLE, 0), Elements.NONE);
            } else if (!(p instanceof IFace)) {
                b.add(p, props, Elements.getPrimElements(flat.getLocalElements(), m));
            }
        }
        return b.finish().toDisplay();
    }

    /** @return the label color the display asks for, black without display props. */
    public static Color getTextColor(IDisplayProps props, IPyroObject obj) {
        Color c = (props instanceof IPyroDisplayProps p) ? p.getTextColor(obj) : null;
        return c == null ? Color.BLACK : c;
    }

    /** @return the object's name as a label centred on its display. */
    public static RenderString toRenderString(IDisplayProps props, Object3D geomDisplay, IPyroObject obj,
            RenderString.Offset offset) {
        // Objects without a name are labelled with their string form.
        String name = (obj instanceof INamed n) ? n.getName() : String.valueOf(obj);
        return new RenderString(name, getTextColor(props, obj), GeomConstants.IDENTITY4d, RenderString.Justification.CENTER,
            new Point3d(0.5, 0.5, 0.5), DEF_TEXT_PADDING, geomDisplay, offset);
    }
}
