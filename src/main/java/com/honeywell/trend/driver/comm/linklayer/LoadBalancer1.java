/*
 * Assigns each LAN messaging manager to one active vCNC and rebuilds every assignment whenever a
 * connection becomes ready or drops. Connection events update per-LAN maps of primary and
 * secondary vCNCs, then call rebalanceConnections. That method pauses all managers and clears
 * their links. It then links each LAN to a vCNC on that same LAN, gives the remaining LANs to the
 * vCNC with the fewest assignments, and resumes the managers. Each link moves queued transactions
 * into its vCNC's mediator, or wakes on-demand connections when no vCNC was found. One lock guards
 * all the maps and the priority queue.
 */
package com.honeywell.trend.driver.comm.linklayer;

import com.honeywell.trend.driver.core.BTrendLan;
import com.honeywell.trend.driver.core.BTrendSystem;
import com.honeywell.trend.driver.core.device.configuration.BNetworkTechnology;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.PriorityQueue;

import javax.baja.spy.SpyWriter;

// ************************************************************************
//
// CLASS: LoadBalancer1
//
// Implements vCNC load balancing using a simple round-robin scheme.
//
// ************************************************************************
public class LoadBalancer1 implements ILoadBalancer
{
    /**
     * The connection manager is consulted only for on-demand connections: as the last fallback for
     * discovery, and to wake them when a link has no vCNC.
     */
    public LoadBalancer1(IVirtualCncConnectionManager connectionManager)
    {
        this.connectionManager = connectionManager;
    }

    @Override
    public boolean hasActiveConnections()
    {
        synchronized (lock)
        {
            // Counts only vCNCs recorded by connectionReady; on-demand connections held by the
            // connection manager are not part of this check.
            return !activePrimaryVCncs.isEmpty() || !activeSecondaryVCncs.isEmpty();
        }
    }

    @Override
    public void connectionFailed(IVCncInterface vcncInterface)
    {
        handleConnectionDropped(vcncInterface);
    }

    @Override
    public void connectionClosed(IVCncInterface vcncInterface, boolean stopping)
    {
        // A close is handled exactly like a failure; the stopping flag is not used.
        handleConnectionDropped(vcncInterface);
    }

    private void handleConnectionDropped(IVCncInterface vcncInterface)
    {
        int lanAddress = getVCncLanAddress(vcncInterface);

        // only worry about "real" connections - not "virtual" ones
        if (vcncInterface instanceof BTcpVirtualCnc2)
        {
            synchronized (lock)
            {
                if (vcncInterface.getPriority().equals(BVCncConnectionPriority.primary))
                {
                    // Removes the entry only if it is still this same instance, so a late drop
                    // from a vCNC already replaced on that LAN cannot unregister its replacement.
                    if (activePrimaryVCncs.getOrDefault(lanAddress, null) == vcncInterface)
                    {
                        activePrimaryVCncs.remove(lanAddress);
                    }
                }
                else
                {
                    if (activeSecondaryVCncs.getOrDefault(lanAddress, null) == vcncInterface)
                    {
                        activeSecondaryVCncs.remove(lanAddress);
                    }
                }
            }
            // Called outside the lock because rebalanceConnections takes the lock itself; this
            // moves LANs that were served by the dropped vCNC onto the remaining ones.
            rebalanceConnections();
        }
    }

    @Override
    public void connectionReady(IVCncInterface vcncInterface)
    {
        int lanAddress = getVCncLanAddress(vcncInterface);
        // A connection whose address resolves to -1 is not registered and triggers no rebalance.
        if (lanAddress != -1)
        {
            synchronized (lock)
            {
                if (vcncInterface.getPriority().equals(BVCncConnectionPriority.primary))
                {
                    // put replaces any earlier vCNC of the same priority on that LAN, so each LAN
                    // holds at most one primary and one secondary.
                    activePrimaryVCncs.put(lanAddress, vcncInterface);
                }
                else
                {
                    activeSecondaryVCncs.put(lanAddress, vcncInterface);
                }
            }

            rebalanceConnections();
        }
    }

