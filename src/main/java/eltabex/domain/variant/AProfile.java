package eltabex.domain.variant;

/** One way a {@link Variant} property may be given (default, constant, ramp), as offered to users. */
public abstract class AProfile
{
    private final String d_name;

    protected AProfile(String name)
    {
        d_name = name;
    }

    /** @return the user-visible name of the choice. */
    public String getName() { return d_name; }

    /** @return the kind of variant this profile makes. */
    public abstract Variant.Type getType();

    /** @return the variant used when the user picks this profile. */
    public abstract Variant getDefault();

    /**
     * Matches on type only, so of several profiles with the same type the first one listed is
     * chosen. Null is never accepted.
     */
    public boolean accepts(Variant v) { return v != null && v.getType() == getType(); }

    @Override
    public String toString() { return d_name; }
}
