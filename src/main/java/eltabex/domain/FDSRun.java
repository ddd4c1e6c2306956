package eltabex.domain;

import java.io.Serializable;
import java.util.Objects;

/** How FDS was last run for the model; the run menu offers the same kind of run by default. */
public final class FDSRun implements Serializable
{
    private static final long serialVersionUID = 1L;

    /** The kinds of FDS run. */
    public enum Mode { SERIAL, PARALLEL, CLUSTER, CLOUD }

    public final Mode mode;

    /**
     * The mode is never null, so equals and hashCode need no null check.
     */
    public FDSRun(Mode mode) { this.mode = Objects.requireNonNull(mode); }

    @Override
    public boolean equals(Object obj) { return obj instanceof FDSRun r && r.mode == mode; }

    @Override
    public int hashCode() { return mode.hashCode(); }

    @Override
    public String toString() { return "FDSRun[" + mode + "]"; }
}
