package eltabex.domain.variant;

import java.util.List;

/** The choices (default, constant, ramp...) offered for a {@link Variant} property; the first is the default. */
public class VariantProfile
{
    private final List<AProfile> d_profiles;

    public VariantProfile(AProfile... profiles)
    {
        // getDefault reads the first choice, so at least one choice is required.
        if (profiles.length == 0)
            throw new IllegalArgumentException("A variant profile needs at least one choice");
        // List.of also rejects null choices, and the list cannot be changed afterwards.
        d_profiles = List.of(profiles);
    }

    public List<AProfile> getProfiles() { return d_profiles; }

    /** @return the initial value: the first choice's default. */
    public Variant getDefault() { return d_profiles.get(0).getDefault(); }

    /** @return the first choice accepting the variant, or null. */
    public AProfile getProfile(Variant v)
    {
        // A null variant matches no choice and gives null.
        for (AProfile p : d_profiles)
            if (p.accepts(v))
                return p;
        return null;
    }
}
