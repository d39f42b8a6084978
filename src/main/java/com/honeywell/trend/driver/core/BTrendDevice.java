/*
 * Represents one outstation on a LAN as a Niagara device component, with child extensions for
 * configuration, points, histories, alarms, schedules and virtual gateways. started() primes the
 * cached status bits, the logger prefix, the icon and the visibility of the authentication slots,
 * so it must run before status updates or logging. Pings are not sent directly: doPing puts the
 * device on the system-wide ping queue, and any real response from the device counts as a ping
 * through deferPingAfterDeviceResponse. Status is rebuilt from the health of the device and of the
 * system, and every device extension is told when the bits change. The PIN, timeouts and logger
 * prefix are taken from the parent LAN and system when the device has none of its own.
 */
package com.honeywell.trend.driver.core;

import com.honeywell.trend.driver.alarm.BTrendAlarmSourceInfo;
import com.honeywell.trend.driver.alarm.ITrendAlarmSupportProvider;
import com.honeywell.trend.driver.alarm.TrendAlarmSupport;
import com.honeywell.trend.driver.comm.Timeouts;
import com.honeywell.trend.driver.comm.linklayer.TrendUtil;
import com.honeywell.trend.driver.comm.linklayer.messaging.OverviewCommsResponse;
import com.honeywell.trend.driver.core.alarm.BTrendDeviceAlarmExt;
import com.honeywell.trend.driver.core.device.configuration.BConstraintsDbService;
import com.honeywell.trend.driver.core.device.configuration.BTrendDeviceAuthentication;
import com.honeywell.trend.driver.core.device.configuration.BTrendDeviceConfiguration;
import com.honeywell.trend.driver.core.device.configuration.BTrendDeviceIdentity;
import com.honeywell.trend.driver.core.device.configuration.IOperatingTimezone;
import com.honeywell.trend.driver.core.history.BTrendDeviceHistoryExt;
import com.honeywell.trend.driver.core.ping.AsyncPingQueue;
import com.honeywell.trend.driver.core.ping.PingSupport;
import com.honeywell.trend.driver.core.point.BTrendPointDeviceExt;
import com.honeywell.trend.driver.core.schedule.BTrendScheduleDeviceExt;
import com.honeywell.trend.driver.core.util.SlotUtil;
import com.honeywell.trend.driver.core.virtual.BPlantViewVirtualGateway;
import com.honeywell.trend.driver.core.virtual.BTrendVirtualGateway;
import com.honeywell.trend.driver.specs.tsom.DeviceSpecification;

import java.nio.charset.StandardCharsets;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.logging.Level;

import javax.baja.agent.AgentFilter;
import javax.baja.agent.AgentList;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmSourceInfo;
import javax.baja.alarm.BIAlarmSource;
import javax.baja.driver.BDevice;
import javax.baja.driver.BDeviceExt;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.util.ByteArrayUtil;
import javax.baja.nre.util.TextUtil;
import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.timezone.BTimeZone;
import javax.baja.util.IFuture;

/**
 * BTrendDevice is the component managing the network interactions with a particular
 * TREND outstation device.
 */
@NiagaraType
@NiagaraProperties({
     @NiagaraProperty
     (
        name = "configuration",
        type = "BTrendDeviceConfiguration",
        defaultValue = "new BTrendDeviceConfiguration()",
        flags = Flags.OPERATOR | Flags.SUMMARY
     ),

     @NiagaraProperty
     (
        name = "points",
        type = "BTrendPointDeviceExt",
        defaultValue = "new BTrendPointDeviceExt()",
        flags = Flags.OPERATOR | Flags.SUMMARY
     ),

     @NiagaraProperty
     (
        name = "histories",
        type = "BTrendDeviceHistoryExt",
        defaultValue = "new BTrendDeviceHistoryExt()",
        flags = Flags.OPERATOR | Flags.SUMMARY
     ),

     @NiagaraProperty
     (
        name = "alarms",
        type = "BTrendDeviceAlarmExt",
        defaultValue = "new BTrendDeviceAlarmExt()",
        flags = Flags.OPERATOR | Flags.SUMMARY
     ),

     @NiagaraProperty
     (
        name = "schedules",
        type = "BTrendScheduleDeviceExt",
        defaultValue = "new BTrendScheduleDeviceExt()",
        flags = Flags.OPERATOR | Flags.SUMMARY
     ),

     @NiagaraProperty
     (
        name = "virtual",
        type = "BTrendVirtualGateway",
        defaultValue = "new BTrendVirtualGateway()",
        flags = Flags.OPERATOR | Flags.SUMMARY
     ),

     @NiagaraProperty
     (
        name = "plantView",
        type = "BPlantViewVirtualGateway",
        defaultValue = "new BPlantViewVirtualGateway()",
        flags = Flags.OPERATOR
     ),
     
     @NiagaraProperty
     (
        name = "alarmSourceInfo",
        type = "BAlarmSourceInfo",
        defaultValue = "BTrendAlarmSourceInfo.makeDefaultDeviceProperty()",
        flags = Flags.SUMMARY
     )
})
@NiagaraAction
(
    name = "forcePingOk",
    flags = Flags.HIDDEN
)

