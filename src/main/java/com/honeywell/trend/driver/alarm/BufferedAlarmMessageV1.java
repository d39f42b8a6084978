/*
 * Holds one buffered alarm frame received from a device, along with its arrival time, optional
 * site and MAC identifiers, and the connection it came in on. The raw bytes are copied in at
 * construction and later turned, once, into a ResponseMessage whose reception tick is worked back
 * from the stored arrival time. toString gives a single-line record of all fields with the frame
 * in hex.
 */
package com.honeywell.trend.driver.alarm;

import com.honeywell.trend.driver.comm.ResponseMessage;

import java.util.Arrays;
import java.util.Optional;

import javax.baja.nre.util.TextUtil;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.Clock;
import javax.baja.timezone.BTimeZone;

/**
 * Defines a BufferedAlarmMessage object.
 */
public class BufferedAlarmMessageV1
{
//------------------------------------------------------------------------
// Attributes
//------------------------------------------------------------------------
    
    /**
     * Timestamp received
     */
    private long utcTimestampOfArrival;
    
    /**
     * Record Request Processing
     */
    private boolean recordReqProcessing = false;
    
    /**
     * Site Guid
     */
    private Optional<String> siteGuid;
    
    /**
     * MAC address of device received
     */
    private Optional<String> macAddress;
    
    /**
     * Length of PDU
     */
    private int rawDataLength;
    
    /**
     * PDU
     */
    private byte[] rawData;
    
    /**
     * UID of the connection
     */
    private String connectionUid;
    
    /**
     * ResponseMessage object to be processed
     */
    private ResponseMessage responseMessage;
    
//------------------------------------------------------------------------
// Constructors
//------------------------------------------------------------------------
    
    /**
     * Constructor
     * <p>Constructs/Initializes a BufferedMessage
     *
     * @param macAddr MAC address of where data was received from
     * @param connectionUid UID of the connection
     * @param rawDataLength length of the packet
     * @param rawData packet data
     */
    public BufferedAlarmMessageV1(long utcTimestampOfArrival, boolean recordReqProcessing, Optional<String> siteGuid, Optional<String> macAddr, String connectionUid, int rawDataLength, byte[] rawData)
    {
        this.utcTimestampOfArrival = utcTimestampOfArrival;
        this.recordReqProcessing = recordReqProcessing;
        this.siteGuid = siteGuid;
        this.macAddress = macAddr;
        this.connectionUid = connectionUid;
        this.rawDataLength = rawDataLength;
        // The caller's array is copied, so later changes to it don't alter this message;
        // rawDataLength is kept separately and may be shorter than the array.
        this.rawData = Arrays.copyOf(rawData, rawData.length);
    }
    
//------------------------------------------------------------------------
// Methods
//------------------------------------------------------------------------
    
    public long getUtcTimestampOfArrival()
    {
        return utcTimestampOfArrival;
    }
    
    public Optional<String> getSiteGuid()
    {
        return siteGuid;
    }
    
    public Optional<String> getMacAddress()
    {
        return macAddress;
    }
    
    public String getConnectionUid()
    {
        return connectionUid;
    }
    
    /**
     * Create a ResponseMessage object from this BufferedMessage.
     * Value will be lazily loaded.
     * @return ResponseMessage object.
     */
    protected final ResponseMessage asResponseMessage(){
        // The ResponseMessage is built on first call and cached, so the frame code and tick value
        // are fixed from that moment.
        if(responseMessage == null) {
            // The first byte is checked before the last one: first byte 2 gives '7', otherwise a
            // last byte (at rawDataLength - 1) of 0x83 gives '8', anything else 'C'. Needs
            // rawDataLength of at least 1.
            char frameTypeCode = (rawData[0] & 0xff) == 2 ? '7' :
                    (rawData[rawDataLength - 1] & 0xff) == 0x83 ? '8' : 'C';
            
            // Subtracts the wall-clock milliseconds elapsed since arrival from the current tick
            // count, e.g. now 10,000, arrival 9,400, ticks 50,000 gives 49,400.
            long calculatedReceptionTicks = Clock.ticks() - (BAbsTime.now().toUtcTime().getMillis() - utcTimestampOfArrival);
            this.responseMessage = new ResponseMessage(calculatedReceptionTicks, frameTypeCode, rawData, rawDataLength);
        }
        
        return responseMessage;
    }
    
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        // Only the first rawDataLength bytes are printed, so padding beyond the valid frame is
        // left out of the hex dump.
        byte[] trueData = new byte[rawDataLength];
        System.arraycopy(rawData, 0, trueData, 0, rawDataLength);
        
        sb.append("FACR1={")
                .append("\"HC\"=").append(this.hashCode())
                .append(",").append("\"ProcessedRequired\"=\"").append(recordReqProcessing)
                .append("\",").append("\"UtcArrival\"=\"").append(BAbsTime.make(utcTimestampOfArrival, BTimeZone.UTC))
                .append("\",").append("\"SiteGuid\"=\"").append(siteGuid.isPresent() ? siteGuid.get() : "")
                .append("\",").append("\"MacAddress\"=\"").append(macAddress.isPresent() ? macAddress.get() : "")
                .append("\",").append("\"ConnectionUid\"=\"").append(connectionUid == null ? "" : connectionUid)
                .append("\",").append("\"RawFrame\"=\"0x").append(TextUtil.bytesToHexString(trueData))
                .append("\"}");
        
        return sb.toString();
    }
}