    @Override
    public void rebalanceConnections()
    {
        // Priority for assignment of vCNCs goes to:
        //  1.  Primary CNCs on the same LAN
        //  2.  Secondary CNCs on the same LAN
        //  3.  Any other active CNC
        //  4.  On-Demand CNC "outside world"
        // Within that:
        //  a.  Least used vCNC (lowest total assigned LAN messaging managers)
        //      (e.g. the one that's had the fewest total assignments)
        //  (round-robin, essentially)
        synchronized (lock)
        {
            // The managers are kept and only their links are rebuilt, so each LAN keeps its queued
            // transactions across a rebalance.
            List<LanMessagingManager> lmms = new ArrayList<>();
            for (LanQToCncQLink lmmLink : allocatedLanVcncInterface.values())
            {
                lmms.add(lmmLink.lmm);

                // pause the LMM while we handle the rebalancing changes
                lmmLink.lmm.pause();
            }
            // All counts restart at zero, so each rebalance is computed from scratch rather than
            // adjusted from the previous assignment.
            allocatedLanVcncInterface.clear();
            vcncsByAllocationCount.clear();
            activeVCncsByLan.clear();

            // initialize list to all active vCNCs by LAN #, with allocation of 0
            for (Map.Entry<Integer, IVCncInterface> primaryVCncs : activePrimaryVCncs.entrySet())
            {
                activeVCncsByLan.put(primaryVCncs.getKey(), new VCncWithAllocationCount(primaryVCncs.getValue()));
            }
            for (Map.Entry<Integer, IVCncInterface> secondaryVCncs : activeSecondaryVCncs.entrySet())
            {
                // A secondary is used for its LAN only when that LAN has no primary, so primaries
                // win on their own LAN.
                if (!activeVCncsByLan.containsKey(secondaryVCncs.getKey()))
                {
                    activeVCncsByLan.put(secondaryVCncs.getKey(), new VCncWithAllocationCount(secondaryVCncs.getValue()));
                }
            }

            // The queue holds the same objects as activeVCncsByLan, so any count change must be
            // followed by reinsertion into the queue to keep its order correct.
            vcncsByAllocationCount.addAll(activeVCncsByLan.values());

            // first, connect LAN 'to' vCNC 'on' LAN
            for (LanMessagingManager lmm : lmms)
            {
                int lanAddress = lmm.getLanAddress();
                // Example: vCNCs on LANs 1 and 2 with managers for LANs 1, 2 and 5. This pass
                // links LAN 1 to the first vCNC and LAN 2 to the second, leaving both counts at 1.
                if (activeVCncsByLan.containsKey(lanAddress))
                {
                    // allocate
                    allocateLanToCncOnSameLan(lmm);
                }
            }

            // next, allocate any LAN not yet allocated
            for (LanMessagingManager lmm : lmms)
            {
                int lanAddress = lmm.getLanAddress();
                // Continuing the example, LAN 5 goes to whichever vCNC the queue yields first
                // among the equal counts, raising that count to 2.
                if (!allocatedLanVcncInterface.containsKey(lanAddress))
                {
                    // allocate
                    allocateLanToLeastLoadedCnc(lmm);
                }
            }

            // resume all LMMs
            for (LanQToCncQLink lmmLink : allocatedLanVcncInterface.values())
            {
                // Every collected manager received a link, even one with a null vCNC, so every
                // manager paused above is resumed here.
                lmmLink.lmm.resume();
            }
        }
    }

