package eltabex.domain.variant;

/** The choice of leaving a property at the FDS default. */
public class DefaultProfile extends AProfile
{
    public DefaultProfile(String name)
    {
        super(name);
    }

    @Override
    public Variant.Type getType() { return Variant.Type.DEFAULT; }

    /**
     * Always the shared instance, never a new one.
     */
    @Override
    public Variant getDefault() { return Variant.DEFAULT; }
}
