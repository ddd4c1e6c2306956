package eltabex.domain;

import java.util.Collection;
import java.util.Collections;

import eltabex.PyroMod;
import eltabex.domain.dependencies.SkipDep;

import thunderheadeng.gui.IDomainObject;
import thunderheadeng.util.Events;

/**
 * Base implementation of a model object: holds the document and parent links, the enabled flag,
 * and raises change events through the document's events.
 */
public abstract class APyroObject implements IPyroObject, IDomainObject
{
    private static final long serialVersionUID = 1L;

    @SkipDep
    private transient PyroMod d_domain;
    /** Not saved (the parent may be the document); groups restore it when read or attached. */
    @SkipDep
    private transient IPyroObject d_parent;
    /**
     * Saved with the object, unlike the document and parent links.
     */
    private boolean d_enabled = true;

    protected APyroObject() { }

    @Override
    public Collection<? extends IPyroObject> getMembers() { return Collections.emptyList(); }

    @Override
    public boolean isEnabled() { return d_enabled; }

    @Override
    public void setEnabled(boolean enabled)
    {
        // No event is raised when the flag is unchanged.
        if (d_enabled == enabled)
            return;
        d_enabled = enabled;
        changedEvt(PyroMod.EVT_ENABLED_CHANGED);
    }

    /** @return whether the object is shown; objects without a visibility setting are always shown. */
    public boolean isVisible() { return true; }

    @Override
    public PyroMod getDomain() { return d_domain; }

    @Override
    public void setDomain(PyroMod domain) { setDomain(domain, d_parent); }

    @Override
    public void setDomain(PyroMod domain, IPyroObject parent)
    {
        // In the same document only the parent changes. Neither addToDomain nor removeFromDomain
        // runs.
        if (domain == d_domain)
        {
            d_parent = parent;
            return;
        }
        // The object leaves the old document before joining the new one, so the hooks never see it
        // in two documents.
        if (d_domain != null)
            removeFromDomain(d_domain);
        // Set even when domain is null, so a detached object keeps the parent given.
        d_parent = parent;
        if (domain != null)
            addToDomain(domain, parent);
    }

    /** Called when the object joins a document; overrides must call super first. */
    protected void addToDomain(PyroMod domain, IPyroObject parent)
    {
        d_domain = domain;
        d_parent = parent;
    }

    /** Called when the object leaves a document; overrides must call super last. */
    protected void removeFromDomain(PyroMod domain)
    {
        d_domain = null;
    }

    @Override
    public IPyroObject getParent() { return d_parent; }

    /** Sets the parent without touching the document (used by groups when moving members). */
    protected void setParent(IPyroObject parent) { d_parent = parent; }

    @Override
    public boolean changedEvt(Object... changes)
    {
        // A detached object raises no event, and the method returns false.
        Events events = (d_domain != null) ? d_domain.getEvents() : null;
        return events != null && events.changed(this, changes);
    }

    /**
     * Batches the document's events until {@link #resumeUpdates()}.
     * @param listen whether the events raised during the pause are delivered on resume
     */
    @Override
    public void pauseUpdates(boolean listen)
    {
        if (d_domain != null)
            d_domain.pauseUpdates(listen);
    }

    @Override
    public void resumeUpdates()
    {
        if (d_domain != null)
            d_domain.resumeUpdates();
    }

    /** @return a detached shallow copy (no document, no parent). */
    @Override
    public Object clone()
    {
        try
        {
            APyroObject copy = (APyroObject) super.clone();
            // The copy must not share links: it stays detached until it is added to a document.
            copy.d_domain = null;
            copy.d_parent = null;
            return copy;
        }
        catch (CloneNotSupportedException e)
        {
            throw new AssertionError(e);
        }
    }

    /** Objects are equal when of the same class with the same enabled flag; subclasses add fields. */
    @Override
    public boolean equals(Object obj)
    {
        if (obj == this)
            return true;
        // Uses getClass equality, not instanceof, so a subclass never equals its base class.
        return obj != null && obj.getClass() == getClass()
            && ((APyroObject) obj).d_enabled == d_enabled;
    }

    @Override
    public int hashCode() { return getClass().hashCode(); }

    @Override
    public boolean isEquiv(Object obj) { return equals(obj); }

    @Override
    public long getResultsId() { return 0; }
}
