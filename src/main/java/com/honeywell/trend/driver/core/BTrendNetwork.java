/*
 * Acts as the root component of the driver. It holds the driver-wide schedulers, alarm and comms
 * managers as slots, and starts each child system's connections on a background thread once the
 * station reaches steady state. It tears those connections down again when stopped, and also stops
 * the shared comms facilities when the whole station is stopping. It keeps two lookup maps, site
 * GUID to system and MAC address to device, which are refilled from the child tree whenever a
 * system is added or removed. Each new child system gets a sequential id, a SITEnnnnn slot name
 * and a display name built from both. It also owns the alarm support object and a per-type set of
 * configuration warnings, shown in the warnings slot and through an icon override.
 */
package com.honeywell.trend.driver.core;

import com.honeywell.trend.driver.alarm.BAlarmManager;
import com.honeywell.trend.driver.alarm.BAlarmTcpServer;
import com.honeywell.trend.driver.alarm.BTrendAlarmSourceInfo;
import com.honeywell.trend.driver.alarm.ITrendAlarmSupportProvider;
import com.honeywell.trend.driver.alarm.TrendAlarmSupport;
import com.honeywell.trend.driver.comm.linklayer.BRxNotificationThread;
import com.honeywell.trend.driver.comm.linklayer.BVirtualCncConnectionManager2;
import com.honeywell.trend.driver.comm.linklayer.BackgroundCommsProcessors;
import com.honeywell.trend.driver.comm.linklayer.IBackgroundService;
import com.honeywell.trend.driver.comm.linklayer.RxFrameManagerThread;
import com.honeywell.trend.driver.comm.linklayer.TrendUtil;
import com.honeywell.trend.driver.comm.linklayer.profiles.BVCncCommunicationProfiles;
import com.honeywell.trend.driver.core.device.configuration.BConstraintsDbService;
import com.honeywell.trend.driver.core.device.configuration.IOperatingTimezone;
import com.honeywell.trend.driver.core.history.BTrendHistoryNetworkExt;
import com.honeywell.trend.driver.core.history.BTrendPlotScheduler;
import com.honeywell.trend.driver.core.history.HistoryGroupingHelper;
import com.honeywell.trend.driver.core.ping.BTrendPingMonitor;
import com.honeywell.trend.driver.core.point.BTrendPollScheduler;
import com.honeywell.trend.driver.core.util.DisplayNameUtils;
import com.honeywell.trend.driver.core.util.UidLookupMap;

import java.util.EnumMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.agent.AgentInfo;
import javax.baja.agent.AgentList;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmSourceInfo;
import javax.baja.alarm.BIAlarmSource;
import javax.baja.driver.BDeviceNetwork;
import javax.baja.driver.history.BConfigRule;
import javax.baja.driver.history.BHistoryNetworkExt;
import javax.baja.driver.ping.BPingHealth;
import javax.baja.driver.ping.BPingMonitor;
import javax.baja.driver.point.BTuningPolicy;
import javax.baja.driver.point.BTuningPolicyMap;
import javax.baja.license.Feature;
import javax.baja.license.FeatureNotLicensedException;
import javax.baja.naming.SlotPath;
import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraActions;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.platform.RuntimeProfile;
import javax.baja.nre.util.TextUtil;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.Action;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIService;
import javax.baja.sys.BIcon;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.timezone.BTimeZone;
import javax.baja.util.BFormat;
import javax.baja.util.BNameMap;
import javax.baja.util.Lexicon;
import javax.baja.util.Version;

/**
 * This is the top level container for the driver <br/>
 * 
 * The configuration properties of the driver are those exposed on this class.
 * <p>
 * It starts and stops the Trend system connections and keeps the lookup maps
 * from site GUIDs to systems and from MAC addresses to devices.
 */

@NiagaraType
@NiagaraProperties(
{
		// Each entry here is matched by a hand-written static slot below with the same default and
		// flags, so a change to one has to be repeated in the other.
		@NiagaraProperty( name = "VCncUsageProfiles", type = "BVCncCommunicationProfiles", 
				defaultValue = "new BVCncCommunicationProfiles()",
				flags = 264 )
		,
		@NiagaraProperty( name = "health", type = "BPingHealth", 
				defaultValue = "getDefaultPingHealth()",
				flags = 260 )
		,
		@NiagaraProperty( name = "monitor", type = "BPingMonitor",  
				defaultValue = "getDefaultPingMonitor()" )
		,
		@NiagaraProperty( name = "tuningPolicies", type = "BTuningPolicyMap",  
				defaultValue = "new BTuningPolicyMap()" )
		,
		@NiagaraProperty( name = "pollScheduler", type = "BTrendPollScheduler",  
				defaultValue = "new BTrendPollScheduler()" )
		,
		@NiagaraProperty( name = "historyScheduler", type = "BTrendPlotScheduler",  
				defaultValue = "new BTrendPlotScheduler()" )
		,
		@NiagaraProperty( name = "notificationManager", type = "BRxNotificationThread",  
				defaultValue = "new BRxNotificationThread()", flags = 264 )
		,
		@NiagaraProperty( name = "rxFrameManager", type = "BRxNotificationThread",  
				defaultValue = "new BRxNotificationThread()", flags = 264)
		,
		@NiagaraProperty( name = "alarmSourceInfo", type = "BAlarmSourceInfo", 
				defaultValue = "BTrendAlarmSourceInfo.makeDefaultSystemProperty()",
				flags = 8 )
		,
		@NiagaraProperty( name = "alarmManager", type = "BAlarmManager", 
				defaultValue = "new BAlarmManager()",
				flags = 264 )
		,
		@NiagaraProperty( name = "constraintsDbService", type = "BConstraintsDbService", 
				defaultValue = "new BConstraintsDbService()",
				flags = 264 )
		,
		@NiagaraProperty(name = "timezone", type = "BTimeZone", 
				defaultValue = "BTimeZone.NULL", 
				flags = 8 )
	    ,		
		@NiagaraProperty(name = "siteAlarmsTcpListener", type = "BAlarmTcpServer", 
				defaultValue = "new BAlarmTcpServer()", 
				flags = 72 )
		,
		@NiagaraProperty( name = "historyNetworkExt", type = "BHistoryNetworkExt", 
			defaultValue = "makeDefaultHistoryNetworkExt()",
			flags = 264 )
		,
		
		@NiagaraProperty( name = "enabled", type = "boolean", defaultValue = "true", flags = 4, override = true )
		,
		@NiagaraProperty( name = "virtualGatewaysEnabled", type = "boolean" , defaultValue = "true" )
		,

		@NiagaraProperty( name = "tuningPolicyWarningsEnabled", type = "boolean" , defaultValue = "true" )
		,
		@NiagaraProperty( name = "warnings", type = "String", defaultValue = "", flags = 1, facets = 
		@Facet(name = "BFacets.MULTI_LINE", value = "true") )

})
@NiagaraActions(
{
		// rebuildSiteAlarmDb is handled by doRebuildSiteAlarmDb; childUnparented schedules this
		// action instead of calling the rebuild directly.
		@NiagaraAction( name = "ping", flags = 260 )
		,
		@NiagaraAction( name = "rebuildSiteAlarmDb", flags = 268 )
	
})
public final class BTrendNetwork extends BDeviceNetwork implements BIService, IOperatingTimezone, BIAlarmSource, ITrendAlarmSupportProvider
{
	//region Property "VCncUsageProfiles"

