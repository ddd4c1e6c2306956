/*
 * Holds FDS cluster-run settings that cannot change after construction: a copied host list and a
 * per-host process count, from which the total process count is derived.
 */
package eltabex.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/** The settings of a run of FDS on a cluster of computers: the hosts and how many processes each gets. */
public final class FDSClusterOptions implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final List<String> d_hosts;
    private final int d_processesPerHost;

    public FDSClusterOptions(List<String> hosts, int processesPerHost)
    {
        d_hosts = new ArrayList<>(hosts);
        // Counts below 1 become 1, so 0 or -3 gives one process per host.
        d_processesPerHost = Math.max(1, processesPerHost);
    }

    public List<String> getHosts() { return Collections.unmodifiableList(d_hosts); }

    public int getProcessesPerHost() { return d_processesPerHost; }

    /**
     * For example, three hosts at 4 each gives 12, and an empty host list gives 0.
     */
    public int getTotalProcesses() { return d_hosts.size() * d_processesPerHost; }

    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof FDSClusterOptions o && o.d_hosts.equals(d_hosts) && o.d_processesPerHost == d_processesPerHost;
    }

    @Override
    public int hashCode() { return Objects.hash(d_hosts, d_processesPerHost); }
}
