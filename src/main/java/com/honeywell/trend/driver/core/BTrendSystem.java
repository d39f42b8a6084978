/*
 * Models one Trend site (system) under the Trend network: the station adds it, the network names
 * it SITEnnnnn, and it holds the site's LANs, its vCNC connection manager and its time
 * synchronisation settings. It owns what the site's communication shares: the site-wide
 * transaction matcher, one protocol uid generator per destination, the ping queue and a
 * communicator that routes each request to the LAN messaging manager of its destination. The site
 * GUID actions keep the network's GUID lookup in step with the GUIDs of the system and its
 * devices. Its health follows its vCNC connections.
 */
package com.honeywell.trend.driver.core;

import com.honeywell.trend.driver.alarm.BTrendAlarmSourceInfo;
import com.honeywell.trend.driver.alarm.ITrendAlarmSupportProvider;
import com.honeywell.trend.driver.alarm.TrendAlarmSupport;
import com.honeywell.trend.driver.comm.TrendDeviceAddress;
import com.honeywell.trend.driver.comm.linklayer.BaseMessageCommunicator;
import com.honeywell.trend.driver.comm.linklayer.BVirtualCncConnectionManager2;
import com.honeywell.trend.driver.comm.linklayer.messaging.CompletableMessagingManagerTask;
import com.honeywell.trend.driver.comm.linklayer.MessageCommunicator;
import com.honeywell.trend.driver.comm.linklayer.RequestMessage;
import com.honeywell.trend.driver.comm.linklayer.TransactionDispatcher;
import com.honeywell.trend.driver.comm.linklayer.TransactionMatcher;
import com.honeywell.trend.driver.comm.linklayer.TransactionPriority;
import com.honeywell.trend.driver.comm.linklayer.TrendUtil;
import com.honeywell.trend.driver.comm.linklayer.VCncCommunicationTask;
import com.honeywell.trend.driver.comm.linklayer.messaging.ProtocolUidGenerator;
import com.honeywell.trend.driver.core.device.configuration.IOperatingTimezone;
import com.honeywell.trend.driver.core.jobs.BInternetworkDiscoveryJob;
import com.honeywell.trend.driver.core.ping.AsyncPingQueue;
import com.honeywell.trend.driver.core.ping.BTrendPingMonitor;
import com.honeywell.trend.driver.core.time.BTimeSynchronisationConfig;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmSourceInfo;
import javax.baja.alarm.BIAlarmSource;
import javax.baja.driver.BDevice;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraActions;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.security.BPassword;
import javax.baja.sys.Action;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.timezone.BTimeZone;

/**
 * A Trend system (site): the LANs reached through one set of vCNC connections.
 */
@NiagaraType
@NiagaraProperties({
  // -1 until the network assigns the next free id when the system is parented.
  @NiagaraProperty(name = "trendSystemId", type = "int", defaultValue = "-1", flags = 1),
  @NiagaraProperty(name = "siteGuid", type = "String", defaultValue = ""),
  @NiagaraProperty(name = "timezone", type = "BTimeZone", defaultValue = "BTimeZone.NULL"),
  @NiagaraProperty(name = "Pin", type = "BPassword", defaultValue = "BPassword.DEFAULT", flags = 264),
  @NiagaraProperty(name = "systemType", type = "BTrendSystemType", defaultValue = "BTrendSystemType.DEFAULT"),
  @NiagaraProperty(name = "internetworkControllerPresent", type = "boolean", defaultValue = "false", flags = 1),
  @NiagaraProperty(name = "vCncConnectionManager", type = "BVirtualCncConnectionManager2",
    defaultValue = "new BVirtualCncConnectionManager2()"),
  @NiagaraProperty(name = "timeSynchronisation", type = "BTimeSynchronisationConfig",
    defaultValue = "new BTimeSynchronisationConfig()"),
  @NiagaraProperty(name = "alarmSourceInfo", type = "BAlarmSourceInfo",
    defaultValue = "BTrendAlarmSourceInfo.makeDefaultSystemProperty()", flags = 8)
})
@NiagaraActions({
  // Each of these actions runs the matching do method below; an empty string passed to addSiteGuid
  // adds nothing to the network's lookup.
  @NiagaraAction(name = "addSiteGuid", parameterType = "BString", defaultValue = "BString.DEFAULT", flags = 4),
  @NiagaraAction(name = "updateSiteGuid", flags = 4),
  @NiagaraAction(name = "removeSiteGuidIfNotUsed", parameterType = "BString", defaultValue = "BString.DEFAULT", flags = 4),
  @NiagaraAction(name = "submitLanDiscoveryJob", parameterType = "BInternetworkDiscoveryJob",
    defaultValue = "new BInternetworkDiscoveryJob()", flags = 4, returnType = "BOrd")
})
public final class BTrendSystem extends BDevice implements IOperatingTimezone, BIAlarmSource, ITrendAlarmSupportProvider
{
  public static final Property trendSystemId = newProperty(1, -1, null);
  public int getTrendSystemId() { return getInt(trendSystemId); }
  public void setTrendSystemId(int v) { setInt(trendSystemId, v, null); }