	/**
	 * Slot for the <code>VCncUsageProfiles</code> property.
	 * 
	 * @see BVCncCommunicationProfiles
	 */
	public static final Property VCncUsageProfiles = newProperty(264, new BVCncCommunicationProfiles(), null);

	/**
	 * Get the <code>VCncUsageProfiles</code> property.
	 * 
	 * @see BVCncCommunicationProfiles
	 */
	public BVCncCommunicationProfiles getVCncUsageProfiles()
	{
		return (BVCncCommunicationProfiles) get(VCncUsageProfiles);
	}

	/**
	 * Set the <code>VCncUsageProfiles</code> property.
	 * 
	 * @see BVCncCommunicationProfiles
	 */
	public void setVCncUsageProfiles(BVCncCommunicationProfiles v)
	{
		set(VCncUsageProfiles, v, null);
	}

	// endregion Property "VCncUsageProfiles"

	//region Property "health"

	/**
	 * Slot for the <code>health</code> property.
	 * 
	 * @see javax.baja.driver.ping.BPingHealth
	 */
	public static final Property health = newProperty(260, getDefaultPingHealth(), null);

	/**
	 * Get the <code>health</code> property.
	 * 
	 * @see javax.baja.driver.ping.BPingHealth
	 */
	public BPingHealth getHealth()
	{
		return (BPingHealth) get(health);
	}

	/**
	 * Set the <code>health</code> property.
	 * 
	 * @see javax.baja.driver.ping.BPingHealth
	 */
	public void setHealth(BPingHealth v)
	{
		set(health, v, null);
	}

	// endregion Property "health"

	//region Property "monitor"

	/**
	 * Slot for the <code>monitor</code> property.
	 * 
	 * @see javax.baja.driver.ping.BPingMonitor
	 */
	public static final Property monitor = newProperty(0, getDefaultPingMonitor(), null);

	/**
	 * Get the <code>monitor</code> property.
	 * 
	 * @see javax.baja.driver.ping.BPingMonitor
	 */
	public BPingMonitor getMonitor()
	{
		// After started() runs, this holds a BTrendPingMonitor, because started replaces any other
		// monitor type; the default from getDefaultPingMonitor has pinging disabled.
		return (BPingMonitor) get(monitor);
	}

	/**
	 * Set the <code>monitor</code> property.
	 * 
	 * @see javax.baja.driver.ping.BPingMonitor
	 */
	public void setMonitor(BPingMonitor v)
	{
		set(monitor, v, null);
	}

	// endregion Property "monitor"

	//region Property "tuningPolicies"

	/**
	 * Slot for the <code>tuningPolicies</code> property.
	 * 
	 * @see javax.baja.driver.point.BTuningPolicyMap
	 */
	public static final Property tuningPolicies = newProperty(0, new BTuningPolicyMap(), null);

	/**
	 * Get the <code>tuningPolicies</code> property.
	 * 
	 * @see javax.baja.driver.point.BTuningPolicyMap
	 */
	public BTuningPolicyMap getTuningPolicies()
	{
		// The policies in this map have their slot flags rewritten by adjustTuningPolicies when
		// the service starts, and the same map is passed to the tuning-policy watcher.
		return (BTuningPolicyMap) get(tuningPolicies);
	}

	/**
	 * Set the <code>tuningPolicies</code> property.
	 * 
	 * @see javax.baja.driver.point.BTuningPolicyMap
	 */
	public void setTuningPolicies(BTuningPolicyMap v)
	{
		set(tuningPolicies, v, null);
	}

	// endregion Property "tuningPolicies"

	//region Property "pollScheduler"

	/**
	 * Slot for the <code>pollScheduler</code> property.
	 * 
	 * @see BTrendPollScheduler
	 */
	public static final Property pollScheduler = newProperty(0, new BTrendPollScheduler(), null);

	/**
	 * Get the <code>pollScheduler</code> property.
	 * 
	 * @see BTrendPollScheduler
	 */
	public BTrendPollScheduler getPollScheduler()
	{
		return (BTrendPollScheduler) get(pollScheduler);
	}

	/**
	 * Set the <code>pollScheduler</code> property.
	 * 
	 * @see BTrendPollScheduler
	 */
	public void setPollScheduler(BTrendPollScheduler v)
	{
		set(pollScheduler, v, null);
	}

	// endregion Property "pollScheduler"
	
	//region Property "historyScheduler"

	/**
	 * Slot for the <code>historyScheduler</code> property.
	 * 
	 * @see BTrendPlotScheduler
	 */
	public static final Property historyScheduler = newProperty(0, new BTrendPlotScheduler(), null);

	/**
	 * Get the <code>historyScheduler</code> property.
	 * 
	 * @see BTrendPlotScheduler
	 */
	public BTrendPlotScheduler getHistoryScheduler()
	{
		return (BTrendPlotScheduler) get(historyScheduler);
	}

	/**
	 * Set the <code>historyScheduler</code> property.
	 * 
	 * @see BTrendPlotScheduler
	 */
	public void setHistoryScheduler(BTrendPlotScheduler v)
	{
		set(historyScheduler, v, null);
	}

	// endregion Property "historyScheduler"	
	
	//region Property "notificationManager"

	/**
	 * Slot for the <code>notificationManager</code> property.
	 * 
	 * @see BRxNotificationThread
	 */
	public static final Property notificationManager = newProperty(264, new BRxNotificationThread(), null);

	/**
	 * Get the <code>notificationManager</code> property.
	 * 
	 * @see BRxNotificationThread
	 */
	public BRxNotificationThread getNotificationManager()
	{
		return (BRxNotificationThread) get(notificationManager);
	}

	/**
	 * Set the <code>notificationManager</code> property.
	 * 
	 * @see BRxNotificationThread
	 */
	public void setNotificationManager(BRxNotificationThread v)
	{
		set(notificationManager, v, null);
	}

	// endregion Property "notificationManager"
	
	//region Property "rxFrameManager"

	/**
	 * Slot for the <code>rxFrameManager</code> property.
	 * 
	 * @see BRxNotificationThread
	 */
	public static final Property rxFrameManager = newProperty(264, new BRxNotificationThread(), null);

