package eltabex.domain.scenario;

import java.util.Collection;
import java.util.Set;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.Composite;
import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.tasks.Tasks;
import eltabex.gui.actions.Undo;

import thunderheadeng.gui.framework.UndoFramework;

/**
 * <p>
 * All {@link PyroMod} objects are enabled by default, and {@link Scenario}s are used to
 * offer different combinations of disabled objects. That is, each scenario is a named
 * combination of objects that are disabled (and all other objects are enabled). Only one scenario
 * is allowed to be selected in the model, and this refers to the <i>active</i> scenario.
 */
public class ScenarioList extends Composite<Scenario> implements IDirectDependent {
    private static final long serialVersionUID = 1L;

    /** The scenario currently being viewed. */
    private Scenario d_activeScenario = null;

    /** Creates an empty scenario list. */
    public ScenarioList() {
        super(Intl.intl("Scenarios"), Scenario.class);
    }

    /** Adds a {@link Scenario} named "Default" into the list and makes it active */
    public void addDefaults() {
        // Updates are paused so that adding the scenario and activating it produce one combined
        // update rather than two.
        pauseUpdates();
        Scenario defaultScenario = new Scenario(Intl.intl("Default"));
        add(defaultScenario);
        setActive(defaultScenario);
        resumeUpdates();
    }

    /** Sets the active scenario, updating the enabled status of the model's objects accordingly */
    public void setActive(Scenario obj) {
        pauseUpdates();
        // The current active scenario is passed as from, so its disabled objects are re-enabled
        // before the new scenario's are disabled.
        d_activeScenario = Scenario.activate(d_activeScenario, obj);
        resumeUpdates();
        // The scenario-changed event fires after updates resume, so listeners see the final
        // enabled state.
        changedEvt(PyroMod.EVT_SCENARIO_CHANGED);
    }

    /** Gets the currently active scenario. May be {@code null} */
    public Scenario getActive() {
        return d_activeScenario;
    }

    /*--------------------------------------------------------------------------------------------*
     * Deleted objects                                                                            *
     *--------------------------------------------------------------------------------------------*/
    /** Removes the given objects from ALL scenarios */
    public void removeDeletedObjs(Collection<IPyroObject> deletedObjs) {
        // Deleted objects are removed from every scenario, not only the active one, since any of
        // them could later be activated.
        flatten().forEach(scenario -> scenario.removeDeletedObjs(deletedObjs));
    }

    /*--------------------------------------------------------------------------------------------*
     * Undo - Active scenario                                                                     *
     *--------------------------------------------------------------------------------------------*/
    /** Defines an undo/redo operation for {@link #setActive(Scenario)} */
    private record SetActiveScenarioOp(ScenarioList list, Scenario oldActive, Scenario newActive)
            implements UndoFramework.UndoOp {
        /** {@inheritDoc} */
        @Override
        public UndoFramework.UndoOp perform() {
            list.setActive(newActive);
            // The returned op has old and new swapped, so performing it undoes this change, and
            // performing that redoes it.
            return new SetActiveScenarioOp(list, newActive, oldActive);
        }

        /** Returns {@code true} */
        @Override
        public boolean isMajor() {
            return true;
        }
    }

    /** Task to change the active scenario */
    public void taskSetActiveScenario(UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo,
            Scenario obj) {
        // perform() switches immediately and its inverse is stored, so undo restores the scenario
        // that was active before this call.
        undo.insertEntry(new SetActiveScenarioOp(this, getActive(), obj).perform());
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        return String.format("%s@%s [getActive()=%s]", getClass().getName(),
            Integer.toHexString(hashCode()), getActive());
    }

    /*--------------------------------------------------------------------------------------------*
     * IDirectDependent                                                                           *
     *--------------------------------------------------------------------------------------------*/
    /** {@inheritDoc} */
    @Override
    public void takeDepSnapshot(DepList deps) {
        // The active scenario is a required dependency, so replacing or deleting it goes through
        // taskReplaceDep.
        deps.add(DLink.REQUIRED, d_activeScenario);
    }
    /** {@inheritDoc} */
    @Override
    public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs) {
        // Only scenarios from this list can stand in for the active one.
        objs.retainAll(flatten());
    }
    /** {@inheritDoc} */
    @Override
    public void taskReplaceDep(UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo, IPyroObject old,
            IPyroObject replacement) {
        // The reference is compared by identity, and nothing happens unless old is the active
        // scenario.
        if (d_activeScenario == old) {
            Tasks.taskReplaceRef(undo, Scenario.class, old, replacement, this::setActive);
        }
    }
}