  // An empty string means the system has no GUID yet, which is the case doUpdateSiteGuid fills
  // from a device's GUID.
  public static final Property siteGuid = newProperty(0, "", null);
  public String getSiteGuid() { return getString(siteGuid); }
  public void setSiteGuid(String v) { setString(siteGuid, v, null); }

  // BTimeZone.NULL is not used as a zone: getActiveTimezone then falls back to the network's
  // active timezone.
  public static final Property timezone = newProperty(0, BTimeZone.NULL, null);
  public BTimeZone getTimezone() { return (BTimeZone)get(timezone); }
  public void setTimezone(BTimeZone v) { set(timezone, v, null); }

  public static final Property Pin = newProperty(264, BPassword.DEFAULT, null);
  public BPassword getPin() { return (BPassword)get(Pin); }
  public void setPin(BPassword v) { set(Pin, v, null); }

  public static final Property systemType = newProperty(0, BTrendSystemType.DEFAULT, null);
  public BTrendSystemType getSystemType() { return (BTrendSystemType)get(systemType); }
  public void setSystemType(BTrendSystemType v) { set(systemType, v, null); }

  public static final Property internetworkControllerPresent = newProperty(1, false, null);
  public boolean getInternetworkControllerPresent() { return getBoolean(internetworkControllerPresent); }
  public void setInternetworkControllerPresent(boolean v) { setBoolean(internetworkControllerPresent, v, null); }

  // doPing judges the system's health only by whether this manager has an active connection.
  public static final Property vCncConnectionManager = newProperty(0, new BVirtualCncConnectionManager2(), null);
  public BVirtualCncConnectionManager2 getVCncConnectionManager() { return (BVirtualCncConnectionManager2)get(vCncConnectionManager); }
  public void setVCncConnectionManager(BVirtualCncConnectionManager2 v) { set(vCncConnectionManager, v, null); }

  public static final Property timeSynchronisation = newProperty(0, new BTimeSynchronisationConfig(), null);
  public BTimeSynchronisationConfig getTimeSynchronisation() { return (BTimeSynchronisationConfig)get(timeSynchronisation); }
  public void setTimeSynchronisation(BTimeSynchronisationConfig v) { set(timeSynchronisation, v, null); }

  public static final Property alarmSourceInfo = newProperty(8, BTrendAlarmSourceInfo.makeDefaultSystemProperty(), null);
  public BAlarmSourceInfo getAlarmSourceInfo() { return (BAlarmSourceInfo)get(alarmSourceInfo); }
  public void setAlarmSourceInfo(BAlarmSourceInfo v) { set(alarmSourceInfo, v, null); }

  public static final Action addSiteGuid = newAction(4, BString.DEFAULT, null);
  public void addSiteGuid(BString parameter) { invoke(addSiteGuid, parameter, null); }

  public static final Action updateSiteGuid = newAction(4, null);
  public void updateSiteGuid() { invoke(updateSiteGuid, null, null); }

  public static final Action removeSiteGuidIfNotUsed = newAction(4, BString.DEFAULT, null);
  public void removeSiteGuidIfNotUsed(BString parameter) { invoke(removeSiteGuidIfNotUsed, parameter, null); }

