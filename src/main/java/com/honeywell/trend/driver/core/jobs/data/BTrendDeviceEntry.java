/*
 * Holds one discovered Trend device as a component that a discovery job fills in through the
 * identity-reader callbacks. Each callback either writes into this entry's own properties
 * (identity, learn status, facets, time-master flag), appends a connection description to the
 * connectivity vector, or reaches up to the parent BTrendLanEntry and its sibling LANs and devices
 * to update them. Those upward lookups assume the entry sits under a BTrendLanEntry, which in turn
 * sits under a component holding all LAN entries. When that nesting is absent, they quietly do
 * nothing. The is method pairs an entry with an existing BTrendDevice by device address.
 */
package com.honeywell.trend.driver.core.jobs.data;

import com.honeywell.trend.driver.comm.TrendDeviceAddress;
import com.honeywell.trend.driver.core.BTrendDevice;
import com.honeywell.trend.driver.core.device.configuration.BDeviceLearnStatus;
import com.honeywell.trend.driver.core.device.configuration.BEthernetModuleType;
import com.honeywell.trend.driver.core.device.configuration.BInternetworkDeviceType;
import com.honeywell.trend.driver.core.device.configuration.BNetworkTechnology;
import com.honeywell.trend.driver.core.device.configuration.BPrimaryDeviceClassEnum;
import com.honeywell.trend.driver.core.device.configuration.BTrendDeviceIdentity;
import com.honeywell.trend.driver.core.device.configuration.BTrendNetworkEthernet;
import com.honeywell.trend.driver.core.device.configuration.BTrendVcncTcpIp;
import com.honeywell.trend.driver.core.jobs.DeviceIdentityReaderCallback;
import com.honeywell.trend.driver.specs.tsom.ControllerSpecification;
import com.honeywell.trend.driver.specs.tsom.DeviceSpecification;

import javax.baja.job.JobLog;
import javax.baja.naming.SlotPath;
import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BInteger;
import javax.baja.sys.BValue;
import javax.baja.sys.BVector;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

/**
 * The lanAddress facets limit edits to 0 through 126, while the default of -1 lies outside that
 * range.
 */
@NiagaraType
@NiagaraProperty(name = "lanAddress", type = "int", defaultValue = "-1", flags = 264,
		facets = { @Facet(name = "BFacets.MIN", value = "0"), @Facet(name = "BFacets.MAX", value = "126"),
				@Facet(name = "BFacets.PRECISION", value = "0") })
@NiagaraProperty(name = "deviceIdentity", type = "BTrendDeviceIdentity", defaultValue = "new BTrendDeviceIdentity()", flags = 264)
@NiagaraProperty(name = "connectivity", type = "BVector", defaultValue = "new BVector()", flags = 264)
@NiagaraProperty(name = "timemaster", type = "boolean", defaultValue = "false", flags = 264)
@NiagaraProperty(name = "learnStatus", type = "BDeviceLearnStatus", defaultValue = "BDeviceLearnStatus.DEFAULT", flags = 264)
@NiagaraProperty(name = "deviceFacets", type = "BFacets", defaultValue = "BFacets.DEFAULT", flags = 264)
public class BTrendDeviceEntry extends BComponent implements DeviceIdentityReaderCallback
{
	public int getLanAddress() { return getInt(lanAddress); }
	public void setLanAddress(int v) { setInt(lanAddress, v, null); }
	/**
	 * Slot for the {@code lanAddress} property.
	 */
	public static final Property lanAddress = newProperty(264, -1, BFacets.make(BFacets.make(BFacets.make(BFacets.MIN, 0), BFacets.make(BFacets.MAX, 126)), BFacets.make(BFacets.PRECISION, 0)));

	public BTrendDeviceIdentity getDeviceIdentity() { return (BTrendDeviceIdentity)get(deviceIdentity); }
	public void setDeviceIdentity(BTrendDeviceIdentity v) { set(deviceIdentity, v, null); }
	public static final Property deviceIdentity = newProperty(264, new BTrendDeviceIdentity(), null);

	public BVector getConnectivity() { return (BVector)get(connectivity); }
	public void setConnectivity(BVector v) { set(connectivity, v, null); }
	public static final Property connectivity = newProperty(264, new BVector(), null);
	
	public boolean getTimemaster() { return getBoolean(timemaster); }
	public void setTimemaster(boolean v) { setBoolean(timemaster, v, null); }
	public static final Property timemaster = newProperty(264, false, null);

	public BDeviceLearnStatus getLearnStatus() { return (BDeviceLearnStatus)get(learnStatus); }
	public void setLearnStatus(BDeviceLearnStatus v) { set(learnStatus, v, null); }
	public static final Property learnStatus = newProperty(264, BDeviceLearnStatus.DEFAULT, null);

	public BFacets getDeviceFacets() { return (BFacets)get(deviceFacets); }
	public void setDeviceFacets(BFacets v) { set(deviceFacets, v, null); }
	public static final Property deviceFacets = newProperty(264, BFacets.DEFAULT, null);
	////////////////////////////////////////////////////////////////
	// Type
	////////////////////////////////////////////////////////////////
	  
