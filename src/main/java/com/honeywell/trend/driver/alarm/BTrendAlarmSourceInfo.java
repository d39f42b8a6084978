/*
 * Builds the alarm source info entries used by the Trend driver's alarm extensions, each preset
 * with a BFormat source name that walks up the component tree from the alarm source. The system,
 * LAN, device, proxy-ext and history-ext factories differ only in how many parent levels they
 * reach and how the names are joined. The system and device factories also fill in comms
 * offline/online texts through a shared helper that leaves texts alone once either has been set. A
 * separate builder computes a system : lan : device : point name whose depth depends on where a
 * given proxy extension sits below its device.
 */
package com.honeywell.trend.driver.alarm;

import com.honeywell.trend.driver.core.BTrendDevice;
import com.honeywell.trend.driver.core.point.BTrendProxyExt;

import javax.baja.alarm.BAlarmSourceInfo;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComplex;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;

@NiagaraType
@NiagaraProperty(
    name = "useAlarmSourceInfo"
    , type = "boolean"
    , defaultValue = "false"
    , flags = 8
)
public class BTrendAlarmSourceInfo extends BAlarmSourceInfo {
    
//----------------------------------------------------------------
//region Property "useAlarmSourceInfo"
//----------------------------------------------------------------
    
    /**
     * Slot for the {@code useAlarmSourceInfo} property.
     * @see #getUseAlarmSourceInfo
     * @see #setUseAlarmSourceInfo
     */
    public static final Property useAlarmSourceInfo = newProperty(8, false, null);
    
    /**
     * Get the {@code useAlarmSourceInfo} property.
     * @see #useAlarmSourceInfo
     */
    public boolean getUseAlarmSourceInfo() { return getBoolean(useAlarmSourceInfo); }
    
    /**
     * Set the {@code useAlarmSourceInfo} property.
     * @see #useAlarmSourceInfo
     */
    public void setUseAlarmSourceInfo(boolean v) { setBoolean(useAlarmSourceInfo, v, null); }
    
//endregion Property "useAlarmSourceInfo"
    
//------------------------------------------------------------------------
// Type
//------------------------------------------------------------------------
    
    @Override
    public Type getType()
    {return TYPE;}
    public static final Type TYPE = Sys.loadType(BTrendAlarmSourceInfo.class);
    
//------------------------------------------------------------------------
// Methods
//------------------------------------------------------------------------
    
    /**
     * Make system entry in alarm extension
     */
    public static BTrendAlarmSourceInfo makeDefaultSystemProperty()
    {
        // The source name resolves one level up, so the alarm shows the owning component's display
        // name.
        BTrendAlarmSourceInfo basi = new BTrendAlarmSourceInfo();
        basi.setSourceName(BFormat.make("%parent.displayName%"));
        setSystemPingFailAlarmSourceInfoText(basi);
        
        return basi;
    }
    
    /**
     * Make LAN entry in alarm extension
     */
    public static BTrendAlarmSourceInfo makeDefaultLanProperty()
    {
        BTrendAlarmSourceInfo basi = new BTrendAlarmSourceInfo();
        // Two levels joined with " : ", giving a parent-of-parent : parent name.
        basi.setSourceName(BFormat.make("%parent.parent.displayName% : %parent.displayName%"));
        
        return basi;
    }
    
    /**
     * Make DEVICE entry in alarm extension
     */
    public static BTrendAlarmSourceInfo makeDefaultDeviceProperty()
    {
        BTrendAlarmSourceInfo basi = new BTrendAlarmSourceInfo();
        // Three levels joined with " : "; the device factory also gets the device comms texts,
        // unlike the LAN factory.
        basi.setSourceName(BFormat.make("%parent.parent.parent.displayName% : %parent.parent.displayName% : %parent.displayName%"));
        setDevicePingFailAlarmSourceInfoText(basi);
        
        return basi;
    }
    
    public static void setSystemPingFailAlarmSourceInfoText(BTrendAlarmSourceInfo sourceInfo)
    {
        setPingFailAlarmSourceInfoText(sourceInfo, "System");
    }
    
