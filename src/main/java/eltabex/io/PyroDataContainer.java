package eltabex.io;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import eltabex.domain.IPyroObject;

/** The model objects put on the clipboard (copied objects, and the objects they depend on). */
public class PyroDataContainer implements Serializable {
    /**
     * A fixed serialVersionUID keeps clipboard data readable across builds of this class.
     */
    private static final long serialVersionUID = 1L;

    private final List<IPyroObject> d_objects;

    public PyroDataContainer(Collection<? extends IPyroObject> objects) {
        // The list is copied, so later changes to the caller's collection do not alter the
        // clipboard contents. getObjects only gives a read-only view.
        d_objects = new ArrayList<>(objects);
    }

    public Collection<? extends IPyroObject> getObjects() { return Collections.unmodifiableList(d_objects); }
}