	/**
	 * Get the <code>rxFrameManager</code> property.
	 * 
	 * @see BRxNotificationThread
	 */
	public BRxNotificationThread getRxFrameManager()
	{
		return (BRxNotificationThread) get(rxFrameManager);
	}

	/**
	 * Set the <code>rxFrameManager</code> property.
	 * 
	 * @see BRxNotificationThread
	 */
	public void setRxFrameManager(BRxNotificationThread v)
	{
		set(rxFrameManager, v, null);
	}

	// endregion Property "rxFrameManager"

	//region Property "alarmSourceInfo"

	/**
	 * Slot for the <code>alarmSourceInfo</code> property.
	 * 
	 * @see BAlarmSourceInfo
	 */
	public static final Property alarmSourceInfo = newProperty(8, BTrendAlarmSourceInfo.makeDefaultSystemProperty(), null);

	/**
	 * Get the <code>alarmSourceInfo</code> property.
	 * 
	 * @see BAlarmSourceInfo
	 */
	public BAlarmSourceInfo getAlarmSourceInfo()
	{
		return (BAlarmSourceInfo) get(alarmSourceInfo);
	}

	/**
	 * Set the <code>alarmSourceInfo</code> property.
	 * 
	 * @see BAlarmSourceInfo
	 */
	public void setAlarmSourceInfo(BAlarmSourceInfo v)
	{
		set(alarmSourceInfo, v, null);
	}

	// endregion Property "alarmSourceInfo"

	//region Property "alarmManager"

	/**
	 * Slot for the <code>alarmManager</code> property.
	 * 
	 * @see BAlarmManager
	 */
	public static final Property alarmManager = newProperty(264, new BAlarmManager(), null);

	/**
	 * Get the <code>alarmManager</code> property.
	 * 
	 * @see BAlarmManager
	 */
	public BAlarmManager getAlarmManager()
	{
		return (BAlarmManager) get(alarmManager);
	}

	/**
	 * Set the <code>alarmManager</code> property.
	 * 
	 * @see BAlarmManager
	 */
	public void setAlarmManager(BAlarmManager v)
	{
		set(alarmManager, v, null);
	}

	// endregion Property "alarmManager"

	//region Property "constraintsDbService"

	/**
	 * Slot for the <code>constraintsDbService</code> property.
	 * 
	 * @see BConstraintsDbService
	 */
	public static final Property constraintsDbService = newProperty(264, new BConstraintsDbService(), null);

	/**
	 * Get the <code>constraintsDbService</code> property.
	 * 
	 * @see BConstraintsDbService
	 */
	public BConstraintsDbService getConstraintsDbService()
	{
		return (BConstraintsDbService) get(constraintsDbService);
	}

	/**
	 * Set the <code>constraintsDbService</code> property.
	 */
	public void setConstraintsDbService(BConstraintsDbService v)
	{
		set(constraintsDbService, v, null);
	}

	// endregion Property "constraintsDbService"

	//region Property "timezone"

	/**
	 * Slot for the <code>timezone</code> property.
	 * 
	 * @see BTimeZone
	 */
	public static final Property timezone = newProperty(8, BTimeZone.NULL, null);

	/**
	 * Get the <code>timezone</code> property.
	 * 
	 * @see BTimeZone
	 */
	public BTimeZone getTimezone()
	{
		// May be BTimeZone.NULL; callers that need a usable zone go through getActiveTimezone,
		// which falls back to the local zone.
		return (BTimeZone) get(timezone);
	}

	/**
	 * Set the <code>timezone</code> property.
	 * 
	 * @see BTimeZone
	 */
	public void setTimezone(BTimeZone v)
	{
		set(timezone, v, null);
	}

	// endregion Property "timezone"

	//region Property "siteAlarmsTcpListener"

	/**
	 * Slot for the <code>siteAlarmsTcpListener</code> property.
	 * 
	 * @see BAlarmTcpServer
	 */
	public static final Property siteAlarmsTcpListener = newProperty(72, new BAlarmTcpServer(), null);

	/**
	 * Get the <code>siteAlarmsTcpListener</code> property.
	 * 
	 * @see BAlarmTcpServer
	 */
	public BAlarmTcpServer getSiteAlarmsTcpListener()
	{
		return (BAlarmTcpServer) get(siteAlarmsTcpListener);
	}

	/**
	 * Set the <code>siteAlarmsTcpListener</code> property.
	 * 
	 * @see BAlarmTcpServer
	 */
	public void setSiteAlarmsTcpListener(BAlarmTcpServer v)
	{
		set(siteAlarmsTcpListener, v, null);
	}

	// endregion Property "siteAlarmsTcpListener"

	//region Property "historyNetworkExt"

	/**
	 * Slot for the <code>historyNetworkExt</code> property.
	 * 
	 * @see BHistoryNetworkExt
	 */
	public static final Property historyNetworkExt = newProperty(264, makeDefaultHistoryNetworkExt(), null);

	/**
	 * Get the <code>historyNetworkExt</code> property.
	 * 
	 * @see BHistoryNetworkExt
	 */
	public BHistoryNetworkExt getHistoryNetworkExt()
	{
		// Replaced with a BTrendHistoryNetworkExt in descendantsStarted whenever it holds any
		// other type.
		return (BHistoryNetworkExt) get(historyNetworkExt);
	}

	/**
	 * Set the <code>historyNetworkExt</code> property.
	 * 
	 * @see BHistoryNetworkExt
	 */
	public void setHistoryNetworkExt(BHistoryNetworkExt v)
	{
		set(historyNetworkExt, v, null);
	}

	// endregion Property "historyNetworkExt"	
	
	//region Property "enabled"

	/**
	 * Slot for the <code>enabled</code> property.
	 * 
	 * @see javax.baja.driver.BDeviceNetwork#getEnabled
	 * @see javax.baja.driver.BDeviceNetwork#setEnabled
	 */
	public static final Property enabled = newProperty(4, true, null);

	// endregion Property "enabled"
	
	//region Property "virtualGatewaysEnabled"

	/**
	 * Slot for the <code>virtualGatewaysEnabled</code> property.
	 * 
	 * @see BTrendNetwork#getVirtualGatewaysEnabled
	 * @see BTrendNetwork#setVirtualGatewaysEnabled
	 */
	public static final Property virtualGatewaysEnabled = newProperty(0, true, null);

	/**
	 * Get the <code>virtualGatewaysEnabled</code> property.
	 * 
	 * @see BTrendNetwork
	 */
	public boolean getVirtualGatewaysEnabled()
	{
		return getBoolean(virtualGatewaysEnabled);
	}

