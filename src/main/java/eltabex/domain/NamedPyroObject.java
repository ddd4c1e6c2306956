/*
 * Stores an object's name and keeps the document's name registry in step when the name changes.
 * Each change raises a name-change event. The name also takes part in equality, hashing and
 * toString.
 */
package eltabex.domain;

import java.util.Objects;

import eltabex.PyroMod;

/** A model object with a name, registered with the document's name database. */
public abstract class NamedPyroObject extends AWriteablePyroObject implements INamed
{
    private static final long serialVersionUID = 1L;

    private String d_name;

    protected NamedPyroObject() { this(""); }

    protected NamedPyroObject(String name)
    {
        super(false);
        d_name = name;
    }

    @Override
    public String getName() { return d_name; }

    @Override
    public void setName(String name)
    {
        // An unchanged name, including null to null, returns early with no registry update and no
        // event.
        if (Objects.equals(d_name, name))
            return;
        PyroMod domain = getDomain();
        // The registry gets the old and new name before the field changes. A detached object, or
        // one with no registry, only updates the field.
        if (domain != null && domain.getNames() != null && domain.getNames(this) != null)
            domain.getNames(this).updateRegisteredName(d_name, name);
        d_name = name;
        changedEvt(PyroMod.EVT_NAME_CHANGED);
    }

    @Override
    public boolean equals(Object obj)
    {
        return super.equals(obj) && Objects.equals(d_name, ((NamedPyroObject) obj).d_name);
    }

    @Override
    public int hashCode() { return 31 * super.hashCode() + Objects.hashCode(d_name); }

    @Override
    public String toString() { return String.valueOf(d_name); }
}
