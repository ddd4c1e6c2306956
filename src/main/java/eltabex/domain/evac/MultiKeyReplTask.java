package eltabex.domain.evac;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.domain.tasks.Tasks;
import eltabex.gui.actions.Undo;

import thunderheadeng.gui.framework.UndoFramework;

public class MultiKeyReplTask {

    private final IPyroObject d_obj;
    private final Map<String, Object> d_props;
    private final IPyroObject d_old;
    private final IPyroObject d_replacement;
    
    /**
     * Null until the first run; undo sets it back to null so a redo searches the map again.
     */
    private String[] d_replKeys = null;

    private MultiKeyReplTask(IPyroObject obj, Map<String, Object> props, IPyroObject old, IPyroObject repl) {
        d_obj = obj;
        d_props = props;
        d_old = old;
        d_replacement = repl;
    }

    /**
     * Only keys whose value is the old object itself are collected; the test is by identity, not
     * equals().
     */
    private void run() {
        if (d_replKeys == null) {
            // Find which keys hold the old object
            List<String> replKeys = new ArrayList<>();
            for (Map.Entry<String, Object> entry : d_props.entrySet()) {
                if (entry.getValue() == d_old) {
                    replKeys.add(entry.getKey());
                }
            }
            // Collecting the keys before writing avoids changing the map while its entries are
            // being iterated.
            d_replKeys = replKeys.toArray(new String[replKeys.size()]);
        }

        setKeys(d_replacement);
    }

    private void undo() {
        // Only the keys found by run() are restored, so keys that held other objects are left
        // untouched.
        setKeys(d_old);
        d_replKeys = null; // compute again on next run
    }

    /**
     * A null newObj leaves the keys present with a null value rather than removing them.
     */
    private void setKeys(IPyroObject newObj) {
        assert d_replKeys != null;
        for (String key : d_replKeys)
            d_props.put(key, newObj);
        d_obj.changedEvt();
    }

    /**
     * Carry out an undoable reference replacement in a map where keys are strings and entries are {@link IPyroObject}s.
     * This method will search for all keys identifying the {@code old} object, and replace it by the object identified
     * by {@code repl}, or by an unspecified/empty value if {@code repl} is null.
     * 
     * @param undo the undo session
     * @param obj the object whose property we want to set
     * @param props the map whose values to perform the replacement on
     * @param old the old object to replace
     * @param repl the replacement object
     */
    public static void replace(UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo,
            IPyroObject obj, Map<String, Object> props, IPyroObject old, IPyroObject repl)
    {
        MultiKeyReplTask tsk = new MultiKeyReplTask(obj, props, old, repl);
        Tasks.taskConvertToUndoOpAndPerform(undo, tsk::run, tsk::undo);
    }

}
