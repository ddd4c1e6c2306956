package eltabex.domain.scenario;

import eltabex.PyroMod;
import eltabex.domain.IPyroObject;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;

/**
 * Controller of the {@link ScenarioList} list.
 * <p>
 * The controller listens for {@code IPyroObject} status changes to record them into
 * the {@link Scenario} as they are manipulated.
 */
public class ScenariosCtrl {
    /** The list of {@link Scenario}s in the model */
    private ScenarioList d_scenarios;

    /** Listens for any kind of IPyroObject property changes */
    private IEventObserver d_modelObjListener = events -> modelObjChangeHandler(events);

    /** New (empty) controller */
    public ScenariosCtrl() {
        d_scenarios = null;
    }

    /** Binds this controller to a {@code PyroMod} object */
    public void attach(PyroMod pyMod) {
        // d_scenarios stays null until attach runs, and the handler must not be called before
        // then.
        d_scenarios = pyMod.getScenarios();
        // start listening for object property changes in the model
        listenForPropertyChanges(pyMod.getEvents());
    }

    /*--------------------------------------------------------------------------------------------*
     * Ignore events                                                                              *
     *--------------------------------------------------------------------------------------------*/
    /** See that we're listening for IPyroObject property changes in the model */
    private void listenForPropertyChanges(Events events) {
        // This check keeps repeated attach calls from registering the listener twice.
        if (!events.isObserver(d_modelObjListener)) {
            events.addObserver(d_modelObjListener);
        }
    }

    /** Ignores any property/status changes in the given events object */
    public void ignorePropertyChanges(Events events) {
        events.removeObserver(d_modelObjListener);
    }

    /**
     * Records enabled status changes into the active scenario and removes deleted objects
     * from all scenarios
     */
    private void modelObjChangeHandler(Events events) {
        // With no active scenario, status changes are not recorded and deleted objects are not
        // removed either.
        Scenario current = d_scenarios.getActive();
        if (current == null) {
            return;
        }

        IEventRecord<IPyroObject> allEvents = events.getEvents(IPyroObject.class);

        // any enabled status changes must be recorded
        for (IPyroObject obj : allEvents.getChangedObjs(PyroMod.EVT_ENABLED_CHANGED)) {
            // Changes go only into the active scenario; the others keep their recorded state.
            current.recordStatus(obj);
        }

        // remove any references to deleted objects
        d_scenarios.removeDeletedObjs(allEvents.getRemovedObjs());
    }
}