    /**
     * Polls the vCNC with the lowest count, increments it and re-offers it, which spreads LANs
     * round-robin. With no active vCNC the link gets a null vCNC, and that link later tries to
     * wake on-demand connections.
     */
    private void allocateLanToLeastLoadedCnc(LanMessagingManager lmm)
    {
        int lanAddress = lmm.getLanAddress();

        // see if there are any cncs available
        IVCncInterface cnc = null;
        if (!vcncsByAllocationCount.isEmpty())
        {
            VCncWithAllocationCount allocation = vcncsByAllocationCount.poll();
            cnc = allocation.cnc;
            allocation.allocations++;
            vcncsByAllocationCount.offer(allocation);
        }

        LanQToCncQLink link = new LanQToCncQLink(cnc, lmm);
        lmm.setLoadBalancerLink(link);
        allocatedLanVcncInterface.put(lanAddress, link);
    }

    private void allocateLanToCncOnSameLan(LanMessagingManager lmm)
    {
        int lanAddress = lmm.getLanAddress();

        // Precondition: the caller has checked that activeVCncsByLan contains this LAN; otherwise
        // allocation is null and the next line throws.
        VCncWithAllocationCount allocation = activeVCncsByLan.get(lanAddress);
        IVCncInterface cnc = allocation.cnc;

        // The entry must be removed before the increment, because removal matches with equals,
        // which includes the count, and a heap does not reorder an element changed in place.
        vcncsByAllocationCount.remove(allocation);
        allocation.allocations++;
        vcncsByAllocationCount.add(allocation);

        LanQToCncQLink link = new LanQToCncQLink(cnc, lmm);
        lmm.setLoadBalancerLink(link);
        allocatedLanVcncInterface.put(lanAddress, link);
    }

    /**
     * Uses the connected device's LAN when one is known; otherwise the interface must be a
     * BVirtualCnc2, and its own LAN address is used.
     */
    private static int getVCncLanAddress(IVCncInterface primaryIf)
    {
        if (primaryIf.getConnectedDeviceAddress() != null)
        {
            return (int)primaryIf.getConnectedDeviceAddress().getLanAddress();
        }
        else
        {
            return (int)((BVirtualCnc2)primaryIf).getLanAddress();
        }
    }

    @Override
    public LanMessagingManager getOrMakeLanMessagingManager(BTrendSystem system, int lanAddress)
    {
        synchronized (lock)
        {
            // A manager is created on the first request for a LAN; later requests return the same
            // manager from its link.
            if (!allocatedLanVcncInterface.containsKey(lanAddress))
            {
                // find the LAN object with the matching address
                BNetworkTechnology tech = BNetworkTechnology.unspecified;
                // If the system has no LAN at this address, the manager is built with unspecified
                // network technology.
                BTrendLan lan = system.getLan(lanAddress);
                if (lan != null)
                {
                    tech = lan.getNetworkTechnology();
                }

                // make the LAN messaging manager
                LanMessagingManager lmm = new LanMessagingManager(lanAddress, tech);

                // now allocate the LMM to a vCNC
                if (activeVCncsByLan.containsKey(lanAddress))
                {
                    // A new manager is allocated immediately under the same preference as a
                    // rebalance, without moving any other LAN's link.
                    allocateLanToCncOnSameLan(lmm);
                }
                else
                {
                    allocateLanToLeastLoadedCnc(lmm);
                }

                return lmm;
            }

            LanQToCncQLink lmmLink = allocatedLanVcncInterface.get(lanAddress);
            return lmmLink.lmm;
        }
    }

    @Override
    public IVCncInterface getBestVCncForDiscovery(int lanAddress)
    {
        synchronized (lock)
        {
            if ((lanAddress != -1) && allocatedLanVcncInterface.containsKey(lanAddress))
            {
                LanQToCncQLink lmmLink = allocatedLanVcncInterface.get(lanAddress);

                // first, see if there's a cnc
                IVCncInterface cnc = lmmLink.cnc;
                // The vCNC already serving this LAN is preferred if it is connected or is an on-demand
                // connection; otherwise the search falls back to any vCNC.
                if ((cnc != null) && (cnc.isConnected() || cnc.isOnDemandConnection()))
                {
                    return cnc;
                }
            }

            // first, ANY PRIMARY
            if (!activePrimaryVCncs.isEmpty())
            {
                // HashMap iteration order means "any" is whichever entry comes first, not the lowest
                // LAN.
                return activePrimaryVCncs.values().iterator().next();
            }

            // then ANY SECONDARY
            if (!activeSecondaryVCncs.isEmpty())
            {
                return activeSecondaryVCncs.values().iterator().next();
            }
        }

        // failing that, just find any ODV
        if (connectionManager.hasOnDemandConnections())
        {
            List<IVCncInterface> cncs = connectionManager.getAllOnDemandConnections();
            if (!cncs.isEmpty())
            {
                return cncs.get(0);
            }
        }

        // Null only when there is no usable link, no primary, no secondary and no on-demand
        // connection.
        return null;
    }

