package eltabex.domain.particle;

import java.io.Serializable;

/** Particle output settings: only every n-th particle is written (FDS PART SAMPLING_FACTOR). */
public final class Output implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Stored as given; the constructor accepts zero or negative values without a check.
     */
    public final int samplingFactor;

    public Output(int samplingFactor) { this.samplingFactor = samplingFactor; }

    public int getSamplingFactor() { return samplingFactor; }

    @Override
    public boolean equals(Object obj) { return obj instanceof Output o && o.samplingFactor == samplingFactor; }

    /**
     * The factor itself serves as hash, consistent with equals.
     */
    @Override
    public int hashCode() { return samplingFactor; }
}
