/*
 * Replaces a dependent's reference through its own taskReplaceDep. For a non-domain dependent, it
 * uses the snapshot to find the dependent's IPyroObject owners so they receive change events, both
 * right away and whenever the recorded operations run again.
 */
package eltabex.domain.dependencies;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.gui.actions.Undo;

import thunderheadeng.gui.framework.UndoFramework;

public class DependencyTasks {

    public static void replaceRef(UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo,
                                  DepSnapshot deps, IDirectDependent dep, IPyroObject old, IPyroObject repl) {
        if (dep instanceof IPyroObject) {
            dep.taskReplaceDep(undo, old, repl);
        } else {
            // Owners are found by climbing the snapshot, stopping at the first IPyroObject on each
            // path.
            Set<IPyroObject> domainParents = deps.getAncestors(IPyroObject.class, dep);
            try (UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.InterceptSession interceptOps = undo
                    .beginInterceptOps(op -> new ReplacementOp(op, domainParents))) {
                dep.taskReplaceDep(undo, old, repl);
            }
            // Runs after the intercept session closes, once the replacement is complete.
            domainParents.forEach(domainParent -> domainParent.changedEvt());
        }

    }

    private static class ReplacementOp implements UndoFramework.UndoOp {

        private final UndoFramework.UndoOp d_baseOp;
        private final List<IPyroObject> d_domainParents;

        public ReplacementOp(UndoFramework.UndoOp baseOp, Collection<? extends IPyroObject> domainParents) {
            d_baseOp = baseOp;
            d_domainParents = new ArrayList<>(domainParents);
        }

        @Override
        public boolean isMajor() {
            return d_baseOp.isMajor();
        }

        @Override
        public UndoFramework.UndoOp perform() {
            // The returned inverse is wrapped too, so undo and redo in turn keep firing the same
            // events.
            UndoFramework.UndoOp undo = d_baseOp.perform();
            d_domainParents.forEach(domainParent -> domainParent.changedEvt());
            return new ReplacementOp(undo, d_domainParents);
        }

    }

}
