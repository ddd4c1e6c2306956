package eltabex.domain.dependencies;

import java.util.Objects;

/** One object depending directly on another: the dependent (source) and the link kind. */
public final class Dependency
{
    public final DLink link;
    public final IDirectDependent source;

    public Dependency(DLink link, IDirectDependent source)
    {
        this.link = link;
        this.source = source;
    }

    /** Dependencies are the same when they come from the same source object. */
    @Override
    public boolean equals(Object obj)
    {
        // The link kind is ignored, so a set holds one dependency per source whatever its link.
        return obj == this || (obj instanceof Dependency d && d.source == source);
    }

    @Override
    public int hashCode() { return -1826424077 + System.identityHashCode(source); }

    @Override
    public String toString() { return "Dependency[" + link + ", " + source + "]"; }
}