	/**
	 * Set the <code>virtualGatewaysEnabled</code> property.
	 * 
	 * @see BTrendNetwork
	 */
	public void setVirtualGatewaysEnabled(boolean v)
	{
		setBoolean(virtualGatewaysEnabled, v, null);
	}

	// endregion Property "virtualGatewaysEnabled"



	//region Property "tuningPolicyWarningsEnabled"

	/**
	 * Slot for the <code>tuningPolicyWarningsEnabled</code> property.
	 * 
	 * @see BTrendNetwork#getTuningPolicyWarningsEnabled
	 * @see BTrendNetwork#setTuningPolicyWarningsEnabled
	 */
	public static final Property tuningPolicyWarningsEnabled = newProperty(0, true, null);

	/**
	 * Get the <code>tuningPolicyWarningsEnabled</code> property.
	 * 
	 * @see BTrendNetwork
	 */
	public boolean getTuningPolicyWarningsEnabled()
	{
		// At start-up started() reads this once; toggling it while running starts or stops the
		// watcher through changed().
		return getBoolean(tuningPolicyWarningsEnabled);
	}

	/**
	 * Set the <code>tuningPolicyWarningsEnabled</code> property.
	 * 
	 * @see BTrendNetwork
	 */
	public void setTuningPolicyWarningsEnabled(boolean v)
	{
		setBoolean(tuningPolicyWarningsEnabled, v, null);
	}

	// endregion Property "tuningPolicyWarningsEnabled"

	
	//region Property "warnings"

	/**
	 * Slot for the <code>warnings</code> property.
	 * 
	 * @see BTrendNetwork#getWarnings
	 * @see BTrendNetwork#setWarnings
	 */
	public static final Property warnings = newProperty(1, "", BFacets.make("multiLine", true));

	/**
	 * Get the <code>warnings</code> property.
	 * 
	 * @see BTrendNetwork
	 */
	public String getWarnings()
	{
		// Holds the configuration warnings joined by line separators, or an empty string when none
		// are present; written only by addDriverWarning and removeDriverWarning in this class.
		return getString(warnings);
	}

	/**
	 * Set the <code>warnings</code> property.
	 * 
	 * @see BTrendNetwork
	 */
	public void setWarnings(String v)
	{
		setString(warnings, v, null);
	}

	// endregion Property "warnings"
	
	//region Action "ping"

	/**
	 * Slot for the <code>ping</code> action.
	 * 
	 * @see javax.baja.driver.BDeviceNetwork#ping()
	 */
	public static final Action ping = newAction(260, null);

	/**
	 * Invoke the <code>ping</code> action.
	 * 
	 * @see javax.baja.driver.BDeviceNetwork#ping()
	 */
	public void ping()
	{
		invoke(ping, null, null);
	}

	// endregion Action "ping"

	//region Action "rebuildSiteAlarmDb"

	/**
	 * Slot for the <code>rebuildSiteAlarmDb</code> action.
	 * 
	 * Rebuilds the lookup maps of site GUIDs to systems and of MAC addresses to devices.
	 * 
	 */
	public static final Action rebuildSiteAlarmDb = newAction(268, null);

	/**
	 * Invoke the <code>rebuildSiteAlarmDb</code> action.
	 * 
	 * Rebuilds the lookup maps of site GUIDs to systems and of MAC addresses to devices.
	 * 
	 */
	public void rebuildSiteAlarmDb()
	{
		// Only queues the action; the rebuild itself runs in doRebuildSiteAlarmDb.
		invoke(rebuildSiteAlarmDb, null, null);
	}

	// endregion Action "rebuildSiteAlarmDb"

	//region Type

	@Override
	public Type getType()
	{
		return TYPE;
	}

	public static final Type TYPE = Sys.loadType(BTrendNetwork.class);

	// endregion
	private BNameMap cachedDisplayNames = BNameMap.NULL;

	// Keyed by warning type, so each type contributes at most one line to the warnings text;
	// EnumMap iterates in the enum's declaration order, which fixes the order of the joined text.
	// Access is guarded by synchronizing on the map itself.
	private final Map<DriverWarningType, String> configurationWarnings = new EnumMap<>(DriverWarningType.class);
	
	// Created in started() and null before it; changed() only uses it while the component is
	// running.
	private TuningPolicyWatcher tuningPolicyWatcher; 
	
	/**
	 * Returns the Trend systems under this network.
	 * @return the child Trend systems
	 */
	public BTrendSystem[] getSites()
	{
		// Returns only direct children of type BTrendSystem; systems nested deeper are not
		// included.
		return (BTrendSystem[])getChildren(BTrendSystem.class);
	}
	
	/**
	 * Force a rebuild of the map between site IDs and sites, and of the map
	 * between MAC addresses and devices.
	 */
	public final void rebuildSiteGuidMap()
	{
		//Clear existing.
		systemLookup = new UidLookupMap<BTrendSystem>();
		// Both maps are replaced with new empty instances before refilling, so mappings for
		// removed systems or devices do not survive; the fields are volatile so other threads see
		// the new instances.
		deviceMacLookup = new UidLookupMap<BTrendDevice>();
		populateSiteRefMap();
	}

	/* (non-Javadoc)
	 * @see javax.baja.sys.BComplex#childParented(javax.baja.sys.Property, javax.baja.sys.BValue, javax.baja.sys.Context)
	 */
	@Override
	public void childParented(Property property, BValue newChild, Context context)
	{
		super.childParented(property, newChild, context);
		// Only Trend systems trigger id assignment and a full map rebuild; other children are
		// handled by the superclass alone.
		if (newChild instanceof BTrendSystem) {
			BTrendSystem trendSystem = (BTrendSystem) newChild;
			// Runs synchronously inside the parenting callback, so the system already carries its
			// id and SITEnnnnn slot name when the rebuild below runs.
			adjustTrendSystemName(property, trendSystem);
			rebuildSiteGuidMap();
		}
	}

	/* (non-Javadoc)
	 * @see javax.baja.sys.BComplex#childUnparented(javax.baja.sys.Property, javax.baja.sys.BValue, javax.baja.sys.Context)
	 */
	@Override
	public void childUnparented(Property property, BValue oldChild, Context context)
	{
		super.childUnparented(property, oldChild, context);
		if (oldChild instanceof BTrendSystem) {
			// The display-name entry is cleared at once, but the map rebuild is deferred by one
			// second through the rebuildSiteAlarmDb action, so it runs outside this callback.
			removeTrendSystemDisplayName(property);
			Clock.schedule(this, BRelTime.SECOND, rebuildSiteAlarmDb, null);
		}
	}
	
	// Runs when the rebuildSiteAlarmDb action is invoked, either by a user or by the one-second
	// schedule set in childUnparented.
	public void doRebuildSiteAlarmDb() {
		rebuildSiteGuidMap();
	}

