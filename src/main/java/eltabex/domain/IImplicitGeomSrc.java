package eltabex.domain;

import java.util.Collection;

/**
 * Geometry that follows other objects (e.g. a duct running between its nodes): a transform of
 * the defining objects moves it, so it need not be transformed itself.
 */
public interface IImplicitGeomSrc extends IPyroGeomSrc {
    /** Adds the objects whose geometry defines this object's geometry to objs, and returns objs. */
    Collection<IPyroGeomSrc> getDefiningObjs(Collection<IPyroGeomSrc> objs);
}
