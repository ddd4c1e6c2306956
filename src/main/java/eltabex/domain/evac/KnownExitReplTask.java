package eltabex.domain.evac;

import java.util.LinkedHashMap;
import java.util.Map;

import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.tasks.Tasks;
import eltabex.gui.actions.Undo;

import thunderheadeng.gui.framework.UndoFramework;

/**
 * Undoable task to replace a Known Door in a {@code MISC KNOWN_DOOR_PROBS} map.
 * Note: if the map has only a single element, it is removed when the operation is performed, and
 * restored when undone.
 * <p>
 * If there is an existing entry in the map referencing the replacement door, then the probabilities
 * associated with the old and new doors are summed.
 * <p>
 * If the probabilities sum to 0, then keep the entry anyway.
 *
 */
public class KnownExitReplTask {

    private final IPyroObject d_obj;
    private final Map<String, Object> d_props;
    private final String d_knownDoorProbsKey;
    private final IPyroObject d_old;
    private final IPyroObject d_replacement;
    private Double d_oldVal;
    private Double d_replVal;

    private KnownExitReplTask(IPyroObject obj, Map<String, Object> props, String knownDoorProbsKey, IPyroObject old, IPyroObject repl) {
        d_obj = obj;
        d_props = props;
        d_knownDoorProbsKey = knownDoorProbsKey;
        d_old = old;
        d_replacement = repl;
    }

    private void run() {
        // The map is read back from the property on every run, so a redo after an undo that
        // recreated it works on the new map.
        Map<NamedPyroObject, Double> knownDoorProbs = (Map) d_props.get(d_knownDoorProbsKey);
        assert knownDoorProbs != null;
        // Removing first means a replacement equal to the old door sums with nothing and lands
        // back with the old value.
        d_oldVal = knownDoorProbs.remove(d_old); // remember value for undo

        if (d_replacement != null) {
            // Kept so undo can tell whether the replacement door had an entry of its own before.
            d_replVal = knownDoorProbs.get(d_replacement);

            // Write (or create) the entry for the replacement Door, using the probability of the Door we're replacing.
            // In the case we replace a Door with one that already exists in the map, add to its probability.
            Double newVal = d_replVal != null ? d_replVal + d_oldVal : d_oldVal;
            knownDoorProbs.put((NamedPyroObject) d_replacement, newVal);
        }

        // Clear map prop if it was a single-element map
        if (knownDoorProbs.isEmpty())
            d_props.put(d_knownDoorProbsKey, null);

        d_obj.changedEvt();
    }

    /**
     * Steps run in reverse of run(): restore the map, put the old door back, then restore or drop
     * the replacement's entry.
     */
    private void undo() {
        // If map was empty, it was a singleton map for which the element was removed. Recreate that.
        if (d_props.get(d_knownDoorProbsKey) == null)
            d_props.put(d_knownDoorProbsKey, new LinkedHashMap<>());

        Map<NamedPyroObject, Double> knownDoorProbs = (Map) d_props.get(d_knownDoorProbsKey);

        // The old door goes in before the replacement is handled, so a replacement equal to the
        // old door ends with its pre-run value.
        knownDoorProbs.put((NamedPyroObject) d_old, d_oldVal);
        
        if (d_replacement != null) {
            // A null remembered value means the replacement had no entry before run(), so the
            // entry run() created is removed.
            if (d_replVal == null)
                knownDoorProbs.remove(d_replacement);
            else
                knownDoorProbs.put((NamedPyroObject) d_replacement, d_replVal);
        }

        d_obj.changedEvt();
    }

    /**
     * Replace known {@code Door} reference in {@code MISC KNOWN_DOOR_PROBS} with
     * another {@code Door} (or unspecify it), as an undoable operation.
     */
    public static void replace(UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo,
            IPyroObject obj, Map<String, Object> props, String knownDoorProbsKey,
            IPyroObject old, IPyroObject repl)
    {
        KnownExitReplTask tsk = new KnownExitReplTask(obj, props, knownDoorProbsKey, old, repl);
        Tasks.taskConvertToUndoOpAndPerform(undo, tsk::run, tsk::undo);
    }

}