	public final Feature getLicenseFeature()
	{
		// Looks up the licence feature by its vendor and feature names; started() treats a null
		// result as nothing to check.
		return Sys.getLicenseManager().getFeature("Tridium", "trendIq");
	}

	public void started() throws Exception
	{
		final Lexicon lexicon = Lexicon.make(BTrendNetwork.class);
		// The banner and the licence check share one try; a FeatureNotLicensedException marks the
		// network config-fatal and returns before super.started(), so the base class start-up
		// steps are skipped.
		try
		{
			log.warning(getStartupBannerText(lexicon));
			final Feature licenseFeature = getLicenseFeature();
			if (licenseFeature != null)
			{
				licenseFeature.check();
			}
		}
		catch (FeatureNotLicensedException fnle)
		{
			configFatal(lexicon.getText("Trend.InvalidLicense"));
			return;
		}

		if (TrendUtil.isEmbeddedHardwarePlatform() && log.isLoggable(Level.INFO))
		{
			log.info("Driver is running on an embedded platform.");
		}

		// Any monitor that is not the Trend subclass, including the default, is swapped, so after
		// start the monitor slot always holds a BTrendPingMonitor.
		if (!(getMonitor() instanceof BTrendPingMonitor))
		{
			setMonitor(new BTrendPingMonitor());
		}

		// Snapshot of the display names, kept so displayNamesModified can compare the next change
		// against it.
		cachedDisplayNames = DisplayNameUtils.getDisplayNames(this);

		// A new watcher is built on every start; it runs only when warnings are enabled, and
		// otherwise any tuning-policy warning still shown is cleared.
		tuningPolicyWatcher = new TuningPolicyWatcher(this);

		if (getTuningPolicyWarningsEnabled())
		{
			tuningPolicyWatcher.start(getTuningPolicies());
		}
		else
		{
			removeDriverWarning(DriverWarningType.PROBLEMATIC_TUNING_POLICY);
		}

		// Called last, after the monitor, name cache and watcher are ready.
		super.started();
	}

	private static String getStartupBannerText(Lexicon lexicon)
	{
		// Reads the vendor version of the driver module from the registry for the banner text.
		final Version trendVersion = Sys.getRegistry().getModule("TrendN4", RuntimeProfile.rt)
				.getVendorVersion();

		final Version bajaVersion = Sys.getBajaVersion();
		// Builds the platform version tag: major 1, minor 2, build 3 gives N1.2u3, while build 0
		// gives just N1.2.
		String n4VersionText = String.format("N%d.%d", bajaVersion.major(), bajaVersion.minor());

		if (bajaVersion.build() > 0)
		{
			n4VersionText += "u" + bajaVersion.build();
		}

		return lexicon.getText("TrendDriver.ProductStartupMessage",
				new Object[] { trendVersion.toString(), n4VersionText });
	}

	public void descendantsStarted() throws Exception
	{
		super.descendantsStarted();

		// A plain extension, such as the one from makeDefaultHistoryNetworkExt, is replaced by the
		// Trend subclass; only a deep copy of its default rule carries over, so its other
		// settings, including the poll scheduler rates, are not copied.
		if (!(getHistoryNetworkExt() instanceof BTrendHistoryNetworkExt))
		{
			BHistoryNetworkExt oldExt = getHistoryNetworkExt();
			BTrendHistoryNetworkExt newExt = new BTrendHistoryNetworkExt();
			newExt.setDefaultRule((BConfigRule) oldExt.getDefaultRule().newCopy(true));
			setHistoryNetworkExt(newExt);
		}
		
		// Runs after the swap above, so it sees the extension that stays in place.
		HistoryGroupingHelper.initialiseGroupingSupport(this);
	}

	public void atSteadyState() throws Exception
	{
		super.atSteadyState();
		log.info("Station now at steady state. Starting Trend system connections...");

		// Build the lookup table for all sites.
		populateSiteRefMap();

		// startupLock guards startupThread; only one start-up thread exists at a time, and a
		// steady-state call made while one is still recorded does nothing.
		synchronized(startupLock) {
			BTrendNetwork networkRef = this;
			if (startupThread == null) {
				
				// Connection start-up runs on its own thread, so this callback returns at once
				// while systems connect.
				startupThread = new Thread(new Runnable() {
					public void run() {
						try {
							runProtected();
						} catch (InterruptedException t) {
							// Thread was interrupted. Nothing to do here.
							Thread.currentThread().interrupt();
						}
					}
					
					// Starts the shared frame receiver and the task scheduler before any system,
					// then asks each system's connection manager to open its core connections; a
					// failure for one system is logged and the loop moves on to the next.
					public void runProtected() throws InterruptedException {
					
						// Bring up frame rx thread.
						try {
							RxFrameManagerThread.start();
						} catch (Exception e) {
							if (log.isLoggable(Level.WARNING))
								log.log(Level.WARNING, "Failed to start frame rx thread.", e);
						}
						
						BVirtualCncConnectionManager2.startCncTaskScheduler();
						BTrendSystem[] sites = getSites();
						for (int s=0; s < sites.length; s++) {
							try {
								BVirtualCncConnectionManager2 connMgr = sites[s].getVCncConnectionManager();
								connMgr.startupCoreConnections();
							} catch (Exception e) {
								if (log.isLoggable(Level.INFO))
									log.log(Level.INFO, String.format("Failed to start connections for system \"%s\".", sites[s].getDisplayName(null)), e);
							}
						}
						
						
						// Clearing the field under the lock marks start-up as complete for
						// isNetworkBooting and lets a later steady-state call start a new thread.
						synchronized(startupLock) {
							startupThread = null;
						}
					}
				});

				// Name the thread after the network's slot path
				String threadName = getSlotPath().toString();
				// Strips the scheme prefix: slot:/a/b becomes /a/b, and the thread is named
				// TrendNetwork-StartupThread:+/a/b.
				if (threadName.startsWith("slot:")) {
					threadName = threadName.substring(5);
				}
				startupThread.setName("TrendNetwork-StartupThread:+" + threadName);
				startupThread.start();
			} 
		}
	}
	
	private Thread startupThread = null;
	private Object startupLock = new Object();
	
	/**
	 *  Getter method to return the status of the Trend Network driver.
	 *  @return false if start up is not under way. 
	 */
	public final boolean isNetworkBooting() {
		
		// Returns true only while a start-up thread is recorded and still running; a thread that
		// has finished but not yet cleared the field counts as not booting.
		synchronized(startupLock) {
			if (startupThread == null)
				return false;
		
			return startupThread.isAlive();
		}
	}

