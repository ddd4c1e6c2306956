/*
 * Gives bridge objects a default way to take part in dependency tracking. Their bridged objects
 * become strong dependencies, replacement candidates are filtered, and replacing a dependency does
 * nothing.
 */
package eltabex.domain.bridge;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import eltabex.PyroMod;
import eltabex.domain.APyroObject;
import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.gui.actions.Undo;

import thunderheadeng.gui.framework.UndoFramework;

public abstract class ABridgeObj extends APyroObject implements IBridgeObj
{
    private static final long serialVersionUID = 1L;
    
    /**
     * Describes all dependencies between IPyroObjects
     * with the snapshot of all IBridgeObjects' BridgedObjects.
     * 
     * @param deps
     */
    @Override
    public void
    takeDepSnapshot(final DepList deps)
    {
        // getBridgedObjects fills the list passed to it, so a fresh list is built for each
        // snapshot.
        List<IPyroObject> bridgeObjs = new ArrayList<>();
        getBridgedObjects(bridgeObjs);
        // All bridged objects are recorded together as one strong link. An empty list is still
        // passed on when nothing is bridged.
        deps.add(DLink.STRONG, bridgeObjs);
    }
    
    /**
     * Remove all non-null objects.
     * 
     * @param <T>
     * @param old
     * @param objs
     */
    @Override
    public <T extends IPyroObject> void
    removeInvalidReplacements(final T old, final Set<T> objs)
    {
        // The iterator's remove is used so entries can be dropped while walking the set. After the
        // loop, at most a null entry is left, so null is the only replacement kept.
        Iterator<T> it = objs.iterator();
        while (it.hasNext())
        {
            T obj = it.next();
            if (obj != null)
                it.remove();
        }
    }
    
    @Override
    public void
    taskReplaceDep(final UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo, final IPyroObject old, final IPyroObject replacement)
    {
    }
}
