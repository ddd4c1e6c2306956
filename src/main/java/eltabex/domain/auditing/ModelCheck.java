/*
 * Ties together a model check's two pluggable parts: a check description (ICheckDesc) that scans a
 * PyroMod and returns Findings, and a condition (ICondition) that turns those findings into
 * ModelWarnings. getModelWarnings runs them in that order, and uses ResultsEmptyCondition when no
 * condition is set. Each setter stores its value and then fires changedEvt. imprint copies another
 * check's fields between pauseUpdates and resumeUpdates, and getRestoreObject uses it to build a
 * copy from a blank check.
 */
package eltabex.domain.auditing;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import eltabex.PyroMod;
import eltabex.domain.IImprintable;
import eltabex.domain.IPyroObject;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.tags.ITaggable;
import eltabex.domain.tags.Tag;
import eltabex.gui.actions.Undo;

import thunderheadeng.gui.framework.UndoFramework;

/**
 * A user-defined check of the model: when its condition holds, its check description looks for
 * problems and reports them as warnings.
 */
public class ModelCheck extends NamedPyroObject implements ITaggable, IImprintable<ModelCheck>
{
    private static final long serialVersionUID = 1L;

    /** Something a check description found: a text and the objects it concerns. */
    public record Finding(String text, List<IPyroObject> objs)
    {
        /**
         * Copies the list so that later changes to the caller's list cannot alter the Finding.
         * List.copyOf also throws NullPointerException on a null list or a null element.
         */
        public Finding
        {
            objs = List.copyOf(objs);
        }
    }

    /** What a check looks for in the model. */
    public interface ICheckDesc extends Serializable
    {
        /** @return what was found, one entry per match */
        List<Finding> find(PyroMod pyMod);
    }

    /** Decides from what the check description found whether the model keeps the rule. */
    public interface ICondition extends Serializable
    {
        /** @return the problems, none if the rule is kept */
        List<ModelWarning> evaluate(ModelCheck check, List<Finding> found);
    }

    private String d_description;
    private ICondition d_condition;
    private ICheckDesc d_checkDesc;
    /**
     * Starts as an immutable empty set. setTags replaces the reference and stores the given set as
     * it is.
     */
    private Set<Tag> d_tags = Collections.emptySet();

    public ModelCheck(String name, String description, ICondition condition, ICheckDesc checkDesc)
    {
        super(name);
        d_description = description;
        d_condition = condition;
        d_checkDesc = checkDesc;
    }

    public String getDescription() { return d_description; }

    public void setDescription(String description)
    {
        d_description = description;
        changedEvt();
    }

    public ICondition getCondition() { return d_condition; }

    public void setCondition(ICondition condition)
    {
        d_condition = condition;
        changedEvt();
    }

    public ICheckDesc getCheckDesc() { return d_checkDesc; }

    public void setCheckDesc(ICheckDesc checkDesc)
    {
        d_checkDesc = checkDesc;
        changedEvt();
    }

    /** @return the problems the check finds in the model */
    public Collection<ModelWarning> getModelWarnings(PyroMod pyMod)
    {
        // Without a check description there is nothing to look for, so there are no warnings,
        // whatever the condition.
        if (d_checkDesc == null)
            return Collections.emptyList();
        // A null condition means the default rule: ResultsEmptyCondition turns each finding into
        // exactly one warning.
        ICondition cond = d_condition != null ? d_condition : new ResultsEmptyCondition();
        return cond.evaluate(this, d_checkDesc.find(pyMod));
    }

    @Override
    public Set<Tag> getTags() { return d_tags; }

    @Override
    public void setTags(Set<Tag> tags)
    {
        d_tags = tags;
        changedEvt();
    }

    @Override
    public void takeDepSnapshot(DepList deps) { ITaggable.addTagsToDepSnapshot(this, deps); }

    @Override
    public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs)
    {
        ITaggable.removeInvalidTagReplacements(old, objs);
    }

    @Override
    public void taskReplaceDep(UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo,
        IPyroObject old, IPyroObject replacement)
    {
        ITaggable.taskReplaceTagDep(undo, old, replacement, this);
    }

    @Override
    public ModelCheck clone() { return (ModelCheck) super.clone(); }

    /**
     * Imprints this check onto a new one built with an empty description and no condition or check
     * description. The result therefore carries this check's name, description, condition, check
     * description and tag set.
     */
    @Override
    public ModelCheck getRestoreObject() { return IImprintable.imprintOn(new ModelCheck(getName(), "", null, null), this); }

    @Override
    public void imprint(ModelCheck ref)
    {
        // The fields are assigned directly instead of through their setters, and one explicit
        // changedEvt is raised while updates are paused. resumeUpdates must follow.
        pauseUpdates();
        setName(ref.getName());
        d_description = ref.d_description;
        d_condition = ref.d_condition;
        d_checkDesc = ref.d_checkDesc;
        // The tag set is shared with ref, not copied.
        d_tags = ref.d_tags;
        changedEvt();
        resumeUpdates();
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == this)
            return true;
        // The cast below assumes that super.equals returned false for anything that is not a
        // ModelCheck.
        if (!super.equals(obj))
            return false;
        ModelCheck c = (ModelCheck) obj;
        // Tags play no part in equality. The condition and check description are compared with
        // their own equals methods; RecordCheckDesc and SurfaceCheckDesc define these by value.
        return Objects.equals(d_description, c.d_description) && Objects.equals(d_condition, c.d_condition)
            && Objects.equals(d_checkDesc, c.d_checkDesc);
    }

    /**
     * Uses only the superclass hash, so checks that differ only in description, condition or check
     * description can share a hash code.
     */
    @Override
    public int hashCode() { return super.hashCode(); }
}
