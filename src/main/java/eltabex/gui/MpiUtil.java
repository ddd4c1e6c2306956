package eltabex.gui;

import java.util.LinkedHashMap;
import java.util.Map;

import eltabex.domain.GridProcessUtil;

/** Settings for parallel (MPI/OpenMP) FDS runs. */
public final class MpiUtil
{
    private MpiUtil() {
    }

    /**
     * The environment variables that carry the OpenMP settings to each FDS process: the thread
     * count and the stack size, each only when its option is on and has a value.
     */
    public static Map<String, String> getMpiEnvEx(FDSRunMonitor.OpenMpOptions opts) {
        // Insertion order is kept, so the thread count comes before the stack size; null options
        // give an empty map, never null.
        Map<String, String> env = new LinkedHashMap<>();
        if (opts == null)
            return env;
        if (opts.numThreadsFlag() && notBlank(opts.numThreads()))
            env.put("OMP_NUM_THREADS", opts.numThreads().trim());
        if (opts.stacksizeFlag() && notBlank(opts.stacksize()))
            env.put("OMP_STACKSIZE", opts.stacksize().trim());
        return env;
    }

    private static boolean notBlank(String s) {
        return s != null && !s.isBlank();
    }

    /**
     * The number of MPI processes: one per enabled mesh, or one per core (but never more than
     * there are meshes, since FDS needs a mesh for each process). At least one.
     */
    public static int getNumProcs(GridProcessUtil.PROC_COUNT rule, int enabledGrids) {
        // No meshes counts as one. Per core with 8 cores and 3 meshes gives 3 processes; with 2
        // cores and 5 meshes it gives 2.
        int meshes = Math.max(1, enabledGrids);
        if (rule == GridProcessUtil.PROC_COUNT.PER_CORE)
            return Math.max(1, Math.min(Runtime.getRuntime().availableProcessors(), meshes));
        return meshes;
    }
}