	@Override
	public Type getType() { return TYPE; }
	public static final Type TYPE = Sys.loadType(BTrendDeviceEntry.class);
	
	// Matches on device address alone, not LAN address, so entries on different LANs that share a
	// device address all match the same BTrendDevice.
	public boolean is(BComponent component)
	{
		if (!(component instanceof BTrendDevice))
			return false;
		
		BTrendDevice entry = (BTrendDevice)component;
		return getDeviceIdentity().getDeviceAddress() == entry.getConfiguration().getIdentification().getDeviceAddress();
	}
	
	// Prefers a dynamic "icon" slot when one exists and holds a BIcon; any other value, or no
	// slot, falls back to the standard device.png.
	public BIcon getIcon() {
		final BValue customIcon = this.get("icon");
        return customIcon instanceof BIcon ? (BIcon)customIcon : BIcon.std("device.png");
    }
	
	public TrendDeviceAddress getAddress()
    {
        // Both ints are narrowed to short, so while lanAddress still holds its default the LAN
        // part of the address is -1.
        return new TrendDeviceAddress((short)getLanAddress(), (short)getDeviceIdentity().getDeviceAddress());
    }
	
	public void setJobLog(JobLog log)
    {
        // The log stays null until this is called, and log() then drops messages instead of
        // failing.
        this.log = log;
    }
	
	@Override
	public void onDeviceNameIdentified(String name) {

		var identity = getDeviceIdentity();
		// The name is kept only when the device is a CNC that already has an identifier, such as a
		// label written by onVirtualCncIdentified. Any other group has its identifier overwritten.
		if (identity.getDeviceIdentifier().isEmpty() || !identity.getDeviceGroup().equals(BPrimaryDeviceClassEnum.Cnc))
		{
			getDeviceIdentity().setDeviceIdentifier(name);
		}
	}

	@Override
	public void onLanNameIdentified(String name) {

		var parent = getParent();
		// Renames the containing LAN, not this device. It is a no-op when the entry is not under a
		// BTrendLanEntry.
		if (parent instanceof BTrendLanEntry)
		{
			((BTrendLanEntry)parent).setLabel(name);
		}
	}

	@Override
	public void onInternetworkDeviceIdentified(BInternetworkDeviceType incType, BNetworkTechnology technology) {
		
		var parent = getParent();
		if (parent instanceof BTrendLanEntry)
		{
			var lan = (BTrendLanEntry)parent;
			lan.setIncType(incType);
			// incType is always overwritten, but an unspecified technology leaves the LAN's
			// existing networkTechnology in place.
			if (!technology.equals(BNetworkTechnology.unspecified))
				lan.setNetworkTechnology(technology);
		}
	}

	@Override
	public void onLanTechnologyIdentified(int lanNumber, BNetworkTechnology technology) {
		
		// lanNumber can name a LAN other than the parent, so the search covers every sibling LAN
		// entry.
		var lan = findLanByAddress(lanNumber);
		if (lan != null) {
			lan.setNetworkTechnology(technology);
		}
	}

	@Override
	public void onDeviceTypeIdentificationComplete(boolean success, DeviceSpecification spec,
			ControllerSpecification cpuspec, BFacets facets) {
		
		var identity = getDeviceIdentity();
		// A failed identification also demotes the device group to Unknown, which later lets
		// onVirtualCncIdentified on another entry relabel this device as a CNC.
		setLearnStatus(success ? BDeviceLearnStatus.Success : BDeviceLearnStatus.Failed);
		if (!success)
		{
			identity.setDeviceGroup(BPrimaryDeviceClassEnum.Unknown);
		}
		// When no name was reported, a default is built from the device address. For example,
		// address 5 gives the lexicon text with "005".
		if (identity.getDeviceIdentifier().isEmpty())
		{
			identity.setDeviceIdentifier(formatDefaultDeviceName(getAddress().getDeviceAddress()));
		}
		var requiresPin = BBoolean.FALSE;
		if (spec != null) {
			// A PIN is flagged only when the spec has a controller builder PID and getAnyIq5 is
			// false. A null spec always yields FALSE.
			boolean isIq5 = spec.getControllerBuilderPID() != null && !spec.getAnyIq5();
			if (isIq5)
			{
				requiresPin = BBoolean.TRUE;
			}
			
		}
		add("requiresPin", requiresPin);

		setDeviceFacets(facets);
	}

