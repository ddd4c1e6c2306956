package eltabex.domain.geom;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Collections;
import java.util.Set;

import eltabex.PyroMod;
import eltabex.domain.CustomFDSProps;
import eltabex.domain.Grid;
import eltabex.domain.IPyroObject;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.dependencies.SkipDep;
import eltabex.domain.signals.OneLogicInPin;
import eltabex.domain.tags.ITaggable;
import eltabex.domain.tags.Tag;
import eltabex.domain.tasks.Tasks;
import eltabex.gui.actions.Undo;
import eltabex.util.LWArray;
import eltabex.util.Util;

import thunderheadeng.gui.framework.UndoFramework;

/**
 * Base class for objects representing FDS input file data. It provides common properties like
 * a name or optional FDS file text description.
 * <p>
 * {@code AFDSObject} provides an {@link #equals(Object)} method checking for referential
 * identity only.
 *
 */
public abstract class AFDSObject extends NamedPyroObject implements FDSObject, IDirectDependent, ITaggable {

    /**
     * Fields are read back by default serialization, so readObject must fill in any that older
     * data lacks.
     */
    static final long serialVersionUID = 1L;

    /**
     * Bit 31 - the object is visible in editor views, not hidden.
     */
    protected final static int FLAG_VIS = 0x80000000;

    /**
     * Kept only so readObject can clear the bit on objects loaded from older data.
     */
    @Deprecated
    protected static final int FLAG_SEL = 0x40000000;

    protected final static int DEF_FLAGS = FLAG_VIS; // default flags

    // ======================================================================================================
    // fields
    // ======================================================================================================
    private OneLogicInPin d_inPin;

    /**
     * Holds the packed color array built by LWArray; it is excluded from dependency scanning.
     */
    @SkipDep
    private Object d_colors;

    /**
     * Evacuation-specific properties
     */
    private EvacProps d_evac;

    private int d_flags;
    private String d_description;
    private Set<Tag> d_tags;
    private CustomFDSProps d_customFDSProps;

    // ======================================================================================================
    // methods
    // ======================================================================================================

    public AFDSObject(String name) {
        super(name);
        d_inPin = new OneLogicInPin(this);
        d_colors = null;
        d_evac = EvacProps.DEFAULT;
        d_flags = DEF_FLAGS;
        d_description = "";
        d_tags = Collections.emptySet();
        d_customFDSProps = CustomFDSProps.EMPTY;
    }

    @Override
    public boolean equals(Object obj) {
        // Identity only: two objects with the same name and properties are still different
        // objects.
        return obj == this;
    }

    /**
     * Updates are paused so the many setters below raise one combined change instead of one per
     * property.
     */
    @Override
    public void imprint(IModelObj refObject) {
        if (refObject instanceof AFDSObject refObj) {
            pauseUpdates();
            setName(refObj.getName());
            setDesc(refObj.getDesc());
            setGeom(refObj.getGeom());
            setCustomFDSProps(refObj.getCustomFDSProps());
            setEnabled(refObj.isEnabled());
            setTags(refObj.getTags());
            // setVisible reports a change if visibility differs; the flags, then copied without a
            // change event, hold the same visibility.
            setVisible(refObj.isVisible());
            overrideFlags(refObj.getSetFlags());
            setForceWrite(refObj.isForceWrite());
            setColors(refObj.getColors());
            setEvac(refObj.getEvac());
            // The pin copies state from the reference pin and is not replaced, so links to this
            // object's pin stay valid.
            d_inPin.restoreFrom(refObj.getInputPin());
            resumeUpdates();
        } else
            assert false;
    }

    private void readObject(ObjectInputStream stream)
            throws IOException, ClassNotFoundException {
        stream.defaultReadObject();

        // selection of loaded objects turned off
        d_flags = (d_flags & ~FLAG_SEL);

        // customFDSprops may be null if it was not set
        if (d_customFDSProps == null) {
            d_customFDSProps = CustomFDSProps.EMPTY;
        }

        // fields that may be missing in older serialized data:
        if (d_description == null)
            d_description = "";
        if (d_tags == null)
            d_tags = Collections.emptySet();
    }