    /**
     * Only secondaries are offered for pings: the result is null when no secondary exists, even if
     * primaries are active.
     */
    @Override
    public IVCncInterface getPreferredVCncForDevicePing(int lanAddress)
    {
        synchronized (lock)
        {
            // prefer secondary on this LAN
            if (activeSecondaryVCncs.containsKey(lanAddress))
            {
                return activeSecondaryVCncs.get(lanAddress);
            }

            // or ANY secondary
            if (!activeSecondaryVCncs.isEmpty())
            {
                return activeSecondaryVCncs.values().iterator().next();
            }
        }

        // or finally no cnc
        return null;
    }


    // VCncs ordered by allocation count - the fewer, the more likely to get
    //  auto-assigned messaging managers
    private static final class VCncWithAllocationCount implements Comparable<VCncWithAllocationCount>
    {
        private final IVCncInterface cnc;
        /**
         * The count covers the current rebalance only, since each rebalance creates fresh objects
         * starting at zero.
         */
        private int allocations;

        VCncWithAllocationCount(IVCncInterface cnc)
        {
            this.cnc = cnc;
            allocations = 0;
        }

        @Override
        public int hashCode()
        {
            // Hash and equality include the mutable count, so an entry must leave the queue before
            // its count changes.
            return Objects.hash(cnc, allocations);
        }

        @Override
        public boolean equals(Object obj)
        {
            if (!(obj instanceof VCncWithAllocationCount))
            {
                return false;
            }

            VCncWithAllocationCount other = (VCncWithAllocationCount)obj;
            return (cnc == other.cnc) && (allocations == other.allocations);
        }

        @Override
        public int compareTo(VCncWithAllocationCount other)
        {
            // Fewer allocations sort first; ties come out in no fixed order.
            return (allocations - other.allocations);
        }
    }

    /**
     * Being an inner class, each link can reach the balancer's connection manager to wake
     * on-demand vCNCs.
     */
    final class LanQToCncQLink implements ILoadBalancer.ILanToCncLink
    {
        LanQToCncQLink(IVCncInterface cnc, LanMessagingManager lmm)
        {
            this.cnc = cnc;
            this.lmm = lmm;
        }

        /**
         * A null vCNC means no vCNC was available when this link was allocated.
         */
        boolean isNull()
        {
            return (this.cnc == null);
        }

        // use these for diagnostics only
        int getLmmAddress() { return this.lmm.getLanAddress(); }
        /**
         * Both diagnostics return -1 when no vCNC is linked, and otherwise read the vCNC's
         * connected device address.
         */
        int getCncDeviceAddress() { return isNull() ? -1 : (int)this.cnc.getConnectedDeviceAddress().getDeviceAddress(); }
        int getCncLanAddress() { return isNull() ? -1 : (int)this.cnc.getConnectedDeviceAddress().getLanAddress(); }

        @Override
        public void notifyQueuedLanTransactions()
        {
            // try and move transactions to the vCNC (including waking up ODVs)
            tryTransferTovCNCQueue();
        }

        private void tryTransferTovCNCQueue()
        {
            if (this.cnc != null)
            {
                // Keeps handing tasks over while the manager says it can offer one, so the manager
                // decides how many move per notification.
                while (lmm.canOfferTask())
                {
                    this.cnc.getMessagingMediator().queueTask(lmm.getNextTaskForDispatch());
                }
            }
            else if (connectionManager.hasOnDemandConnections())
            {
                // With no linked vCNC the transactions stay queued in the manager, and only
                // on-demand connections are asked to wake.
                connectionManager.tryWakeOnDemandCncs();
            }
        }

