package eltabex.domain.devices;

/**
 * The trip behaviour of a device alarm, packed into an int: whether it latches once tripped,
 * whether it is on at the start, and whether it trips on a falling value.
 */
public final class TripFlags
{
    /**
     * Each flag is its own bit, so flags combine with |. For example, LATCH | INITIALLY_ON is 3.
     */
    public static final int LATCH = 1;
    public static final int INITIALLY_ON = 2;
    public static final int DESCENDING = 4;
    /** The FDS defaults: latching, initially off, tripping on a rising value. */
    public static final int DEFAULT = LATCH;

    private TripFlags() { }

    public static boolean latch(int flags) { return (flags & LATCH) != 0; }

    public static boolean initiallyOn(int flags) { return (flags & INITIALLY_ON) != 0; }

    public static boolean descending(int flags) { return (flags & DESCENDING) != 0; }

    public static int toFlags(boolean latch, boolean initiallyOn, boolean descending)
    {
        // For example, toFlags(true, false, true) gives 1 | 4 = 5.
        return (latch ? LATCH : 0) | (initiallyOn ? INITIALLY_ON : 0) | (descending ? DESCENDING : 0);
    }
}
