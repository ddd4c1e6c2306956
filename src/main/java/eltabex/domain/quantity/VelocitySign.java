/*
 * Maps each way of choosing the sign of velocity output to its FDS VELO_INDEX value and back, with
 * a translated description used as the display text.
 */
package eltabex.domain.quantity;

import eltabex.Intl;

/** How the sign of velocity output is chosen (FDS VELO_INDEX). */
public enum VelocitySign
{
    ALWAYS_POSITIVE(Intl.intl("Always Positive"), 0),
    POSITIVE_X(Intl.intl("Sign of U-Velocity"), 1),
    POSITIVE_Y(Intl.intl("Sign of V-Velocity"), 2),
    POSITIVE_Z(Intl.intl("Sign of W-Velocity"), 3);

    private final String d_desc;
    /** The FDS VELO_INDEX value. */
    public final int veloIndex;

    VelocitySign(String desc, int veloIndex)
    {
        d_desc = desc;
        this.veloIndex = veloIndex;
    }

    public static VelocitySign fromVeloIndex(int ix)
    {
        // Searches the constants in order; an index with no match, such as 7 or -1, gives
        // ALWAYS_POSITIVE rather than an error.
        for (VelocitySign s : values())
            if (s.veloIndex == ix)
                return s;
        return ALWAYS_POSITIVE;
    }

    @Override
    public String toString() { return d_desc; }
}
