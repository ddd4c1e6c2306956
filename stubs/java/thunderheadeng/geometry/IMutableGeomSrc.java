// Stand-in for the outside library thunderheadeng.geometry (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.geometry;

import thunderheadeng.geometry.objs.node.IGeomNode;

/** Something whose geometry can be read and replaced (e.g. by a handle drag). */
public interface IMutableGeomSrc {
    IGeomNode getGeom();

    void setGeom(IGeomNode geom);
}