	public void stopped() throws Exception
	{
		// The whole stop sequence holds startupLock; isNetworkBooting takes the same lock again,
		// which a Java monitor allows for the thread that already owns it.
		synchronized(startupLock)
		{
			// Is there a start up thread active?
			if (isNetworkBooting()) {
				// The start-up Runnable catches the interrupt, restores the interrupt flag and
				// ends.
				startupThread.interrupt();
			}

			if (tuningPolicyWatcher != null)
			{
				tuningPolicyWatcher.stop();

			}

			// Are we actually shutting down the station, or just toggling the network condition?
			if (!Sys.getStation().isRunning())
			{
				// Driver-wide facilities are torn down only when the station itself is stopping;
				// disabling just the network leaves them running and closes only the per-system
				// connections below.

				// notify the agents that the system is shutting down
				BTrendNetwork network = (BTrendNetwork) getNetwork();
				// Walks the whole network tree, telling every background service to shut down
				// before the shared comms managers stop.
				notifySystemShutdown(network);

				// Signal RX facilities we are done.
				BVirtualCncConnectionManager2.shutdown();
				BackgroundCommsProcessors.instance().shutdown();
				BAlarmTcpServer.shutdown();

				RxFrameManagerThread.stop();
			}

			// Runs in both cases, so every system's connections close whenever the network stops.
			BTrendSystem[] sites = getSites();
			for (BTrendSystem site : sites) {
				BVirtualCncConnectionManager2 connMgr = site.getVCncConnectionManager();
				connMgr.shutdownConnections();
			}

			// Block shutdown for up to five seconds while the startup thread is still alive.
			long maxTimeout = (Clock.ticks() + (BRelTime.SECOND.getMillis() * 5));
			
			// Waits in steps of at most 250 ms until the start-up thread is gone or five seconds
			// have passed; a tick count of 10000 gives a deadline of 15000.
			synchronized (startupLock) {
				while(Clock.ticks() < maxTimeout && isNetworkBooting()) {
					startupLock.wait(250);	
				}
			}
		}
		// Reached after the wait whether or not start-up has finished.
		super.stopped();
	}

	private void notifySystemShutdown(BComplex complex)
	{
		// Exceptions from one service are ignored, so the walk still reaches the remaining
		// children.
		if (complex instanceof IBackgroundService){
			try
			{
				((IBackgroundService)complex).SystemShutdown();
			}
			catch (Exception ex)
			{
			}
		}
		// Recursion only descends through components; non-component children are notified but
		// their own children are not visited.
		if (complex instanceof BComponent){
			BComplex[] elements = ((BComponent)complex).getChildren(BComplex.class);
			for (BComplex elem:elements) 
				notifySystemShutdown(elem);
		}
	}

	public final static BPingHealth getDefaultPingHealth()
	{
		BPingHealth ph = new BPingHealth();
		return ph;
	}

	// Used as the slot default; started() later puts a BTrendPingMonitor in its place.
	public final static BPingMonitor getDefaultPingMonitor()
	{
		BPingMonitor pm = new BPingMonitor();
		pm.setPingEnabled(false);
		return pm;
	}

	public void added(Property property, Context context)
	{
		super.added(property, context);
		// Display-name edits are handled only while running; names present at start-up are
		// captured by the snapshot taken in started().
		if (isRunning())
		{
			if ("displayNames".equals(property.getName()) && get(property) instanceof BNameMap)
			{
				displayNamesModified();
			}
		}

	}

	public void changed(Property property, Context context)
	{
		super.changed(property, context);
		if (isRunning())
		{
			if ("displayNames".equals(property.getName()) && get(property) instanceof BNameMap)
			{
				displayNamesModified();
			}
			else if (tuningPolicyWarningsEnabled.equals(property) && Context.decoding != context)
			{
				// Changes arriving during decoding are skipped, so loading the saved value does
				// not start or stop the watcher; started() handles that case instead.
				if (getTuningPolicyWarningsEnabled())
				{
					tuningPolicyWatcher.start(getTuningPolicies());
				}
				else
				{
					tuningPolicyWatcher.stop();
					removeDriverWarning(DriverWarningType.PROBLEMATIC_TUNING_POLICY);
				}
			}
		}
	}
	
	private void displayNamesModified()
	{
		// Gets the current names, lets the history extension regroup using both the new and the
		// cached maps, then replaces the cache so the next change is compared with this one.
		BNameMap displayNames = DisplayNameUtils.getDisplayNames(this);

		//Do group updating:
		BTrendHistoryNetworkExt.handleDisplayNameChange(this, BTrendSystem.class, displayNames, cachedDisplayNames);
		
		cachedDisplayNames = displayNames;		
	}

	public BIcon getIcon()
	{
		// A dynamic slot named icon, added by configureWarningIcon, overrides the type's icon; a
		// value of any other type in that slot is ignored.
		BValue icon = get("icon");

		if (icon instanceof BIcon)
		{
			return (BIcon) icon;
		}

		return super.getIcon();
	}

	public final Type getDeviceType()
	{
		return BTrendDevice.TYPE;
	}

	public final Type getDeviceFolderType()
	{
		return BTrendDeviceFolder.TYPE;
	}

	public final Type[] getServiceTypes()
	{
		// Registers the network as a service of its own type; serviceStarted is the only service
		// hook here that does any work.
		return new Type[] { BTrendNetwork.TYPE };
	}

	public void serviceStarted() throws Exception
	{
		adjustTuningPolicies();
	}

	public void serviceStopped() throws Exception
	{
	}

	
	// All BTrendNetwork instances share this named logger.
	public final Logger log = Logger.getLogger("trend.driver"); 
	
	public Logger getLogger() {
		return log;
	}
	
	/**
	 * Get the timezone to use in the application
	 * @return The timezone to use in the application.
	 */
	public final BTimeZone getActiveTimezone()
	{
		// Returns the configured zone unless it is null; a null zone, or one whose isNull check
		// throws, falls back to BTimeZone.getLocal().
		BTimeZone potentialResult = getTimezone();

		try
		{
			if(!potentialResult.isNull())
				return potentialResult;
		}
		catch(Exception e)
			{
				potentialResult = BTimeZone.NULL;
			}
		
		if(potentialResult.isNull())
		{
			potentialResult = BTimeZone.getLocal();
		}
		
		return potentialResult;
	}
	
	
	/**
	 * Maps unique site IDs, in the form of a string, to Trend systems.
	 * The map is replaced as a whole when rebuilt and read by many threads.
	 */
	private volatile UidLookupMap<BTrendSystem> systemLookup = new UidLookupMap<BTrendSystem>();

	public UidLookupMap<BTrendSystem> getSystemLookup() {
		return systemLookup;
	}

	/**
	 * get a site from the global layers
	 * @param siteGuid A GUID generated (presumeably) from N4 site reference data
	 * @return A site reference if possible. Null if not found.
	 */
	public BTrendSystem getSystemForSite(String siteGuid) {
		// Null when no system is found for the GUID; lookups use whichever map instance the last
		// rebuild installed.
		return systemLookup.getFromKey(siteGuid);
	}
	
