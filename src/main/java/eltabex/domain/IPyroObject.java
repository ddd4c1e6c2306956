package eltabex.domain;

import java.io.Serializable;
import java.util.Collection;

import eltabex.PyroMod;

/**
 * An object of the model document. Objects form a single-parent tree rooted at the document
 * (PyroMod); they are attached to a document with setDomain and raise change events through its
 * events.
 */
public interface IPyroObject extends Serializable, Cloneable
{
    /** @return the children of this object (empty for leaves). */
    Collection<? extends IPyroObject> getMembers();

    boolean isEnabled();

    void setEnabled(boolean enabled);

    /** @return the document this object belongs to, or null when detached. */
    PyroMod getDomain();

    /** Attaches to (or, with null, detaches from) a document, keeping the current parent. */
    void setDomain(PyroMod domain);

    /** Attaches to (or, with null, detaches from) a document under the given parent. */
    void setDomain(PyroMod domain, IPyroObject parent);

    IPyroObject getParent();

    /**
     * Raises a change event on this object with the given event keys.
     * @return true if an event was recorded (the object is in a document that listens)
     */
    boolean changedEvt(Object... changes);

    /**
     * Public here, unlike Object.clone, so it can be called through the interface.
     */
    Object clone();

    /** @return whether the objects are equivalent: like equals, but may look at fewer attributes. */
    boolean isEquiv(Object obj);

    /** @return the id that ties this object to simulation results, 0 if none. */
    long getResultsId();
}
