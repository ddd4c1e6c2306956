package eltabex.domain.bridge;

import java.util.Collection;

import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.IDirectDependent;

/**
 * An object that links other model objects (e.g. a leak between two zones, a loss between a duct
 * and a node); it cannot exist without them.
 */
public interface IBridgeObj extends IPyroObject, IDirectDependent {
    /** Adds the linked objects to objs. */
    void getBridgedObjects(Collection<IPyroObject> objs);
}
