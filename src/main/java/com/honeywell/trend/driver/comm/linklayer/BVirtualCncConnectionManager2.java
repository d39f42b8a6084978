/*
 * Tracks the vCNC connections of one Trend system and coordinates their start-up, per-host
 * connection sequencing, failure recovery and the system's ping status. Child vCNCs join through
 * onChildCncStarted and are held in a copy-on-write set, which the connection listings, debug
 * output and the all-down check all read. Joining also subscribes this manager to each vCNC's
 * state changes. Connection attempts to the same remote host run one at a time: kickoffConnection
 * starts one and queues the rest, and each completion or failed start pops the next vCNC queued
 * for that host. State changes drive pingOk and pingFail on the owning system, while failed
 * connections go to a shared recovery processor or wake the on-demand connections, and the thread
 * pool, task scheduler and recovery processor are static and shared by every manager instance.
 */
package com.honeywell.trend.driver.comm.linklayer;

import com.honeywell.trend.driver.comm.linklayer.backgroundtasks.VCncBackgroundTaskScheduler;
import com.honeywell.trend.driver.comm.linklayer.backgroundtasks.VCncRecoveryProcessor;
import com.honeywell.trend.driver.comm.linklayer.profiles.BVCncCommunicationProfile;
import com.honeywell.trend.driver.core.BTrendSystem;
import com.honeywell.trend.driver.core.BTrendSystemType;
import com.honeywell.trend.driver.core.TrendContextualisedLogger;
import com.honeywell.trend.driver.core.TrendLogUtil;
import com.honeywell.trend.driver.core.util.BTrendComponent;
import com.honeywell.trend.driver.core.util.SlotUtil;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import javax.baja.naming.SlotPath;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.security.BPassword;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Manages the lifecycle of vCNC connections.
 */
