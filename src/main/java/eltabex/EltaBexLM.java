/*
 * Provides a single, lazily created license manager for the product, and reports its license
 * version from the product license that the base class holds.
 */
package eltabex;

import java.util.Collections;
import java.util.Optional;

import thunderheadeng.license3.LicenseManager;

public class EltaBexLM extends LicenseManager {

    private static EltaBexLM d_instance = null;

    @Deprecated
    public static String MPI_CLUSTER = "eltabex-mpi-cluster";

    private EltaBexLM() {
        super("EltaBex",
                "<>",
            "2026.05",
            Optional.empty(),
            Collections.emptyList());
    }

    /**
     * Synchronization keeps concurrent first calls from each creating their own instance.
     */
    public static synchronized EltaBexLM getInstance() {
        if (d_instance == null) {
            d_instance = new EltaBexLM();
        }
        return d_instance;
    }

    @Override
    public String getLicenseVersion() {
        return super.getProductLicense().getVersion();
    }
}
