package eltabex;

/** The program's own release and the FDS release it is designed for. */
public final class Version
{
    /** A program release: year and release number within it, e.g. 2026.1. */
    public static final class IntVer {
        public final int yyyy;
        public final int n;

        IntVer(int yyyy, int n) {
            this.yyyy = yyyy;
            this.n = n;
        }

        @Override
        public String toString() {
            // No padding: release 1 of 2026 prints as "2026.1".
            return yyyy + "." + n;
        }
    }

    public static final IntVer INTVER = new IntVer(2026, 1);

    /** The FDS release the written input files are made for. */
    public static final FDSVersion FDS_DESIGN = FDSVersion.getSupported()[0];

    /**
     * Holds constants only; no instances are made.
     */
    private Version() {
    }
}
