/*
 * Collects, for one dependent, the objects it references, each paired with a DLink kind. Both add
 * overloads pass each target to addOne, which drops null targets. getLinks hands out the pairs in
 * the order they were added.
 */
package eltabex.domain.dependencies;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import eltabex.domain.IPyroObject;

import thunderheadeng.util.Pair;

/** The objects one dependent references, each with its link kind; null targets are ignored. */
public class DepList
{
    private final IDirectDependent d_dependent;
    /**
     * Duplicates are kept: a target added twice, even with different link kinds, appears twice.
     */
    private final List<Pair<DLink, IPyroObject>> d_links = new ArrayList<>();

    public DepList(IDirectDependent dependent)
    {
        d_dependent = dependent;
    }

    public IDirectDependent getDependent() { return d_dependent; }

    public void add(DLink link, IPyroObject... targets)
    {
        for (IPyroObject target : targets)
            addOne(link, target);
    }

    public void add(DLink link, Collection<? extends IPyroObject> targets)
    {
        for (IPyroObject target : targets)
            addOne(link, target);
    }

    private void addOne(DLink link, IPyroObject target)
    {
        if (target != null)
            d_links.add(new Pair<>(link, target));
    }

    /**
     * The returned view reads the live list, so links added later show through, but callers cannot
     * add or remove through it.
     */
    public Iterable<Pair<DLink, IPyroObject>> getLinks() { return Collections.unmodifiableList(d_links); }
}
