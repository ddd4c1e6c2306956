/*
 * Keeps a surface's species injections keyed by species identity, together with an injection type
 * that is either MASS_FLUX or MASS_FRACTION. The constructor indexes the given list by species.
 * readObject converts a deserialized map of another type into the same identity map. The
 * dependency hooks let one species be swapped for another inside an undo session.
 */
package eltabex.domain.boundcond.surf;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eltabex.PyroMod;
import eltabex.domain.ExSpec;
import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.tasks.Tasks;
import eltabex.gui.actions.Undo;
import eltabex.util.Util;

import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.theUtil;

public class SpecInjList implements IDirectDependent, Serializable {

    static final long serialVersionUID=1;

    public static final int MASS_FLUX=0;
    public static final int MASS_FRACTION=1;

    public final int injType;
    /**
     * Keyed by identity, not equals; a later injection for the same species replaces an earlier
     * one.
     */
    private final Map<ExSpec,SpeciesInjection> d_injections;

    public SpecInjList() {
        this(MASS_FLUX, new ArrayList<SpeciesInjection>(0));
    }

    public SpecInjList(int injType, List<SpeciesInjection> injections) {
        this.injType=injType;
        d_injections=new LinkedIdentityHashMap<ExSpec,SpeciesInjection>(injections.size());
        for (SpeciesInjection inj:injections)
            d_injections.put(inj.species, inj);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // Data saved with another Map implementation is rebuilt as a LinkedIdentityHashMap by
        // reflective assignment to the final field; a failure is only printed, and the map read
        // from the stream stays in place.
        if (!(d_injections instanceof LinkedIdentityHashMap))
            try {
                theUtil.assignFinalField(this, SpecInjList.class, "d_injections", new LinkedIdentityHashMap<ExSpec,SpeciesInjection>(d_injections));
            }
            catch(Throwable t) {
                t.printStackTrace();
            }
    }

    @Override
    public int hashCode() {
        int hash=7;
        hash=31*hash+theUtil.hashCode(injType);
        hash=31*hash+theUtil.hashCode(d_injections);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof SpecInjList))
            return false;
        final SpecInjList list=(SpecInjList)obj;
        // Entries are compared with Util.identityMapsEqual, matching the identity keys.
        return (injType==list.injType && Util.identityMapsEqual(d_injections, list.d_injections));
    }

    public Collection<SpeciesInjection> getInjections() { return d_injections.values(); }

    @Override public void takeDepSnapshot(DepList deps) {
        //a particular species need not appear in our injection list
        deps.add(DLink.WEAK, d_injections.keySet());
    }

    @Override
    public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs) {
        Util.keepIfNullOrMatchesType(objs, ExSpec.class);
    }

    @Override
    public void taskReplaceDep(UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo, final IPyroObject old, final IPyroObject replacement) {
        // Nothing happens unless old is a key here.
        if (d_injections.containsKey(old)) {
            var repl=new Object()  {
                private SpeciesInjection d_inj;
                private boolean d_replAdded;

                // Removes the replacement only when run added it, then puts old's injection back
                // under its species, so an entry the replacement already had survives.
                public void undo() {
                    if (d_replAdded)
                        d_injections.remove(replacement);
                    d_injections.put(d_inj.species, d_inj);
                }

                // When replacement is null or already has an injection, old's entry is simply
                // dropped. For example, with A→i1 and B→i2, replacing A by B leaves only B→i2,
                // while replacing A by C adds C carrying i1's value and function.
                public void run() {
                    d_inj=d_injections.remove(old);
                    if (replacement!=null && !d_injections.containsKey(replacement)) {
                        final SpeciesInjection newInj=new SpeciesInjection((ExSpec)replacement, d_inj.val, d_inj.func);
                        d_injections.put((ExSpec)replacement, newInj);
                        d_replAdded=true;
                    } else
                        d_replAdded=false;
                }
            };
            Tasks.taskConvertToUndoOpAndPerform(undo, repl::run, repl::undo);
        }
    }

}
