package eltabex.domain;

import java.util.List;

import eltabex.Intl;

/** Preferences for how meshes are given to FDS (MPI) processes. */
public final class GridProcessUtil {
    private GridProcessUtil() {
    }

    /** Whether meshes are grouped onto processes to balance the load. */
    public enum PREF {
        /** One process per mesh, as written. */
        NONE("None"),
        /** Meshes are grouped onto processes by cell count. */
        BASIC("Basic");

        private final String d_propName;

        PREF(String propName) {
            d_propName = propName;
        }

        /** @return the value stored in the preferences. */
        public String getPropName() {
            return d_propName;
        }

        @Override
        public String toString() {
            return Intl.intl(d_propName);
        }
    }

    /** How many MPI processes a run uses. */
    public enum PROC_COUNT {
        /** One process per mesh. */
        PER_MESH("PerMesh"),
        /** One process per logical processor core. */
        PER_CORE("PerCore");

        private final String d_propName;

        PROC_COUNT(String propName) {
            d_propName = propName;
        }

        public String getPropName() {
            return d_propName;
        }
    }

    /**
     * @param value a stored preference value or the (localized) name shown for it
     * @return the matching setting; BASIC, the default, if none matches
     */
    public static PREF getPrefForString(Object value) {
        String s = String.valueOf(value);
        for (PREF p : PREF.values())
            if (p.d_propName.equalsIgnoreCase(s) || p.toString().equalsIgnoreCase(s))
                return p;
        return PREF.BASIC;
    }

    /** @return the matching rule; PER_CORE, the default, if none matches */
    public static PROC_COUNT getProcCountForString(Object value) {
        String s = String.valueOf(value);
        for (PROC_COUNT p : PROC_COUNT.values())
            if (p.d_propName.equalsIgnoreCase(s) || p.name().equalsIgnoreCase(s))
                return p;
        return PROC_COUNT.PER_CORE;
    }

    /**
     * The MPI process of each mesh (in the given order) for numProcs processes: with BASIC the
     * meshes are cut into numProcs contiguous runs of about equal cell count (FDS wants the process
     * numbers non-decreasing in mesh order); with NONE each mesh gets its own process.
     */
    public static int[] assignProcesses(List<Grid> grids, int numProcs, PREF pref) {
        int n = grids.size();
        int[] proc = new int[n];
        // With at least as many processes as meshes, each mesh gets its own number 0..n-1, so some
        // processes may go unused; no meshes gives an empty array.
        if (pref == PREF.NONE || numProcs >= n) {
            for (int i = 0; i < n; i++)
                proc[i] = i;
            return proc;
        }
        long[] prefix = new long[n + 1];
        for (int i = 0; i < n; i++)
            prefix[i + 1] = prefix[i] + Math.max(1, grids.get(i).getNumCells());
        // A numProcs of zero or less is treated as 1.
        int p = Math.max(1, numProcs);
        int start = 0;
        for (int k = 0; k < p; k++) {
            int remainingProcs = p - k;
            // the last mesh this process may take leaves one mesh for each later process
            int maxEnd = n - (remainingProcs - 1);
            // Each process takes at least one mesh.
            int end = start + 1;
            if (remainingProcs == 1) {
                // The last process takes all remaining meshes.
                end = n;
            } else {
                double target = (double) (prefix[n] - prefix[start]) / remainingProcs;
                // A run grows while adding the next mesh brings it nearer the target, ties
                // included. Cells 10, 10, 10, 30 on 2 processes: target 30, run grows to 3 meshes
                // (maxEnd 3), giving 0, 0, 0, 1.
                while (end < maxEnd && Math.abs(prefix[end + 1] - prefix[start] - target) <= Math.abs(prefix[end] - prefix[start] - target))
                    end++;
            }
            for (int i = start; i < end; i++)
                proc[i] = k;
            start = end;
        }
        return proc;
    }
}