        @Override
        public String toString()
        {
            // Example: a link from LAN 5 to a vCNC at LAN 1, device 3 prints as "LAN 5 -> vCNC
            // L1O3".
            return String.format("LAN to CNC Link: LAN %d -> vCNC %s", getLmmAddress(),
                isNull() ? "null" : "L" + getCncLanAddress() + 'O' + getCncDeviceAddress());
        }

        private final IVCncInterface cnc;
        private final LanMessagingManager lmm;
    }

    @Override
    public void spy(SpyWriter out) throws Exception
    {
        // summary table listing:
        out.startProps("Current LAN Messaging Summary");
        out.startTable(true);
        out.tr().
            thTitle("LAN").
            thTitle("Paused").
            thTitle("Available Convs").
            thTitle("Max Convs").
            thTitle("Msgs In").
            thTitle("Msgs Out").
            thTitle("Timeouts Before Tx").
            thTitle("Timeouts After Tx").
            thTitle("Errors").
            thTitle("Queue Size").
            thTitle("Oldest Msg").
            thTitle("Highest Priority").
            thTitle("").
            endTr();

        synchronized (lock)
        {
            // Rows are sorted by LAN address because HashMap order is arbitrary.
            allocatedLanVcncInterface.entrySet().stream().sorted(Comparator.comparingInt((e) -> e.getKey())).map(Map.Entry::getValue).forEach(qLink -> qLink.lmm.writeSpyTableRow(out));
        }

        out.endTable();
        out.endProps();

        // table listing of which LMMs are on which CNCs
        out.startProps("Current LAN to vCNC Assignments");
        synchronized (lock)
        {
            // Each section takes the lock separately, so a rebalance running between sections can
            // make them show different assignments.
            allocatedLanVcncInterface.entrySet().stream().sorted(Comparator.comparingInt((e) -> e.getKey())).map(Map.Entry::getValue).forEach(qLink ->
            {
                String desc;
                if (!qLink.isNull())
                {
                    desc = " - serviced by vCNC @ L" + qLink.getCncLanAddress() + 'O' + qLink.getCncDeviceAddress();
                }
                else
                {
                    desc = " - no vCNC allocated";
                }

                out.prop("LAN " + qLink.getLmmAddress(), desc);
            });
        }
        out.endProps();

        // then individual (more detailed) listing...
        synchronized (lock)
        {
            allocatedLanVcncInterface.entrySet().stream().sorted(Comparator.comparingInt((e) -> e.getKey())).map(Map.Entry::getValue).forEach(qLink -> qLink.lmm.dumpQueueSummaryToSpy(out));
        }
    }

    private final IVirtualCncConnectionManager connectionManager;

    /**
     * Keyed by LAN address, holding one primary vCNC per LAN; activeSecondaryVCncs has the same
     * shape for secondaries.
     */
    private final HashMap<Integer, IVCncInterface> activePrimaryVCncs = new HashMap<>();
    private final HashMap<Integer, IVCncInterface> activeSecondaryVCncs = new HashMap<>();
    /**
     * Rebuilt on each rebalance, holding a primary where one exists and otherwise the secondary.
     */
    private final Map<Integer, VCncWithAllocationCount> activeVCncsByLan = new HashMap<>();

    /**
     * One link per LAN messaging manager, keyed by the manager's LAN address.
     */
    private final HashMap<Integer, LanQToCncQLink> allocatedLanVcncInterface = new HashMap<>();
    /**
     * A min-heap on allocation count, so poll returns the least loaded vCNC.
     */
    private final PriorityQueue<VCncWithAllocationCount> vcncsByAllocationCount = new PriorityQueue<>();

    private final Object lock = new Object();
}