    @Override
    public Object clone() {
        AFDSObject clone = (AFDSObject) super.clone();
        // The pin must be cloned against the new object; otherwise the clone would share the pin
        // of the original.
        clone.d_inPin = (OneLogicInPin) d_inPin.clone(clone);
        return clone;
    }

    @Override
    public CustomFDSProps getCustomFDSProps(String recType) {
        return d_customFDSProps;
    }

    @Override
    public void setCustomFDSProps(String recType, CustomFDSProps props) {
        d_customFDSProps = props;
        changedEvt();
    }

    @Override
    public Set<Tag> getTags() {
        return d_tags;
    }

    @Override
    public void setTags(Set<Tag> tags) {
        d_tags = tags;
        changedEvt();
    }

    @Override
    public boolean registerProximity() {
        return true; // default implementation only, assumes the object has geometry
    }

    /**
     * Test if all provided flags are set. Can be used for multi-bit masks as well.
     * 
     * @return {@code true} if all flags are set.
     */
    protected boolean testFlags(int flags) {
        // Every bit in the mask must be set; for example, with d_flags 0x80000000 and mask
        // 0xC0000000 the result is false.
        return (d_flags & flags) == flags;
    }

    /**
     * Set flag bits specified in the mask.
     * 
     * @param flags bits to control
     * @param set new state - if {@code true}, bits specified in flags are set, if {@code false} -
     *            bits are cleared.
     * @param changes change events reported if the flags changed
     */
    protected void setFlags(int flags, boolean set, Object... changes) {
        int before = d_flags;
        if (set) {
            d_flags |= flags;
        } else {
            d_flags &= ~flags;
        }
        // A change event is raised only if the bits actually changed, so setting a bit that is
        // already set is silent.
        if (d_flags != before) {
            changedEvt(changes);
        }
    }

    protected int getSetFlags() {
        return d_flags;
    }

    /**
     * Replace all flags at once, without change notification.
     * 
     * @param flags the new flags
     */
    protected void overrideFlags(int flags) {
        // Used by imprint, which handles the change notification itself.
        d_flags = flags;
    }

    @Override
    public void setEvac(EvacProps evac) {
        // Skipping equal values avoids a change event and an extra undo step when nothing changed.
        if (evac.equals(d_evac)) {
            return;
        }

        d_evac = evac;
        changedEvt();
    }

    @Override
    public EvacProps getEvac() {
        return d_evac;
    }

    @Override
    public String getDesc() {
        return d_description;
    }

    @Override
    public void setDesc(String desc) {
        d_description = desc;
        changedEvt();
    }

    @Override
    public void setColors(Color... c) {
        d_colors = LWArray.newArray(c);
        changedEvt();
    }

    @Override
    public Color[] getColors() {
        Color[] c = LWArray.toArray(d_colors, Color.class);
        // An empty array is returned as a single null entry, so callers can always read index 0.
        return c.length == 0 ? new Color[] { null } : c;
    }

    @Override
    public void setVisible(boolean visible) {
        setFlags(FLAG_VIS, visible, PyroMod.EVT_VISIBILITY_CHANGED);
    }

    @Override
    public boolean isVisible() {
        return testFlags(FLAG_VIS);
    }

    @Override
    public OneLogicInPin getInputPin() {
        return d_inPin;
    }

    @Override
    public void takeDepSnapshot(DepList deps) {
        ITaggable.addTagsToDepSnapshot(this, deps);
        // Weak link to the evacuation mesh so changes to that mesh reach this object.
        deps.add(DLink.WEAK, d_evac.mesh); // pick changes
    }

    @Override
    public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs) {
        ITaggable.removeInvalidTagReplacements(old, objs);

        // A grid reference can only be replaced by another grid or cleared to null.
        if (old instanceof Grid)
            Util.keepIfNullOrMatchesType(objs, Grid.class);
    }

    @Override
    public void taskReplaceDep(UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo, IPyroObject old,
            IPyroObject replacement) {
        ITaggable.taskReplaceTagDep(undo, old, replacement, this);

        // Only the mesh inside the evac props is replaced; the evacuation setting is kept as it
        // was.
        if (old == d_evac.mesh) {
            Tasks.taskReplaceRef(undo, Grid.class, old, replacement, obj -> setEvac(EvacProps.get(d_evac.evacuation, obj)));
        }
    }

}