    public static void setDevicePingFailAlarmSourceInfoText(BTrendAlarmSourceInfo sourceInfo)
    {
        setPingFailAlarmSourceInfoText(sourceInfo, "Device");
    }
    
    /**
     * Sets the comms offline/online texts, only when neither text has been set yet.
     */
    private static void setPingFailAlarmSourceInfoText(BTrendAlarmSourceInfo sourceInfo, String type) {
        // Texts are written only when both offnormal and normal formats are still empty, so a
        // user-edited text on either side keeps both untouched.
        if (sourceInfo.getToOffnormalText().getFormat().isEmpty() && sourceInfo.getToNormalText().getFormat().isEmpty()) {
            // The type argument picks the lexicon key group, for example "System" gives
            // %lexicon(TrendN4:System.commsOffline)%.
            sourceInfo.setToOffnormalText(BFormat.make("%lexicon(TrendN4:" + type + ".commsOffline)%"));
            sourceInfo.setToNormalText(BFormat.make("%lexicon(TrendN4:" + type + ".commsOnline)%"));
            // The fault text is cleared only on this first-time path.
            sourceInfo.setToFaultText(BFormat.make(""));
        }
    }
    
    public static BTrendAlarmSourceInfo makeDefaultProxyExtProperty()
    {
        BTrendAlarmSourceInfo basi = new BTrendAlarmSourceInfo();
        basi.setSourceName(BFormat.make("%parent.displayName% [%device.lan.system.displayName% | %device.lan.displayName% | %device.displayName%]"));
        
        return basi;
    }
    
    public static BTrendAlarmSourceInfo makeDefaultHistoryExtProperty()
    {
        BTrendAlarmSourceInfo basi = new BTrendAlarmSourceInfo();
        basi.setSourceName(BFormat.make("%displayName% [%device.lan.system.displayName% | %device.lan.displayName% | %device.displayName%]"));
        
        return basi;
    }
    
    /**
     * Builds a source name of the form system : lan : device : point, using
     * parent paths relative to the given proxy extension.
     */
    public static BFormat makeDefaultSourceNameForProxyExt(BTrendProxyExt pe) 
    {
        // The string is built back to front: the point name goes in first and each higher level is
        // prepended at index 0, so every group of inserts runs in reverse (closing '%' and " : "
        // before the path and the opening '%').
        StringBuilder calculatedSourceNameStrBuf = new StringBuilder();
        calculatedSourceNameStrBuf.append("%parent.displayName%");
        
        StringBuilder devicePrefix = new StringBuilder();
        // Counts the steps from pe up to the first BTrendDevice ancestor, one "parent" per step;
        // pe must have such an ancestor. If pe sits directly under the device, the prefix is
        // "parent".
        for(BComplex parentItem = pe; !(parentItem instanceof BTrendDevice); parentItem = parentItem.getParent()) {
            if (devicePrefix.length() > 0) devicePrefix.append(".");
            devicePrefix.append("parent");
        }
        String devicePrefixStr = devicePrefix.toString();
        
        // With prefix "parent" the buffer becomes "%parent.displayName% : %parent.displayName%".
        calculatedSourceNameStrBuf
                .insert(0, " : ").insert(0, ".displayName%").insert(0, devicePrefixStr)
                .insert(0, '%');  //device
    
        calculatedSourceNameStrBuf
                .insert(0, " : ").insert(0, ".displayName%").insert(0, "parent." + devicePrefixStr)
                .insert(0, '%');  //lan
    
        calculatedSourceNameStrBuf
                .insert(0, " : ").insert(0, ".displayName%").insert(0, "parent.parent." + devicePrefixStr)
                .insert(0, '%');  //system
    
        // For that example the final text is "%parent.parent.parent.displayName% :
        // %parent.parent.displayName% : %parent.displayName% : %parent.displayName%".
        return BFormat.make(calculatedSourceNameStrBuf.toString());
    }
}