public final class BTrendDevice extends BDevice
                                implements
                                    IOperatingTimezone,
                                    BIAlarmSource,
                                    ITrendAlarmSupportProvider
{

// Holds the identification, authentication and time management read by the logger prefix, PIN,
// icon, firmware and timezone methods below.
public static final Property configuration = newProperty(Flags.OPERATOR | Flags.SUMMARY, new BTrendDeviceConfiguration(),null);
public BTrendDeviceConfiguration getConfiguration() { return (BTrendDeviceConfiguration)get(configuration);}
public void setConfiguration(BTrendDeviceConfiguration v) { set(configuration, v, null);}

public static final Property points = newProperty(Flags.OPERATOR | Flags.SUMMARY, new BTrendPointDeviceExt(),null);
public BTrendPointDeviceExt getPoints() { return (BTrendPointDeviceExt)get(points);}
public void setPoints(BTrendPointDeviceExt v) { set(points, v, null);}

public static final Property histories = newProperty(Flags.OPERATOR | Flags.SUMMARY, new BTrendDeviceHistoryExt(),null);
public BTrendDeviceHistoryExt getHistories() { return (BTrendDeviceHistoryExt)get(histories);}
public void setHistories(BTrendDeviceHistoryExt v) { set(histories, v, null);}

public static final Property alarms = newProperty(Flags.OPERATOR | Flags.SUMMARY, new BTrendDeviceAlarmExt(),null);
public BTrendDeviceAlarmExt getAlarms() { return (BTrendDeviceAlarmExt)get(alarms);}
public void setAlarms(BTrendDeviceAlarmExt v) { set(alarms, v, null);}

public static final Property schedules = newProperty(Flags.OPERATOR | Flags.SUMMARY, new BTrendScheduleDeviceExt(),null);
public BTrendScheduleDeviceExt getSchedules() { return (BTrendScheduleDeviceExt)get(schedules);}
public void setSchedules(BTrendScheduleDeviceExt v) { set(schedules, v, null);}

public static final Property virtual = newProperty(Flags.OPERATOR | Flags.SUMMARY, new BTrendVirtualGateway(),null);
public BTrendVirtualGateway getVirtual() { return (BTrendVirtualGateway)get(virtual);}
public void setVirtual(BTrendVirtualGateway v) { set(virtual, v, null);}

public static final Property plantView = newProperty(Flags.OPERATOR, new BPlantViewVirtualGateway(),null);
public BPlantViewVirtualGateway getPlantView() { return (BPlantViewVirtualGateway)get(plantView);}
public void setPlantView(BPlantViewVirtualGateway v) { set(plantView, v, null);}

// started() puts the ping-fail alarm text on this value, but only when it is a
// BTrendAlarmSourceInfo.
public static final Property alarmSourceInfo = newProperty(Flags.SUMMARY, BTrendAlarmSourceInfo.makeDefaultDeviceProperty(),null);
public BAlarmSourceInfo getAlarmSourceInfo() { return (BAlarmSourceInfo)get(alarmSourceInfo);}
public void setAlarmSourceInfo(BAlarmSourceInfo v) { set(alarmSourceInfo, v, null);} 

/** Clears the device ping down status. */
public static final Action forcePingOk = newAction(Flags.HIDDEN, null);
// Invoking the hidden action dispatches to doForcePingOk on the component's thread.
public void forcePingOk() { invoke(forcePingOk, null, null); }

////////////////////////////////////////////////////////////////
// Public methods
////////////////////////////////////////////////////////////////

/**
 * Get the {@code Type} 
 * 
 * @return {@link Type} value for this object
 */
public Type getType() { return TYPE; }
/** 
* The {@link Type} for this object 
*/
public static final Type TYPE = Sys.loadType(BTrendDevice.class);

// The order matters: the status bits are cached first so the first updateStatusFromSystem call
// compares against the real starting bits, and the prefix is formatted before the logger is
// fetched because the logger is created with that prefix.
@Override
public void started() throws Exception
{
    super.started();
    
    // Seeds the baseline that updateStatusFromSystem diffs against before it notifies the
    // extensions.
    oldStatus = getStatus().getBits();
    
    formatLoggerPrefix();
    
    this.logger = TrendLogUtil.getLogger(TrendLogUtil.LOGGER_NAMES.TREND_SYSTEM, this.getLoggerPrefix());

    updateDeviceIcon();
    
    showOrHideDeviceAuthenticationSlots();

    BAlarmSourceInfo sourceInfo = this.getAlarmSourceInfo();
    if (sourceInfo instanceof BTrendAlarmSourceInfo)
    {
        BTrendAlarmSourceInfo.setDevicePingFailAlarmSourceInfoText((BTrendAlarmSourceInfo)sourceInfo);
    }
} 

/**
 * Get a machine readable version of the device.
 * @param outstationAddress The outstation address
 * @return The machine readable name
 */
public static final String getMachineReadableName(short outstationAddress)
{
    // Pads the address to three digits, for example address 7 gives "O007".
    return "O" + TextUtil.padZeros(String.valueOf(outstationAddress), 3);
}

/**
 * Gets a machine readable name for the device that includes its LAN address.
 * @param mountedDevice The device to get the name for.
 *
 * @return The name, or "?" if the device is not running
 */
public static final String getSiteContextMachineReadableName(BTrendDevice mountedDevice )
{
    // A device that is not running may not be mounted under a LAN yet, so no LAN address is looked
    // up.
    if( ! mountedDevice.isRunning() )
    {
        return "?";
    }

    // For example, LAN address 2 and device address 15 give "L002O015".
    return "L" + TextUtil.padZeros(String.valueOf(TrendUtil.getTrendLan(mountedDevice).getLanAddress()), 3) + "O"
        + TextUtil.padZeros(String.valueOf(mountedDevice.getConfiguration().getIdentification().getDeviceAddress()), 3);
}

/**
 * @see javax.baja.driver.BDevice#isParentLegal(javax.baja.sys.BComponent)
 */
@Override
public final boolean isParentLegal(BComponent parent)
{
    // Only a LAN may hold a device, which is why getRequestTimeouts can cast its parent to
    // BTrendLan.
    return parent instanceof BTrendLan;
}

/**
 * @see javax.baja.driver.BDevice#getNetworkType()
 */
@Override
public final Type getNetworkType()
{
    return BTrendNetwork.TYPE;
}

/**
 * Rather than pinging directly, we put ourselves on the system ping queue,
 * and the system will ping us in a round robin style.
 * 
 * @see javax.baja.driver.BDevice#postPing()
 */
@Override
protected IFuture postPing()
{
    // Returns null because the ping happens later through the queue, not here.
    this.doPing();
    return null;
}

/**
 * Give the device a chance to join the system ping queue.
 */
public void doPing()
{
    // Disabled, stopped or fatally faulted devices are never queued.
    if( isRunning() && ! isDisabled() && ! isFatalFault() )
    {
        BTrendSystem system = TrendUtil.getTrendSystem( this );
        AsyncPingQueue queue = system.getSystemPingQueue();
        // Checking for a pending entry keeps a device that is pinged often from being queued
        // twice.
        if( ! queue.isPingPending( this ) )
        {
            queue.enqueueDevice( this );
        }
    }
}

/**
 * After a successful response from the device, set the ping status to ok for
 * the device and try to remove it from the system ping queue.
 */
public void deferPingAfterDeviceResponse()
{
    // Any reply from the device shows it is alive, so it is marked ok and its queued ping is
    // dropped where possible; failures are only logged at FINEST and never reach the caller.
    try
    {
        this.pingOk();

        BTrendSystem system = TrendUtil.getTrendSystem( this );
        system.getSystemPingQueue().tryDequeueDevice( this );
    }
    catch (Exception e)
    {
        if (logger.isLoggable(Level.FINEST))
        {
            logger.log(Level.FINEST, "Unexpected error deferring ping after device response.", e);
        }
    }
}

/**
 * See if we need to update our status because our own or the system's health changed.
 */
public void updateStatusFromSystem()
{
    // Starts from the current bits so only the DOWN bit changes and every other status flag is
    // kept.
    int newStatus = getStatus().getBits();

    BTrendSystem system = TrendUtil.getTrendSystem( this );
    // The device is down if either its own health or the system's health is down; for example, a
    // healthy device under a down system still gets the DOWN bit.
    if( getHealth().getDown() || system.getHealth().getDown() )
    {
        newStatus |= BStatus.DOWN;
    }
    else
    {
        if( !( getHealth().getDown() || system.getHealth().getDown() ) )
        {
            newStatus &= ~BStatus.DOWN;
        }
    }
    
    // Status is written and the extensions are notified only on a real change; for example,
    // oldStatus 0 and a down system give a new value equal to the DOWN bit, which differs, so
    // setStatus runs once and the next call finds no change.
    if( oldStatus != newStatus )
    {
        setStatus( BStatus.make( newStatus ) );
        oldStatus = newStatus;
        // A failing extension is logged at FINEST and skipped, so the remaining extensions are
        // still updated.
        for( BDeviceExt ext : getDeviceExts() )
        {
            try
            {
                ext.updateStatus();
            }
            catch( Exception e )
            {
                if (logger.isLoggable(Level.FINEST))
                {
                    logger.log(Level.FINEST, "Unexpected error updating status on device ext.", e);
                }   
            }
        }
    }
}

/**
 * {@inheritDoc}
 *
 * @see BComponent#getAgents(Context)
 */
@Override
public AgentList getAgents(Context cx)
{
    // Each toTop call moves matching agents to the front, so later calls place their agents ahead
    // of the earlier ones and the Px views end up first.
    AgentList agents = super.getAgents(cx);

    agents.toTop("TrendN4:TrendModuleDiscoveryWizard");

    if (TrendUtil.isPointListViewAgentAvailable(agents))
    {
        agents.toTop("galileoPointViewer:PointViewWidget");
    }

    // Bring all px view agents to the top
    agents.toTop(AgentFilter.is("baja:AbstractPxView"));

    return agents;
}

/**
 * Utility method used to get the timeouts configured at the LAN 
 * or FALLBACK to the default, if there is no parent.
 * 
 * @return The timeouts.
 */
public Timeouts getRequestTimeouts()
{
    // Without a parent the shared default request timeouts are used.
    if( getParent() != null )
    {
        return ((BTrendLan)getParent()).getRequestTimeouts();
    }
    return Timeouts.DEFAULT_REQ;
}

/**
 * Method used to get the encrypted version of the devices TREND pin.
 * Falls back to the LAN pin and then the system pin if the encrypted pin is empty.
 * 
 * @return The encrypted pin.
 */
public String getEncryptedPin()
{
    // The lookup and encryption run inside a privileged block so that the PIN is read with this
    // code's own permissions.
    return AccessController.doPrivileged(new PrivilegedAction<String>() {
        @Override
        public String run()
        {
            String pin = TrendUtil.encryptPin(getConfiguration().getAuthentication().getPin());
                    
            // Only an empty encrypted result falls back to the LAN PIN and then to the system PIN;
            // a null result stops the chain and is returned as it is.
            if (pin != null && pin.isEmpty())
            {
                BTrendLan lan = TrendUtil.getTrendLan(BTrendDevice.this);
                pin = TrendUtil.encryptPin(lan.getPin());
                if (pin != null && pin.isEmpty())
                {
                    BTrendSystem system = TrendUtil.getTrendSystem(lan);
                    pin = TrendUtil.encryptPin(system.getPin());
                }
            }
                    
            return pin;
        }
    });
}

public BBoolean ackAlarm(BAlarmRecord ackRequest)
{
    // Stays FALSE when the alarm support throws, so the caller sees a failed acknowledgement
    // rather than an exception.
    BBoolean result = BBoolean.FALSE;

    try
    {
        result = BBoolean.make(getAs().ackAlarm(ackRequest));
    }
    catch (Exception e)
    {
        if (logger.isLoggable(Level.FINEST))
        {
            logger.log(Level.FINEST, String.format("Unexpected error acknowledging alarm (%s).", ackRequest.getUuid()), e);
        }
    }
    
    return result;
}

/////////////////////////////////////////////////////////////////
// IOperatingTimeZone
/////////////////////////////////////////////////////////////////

/**
 * {@inheritDoc}
 */
@Override
public BTimeZone getActiveTimezone()
{
    return getConfiguration().getTimeManagement().getActiveTimezone();
}

@Override
public TrendAlarmSupport getAs()
{
    return as;
}

// Created with the device itself, so alarm handling is bound to this component for its whole life.
private TrendAlarmSupport as = new TrendAlarmSupport(this);

/**
 * Get the device LOGGER prefix.
 * @return the prefix
 */
public String getLoggerPrefix()
{
    return this.loggerPrefix;
}

/**
 * Update the device LOGGER prefix.
 *
 */
public void formatLoggerPrefix()
{
    BTrendLan lan = TrendUtil.getTrendLan(this);
    // Appends the zero-padded device address to the LAN's prefix; for example, a LAN prefix P and
    // address 15 give "P [O015]". The device must already sit under a LAN.
    this.loggerPrefix = String.format(
        "%s [O%03d]",
        lan.getLoggerPrefix(),
        getConfiguration().getIdentification().getDeviceAddress());
}

// Called when the device group changes, because both the icon and the visibility of the PIN slots
// depend on it.
public void deviceGroupUpdated()
{
    updateDeviceIcon();
    showOrHideDeviceAuthenticationSlots();
}

/**
 * Update the icon for this device based on it's current
 * model (set during the configuration process).
 */
private void updateDeviceIcon()
{
    // The icon is kept as a dynamic slot that is added once, read-only and hidden, and then
    // overwritten; getIcon reads it back.
    if (get("icon") == null)
    {
        add("icon", getDeviceIcon(), Flags.READONLY | Flags.HIDDEN);
    }
    else
    {
        set("icon", getDeviceIcon());
    }
}

/**
 * Depending on the device group we want to show or hide the authentication information.
 */
private void showOrHideDeviceAuthenticationSlots()
{
    boolean showPinAuthentication = true;
    BTrendDeviceAuthentication authentication = getConfiguration().getAuthentication();
    BTrendDeviceIdentity identity = getConfiguration().getIdentification();
    // Group ordinal 27 hides the PIN, user name and password slots together; every other group
    // shows them.
    switch (identity.getDeviceGroup().getOrdinal())
    {
        // Device group without pin authentication
        case 27:
        {
            showPinAuthentication = false;
            break;
        }
    }
    
    // Pin
    SlotUtil.setSlotVisibility(authentication, BTrendDeviceAuthentication.Pin, showPinAuthentication);

    // User name
    SlotUtil.setSlotVisibility(authentication, BTrendDeviceAuthentication.userName, showPinAuthentication);
    
    // Password
    SlotUtil.setSlotVisibility(authentication, BTrendDeviceAuthentication.password, showPinAuthentication);
}

/**
 * This gets the displayed icon of the device.
 * 
 * @return The device specific icon.
 */
private BIcon getDeviceIcon()
{
    // The default icon stays in place when the model is unknown or the specification lookup
    // throws.
    BIcon icon = super.getIcon();
    try
    {
        BConstraintsDbService constraintsDbService = TrendUtil.getTrendNetwork(this).getConstraintsDbService();
        // Can be null if it's a model not recognised or not known about by the TsomSpecs
        DeviceSpecification deviceSpecification = getConfiguration().getIdentification().getDeviceSpecification(constraintsDbService.getTsomSpecs());
        if (deviceSpecification != null)
        {
            // IQ, IQL and IQ eco models get the iq image and every other known model gets the nc
            // image, both loaded from this class's own module.
            if (deviceSpecification.getAnyIq() || deviceSpecification.getAnyIql() || deviceSpecification.getIqEco())
            {
                icon = BIcon.make("module://" + Sys.getModuleForClass(BTrendDevice.class).getModuleName() + "/img/iq.png");
            }
            else
            {
                icon = BIcon.make("module://" + Sys.getModuleForClass(BTrendDevice.class).getModuleName() + "/img/nc.png");
            }
        }
    }
    catch (Exception ex)
    {
        // Ignore and set anyway to the original
    }
    
    return icon;
}
/**
 * {@inheritDoc}
 */
@Override
public BIcon getIcon()
{
    BValue dynamic = get("icon");
    // Falls back to the default icon until updateDeviceIcon has added the dynamic slot, or if the
    // slot does not hold an icon.
    return (dynamic instanceof BIcon ? (BIcon)dynamic : super.getIcon());
}

/**
 * A simple property to store if a point poll for this device is
 * in progress.
 * 
 * @param status TRUE if in progress, otherwise FALSE.
 */
public void setPointPollInProgress( boolean status )
{
    // Plain field, not a Niagara property, so it is neither persisted nor shown in the slot sheet.
    pointPollInProgress = status;
}

/**
 * Gets if a point poll is in progress.
 * 
 * @return TRUE if in progress, FALSE otherwise.
 */
public boolean getPointPollInProgress()
{
    return pointPollInProgress;
}

/**
 * Method used by the hidden <code>forcePingOk</code> action.
 */
public void doForcePingOk()
{
    if (logger.isLoggable(Level.INFO))
    {
        logger.info("Forcing device ping status back to {ok}.");
    }

    // A down health state is cleared through the normal ping-ok path; otherwise only the DOWN
    // status bit is cleared, and the visibility of the force-clear action is refreshed to match.
    if (getHealth().getDown())
    {
        pingOk();
    }
    else if (getStatus().isDown())
    {
        // Passing false builds a status with the DOWN bit cleared and all other bits kept.
        setStatus(BStatus.makeDown(getStatus(), false));
        PingSupport.updateForceClearActionVisibility(this);
    }
}

/**
 * Gets the device firmware version.
 * 
 * @return Returns the firmware version.
 */
public double getFirmwareVersion()
{
    // The stored hex string is first turned into bytes and then read as ASCII text, and the
    // software issue number is parsed from that text.
    String wcomms = new String(ByteArrayUtil.hexStringToBytes(getConfiguration().getIdentification().getHexEncodedWComms()), StandardCharsets.US_ASCII);
    return OverviewCommsResponse.getSoftwareIssueNumber(wcomms);
}

/**
 * Returns the TREND LAN this device lives on.
 */
public BTrendLan getLan()
{
    return TrendUtil.getTrendLan(this);
}

/**
 * Checks whether the configured device model requires a pin: the model must be known,
 * have a controller builder PID, and not be an IQ5 device.
 * 
 * @return TRUE\FALSE
 */
public boolean requiresPin()
{
    try
    {
        BConstraintsDbService specs = TrendUtil.getTrendDbConstraintsService(this);
        BTrendDeviceIdentity identity = getConfiguration().getIdentification();
        DeviceSpecification deviceSpec = identity.getDeviceSpecification(specs.getTsomSpecs());
        
        // A missing specification or a missing controller builder PID means no PIN; the
        // short-circuit makes sure getAnyIq5 is only called on a non-null specification.
        boolean requiresPin = !(deviceSpec == null || deviceSpec.getControllerBuilderPID() == null);
        if (requiresPin && deviceSpec.getAnyIq5())
        {
            // IQ5
            requiresPin = false;
        }
        return requiresPin;
    }
    catch (Exception e)
    {
        // If the specification cannot be checked, assume a pin is required.
        return true;
    }
}

////////////////////////////////////////////////////////////////
// fields
////////////////////////////////////////////////////////////////

private String                      loggerPrefix = "[?]";
// Null until started() runs; the logging methods in this class use it.
private TrendContextualisedLogger   logger;
// Set and read by whoever runs the point poll; it starts false for each new instance.
private boolean                     pointPollInProgress  = false;
// The last status bits pushed by updateStatusFromSystem, seeded in started().
private int                         oldStatus;

}
