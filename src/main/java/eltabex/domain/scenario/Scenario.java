package eltabex.domain.scenario;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.Set;

import eltabex.domain.IPyroObject;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.dependencies.SkipDep;
import eltabex.domain.output.Boundaries;

import thunderheadeng.util.LinkedIdentityHashSet;

/**
 * A {@code Scenario} is a named set of objects which are disabled (all other objects are enabled.)
 * Only one scenario can be active at a time - this is called the <i>active</i> scenario.
 * <p>
 * Additionally, a scenario has an optional, arbitrary description that can be used to store notes
 * about what the scenario actually represents, or its results, etc.
 */
public class Scenario extends NamedPyroObject {
    private static final long serialVersionUID = 1L;
    /** A list of classes that aren't allowed to be tracked by the scenario. */
    private static Collection<Class<?>> DO_NOT_TRACK = Arrays.<Class<?>>asList(Boundaries.class);

    /** The {@link IPyroObject} references which are currently disabled */
    @SkipDep // serialized
    private Set<IPyroObject> d_disabled = new LinkedIdentityHashSet<>();
    /** a description for the scenario */
    private String d_description = "";

    /** Creates a new scenario with the given name. */
    public Scenario(String name) {
        super(name);
    }
    /** Creates an identical copy of the given scenario. */
    public Scenario(Scenario basedOn) {
        this(basedOn.getName());
        // The disabled set is copied so later edits to either scenario don't affect the other; the
        // set's objects are shared, not copied.
        d_disabled = new LinkedIdentityHashSet<>(basedOn.d_disabled);
        d_description = basedOn.d_description;
    }

    /** Sets the scenario's description */
    public void setDescription(String description) {
        // A change event is fired only when the text really differs, so setting the same
        // description twice stays silent.
        if (!Objects.equals(d_description, description)) {
            d_description = description;
            changedEvt();
        }
    }
    /** Gets the scenario's description */
    public String getDescription() {
        return d_description;
    }

    /** Returns the objects that are disabled in <b>this</b> scenario */
    public Set<IPyroObject> getDisabledObjs() {
        // Callers get a read-only view; the set changes only through recordStatus and
        // removeDeletedObjs.
        return Collections.unmodifiableSet(d_disabled);
    }

    /*--------------------------------------------------------------------------------------------*
     * Record status                                                                              *
     *--------------------------------------------------------------------------------------------*/
    /** Records the status of all objects from the collection into this scenario */
    public void recordStatus(Collection<? extends IPyroObject> objs) {
        for (IPyroObject o : objs) {
            recordStatus(o);
        }
    }

    /**
     * Records the status of the object into this scenario. A disabled object is added to the
     * scenario's disabled set, an enabled object is removed from it.
     */
    public void recordStatus(IPyroObject obj) {
        // do not track objects that are not allowed to be in tracked (Boundaries for example)
        if (DO_NOT_TRACK.stream().anyMatch(ignore -> ignore.isAssignableFrom(obj.getClass()))) {
            return;
        }

        // Only disabled objects are stored, so enabling an object that was never disabled just
        // leaves the set unchanged.
        if (obj.isEnabled()) {
            d_disabled.remove(obj);
        } else {
            d_disabled.add(obj);
        }
    }
    /** Removes all objects from the {@code d_disabled} list that are in {@code deletedObjs} */
    public void removeDeletedObjs(Collection<IPyroObject> deletedObjs) {
        // Without this pass, activating the scenario later would call setEnabled on objects no
        // longer in the model.
        d_disabled.removeAll(deletedObjs);
    }

    /*--------------------------------------------------------------------------------------------*
     * Activate                                                                                   *
     *--------------------------------------------------------------------------------------------*/
    /**
     * Activates the given scenario and returns it. Objects disabled in {@code from} (if non-{@code null})
     * but not in {@code to} are enabled, and all objects disabled in {@code to} are disabled.
     */
    public static Scenario activate(Scenario from, Scenario to) {
        if (from != null) {
            // fromScenario may contain items the toScenario does not - enable them
            Set<IPyroObject> toEnable = new LinkedIdentityHashSet<>(from.d_disabled);
            // Objects disabled in both scenarios are left alone here. Example: from {A,B} and to
            // {B,C} gives toEnable {A}; then B and C are disabled.
            toEnable.removeAll(to.d_disabled);
            toEnable.forEach(obj -> obj.setEnabled(true));
        }
        // always disable all objects in the list - we don't verify they're enabled or not, just disable
        to.d_disabled.forEach(obj -> obj.setEnabled(false));
        return to;
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        return String.format("%s@%s [getName()=%s, d_disabled=%s]", getClass().getSimpleName(),
            Integer.toHexString(hashCode()), getName(), d_disabled.toString());
    }

    /*--------------------------------------------------------------------------------------------*
     * Serialization                                                                              *
     *--------------------------------------------------------------------------------------------*/
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Class names in DO_NOT_TRACK may have changed since the data was saved, so excluded types
        // are filtered again after reading.
        in.defaultReadObject();
        // Held by identity: an object's hash changes with its name (older files hold a HashSet).
        d_disabled = new LinkedIdentityHashSet<>(d_disabled);
        // remove any objects that are not allowed to be tracked currently
        d_disabled.removeIf(obj ->
            DO_NOT_TRACK.stream().anyMatch(ignore -> ignore.isAssignableFrom(obj.getClass()))
        );
        if (d_description == null) {
            // Data saved without the field reads back as null. The empty default keeps
            // getDescription from returning null.
            d_description = ""; // the description may be missing in deserialized data
        }
    }

    /*--------------------------------------------------------------------------------------------*
     * Status                                                                                     *
     *--------------------------------------------------------------------------------------------*/
    /** If each {@link IPyroObject} from the given list is not in the disabled set. */
    public boolean objsAreEnabled(Collection<IPyroObject> objs) {
        // This matches by equals against each element of objs, so it costs about |disabled| ×
        // |objs| checks. An empty disabled set always gives true.
        return d_disabled.stream().noneMatch(o1 -> objs.stream().anyMatch(o2 -> Objects.equals(o1, o2)));
    }

    /** If each {@link IPyroObject} from the given list is disabled. */
    public boolean objsAreDisabled(Collection<IPyroObject> objs) {
        // An empty objs collection gives true.
        return d_disabled.containsAll(objs);
    }
}