@NiagaraType
@NiagaraProperties
(
    {
        @NiagaraProperty
        (
            name="supervisorUser",
            type="String",
            defaultValue="",
            flags=12
        ),
        @NiagaraProperty
        (
            name="supervisorCredentials",
            type="BPassword",
            defaultValue="BPassword.DEFAULT",
            flags=8
        )
    }
)
public class BVirtualCncConnectionManager2
    extends BTrendComponent
    implements IVirtualCncConnectionManager, VcncStateListener
{
    //region Property "supervisorUser"
    /**
     * Slot for the {@code supervisorUser} property.
     * @see #getSupervisorUser()
     * @see #setSupervisorUser(String)
     */
    public static final Property supervisorUser = newProperty(12, "", null);

    /**
     * Get the {@code supervisorUser} property.
     * @see #supervisorUser
     */
    public String getSupervisorUser() { return getString(supervisorUser); }

    /**
     * Set the {@code supervisorUser} property.
     * @see #supervisorUser
     */
    public void setSupervisorUser(String v) { setString(supervisorUser, v, null); }
    //endregion

    //region Property "supervisorCredentials"
    /**
     * Slot for the {@code supervisorCredentials} property.
     * @see #getSupervisorCredentials()
     * @see #setSupervisorCredentials(BPassword)
     */
    public static final Property supervisorCredentials = newProperty(8, BPassword.DEFAULT, null);

    /**
     * Get the {@code supervisorCredentials} property.
     * @see #supervisorCredentials
     */
    public BPassword getSupervisorCredentials() { return (BPassword)get(supervisorCredentials); }

    /**
     * Set the {@code supervisorCredentials} property.
     * @see #supervisorCredentials
     */
    public void setSupervisorCredentials(BPassword v) { set(supervisorCredentials, v, null); }
    //endregion

    //region Type
    /**
     * {@inheritDoc}
     */
    @Override
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BVirtualCncConnectionManager2.class);
    //endregion

    //region Component

    @Override
    public void childParented(Property property, BValue newChild, Context context)
    {
        // Only vCNCs added at run time are touched; children restored while decoding saved state
        // keep whatever profile they were stored with.
        if (newChild instanceof BVirtualCnc2 && context != Context.decoding)
        {
            BVirtualCnc2 cnc = (BVirtualCnc2)newChild;
            if (cnc.getVCncCommunicationProfile().isNull())
            {
                // A new vCNC with no communication profile defaults to the system's permanent
                // alarm connection profile, stored as that profile's slot path ord.
                cnc.setVCncCommunicationProfile(TrendUtil.getConnectionProfiles(this).getPermanentAlarmConnection().getSlotPathOrd());
            }
        }
    }


    //endregion

    //region Manager

    protected static final ExecutorService connectionThdPool;
    /** Scheduler for cnc background tasks */
    private static final VCncBackgroundTaskScheduler cncTaskScheduler = new VCncBackgroundTaskScheduler();
    protected static final int MAX_SEQUENTIAL_FAILURE_COUNT_PRE_OFFLINE = 2;

    // Runs once when the class loads, so the pool, recovery processor and ping setting set here
    // are shared by every manager in the JVM.
    static
    {
        // The initial size of four threads per core is replaced below. The queue is an unbounded
        // LinkedBlockingQueue, so AbortPolicy only rejects submissions after shutdown, and
        // allowCoreThreadTimeOut lets idle threads exit after one minute.
        connectionThdPool = new ThreadPoolExecutor(Runtime.getRuntime().availableProcessors() * 4,
                                                   Runtime.getRuntime().availableProcessors() * 4,
                                                   1, TimeUnit.MINUTES,
                                                   new LinkedBlockingQueue<Runnable>(),
                                                   new ThreadPoolExecutor.AbortPolicy());
        ((ThreadPoolExecutor)connectionThdPool).allowCoreThreadTimeOut(true);

        // Examples: 2 cores gives 2 * 4 = 8 threads, and 12 cores gives min(8, 12) * 16 = 128
        // threads, so the pool is never sized above 128.
        int RuntimeCores = Runtime.getRuntime().availableProcessors();
        // Size the pool by the number of available cores
        if(RuntimeCores < 4)
        {
            ((ThreadPoolExecutor)connectionThdPool).setCorePoolSize(RuntimeCores * 4);
            ((ThreadPoolExecutor)connectionThdPool).setMaximumPoolSize(RuntimeCores*4);
            // recoveryProcessor is declared further down without an initializer, so later static
            // initialization does not overwrite this value; both branches build it the same way,
            // on the shared scheduler.
            recoveryProcessor = new VCncRecoveryProcessor(cncTaskScheduler);
        }
        else
        {
            // 16 threads per core, counting at most 8 cores
            int coresToUse = Math.min(8, RuntimeCores) * 16;
            ((ThreadPoolExecutor)connectionThdPool).setMaximumPoolSize(coresToUse);
            ((ThreadPoolExecutor)connectionThdPool).setCorePoolSize(coresToUse);
            recoveryProcessor = new VCncRecoveryProcessor(cncTaskScheduler);
        }

        // Config setting to disable ping pass / fail based on connection availability
        try
        {
            // The property is read inside doPrivileged so the lookup runs with this class's own
            // permissions under a security manager; when the property is unset it defaults to
            // true.
            pingFailOnConnectionLost = AccessController.doPrivileged(new PrivilegedAction<Boolean>()
            {
                @Override
                public Boolean run()
                {
                    return Boolean.parseBoolean(System.getProperty("trend.ping.failOnAllConnectionsDown", "true"));
                }
            });
        }
        catch(Exception e)
        {
            TrendLogUtil.getUnprefixedLogger(TrendLogUtil.LOGGER_NAMES.TREND_V_CNC).log(Level.FINE, "Failed to read system properties for vCNC connection manager.", e);
            // If the property cannot be read, the manager falls back to failing the ping when all
            // connections drop.
            pingFailOnConnectionLost = true;
        }
    }


    // Starts the scheduler, which is static and so serves every manager instance.
    public static void startCncTaskScheduler()
    {
        cncTaskScheduler.start();
    }

    // Stops the shared scheduler, then lets the pool finish tasks already queued while refusing
    // new ones. Any exception is discarded, so if stop() throws, the pool's shutdown call is not
    // reached.
    public static void shutdown()
    {
        try
        {
            cncTaskScheduler.stop();
            connectionThdPool.shutdown();
        }
        catch(Exception swallow)
        {

        }
    }

    public static VCncBackgroundTaskScheduler getCncTaskScheduler()
    {
        return cncTaskScheduler;
    }

    public static VCncRecoveryProcessor getRecoveryProcessor()
    {
        return recoveryProcessor;
    }

    // Activates every vCNC whose profile is permanent; on-demand ones are left to
    // tryWakeOnDemandCncs. Always returns true.
    public final boolean startupCoreConnections()
    {
        for (IVCncInterface vcnc : getAllPermanentConnections())
        {
            vcnc.activateConnection();
        }

        return true;
    }

    @Override
    public ArrayList<IVCncInterface> getAllPermanentConnections()
    {
        return getChildConnections(true, false);
    }

    @Override
    public ArrayList<IVCncInterface> getAllOnDemandConnections()
    {
        return getChildConnections(false, true);
    }

    @Override
    public boolean hasActiveConnections()
    {
        return loadBalancer.hasActiveConnections();
    }

    @Override
    public boolean hasOnDemandConnections()
    {
        return !getAllOnDemandConnections().isEmpty();
    }
    
    protected ArrayList<IVCncInterface> getAllConnections()
    {
        return getChildConnections(true, true);
    }

    // Transient connection-check vCNCs and those with no profile are always left out. With
    // permanent=true and demand=false, a non-permanent profile gives (true) && (true), so it is
    // skipped, while a permanent one gives (false) && ..., so it is kept. With both flags true the
    // two brackets cannot both hold for the same profile, so every vCNC with a profile is kept.
    private ArrayList<IVCncInterface> getChildConnections(final boolean permanent, final boolean demand)
    {
        ArrayList<IVCncInterface> results = new ArrayList<IVCncInterface>();
        // Iterating the copy-on-write set walks a snapshot, so registrations made during the loop
        // neither throw nor appear in the results.
        for(IVCncInterface cnc : managedIVCncs)
        {
            BVCncCommunicationProfile profile = cnc.getCommunicationsProfile();
            boolean skip = cnc.isTransientConnectionCheckCnc() || 
                           profile == null ||
                           ((!permanent || !profile.getPermanentConnection()) && 
                            (!demand || profile.getPermanentConnection()));

            if (!skip)
            {
                results.add(cnc);
            }
        }

        return results;
    }

    @Override
    public void cncProfileChanged(IVCncInterface vcnc)
    {
    }

    // Deactivates both permanent and on-demand vCNCs; always returns true.
    public final boolean shutdownConnections()
    {
        for (IVCncInterface vcnc : getAllConnections())
        {
            vcnc.deactivateConnection();
        }

        return true;
    }

    //region Lifecycle
    @Override
    public void started()
        throws Exception
    {
        super.started();
        // Slot visibility and the child vCNCs are refreshed for the system type on every start.
        // The parent must be a BTrendSystem, or the cast on the next line throws
        // ClassCastException.
        updateForSystemType(TrendUtil.getTrendSystem(this).getSystemType());
        log.setContextPrefix(((BTrendSystem)getParent()).getLoggerPrefix());
    }


    
    // Transient connection-check vCNCs are never registered, so they stay out of the listings, the
    // all-down check and state notifications.
    void onChildCncStarted(IVCncInterface cnc)
    {
        if (!cnc.isTransientConnectionCheckCnc())
        {
            registerVCnc(cnc);
        }
    }

    // Runs unconditionally; removing a vCNC that was never added leaves the set unchanged.
    void onChildCncStopped(IVCncInterface cnc)
    {
        deregisterVCnc(cnc);
    }

    //endregion

    /**
     * Gets a vCNC that can be used to probe for devices
     */
    public static BVirtualCnc2 getConnectionForDiscovery(BTrendSystem system)
    {
        BVirtualCncConnectionManager2 mgr = system.getVCncConnectionManager();
        // This overload passes -1 in place of a LAN address. A result that is not a BVirtualCnc2
        // would make the cast throw ClassCastException.
        return (BVirtualCnc2)mgr.loadBalancer.getBestVCncForDiscovery(-1);
    }

    /**
     * Gets a vCNC that can be used to probe for devices
     */
    public static BVirtualCnc2 getConnectionForDiscovery(BTrendSystem system, final int lanAddress)
    {
        BVirtualCncConnectionManager2 mgr = system.getVCncConnectionManager();
        return (BVirtualCnc2) mgr.loadBalancer.getBestVCncForDiscovery(lanAddress);
    }

    // Returns null when the load balancer has no preferred vCNC for that LAN; the FINEST logging
    // reports which case occurred.
    public BVirtualCnc2 tryGetPreferredCncForDevicePing(int lanAddress)
    {
        BVirtualCnc2 result = (BVirtualCnc2)loadBalancer.getPreferredVCncForDevicePing(lanAddress);

        if (log.isLoggable(Level.FINEST))
        {
            if (result != null)
            {
                log.finest(String.format("Using %s as the preferred vCNC for next deving ping on LAN %d.", result.getName(), lanAddress));
            }
            else
            {
                log.finest(String.format("No preferred vCNC for next device ping on LAN %d.", lanAddress));
            }
        }

        return result;
    }

    // Allows one connection attempt in flight per remote host for this manager: the host stays in
    // pendingConnectionsByHost until the attempt completes, and later requests for that host wait
    // in connectionQueue. The vCNC must be a BTcpVirtualCnc2, because its remote address is the
    // key.
    void kickoffConnection(BVirtualCnc2 cnc)
    {
        synchronized(connectionSequenceLock)
        {
            String host = ((BTcpVirtualCnc2)cnc).getRemoteAddress();

            boolean attemptConnection = true;

            // Example: while host H is pending, vCNC B asks to connect to H. If B reports
            // isConnecting(), it is queued; if not, H's pending entry is dropped and B starts at
            // once.
            if (pendingConnectionsByHost.contains(host))
            {
                if (!cnc.isConnecting())
                {
                    // This vCNC isn't connecting, so the pending entry for the host is stale
                    pendingConnectionsByHost.remove(host);
                }
                else
                {
                    attemptConnection = false;
                }
            }

            if (attemptConnection)
            {
                startNextConnectionSequence(host, cnc);
            }
            else
            {
                if (log.isLoggable(Level.FINE))
                {
                    log.fine("Queueing next vCNC connection to host \"" + host + "\" until current one is complete.");
                }

                // Queued vCNCs are started in arrival order by tryRemoveFromActiveConnections once
                // the current attempt on this host finishes.
                queueCncForConnection(host, cnc);
            }
        }
    }

    void onConnectionAttemptComplete(BVirtualCnc2 cnc)
    {
        tryRemoveFromActiveConnections(cnc);
    }

    /**
     * Mark the current vCNC as inactive, and perform and queued connections for the given remote address.
     */
    public void tryRemoveFromActiveConnections(BVirtualCnc2 cnc)
    {
        synchronized (connectionSequenceLock)
        {
            String host = ((BTcpVirtualCnc2)cnc).getRemoteAddress();

            // Clearing the pending mark first lets startNextConnectionSequence mark the host again
            // for the vCNC it starts, so that vCNC becomes the host's one pending attempt.
            pendingConnectionsByHost.remove(host);
            if (connectionQueue.containsKey(host))
            {
                Queue<BVirtualCnc2> q = connectionQueue.get(host);
                if (!q.isEmpty())
                {
                    if (log.isLoggable(Level.FINEST))
                    {
                        log.finest("vCNC connection to host \"" + host + "\" complete, starting next connection in queue.");
                    }

                    // If this start fails, startNextConnectionSequence calls back into this method
                    // while the lock is still held. Java monitors are reentrant, so the nested
                    // call goes on to the next queued vCNC, and this repeats until a start
                    // succeeds or the queue is empty.
                    startNextConnectionSequence(host, q.poll());
                }

                // An empty queue is removed so that containsKey is false for hosts with nothing
                // waiting.
                if (q.isEmpty())
                {
                    connectionQueue.remove(host);
                }
            }
        }
    }

    private void startNextConnectionSequence(String host, BVirtualCnc2 cnc)
    {
        boolean started;
        try
        {
            // The host is marked before activation so that a failed start, whether it returns
            // false or throws, is cleared by the onConnectionAttemptComplete call below.
            pendingConnectionsByHost.add(host);
            started = cnc.activateConnectionProcess();
        }
        catch(Exception e)
        {
            started = false;
            if (log.isLoggable(Level.FINEST))
            {
                log.log(Level.FINEST, "Error starting next CNC connection.", e);
            }
        }

        // A start that returns false or throws counts as a completed attempt, which frees the host
        // and starts the next queued vCNC.
        if (!started)
        {
            onConnectionAttemptComplete(cnc);
        }
    }

    private void queueCncForConnection(String host, BVirtualCnc2 cnc)
    {
        // Queues are created per host on first use and are FIFO; a vCNC already waiting, compared
        // by equals, is not added twice.
        Queue<BVirtualCnc2> q = connectionQueue.computeIfAbsent(host, x -> new LinkedList<BVirtualCnc2>());

        if (!q.contains(cnc))
        {
            q.offer(cnc);
        }
    }

    //region Load balancing for connections

    /**
     * Wakes on demand vCNCs
     */
    @Override
    public void tryWakeOnDemandCncs()
    {
        if (log.isLoggable(Level.FINE))
        {
            log.log(Level.FINE, "Trying to start on demand connections for system");
        }

        // Only idle vCNCs are activated, meaning those not connected, not connecting and not in
        // recovery. An exception from one vCNC is logged and the loop continues with the rest.
        for (IVCncInterface cnc : getAllOnDemandConnections())
        {
            try
            {
                TrendContextualisedLogger cncLogger = cnc.getLog();
                if (!cnc.isConnected() && !cnc.isConnecting() && !cnc.isInRecoveryProcessor())
                {
                    cnc.activateConnection();
                    if (cncLogger.isLoggable(Level.FINE))
                    {
                        cncLogger.fine("Waking up on demand CNC." );
                    }
                }
                else
                {
                    if (cncLogger.isLoggable(Level.FINE))
                    {
                        cncLogger.fine(String.format("Not waking on demand vCNC: is connected = %b, is connecting = %b, is recovering = %b",
                                                     cnc.isConnected(), cnc.isConnecting(), cnc.isInRecoveryProcessor()));
                    }
                }
            }
            catch(Exception e)
            {
                if (log.isLoggable(Level.FINE))
                {
                    log.log(Level.FINE, "Error trying to wake up on demand connections for " + getDebugName(), e);
                }
            }
        }
    }

    /**
     * This is the primary method for obtaining the optimal lan messaging manager for a given lan address.
     */
    @Override
    public LanMessagingManager getLmmForLanAddress(final short lanAddress)
    {
        // The owning system is looked up on every call and passed with the LAN address to the load
        // balancer.
        final BTrendSystem system = TrendUtil.getTrendSystem(this);
        return loadBalancer.getOrMakeLanMessagingManager(system, lanAddress);
    }

    /**
     * Registers a new vCNC with the connection manager.
     * @param vcnc - vcnc to be managed by the system.
     */
    @Override
    public void registerVCnc(IVCncInterface vcnc)
    {
        // Adding the same vCNC twice leaves the set unchanged; after registration its state
        // changes arrive at onVCncStateChange.
        managedIVCncs.add(vcnc);
        vcnc.registerStateListener(this);
    }

    /**
     * Deregisters a vCNC from the connection manager. No new transactions will be sent by the connection manager.
     * @param vcnc - vcnc to be removed from system.
     */
    @Override
    public void deregisterVCnc(IVCncInterface vcnc)
    {
        vcnc.deregisterStateListener(this);
        managedIVCncs.remove(vcnc);
    }

    @Override
    public CopyOnWriteArraySet<IVCncInterface> getVCncMediators()
    {
        // Returns a new copy, so callers can iterate or change it without affecting the managed
        // set.
        return new CopyOnWriteArraySet<IVCncInterface>(managedIVCncs);
    }

    //endregion

    public void updateForSystemType(BTrendSystemType systemType)
    {
        //region alter slot visibility
        boolean isIq5 = BTrendSystemType.iq5.equals(systemType);
        // The supervisor user and credential slots are made visible only when the system type is
        // iq5.
        SlotUtil.setSlotVisibility(this, supervisorUser, isIq5);
        SlotUtil.setSlotVisibility(this, supervisorCredentials, isIq5);
        //endregion

        //region update children
        for (BTcpVirtualCnc2 cnc : getChildren(BTcpVirtualCnc2.class))
        {
            cnc.updateForSystemType(systemType);
        }
        //endregion
    }
    
    @Override
    public void spy(SpyWriter out) throws Exception
    {
    	super.spy(out);
        // Per-vCNC details are written only while the component is running. Any exception stops
        // the output without a message, leaving whatever was written so far.
        if(isRunning())
        {
        	CopyOnWriteArraySet<IVCncInterface> interfaces = getVCncMediators();
        	try
        	{
	            for(IVCncInterface vCncIf : interfaces)
	            {
	            	if(vCncIf instanceof BVirtualCnc2)
	            	{
		            	BVirtualCnc2 vCnc = (BVirtualCnc2)vCncIf;
		            	
		            	String title = "vCNC (unavailable)";
		            	// Example: LAN 3, device 12 gives the title "vCNC instance @ L3O12"; if
		            	// either address is -1, the generic title is kept.
		            	if(vCnc.getLanAddress() != -1 && vCnc.getDeviceAddress() != -1)
		            		title = "vCNC instance @ L"+vCnc.getLanAddress()+'O'+vCnc.getDeviceAddress();
	
		            	out.startProps(title);
		            	out.prop("Instance", SlotPath.unescape(vCnc.getName()));
		            	if(vCnc instanceof BTcpVirtualCnc2)
		            		out.prop("Remote Host", ((BTcpVirtualCnc2)vCnc).getRemoteAddress()+':'+((BTcpVirtualCnc2)vCnc).getRemoteBoundPort());
		            	out.prop("Priority",vCnc.getPriority().getTag());
		                    vCnc.spy(out,false);
		                out.endProps();
	            	}
	            }
	            out.startProps("Connections");
	            // Prints "-" while the time is still NULL, meaning no complete disconnect has been
	            // recorded since this manager was created.
	            out.prop("Last complete system disconnect at", lastDisconnectTime.isNull() ? "-" : lastDisconnectTime);
	            loadBalancer.spy(out);
	            out.endProps();
        	}
        	catch(Exception bailout) {}
        }
    }

    // Appends one JSON object per registered vCNC, followed by the system transaction matcher
    // state, and returns the same buffer. A comma is written after each element, and the trailing
    // one is deleted before each closing bracket.
    public StringBuffer toDebugJSON(StringBuffer strBldr)
    {
        strBldr.append("{\"mediator\": [");
        CopyOnWriteArraySet<IVCncInterface> mediators = getVCncMediators();
        for(IVCncInterface iVCnc : mediators)
        {
            strBldr.append("{\"guid\":\"").append(iVCnc.getUID()).append("\",");
            if (iVCnc != null && iVCnc.getMessagingMediator() != null)
            {
                strBldr.append("\"qsize\":")
                       .append(iVCnc.getMessagingMediator().getPendingCommsTasksCount())
                       .append(',');
                strBldr.append("\"pctCount\":")
                    .append(iVCnc.getMessagingMediator().getPendingCommsTasksCount())
                    .append(',');
            }

            if (iVCnc != null)
            {
                strBldr.append("\"iVcnc\":{");
                iVCnc.toDebugJSON(strBldr).append("},");
            }

            // Drops the comma after the object's last field before closing the object.
            if(strBldr.charAt(strBldr.length() - 1) == ',') { strBldr.deleteCharAt(strBldr.length() - 1); }
            strBldr.append("},");
        }
        // With no mediators the last character is "[", so nothing is removed and the array prints
        // as [].
        if(strBldr.charAt(strBldr.length() - 1) == ',') { strBldr.deleteCharAt(strBldr.length() - 1); }

        strBldr.append("],");
        strBldr.append("\"System Transaction Mgr\":{");
        TrendUtil.getTrendSystem(this).getTransactionMatcher().toDebugJSON(strBldr);
        // Closes the transaction matcher object and then the outer object, ending with CRLF.
        strBldr.append("}}\r\n");

        return strBldr;
    }

    //endregion

    //region Misc

    public final String getDebugName() { return TrendUtil.getDebugName(this, "VirtualCncConnectionManager"); }

    public TrendContextualisedLogger getLogger()
    {
        return log;
    }

    public final int getSiteId() { return TrendUtil.getTrendSystem(this).getTrendSystemId(); }

    //endregion

    /**
     * Schedules a recovery or wakes on demand connections after a vCNC connection failure.
     */
    protected void vcncConnectionFailed(BVirtualCnc2 cnc, boolean unexpectedDisconnection)
    {
        // Only TCP, non-transient vCNCs are handled. A permanent vCNC goes to recovery whether or
        // not the drop was expected. An on-demand vCNC that dropped unexpectedly goes to recovery
        // and also calls tryWakeOnDemandCncs, which skips vCNCs already connected, connecting or
        // recovering. An on-demand vCNC that closed normally is left alone.
        if (cnc instanceof BTcpVirtualCnc2)
        {
            if (!cnc.isTransientConnectionCheckCnc())
            {
                boolean permamentConnection = cnc.getCommunicationsProfile().getPermanentConnection();

                if (unexpectedDisconnection || permamentConnection)
                {
                    if (log.isLoggable(Level.FINE))
                    {
                        log.fine("Adding VCNC " + (cnc.isMounted() ? cnc.getSlotPath() : "#" + cnc.hashCode()) + " to connection recovery.");
                    }
                    cnc.addToRecoveryProcessor();
                }

                // Attempt to spin up on demand connections when an on demand connection drops unexpectedly
                if (unexpectedDisconnection && !permamentConnection)
                {
                    tryWakeOnDemandCncs();
                }
            }
        }
    }

    protected ILoadBalancer getLoadBalancer()
    {
        return loadBalancer;
    }

    // The logger has no context prefix until started() applies the system's prefix.
    private final TrendContextualisedLogger log = TrendLogUtil.getUnprefixedLogger(TrendLogUtil.LOGGER_NAMES.TREND_V_CNC);

    // There is one load balancer per manager, built with this manager. Active-connection checks,
    // discovery, ping preference and messaging-manager lookups all go through it.
    private final ILoadBalancer loadBalancer = new LoadBalancer1(this);

    /// Cache of CNCs
    private final CopyOnWriteArraySet<IVCncInterface> managedIVCncs = new CopyOnWriteArraySet<IVCncInterface>();

    /// Flag to indicate there are on demand CNC's configured
    private volatile boolean hasOnDemandConnections;

    // Shared recovery processor for failed vCNC connections
    private static VCncRecoveryProcessor recoveryProcessor;
    // This lock is static, so sequencing for every manager instance shares one monitor, even
    // though each manager has its own pending set and queue. Every access to the two collections
    // below happens while holding it.
    private static final Object connectionSequenceLock = new Object();
    // Holds the hosts with a connection attempt in flight. Neither this set nor the map below is
    // thread-safe, so both rely on connectionSequenceLock.
    private final Set<String> pendingConnectionsByHost = new HashSet<>();
    private final Map<String, Queue<BVirtualCnc2>> connectionQueue = new HashMap<>();

    // anyConnectionsActive and hadFirstCncConnectionStateChange are read and written only inside
    // the synchronized onVCncStateChange.
    private boolean anyConnectionsActive;
    private boolean hadFirstCncConnectionStateChange;
    private BAbsTime lastDisconnectTime = BAbsTime.NULL;

    // This field is set in the static block above. It has no initializer here, because a field
    // initializer would run after that block and replace the value.
    private static boolean pingFailOnConnectionLost;

    //region VcncConnectionStateListener implementation

    @Override
    public synchronized void onVCncStateChange(VcncStateListener.ConnectionState state, final IVCncInterface cnc)
    {
        // The method does nothing when the system property turned the ping link off. Only
        // CONNECTED and the three disconnection states count as availability changes.
        if (pingFailOnConnectionLost && isConnectionAvailabilityStateChange(state))
        {
            boolean wasActive = anyConnectionsActive;
            boolean isActive = hasActiveConnections();

            // Acts only when overall availability changes, or on the very first availability event
            // when nothing is active, so the system gets an initial failed status.
            if (isActive != wasActive || (!isActive && !hadFirstCncConnectionStateChange))
            {
                BTrendSystem system = TrendUtil.getTrendSystem(this);

                if (isActive)
                {
                    system.pingOk();
                    system.updateStatus();
                }
                else if (allCncsDown() || (!isActive && !hadFirstCncConnectionStateChange))
                {
                    system.pingFail(getLexicon().get("vcnc.manager.pingFail"));
                    system.updateStatus();
                    lastDisconnectTime = BAbsTime.now();
                }

                anyConnectionsActive = isActive;
                // After the first availability event, the initial-failure case no longer applies.
                hadFirstCncConnectionStateChange = true;
            }
        }
    }

    private static boolean isConnectionAvailabilityStateChange(final VcncStateListener.ConnectionState state)
    {
        return state == VcncStateListener.ConnectionState.CONNECTED ||
               state == VcncStateListener.ConnectionState.DISCONNECTION_COMMS_FAILURE ||
               state == VcncStateListener.ConnectionState.DISCONNECTION_CONNECTION_ISSUE ||
               state == VcncStateListener.ConnectionState.DISCONNECTION_SECURITY_REJECTED;
    }

    // Returns true for an empty set, and stops at the first vCNC that is not down.
    private boolean allCncsDown()
    {
        boolean result = true;

        for (IVCncInterface cnc : managedIVCncs)
        {
            // Logical AND all isDown results
            result &= cnc.isDown();

            // If result is not true, then return false
            if (!result) { break; }
        }

        return result;
    }

    public BAbsTime getLastDisconnectTime()
    {
        return lastDisconnectTime;
    }

    //endregion

}