	private void populateSiteRefMap()
	{
		// Adds without clearing; rebuildSiteGuidMap clears first, while atSteadyState calls this
		// directly on the existing maps.
		BTrendSystem[] systems = (BTrendSystem[]) getChildren(BTrendSystem.class);

		for (int s = 0; s < systems.length; s++)
		{
			// Each system is passed its own site GUID and then the site GUID of every device on
			// each of its LANs.
			systems[s].addSiteGuid(BString.make(systems[s].getSiteGuid()));

			BTrendLan[] lans = (BTrendLan[]) systems[s].getChildren(BTrendLan.class);
			for (BTrendLan l : lans)
			{
				BTrendDevice[] devices = (BTrendDevice[]) l.getChildren(BTrendDevice.class);
				for (BTrendDevice d : devices)
				{
					// Only devices that are direct children of a LAN are visited; a device whose
					// MAC fails the pattern check in registerDeviceForMac is not mapped, but its
					// site GUID is still added.
					String mac = d.getConfiguration().getIdentification().getMacAddress();
					String siteGuid = d.getConfiguration().getIdentification().getSiteGUID();

					registerDeviceForMac(mac, d);

					systems[s].addSiteGuid(BString.make(siteGuid));
				}
			}
		}
	}
	

	public void spy(SpyWriter out) throws Exception
	{
		super.spy(out);
		
		systemLookup.spyData(out, "Site GUID");
		
		deviceMacLookup.spyData(out, "Phy MAC");
	}
	
	
	private volatile UidLookupMap<BTrendDevice> deviceMacLookup = new UidLookupMap<BTrendDevice>();
	
	
	public final void removeDeviceForMac(String macAddr , BTrendDevice device ) {
		deviceMacLookup.removeKeyMapping(macAddr, device);
	}
	
	// Addresses that fail TrendUtil.MAC_REGEX_PATTERN are dropped silently, so
	// getDeviceForPhyMacAddr returns null for them.
	public final void registerDeviceForMac(String macAddr, BTrendDevice device) {
		// Only register addresses that match the MAC address format.
		if (TrendUtil.MAC_REGEX_PATTERN.matcher(macAddr).matches())
			deviceMacLookup.addKeyMapping(macAddr, device);
	}
	
	/**
	 * provides a means to get a valid physical device from a MAC address.
	 * @param macAddr The MAC address that is to be looked for
	 * @return The physical device, or null if not found.
	 */
	public BTrendDevice getDeviceForPhyMacAddr(String macAddr)
	{
		return deviceMacLookup.getFromKey(macAddr);
	}
	
	/**
	 * Acknowledges an alarm through the network's alarm support.
	 * 
	 */
	public BBoolean ackAlarm(BAlarmRecord ackRequest)
	{
		// Starts as FALSE, so any exception from the alarm support yields a FALSE result instead
		// of propagating.
		BBoolean result = BBoolean.FALSE;
		try
		{
			result = BBoolean.make(this.getAs().ackAlarm(ackRequest));
		}
		catch(Exception e)
		{
				
		}
		return result;
	}

	/**
	 * We have only one alarm support object per trend network.
	 *
	 */
	private TrendAlarmSupport as = new TrendAlarmSupport(this);
	public TrendAlarmSupport getAs()
	{
		return as;
	}

	/**
	 * Adjusts display name of trend system to include the site id.
	 *
	 * @param property renamed trend system property
	 * @param trendSystem trend system to adjust
	 */
	private void adjustTrendSystemName(Property property, BTrendSystem trendSystem)
	{
		// Leases the system to depth 1 for 1000 ms before its id is read.
		trendSystem.lease(1, 1000);
		
		// Only acts when a station exists, and only for systems still holding the unassigned id
		// -1, so re-parenting an already numbered system leaves its name alone.
		if (Sys.getStation() != null)
		{
			if (trendSystem.getTrendSystemId() == -1)
			{
				int systemId = generateUniqueSystemId();
				trendSystem.setTrendSystemId(systemId);
				// Built after the id is set, so it includes the new SITEnnnnn prefix, and before
				// rename, so it still uses the old slot name: id 3 on a slot named Main gives
				// (SITE00003) Main.
				BFormat displayNameToUse = BFormat.make(TrendUtil.getEscapedDisplayName(getSystemDisplayName(trendSystem), false));
				rename(property, formSystemSlotName(systemId));
				setDisplayName(property, displayNameToUse, null);
			}
		}
	}
	
	/**
	 * Generate a unique system Id by looking at the currently assigned Ids.
	 *
	 * @return the generated system id.
	 */
	private int generateUniqueSystemId()
	{
		// The lock is static, so the scan is serialised across every network instance in the
		// process.
		synchronized (SystemSiteIdLock)
		{
			int nextSystemId = -1;
			
			// Takes the highest id among the children plus one: ids 1 and 4 give 5, and with no
			// numbered systems (none, or all -1) the result is 1. Gaps are not reused.
			BTrendSystem[] trendSystems = getChildren(BTrendSystem.class);
			
			for (BTrendSystem trendSystem : trendSystems)
			{
				try
				{
					trendSystem.lease(1, 2000);
					if (trendSystem.getTrendSystemId() > nextSystemId)
					{
						nextSystemId = trendSystem.getTrendSystemId();
					}
				}
				catch (Throwable t)
				{
					// A system that cannot be leased or read is logged at FINEST and skipped, so
					// its id is not considered.
					log.log(Level.FINEST, "Unable to get trend system id.");
				}
			}
			if (nextSystemId == -1)
			{
				nextSystemId = 0;
			}
			
			return ++nextSystemId;
		}
	}

	/**
	 * Creates a trend system display name.
	 *
	 * @param trendSystem the trend system to retrieve the display name from.
	 * @return the formed display name.
	 */
	private String getSystemDisplayName(BTrendSystem trendSystem)
	{
		StringBuilder builder = new StringBuilder();
		builder.append("(").append(formSystemSlotName(trendSystem.getTrendSystemId()))
				.append(") ")
				.append(DisplayNameUtils.getEscapedDisplayName(SlotPath.unescape(trendSystem.getName()), false));
		return builder.toString();
	}

	/**
	 * Forms a trend system name.
	 *
	 * @param systemId the system id to form.
	 * @return the formed system name.
	 */
	private String formSystemSlotName(int systemId)
	{
		// Accepts 0 to 99999 and pads to five digits, so 42 becomes SITE00042; any value outside
		// that range throws a RuntimeException.
		if (systemId < 0 || systemId > 99999)
		{
			throw new RuntimeException("Invalid Site ID to be formatted outside of valid range 0 - 99999");
		}

		return "SITE" + TextUtil.padZeros(String.valueOf(systemId), 5);
	}