  // The default parameter is a fresh job; doSubmitLanDiscoveryJob points it at this system before
  // it is submitted and returns the ord the submit gives back.
  public static final Action submitLanDiscoveryJob = newAction(4, new BInternetworkDiscoveryJob(), null);
  public BOrd submitLanDiscoveryJob(BInternetworkDiscoveryJob parameter) { return (BOrd)invoke(submitLanDiscoveryJob, parameter, null); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTrendSystem.class);

  public BTrendSystem()
  {
  }

  @Override
  public void started() throws Exception
  {
    // The base start runs first, then the prefix is built from the name, so a system named X logs
    // as "[X]"; before this the prefix is the empty string.
    super.started();
    loggerPrefix = String.format("[%s]", getName());
  }

  @Override
  public Type getNetworkType()
  {
    return BTrendNetwork.TYPE;
  }

  /**
   * The system is reachable while one of its vCNC connections is up.
   */
  @Override
  public void doPing()
  {
    // One active vCNC connection is enough for pingOk; with none, the ping fails whatever the LANs
    // or devices report.
    if (getVCncConnectionManager().hasActiveConnections())
    {
      pingOk();
    }
    else
    {
      // The failure reason is the manager lexicon's text for the key vcnc.manager.pingFail.
      pingFail(getVCncConnectionManager().getLexicon().get("vcnc.manager.pingFail"));
    }
  }

  /**
   * Maps a site GUID to this system in the network's lookup; an empty GUID maps nothing.
   */
  public void doAddSiteGuid(BString guid)
  {
    if (!guid.getString().isEmpty())
    {
      // The mapping points the GUID at this system, so the network can find the system from a
      // GUID.
      TrendUtil.getTrendNetwork(this).getSystemLookup().addKeyMapping(guid.getString(), this);
    }
  }

  /**
   * Takes the GUID of the system's devices when the system has none, or when none of its devices
   * still uses it.
   */
  public void doUpdateSiteGuid()
  {
    // Trace: with siteGuid "" the loop runs; with "A" and a device still reporting "A" it returns
    // at once; with "A" and no device reporting it, "A" is replaced by the first device's
    // non-empty GUID, or kept if every device GUID is empty.
    String current = getSiteGuid();
    if (!current.isEmpty() && isSiteGuidUsed(current))
    {
      return;
    }
    for (BTrendDevice device : getDevices())
    {
      String guid = device.getConfiguration().getIdentification().getSiteGUID();
      if (!guid.isEmpty())
      {
        // Only the property changes here; the network's lookup is updated only by addSiteGuid and
        // removeSiteGuidIfNotUsed.
        setSiteGuid(guid);
        return;
      }
    }
  }

  /**
   * Drops a GUID from the network's lookup unless the system or one of its devices still uses it.
   */
  public void doRemoveSiteGuidIfNotUsed(BString guid)
  {
    // A GUID equal to the system's own is always kept, even if no device reports it; otherwise it
    // is dropped only when no device of any LAN reports it.
    if (!guid.getString().equals(getSiteGuid()) && !isSiteGuidUsed(guid.getString()))
    {
      TrendUtil.getTrendNetwork(this).getSystemLookup().removeKeyMapping(guid.getString(), this);
    }
  }

  public BOrd doSubmitLanDiscoveryJob(BInternetworkDiscoveryJob job, Context cx)
  {
    // The reference is set before submit so the job works on this system, whatever system
    // reference it was given.
    job.setTrendSystemRef(getHandleOrd());
    return job.submit(cx);
  }

  // A linear scan over the devices of every LAN, rebuilt on each call by getDevices.
  private boolean isSiteGuidUsed(String guid)
  {
    for (BTrendDevice device : getDevices())
    {
      if (guid.equals(device.getConfiguration().getIdentification().getSiteGUID()))
      {
        return true;
      }
    }
    return false;
  }

  // The array is a snapshot: LANs in child order, each LAN's devices in its list order, which
  // decides which device's GUID doUpdateSiteGuid takes first.
  private BTrendDevice[] getDevices()
  {
    java.util.List<BTrendDevice> devices = new java.util.ArrayList<>();
    for (BTrendLan lan : getChildren(BTrendLan.class))
    {
      devices.addAll(lan.getTrendDeviceList());
    }
    return devices.toArray(new BTrendDevice[0]);
  }