	@Override
	public void onVirtualCncIdentified(int instance, int network, int address, boolean isAvailable, 
			boolean isAlarm, boolean isSecure, String label, int port, int ipNetwork, int networkConnection) {

		// Only instance, address, port, security mode (1 when secure, else 0) and network
		// connection are stored on the vcnc. The label, availability, alarm flag and ipNetwork go
		// onto the matching device entry instead.
		var vcnc = new BTrendVcncTcpIp();
		vcnc.setInstance(instance);
		vcnc.setAddress(address);
		vcnc.setPortNumber(port);
		vcnc.setSecurityMode(isSecure ? 1 : 0);
		vcnc.setNetworkConnection(networkConnection);
		
		var links = getConnectivity();
		// The trailing '?' asks Niagara to make the slot name unique, so for example instance 2
		// adds "C2?" without colliding with an earlier entry.
		links.add("C" + instance + '?', vcnc);
		
		var lan = findLanByAddress(network);
		if (lan != null)
		{			
			var device = findDeviceByAddress(lan, address);
			if (device != null)
			{	
				var identity = device.getDeviceIdentity();
				// && binds tighter than ||. The device is updated when it is both Unknown in group
				// and Unknown in learn status, or when it is already a CNC. A device learned as
				// any other class is left untouched.
				if (identity.getDeviceGroup().equals(BPrimaryDeviceClassEnum.Unknown) && device.getLearnStatus().equals(BDeviceLearnStatus.Unknown) ||
					identity.getDeviceGroup().equals(BPrimaryDeviceClassEnum.Cnc))
				{
					identity.setDeviceIdentifier(label);
					identity.setDeviceGroup(BPrimaryDeviceClassEnum.Cnc);
					
					setOrAdd(device, "isConnectable", BBoolean.make(isAvailable));
					setOrAdd(device, "requiresAuthentication", BBoolean.make(isSecure));
					setOrAdd(device, "isAlarmCnc", BBoolean.make(isAlarm));
					setOrAdd(device, "remotePort", BInteger.make(port));
					setOrAdd(device, "parentAddress", BInteger.make(ipNetwork));
				}
			}
		}
	}

	@Override
	public void onIpNetworkModuleIdentified(int instance, String ipAddress, String hostname, boolean isDhcp) {
		
		var network = new BTrendNetworkEthernet();
        network.setInstance(instance);
        network.setIpAddress(ipAddress);
        network.setHostname(hostname);
        network.setDynamicHostConfigurationProtocol(isDhcp);
        network.setModuleType(BEthernetModuleType.ipNetwork);

		// virtual IP card 'ipNetwork'
		String connectionName = isDhcp ? SlotPath.escape(hostname) : SlotPath.escape(ipAddress.replace('.', '_'));
		var connectivity = getConnectivity();
		connectivity.add(connectionName + '?', network);
	}

	@Override
	public void onNetworkConnectionModuleIdentified(int instance, String ipAddress, String hostname, boolean isDhcp) {
		
		var connection = new BTrendNetworkEthernet();
		connection.setInstance(instance);
		connection.setIpAddress(ipAddress);
		connection.setHostname(hostname);
		connection.setDynamicHostConfigurationProtocol(isDhcp);
		connection.setModuleType(BEthernetModuleType.networkConnection);

		// virtual IP card 'networkConnection'
		String connectionName = isDhcp ? SlotPath.escape(hostname) : SlotPath.escape(ipAddress.replace('.', '_'));
		var connectivity = getConnectivity();
		connectivity.add("a" + instance + '_' + connectionName + '?', connection);
	}
	
	@Override
	public void onIdentifiedAsTimeMaster() {
		
		// Nothing in this class clears the flag again once set.
		setTimemaster(true);
	}
	
	@Override
	public void log(String message)
    {
        if (log != null)
        {
            log.message(message);
        }
    }
	
	// Climbs from the parent LAN to its container and scans every LAN entry there, including the
	// parent. It returns the first match, or null when the entry is not nested under a
	// BTrendLanEntry.
	private BTrendLanEntry findLanByAddress(int lanAddress)
    {
        var parent = getParent();
        if (parent instanceof BTrendLanEntry)
		{
            var list = (BComponent)parent.getParent();
            for (BTrendLanEntry lan : list.getChildren(BTrendLanEntry.class))
            {
                if (lanAddress == lan.getLanAddress())
	            {
	            	return lan;
	            }
            }
        }
        return null;
    }
	
	// Sets the named slot when it already exists, otherwise adds it as a dynamic slot.
	private static void setOrAdd(BComponent component, String name, BValue value)
	{
		if (component.get(name) == null)
			component.add(name, value);
		else
			component.set(name, value);
	}
	
	// Compares against the short-narrowed device part of each sibling's address and returns the
	// first match or null.
	private static BTrendDeviceEntry findDeviceByAddress(BTrendLanEntry lan, int deviceAddress)
    {
		for (BTrendDeviceEntry device : lan.getChildren(BTrendDeviceEntry.class))
		{
			if (device.getAddress().getDeviceAddress() == deviceAddress)
			{
				return device;
			}
		}
        
        return null;
    }
	
	public static String formatDefaultDeviceName(int address)
    {
        // Pads the address to three digits, for example 7 becomes "007", and inserts it into the
        // lexicon text.
        return LEXICON.getText(DEFAULT_DEVICE_NAME_LEX_KEY, new Object[]{String.format("%03d", address)});
    }
	
	// Set by setJobLog; read only by log().
	private JobLog log;

	private final static Lexicon LEXICON = Lexicon.make(BTrendDeviceEntry.class);
    private static final String DEFAULT_DEVICE_NAME_LEX_KEY = "device.discovery.defaultName";
}
