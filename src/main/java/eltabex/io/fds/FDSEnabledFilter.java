package eltabex.io.fds;

import java.util.function.Predicate;

import eltabex.domain.IPyroObject;

/** Keeps the objects that are written to FDS: enabled, and with every parent group enabled. */
public class FDSEnabledFilter implements Predicate<IPyroObject> {
    @Override
    public boolean test(IPyroObject obj) {
        // Walks from the object up through its parents; one disabled object on the way excludes
        // it.
        for (IPyroObject o = obj; o != null; o = o.getParent())
            if (!o.isEnabled())
                return false;
        // A null object has no chain to check and is rejected.
        return obj != null;
    }
}
