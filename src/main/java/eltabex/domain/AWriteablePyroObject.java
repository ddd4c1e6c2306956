/*
 * Keeps a force-write flag on a model object. The setter stores the flag and fires
 * EVT_FORCEWRITE_CHANGED only when the value really changes, and equality adds the flag to the
 * superclass's test.
 */
package eltabex.domain;

import eltabex.PyroMod;

/** A model object with a "force write" flag: written to the FDS input even when unused. */
public abstract class AWriteablePyroObject extends APyroObject
{
    private static final long serialVersionUID = 1L;

    private boolean d_forceWrite;

    protected AWriteablePyroObject() { this(false); }

    protected AWriteablePyroObject(boolean forceWrite) { d_forceWrite = forceWrite; }

    public boolean isForceWrite() { return d_forceWrite; }

    public void setForceWrite(boolean forceWrite)
    {
        if (d_forceWrite == forceWrite)
            return;
        d_forceWrite = forceWrite;
        changedEvt(PyroMod.EVT_FORCEWRITE_CHANGED);
    }

    @Override
    public boolean equals(Object obj)
    {
        return super.equals(obj) && ((AWriteablePyroObject) obj).d_forceWrite == d_forceWrite;
    }

    /**
     * Leaving the flag out of the hash stays consistent with equals, since equal objects share the
     * superclass hash.
     */
    @Override
    public int hashCode() { return super.hashCode(); }
}
