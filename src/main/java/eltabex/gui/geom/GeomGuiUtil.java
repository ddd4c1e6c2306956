package eltabex.gui.geom;

import java.util.Collection;

import org.jscience.physics.units.Unit;


import thunderheadeng.geometry.IMutableGeomSrc;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.AARectangle;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.units.UnitDouble;

/** Geometry editing helpers: choosing an editor, and reading/writing numbers of many geometries. */
public final class GeomGuiUtil {
    private GeomGuiUtil() {
    }

    /**
     * Maps a geometry to a list of numbers (in model length units) and builds the geometry back
     * from such a list.
     */
    public abstract static class AGeomProp<T extends IGeom> {
        protected abstract double[] saveData(T geom);

        protected abstract IGeom constructGeom(T baseGeom, double[] data);
    }

    /** @return the single geometry of the object, with its node's transform baked in. */
    public static IGeom getGeom(IMutableGeomSrc obj) {
        IGeomNode node = obj.getGeom();
        // Null when the object has no geometry node.
        return node == null ? null : node.flatten().getLocalGeom();
    }

    /**
     * @return an editor for the objects' geometry kind, or null when they are not all of one kind
     *         that has an editor
     */
    @SuppressWarnings("unchecked")
    public static <T extends IGeom> IGeomEditor<T> newEditor(Collection<? extends IMutableGeomSrc> objs) {
        Class<?> kind = null;
        for (IMutableGeomSrc o : objs) {
            IGeom g = getGeom(o);
            // Only these three kinds have an editor.
            Class<?> k = g instanceof AABoxGeom ? AABoxGeom.class
                    : g instanceof AARectangle ? AARectangle.class
                    : g instanceof Point ? Point.class : null;
            // One object of another kind, or a mix of kinds, gives no editor. An empty collection
            // also ends with null.
            if (k == null || (kind != null && kind != k))
                return null;
            kind = k;
        }
        if (kind == AABoxGeom.class)
            return (IGeomEditor<T>) new AABoxGeomEditor(objs.size() > 1, true);
        if (kind == AARectangle.class)
            return (IGeomEditor<T>) new AARectangleEditor(objs.size() > 1);
        if (kind == Point.class) {
            FreePointGeomEditor ed = new FreePointGeomEditor();
            ed.allowNullValues(objs.size() > 1);
            return (IGeomEditor<T>) ed;
        }
        return null;
    }

    /** @return n values shared by the objects' geometries; an entry is null where they differ. */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static UnitDouble[] getDataVals(Collection<? extends IMutableGeomSrc> objs, AGeomProp prop, int n,
            Unit<?> unit) {
        // The first object's numbers are the reference. Later objects only mark entries as mixed.
        double[] shared = null;
        boolean[] mixed = new boolean[n];
        for (IMutableGeomSrc o : objs) {
            double[] d = prop.saveData(getGeom(o));
            if (shared == null) {
                shared = d.clone();
                continue;
            }
            for (int i = 0; i < n; i++)
                if (Double.compare(shared[i], d[i]) != 0)
                    mixed[i] = true;
        }
        UnitDouble[] result = new UnitDouble[n];
        // With no objects, shared stays null and every entry is null.
        for (int i = 0; shared != null && i < n; i++)
            result[i] = mixed[i] ? null : new UnitDouble(shared[i], unit);
        return result;
    }

    /** Writes the non-null values into every object's geometry; null entries keep each object's own value. */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static void setDataVals(Collection<? extends IMutableGeomSrc> objs, AGeomProp prop, Unit<?> unit,
            UnitDouble[] vals) {
        for (IMutableGeomSrc o : objs) {
            // Unlike getGeom, this expects every object to have a geometry node.
            IGeomNode flat = o.getGeom().flatten();
            IGeom base = flat.getLocalGeom();
            double[] d = prop.saveData(base).clone();
            boolean changed = false;
            for (int i = 0; i < vals.length && i < d.length; i++) {
                if (vals[i] == null)
                    continue;
                double v = vals[i].getValue(unit);
                // Writing a value equal to the current one is not a change. An object with no real
                // change keeps its node untouched.
                changed |= Double.compare(v, d[i]) != 0;
                d[i] = v;
            }
            if (!changed)
                continue;
            IGeom geom = prop.constructGeom(base, d);
            // A result identical to the base leaves the node as it is. A new node keeps the
            // flattened node's local elements.
            if (geom != base)
                o.setGeom(GeomNodeUtil.newNode(geom, flat.getLocalElements()));
        }
    }
}
