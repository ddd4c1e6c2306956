/*
 * Holds the settings of one output slice: a measured quantity, flow-vector and cell-centered
 * flags, a name, visibility and tags. Most setters fire a change event only when the value
 * actually differs, but setQuantity and setTags always fire. The slice has no geometry of its own,
 * so its display is an empty node drawn as a translucent pink face. Dependencies follow one split:
 * tags go through the shared ITaggable helpers, and anything else is matched against the quantity
 * by the inner QuantReplacer, which swaps it through setQuantity inside an undo session.
 */
package eltabex.domain.output;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Collections;
import java.util.Objects;
import java.util.Set;

import eltabex.PyroMod;
import eltabex.domain.APyroObject;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.QuantityReplacer;
import eltabex.domain.quantity.QuantityUtil;
import eltabex.domain.tags.ITaggable;
import eltabex.domain.tags.Tag;
import eltabex.domain.tasks.Tasks;
import eltabex.gui.actions.Undo;
import eltabex.util.Util;

import thunderheadeng.geometry.objs.EmptyGeom;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;

public class Slice extends APyroObject implements IPyroGeomSrc, IDirectDependent, ITaggable
{
    static final long serialVersionUID = 1L;

    /** The measured quantity. */
    private IQuantity           d_measurement;
    /** Whether flow vectors are included. */
    private boolean             d_includeFlowVector;
    /** Is the slice or boundary visible. */
    private boolean               d_visible;
    /** Is the slice cell centered? */
    private boolean             d_cellCentered;
    /** The name of this object. */
    private String              d_customName;
    /** Set of this objects tags. */
    private Set<Tag>            d_tags;

    /**
     * The name must be non-null. Because d_customName is still null here, setName always stores it
     * and fires a change event.
     */
    public Slice(IQuantity msr, boolean includeFlowVector,
        boolean cellCentered, String name)
    {
        d_measurement = msr;
        d_includeFlowVector = includeFlowVector;
        d_visible = true;
        d_cellCentered = cellCentered;
        d_tags = Collections.<Tag>emptySet();
        setName(name);
    }

    private void readObject(ObjectInputStream in)
        throws IOException, ClassNotFoundException
    {
        // Add defaults for missing values.
        d_customName = "";
        d_visible = true;

        in.defaultReadObject();

        // A stream without tags leaves the field null; an empty set keeps getTags, equals and
        // dependency snapshots from receiving null.
        if(d_tags == null)
            d_tags = Collections.<Tag>emptySet();
    }

    public IQuantity getQuantity()
    {
        return d_measurement;
    }

    public void setQuantity(IQuantity msr)
    {
        d_measurement = msr;
        changedEvt();
    }

    public String getName()
    {
        return d_customName;
    }

    /**
     * When attached to a domain, the name registry is told old then new before the field changes,
     * so the entry under the old name can still be found.
     */
    public void setName(String name)
    {
        if(!name.equals(d_customName))
        {
            if(getDomain() != null)
                getDomain().getNames(this).updateRegisteredName(d_customName, name);

            d_customName = name;
            changedEvt();
        }
    }

    public boolean includeFlowVector()
    {
        return d_includeFlowVector;
    }

    public void setIncludeFlowVector(boolean include)
    {
        if( d_includeFlowVector == include )
            return;
        d_includeFlowVector = include;
        changedEvt();
    }

    public boolean isCellCentered()
    {
        return d_cellCentered;
    }

    public void setCellCentered(boolean cellCentered)
    {
        if( d_cellCentered == cellCentered )
            return;
        d_cellCentered = cellCentered;
        changedEvt();
    }

    /**
     * Unlike equals, this ignores the name. Two slices with the same quantity, flags and tags
     * count as equivalent even when their names differ. Neither method compares visibility.
     */
    @Override
    public boolean isEquiv(Object obj)
    {
        if(obj == this)
            return true;
        else if(obj instanceof Slice)
        {
            Slice other = (Slice)obj;
            return other.d_includeFlowVector == d_includeFlowVector
                && other.d_cellCentered == d_cellCentered
                && other.d_measurement.equals(d_measurement)
                && Util.identitySetsEqual(getTags(), other.getTags());
        }
        else
            return false;
    }

