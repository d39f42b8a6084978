/*
 * Represents one discovered Trend LAN as a folder whose BTrendDeviceEntry children report into it
 * during discovery. Those devices write its label, incType and networkTechnology through their
 * callbacks. The is method pairs it with an existing BTrendLan by LAN number. setLabelIfEmpty
 * supplies a lexicon default when discovery found no name.
 */
package com.honeywell.trend.driver.core.jobs.data;

import com.honeywell.trend.driver.core.BTrendLan;
import com.honeywell.trend.driver.core.device.configuration.BInternetworkDeviceType;
import com.honeywell.trend.driver.core.device.configuration.BNetworkTechnology;

import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFolder;
import javax.baja.util.Lexicon;

@NiagaraType
@NiagaraProperty(name = "lanAddress", type = "int", defaultValue = "-1", flags = 264)
@NiagaraProperty(name = "label", type = "BString", defaultValue = "BString.DEFAULT", flags = 264)
@NiagaraProperty(name = "incType", type = "BInternetworkDeviceType", defaultValue = "BInternetworkDeviceType.DEFAULT", flags = 264)
@NiagaraProperty(name = "networkTechnology", type = "BNetworkTechnology", defaultValue = "BNetworkTechnology.DEFAULT", flags = 264)
public class BTrendLanEntry extends BFolder
{
	public int getLanAddress() { return getInt(lanAddress); }
	public void setLanAddress(int v) { setInt(lanAddress, v, null); }
	/**
	 * Slot for the {@code lanAddress} property.
	 */
	public static final Property lanAddress = newProperty(264, -1, null);
	
	public String getLabel() { return getString(label); }
	public void setLabel(String v) { setString(label, v, null); }
	public static final Property label = newProperty(264, BString.DEFAULT, null);
	
	public BInternetworkDeviceType getIncType() { return (BInternetworkDeviceType)get(incType); }
	public void setIncType(BInternetworkDeviceType v) { set(incType, v, null); }
	public static final Property incType = newProperty(264, BInternetworkDeviceType.DEFAULT, null);
	
	public BNetworkTechnology getNetworkTechnology() { return (BNetworkTechnology)get(networkTechnology); }
	public void setNetworkTechnology(BNetworkTechnology v) { set(networkTechnology, v, null); }
	public static final Property networkTechnology = newProperty(264, BNetworkTechnology.DEFAULT, null);
	
	@Override
	public Type getType() { return TYPE; }
	public static final Type TYPE = Sys.loadType(BTrendLanEntry.class);
	
	@Override
	public BIcon getIcon() { return ICON; }
	
	public boolean is(BComponent component)
	{
		if (!(component instanceof BTrendLan))
			return false;
		
		BTrendLan entry = (BTrendLan)component;
		// Only the LAN number is compared, so label and technology differences never prevent a
		// match.
		return getLanAddress() == entry.getLanAddress();
	}
	
	public void setLabelIfEmpty()
	{
		var currentName = getLabel();
		// Only an empty label is replaced, so a name set by onLanNameIdentified survives. For
		// example, LAN 12 with no name gets the lexicon text with "012".
		if (currentName.isEmpty())
		{
			setLabel(LEXICON.getText(DEFAULT_LAN_NAME_LEX_KEY, new Object[]{ String.format("%03d", getLanAddress())}));
		}
	}
	
	private static final Lexicon LEXICON = Lexicon.make(BTrendLanEntry.class);
	private static final String DEFAULT_LAN_NAME_LEX_KEY = "lan.discovery.defaultName";
    /**
     * The icon path is built from the module this TYPE was loaded from, so Lan.png is resolved
     * inside that same module.
     */
    private static final BIcon ICON = BIcon.make("module://" + TYPE.getModule().getModuleName() + "/img/Lan.png"); 
}