	/**
	 * Remove trend system display name.
	 *
	 * @param property property to remove
	 */
	private void removeTrendSystemDisplayName(Property property)
	{
		if (Sys.getStation() != null)
		{
			setDisplayName(property, null, null);
		}
	}

	// Static, so it is shared by every BTrendNetwork in the process.
	private static final Object SystemSiteIdLock = new Object();
	/**
	 * Adjusts the slot flags of the tuning policies and logs the policies
	 * that may write on start-up.
	 * 
	 */
	protected void adjustTuningPolicies()
	{
		BTuningPolicy[] policies = getTuningPolicies().getPolicies();

		// Ends true when every policy has at least one write-on flag set, and also when the map
		// holds no policies, so an empty map still logs the warning below.
		boolean noGoodPolicies = true;
		
		for (BTuningPolicy policy : policies)
		{
			
			Slot[] slots = policy.getSlotsArray();
			for (Slot slot: slots) {
				// The same flag rewrite is applied to every slot of each policy, then to the
				// policy's own slot in the map, and finally to the map's slot on this network.
				int flags = policy.getFlags(slot);
				flags = modifyTuningPolicyFlags(flags);
				
				policy.setFlags(slot, flags );
			}
			
			if (policy.getWriteOnStart() || policy.getWriteOnUp() || policy.getWriteOnEnabled()) {
				if (log.isLoggable(Level.INFO)) {
					// With start and enabled set, the summary reads "Write values on start up ||
					// Write values on driver enabled"; with only the up setting set, it begins
					// with the separator.
					String warning = (policy.getWriteOnStart()) ? "Write values on start up" : "";
					warning  += (policy.getWriteOnUp()) ? " || Write values on station up" : "";
					warning  += (policy.getWriteOnEnabled()) ? " || Write values on driver enabled" : "";
					log.log(Level.INFO, String.format("**IQVISION Trend Network Driver tuning policy \"%s\" has settings that may cause multiple writes on start-up. %s**", policy.getDisplayName(null), warning));
				}
			} else {
				noGoodPolicies = false;
			}
			
			// Adjust the flags of the policy's slot in the policy map as well.
			int flags = getTuningPolicies().getFlags(getTuningPolicies().getSlot(policy.getName()) );
			flags = modifyTuningPolicyFlags(flags);
			
			getTuningPolicies().setFlags(getTuningPolicies().getSlot(policy.getName()), flags) ;
		}

		if (noGoodPolicies && log.isLoggable(Level.WARNING)) {
			log.log(Level.WARNING, "**IQVISION Current Trend Network Driver tuning polices may cause excess comms on start-up. Check documentation for advice on tuning policies.**");
		}
		
		// The container slot on this network gets the same rewrite last.
		Slot tuningPoliciesContainer = getSlot(getTuningPolicies().getName());
		setFlags(tuningPoliciesContainer, modifyTuningPolicyFlags( getFlags(tuningPoliciesContainer) ) );
	}
	
	// Sets flag bits 0x8 and 0x100, clears flag bits 0x4 and 0x1.
	private int modifyTuningPolicyFlags(int flags) {

		// Example: flags 0x5 become 0xD after setting 0x8, 0x9 after clearing 0x4, 0x109 after
		// setting 0x100, and 0x108 after clearing 0x1. The result does not depend on the input's
		// 0x8 or 0x4 bits.
		if ((flags & 8) == 0)
			flags |= 8;
			
		if ((flags & 4) != 0)
			flags &= ~4;
		
		flags |= 0x100;
		flags &= ~1;
			
		return flags;
	}
	
	
	@Override
	public AgentList getAgents(Context cx)
	{
		// Drops the standard device manager view from the agents the base class offers and keeps
		// the rest in their order.
		AgentList agents = super.getAgents(cx);

		for (AgentInfo info : agents.list())
		{
			if (info.getAgentId().equals("driver:DeviceManager"))
			{
				agents.remove(info);
			}
		}
		return agents;
	}

	public static final BHistoryNetworkExt makeDefaultHistoryNetworkExt() {
		// Default on-demand poll rates are 10 minutes fast, 30 minutes normal and 6 hours slow;
		// this instance is also the historyNetworkExt slot default.
		BHistoryNetworkExt histNetExt = new BHistoryNetworkExt();
		histNetExt.getOnDemandPollScheduler().setFastRate(BRelTime.makeMinutes(10));
		histNetExt.getOnDemandPollScheduler().setNormalRate(BRelTime.makeMinutes(30));
		histNetExt.getOnDemandPollScheduler().setSlowRate(BRelTime.makeHours(6));
		return histNetExt; 
	}

	public void addDriverWarning(DriverWarningType warning, String description)
	{
		String updatedText;
		// The map update and the text rebuild share the lock; the slot write and the icon update
		// happen after it is released.
		synchronized (configurationWarnings)
		{
			// A second warning of the same type replaces the earlier description.
			configurationWarnings.put(warning, description);
			updatedText = getUpdatedWarningText();
		}
		setWarnings(updatedText);
		configureWarningIcon(true);
	}

	public void removeDriverWarning(DriverWarningType warning)
	{
		boolean hasWarnings = false;
		String updatedText = "";

		synchronized (configurationWarnings)
		{
			// Removing an absent type does no harm; when no warnings remain, the text becomes
			// empty and the icon override is removed.
			configurationWarnings.remove(warning);
			if (!configurationWarnings.isEmpty())
			{
				hasWarnings = true;
				updatedText = getUpdatedWarningText();
			}
		}
		setWarnings(updatedText);
		configureWarningIcon(hasWarnings);
	}

	private String getUpdatedWarningText()
	{
		if (!configurationWarnings.isEmpty())
		{
			// With two warnings, the result is their descriptions joined by the platform line
			// separator, in enum order.
			return String.join(System.lineSeparator(),configurationWarnings.values());
		}
		else
		{
			return "";
		}
	}

	private void configureWarningIcon(boolean hasWarning)
	{
		if (hasWarning)
		{
			// Adds the override only once; the composed icon layers the warning image over what
			// getIcon returns while the slot is still absent, which is the type's normal icon.
			if (get(DYNAMIC_ICON_SLOT) == null)
			{
				BIcon icon = BIcon.make(getIcon(), BIcon.make("module://TrendN4/img/warning.png"));
				add(DYNAMIC_ICON_SLOT, icon, 261, Context.NULL);
			}
		}
		else
		{
			// Removing the slot makes getIcon return the type's own icon again.
			if (get(DYNAMIC_ICON_SLOT) != null)
			{
				remove(DYNAMIC_ICON_SLOT);
			}
		}
	}

	/**
	 * Dynamic slot used for icon overrides
	 */
	private static final String DYNAMIC_ICON_SLOT = "icon";

}