  /**
   * The LAN with the given address, or null if the system has none.
   */
  public BTrendLan getLan(int lanAddress)
  {
    // Only direct LAN children are searched; if two LANs share an address, the first in child
    // order is returned.
    for (BTrendLan lan : getChildren(BTrendLan.class))
    {
      if (lan.getLanAddress() == lanAddress)
      {
        return lan;
      }
    }
    return null;
  }

  public String getLoggerPrefix()
  {
    return loggerPrefix;
  }

  /**
   * A communicator that sends each request through the LAN messaging manager of its destination.
   */
  public MessageCommunicator getCommunicator()
  {
    // The network is looked up once, when the communicator is made, and kept by it; each call
    // makes a new communicator object.
    final BTrendNetwork network = TrendUtil.getTrendNetwork(this);
    return new BaseMessageCommunicator()
    {
      @Override
      protected CompletableMessagingManagerTask makeCommsTask(RequestMessage msg, int dispatchTimeout, int requestTimeout)
      {
        // Each request's task is built on the network's notification manager with the two timeouts
        // the base communicator supplies.
        return new VCncCommunicationTask(network.getNotificationManager(), msg, dispatchTimeout, requestTimeout, null);
      }

      @Override
      protected void startTransaction(TransactionPriority priority, CompletableMessagingManagerTask task)
      {
        // The system itself goes to the dispatcher, so the transaction is started on this system
        // for the task's destination.
        TransactionDispatcher.startTransaction(priority, BTrendSystem.this, (VCncCommunicationTask)task);
      }
    };
  }

  public TransactionMatcher getTransactionMatcher()
  {
    return transactionMatcher;
  }

  public ProtocolUidGenerator getPug(TrendDeviceAddress address)
  {
    // ConcurrentHashMap.computeIfAbsent makes at most one generator per address, even when callers
    // race; addresses that are equal by equals and hashCode share one.
    return pugs.computeIfAbsent(address, a -> new ProtocolUidGenerator());
  }

  // Made on first use, as it needs the network's Trend ping monitor.
  public synchronized AsyncPingQueue getSystemPingQueue()
  {
    // The method is synchronized so two first callers cannot both create a queue; later calls
    // return the same one.
    if (pingQueue == null)
    {
      pingQueue = new AsyncPingQueue(this);
    }
    return pingQueue;
  }

  public BTrendPingMonitor getMonitor()
  {
    // The cast throws ClassCastException if the network's monitor is not a BTrendPingMonitor.
    return (BTrendPingMonitor)TrendUtil.getTrendNetwork(this).getMonitor();
  }

  @Override
  public BTimeZone getActiveTimezone()
  {
    // The system's own zone wins; a NULL zone defers to the network, so systems without one follow
    // the network's setting.
    BTimeZone zone = getTimezone();
    if (zone.isNull())
    {
      zone = TrendUtil.getTrendNetwork(this).getActiveTimezone();
    }
    return zone;
  }

  @Override
  public TrendAlarmSupport getAs()
  {
    return as;
  }

  // Acknowledges through the system's alarm support; FALSE when that fails.
  public BBoolean ackAlarm(BAlarmRecord ackRequest)
  {
    try
    {
      // The alarm support's result becomes a BBoolean; any exception it throws is turned into
      // FALSE rather than reaching the caller.
      return BBoolean.make(as.ackAlarm(ackRequest));
    }
    catch (Exception e)
    {
      return BBoolean.FALSE;
    }
  }

  // Empty until started sets it; volatile, since other threads can read it while started writes
  // it.
  private volatile String loggerPrefix = "";
  // Null until the first getSystemPingQueue; read and written only inside that synchronized
  // method.
  private AsyncPingQueue pingQueue;
  // One matcher for the whole site, shared by all its LANs' transactions, as getTransactionMatcher
  // returns this same instance.
  private final TransactionMatcher transactionMatcher = new TransactionMatcher("TrendSystem");
  // Keyed by destination address; entries are added on demand and never removed here.
  private final Map<TrendDeviceAddress, ProtocolUidGenerator> pugs = new ConcurrentHashMap<>();
  // Made with the system itself at construction, so alarms and acknowledgements use this system's
  // support for its whole life.
  private final TrendAlarmSupport as = new TrendAlarmSupport(this);
}