    /**
     * Tags are left out of the hash, so slices that differ only in tags collide. That is still
     * consistent with equals, which compares every field hashed here. Example: with a quantity
     * hash of 0, both flags false and an empty name, the result is ((7*31*31)*31)*31 = 6,479,767.
     */
    @Override
    public int hashCode()
    {
        int hash = 7;
        hash = 31*hash + d_measurement.hashCode();
        hash = 31*hash + (d_cellCentered?1:0);
        hash = 31*hash + (d_includeFlowVector?1:0);
        hash = 31*hash + d_customName.hashCode();
        return hash;
    }

    @Override
    public boolean equals(Object obj)
    {
        if(obj == this)
            return true;
        else if(obj instanceof Slice)
        {
            Slice other = (Slice)obj;
            return Objects.equals(other.d_customName, d_customName)
                && other.d_includeFlowVector == d_includeFlowVector
                && other.d_cellCentered == d_cellCentered
                && other.d_measurement.equals(d_measurement)
                && Util.identitySetsEqual(getTags(), other.getTags());
        }
        else
            return false;
    }

    @Override
    public boolean isVisible()
    {
        return d_visible;
    }

    /**
     * A visibility-specific event is fired instead of the generic change event, and no event fires
     * when the value is unchanged.
     */
    @Override
    public void setVisible(boolean visible)
    {
        if( d_visible == visible )
            return;
        d_visible = visible;

        // Generate a visibility change event.
        changedEvt(PyroMod.EVT_VISIBILITY_CHANGED);
    }

    /**
     * An alpha of 150 out of 255 makes the pink face partly transparent.
     */
    private final static Color s_color = 
        new Color(Color.PINK.getRed(), Color.PINK.getGreen(),
        Color.PINK.getBlue(), 150);

    @Override
    public IGeomNode getGeom()
    {
        return GeomNodeUtil.newNode(getSliceGeom()); 
    }

    /**
     * Every call returns the shared EmptyGeom instance; getGeom wraps it in a new node each time.
     */
    public IGeom getSliceGeom()
    {
        return EmptyGeom.INSTANCE;
    }

    /**
     * The node tree is flattened to a single local geometry before being handed to the IGeom
     * overload.
     */
    @Override
    public void setGeom(IGeomNode geom)
    {
        setGeom(geom.flatten().getLocalGeom());
    }

    public void setGeom(IGeom geom)
    {
    }

    @Override
    public DisplayGeom getDisplayGeom(IDisplayProps drawProps)
    {
        return new DisplayGeom(getGeom(), new
            IPrimProps.Face(s_color, null, 0));
    }

    /**
     * The quantity is recorded as a strong link, and the tags are added through the shared tag
     * helper.
     */
    @Override
    public void takeDepSnapshot(DepList deps)
    {
        QuantityUtil.takeDepSnapshot(deps, DLink.STRONG, getQuantity());

        ITaggable.addTagsToDepSnapshot(this, deps);
    }

    /**
     * Candidates for a Tag are filtered by the tag rules; any other old object is checked only
     * against this slice's quantity.
     */
    @Override
    public <T extends IPyroObject> void removeInvalidReplacements(T old,
        Set<T> objs)
    {
        if(old instanceof Tag)
            ITaggable.removeInvalidTagReplacements(old, objs);
        else
        {
            QuantReplacer replacer = new QuantReplacer();
            replacer.removeInvalidReplacements(old, objs, getQuantity());
        }
    }

    @Override
    public void taskReplaceDep(UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo, IPyroObject old,
        IPyroObject replacement)
    {
        // Same split as removeInvalidReplacements: a tag swap goes through the tag helper, and
        // anything else is handed to the quantity replacer.
        if(old instanceof Tag)
            ITaggable.taskReplaceTagDep(undo, old, replacement, this);
        else
        {
            QuantReplacer replacer = new QuantReplacer();
            replacer.taskReplaceDep(undo, old, replacement, getQuantity());
        }
    }

    @Override
    public Set<Tag> getTags()
    {
        return d_tags;
    }

    /**
     * The given set is stored as is and a change event always fires, even if the set is equal.
     */
    @Override
    public void setTags(Set<Tag> tags)
    {
        d_tags = tags;
        changedEvt();
    }
    
    /**
     * A non-static inner class, so Slice.this::setQuantity binds to the enclosing slice and the
     * quantity swap is recorded in the caller's undo session.
     */
    private class QuantReplacer extends QuantityReplacer
    {
        @Override
        protected void taskReplaceQuant(UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo,
            IQuantity oldMsr, IQuantity newMsr)
        {
            Tasks.taskReplaceRef(undo, oldMsr, newMsr, Slice.this::setQuantity);
        }
    }
}
