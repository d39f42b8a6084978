/*
 * Base for alarm messages decoded from a received frame. It holds the source address, item, alarm
 * code, state, text and a sorted map of extra values. Subclasses build it from a ResponseMessage
 * and fill the protected fields. The constructor keeps the reception ticks, frame type and a copy
 * of the raw bytes, and stamps the time of construction. The nested enum classifies an alarm from
 * its three leading bytes and groups formats into standard and all-alarm sets.
 */
package com.honeywell.trend.driver.comm.linklayer.messaging;

import com.honeywell.trend.driver.comm.ResponseMessage;
import com.honeywell.trend.driver.specs.alarms.AlarmSpecification;

import java.util.NavigableMap;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.baja.nre.util.ByteArrayUtil;
import javax.baja.sys.BAbsTime;

public abstract class AlarmFrame extends ResponseMessage
{
  protected BAbsTime timeStamp;
  protected String systemTua;
  protected short lanAddress;
  protected short deviceAddress;
  protected Character itemChar;
  
  /**
   * Each constant other than None has a distinct single-bit value, so values from getEnumValue can
   * be combined into a mask.
   */
  public static enum TcAlarmFormats{
    None((short)0), 
    Coded((short)1), 
    Critical((short)2), 
    Text((short)4), 
    Attribute((short)8), 
    Enhanced((short)16), 
    Freeform((short)32), 
    Retransmitted((short)64), 
    Dialler((short)128), 
    UnrecognisedStandard((short)256);
    
    private final short enumValue;
    
    private TcAlarmFormats(int enumValue){
      this((short)enumValue);
    }
    
    private TcAlarmFormats(short enumValue){
      this.enumValue = enumValue;
    }
    
    public static TcAlarmFormats getTcAlarmFormat(byte t1, byte t2, byte t3){
      AlarmFrame.TcAlarmFormats format = UnrecognisedStandard;
      // Any t1 other than 70, 102 or 101 gives UnrecognisedStandard.
      switch (t1){
        case 70: 
          if (t2 == 97){
            format = Attribute;
          } else{
            try{
              // For t1 of 70 with t2 not 97, t2 and t3 are read as two hex-digit characters. For
              // example, '8' and '0' give 0x80 = 128, which is Text, while 'F' and '8' give 248,
              // which is Critical.
              String hexNumber = String.valueOf((char)t2) + String.valueOf((char)t3);
              int rawVal = Integer.parseInt(hexNumber, 16);
              if (rawVal <= 127){
                format = Coded;
              } else if (rawVal <= 223){
                format = Text;
              } else if (rawVal <= 239){
                format = Coded;
              } else if (rawVal <= 255){
                format = Critical;
              } else {
                format = Freeform;
              }
            } catch (NumberFormatException nfe){
              format = Freeform;
            }
          }
          break;
        case 102: 
          format = Freeform;
          break;
        case 101: 
          format = Retransmitted;
          break;

        default: 
          format = UnrecognisedStandard;
      }
      return format;
    }
    
    public short getEnumValue(){
      return enumValue;
    }
    
    /**
     * True for every standard format, including Enhanced, Dialler and UnrecognisedStandard; false
     * for None, Freeform and Retransmitted.
     */
    public boolean getAnyStandard(){
      switch (this){
        case Coded: 
        case Critical: 
        case Text: 
        case Attribute: 
        case Enhanced: 
        case Dialler: 
        case UnrecognisedStandard: 
          return true;
      }
      return false;
    }
    
    /**
     * True for every format except None.
     */
    public boolean getAllAlarms(){
      if (getAnyStandard()){
        return true;
      }
      switch (this){
        case Freeform: 
        case Retransmitted: 
          return true;
      }
      return false;
    }
  }
  
  public BAbsTime getTimeStamp(){
    return timeStamp;
  }
  
  public void setTimeStamp(BAbsTime timeStamp){
    this.timeStamp = timeStamp;
  }
  
  public String getSystemTua(){
    return systemTua;
  }
  
  public short getLanAddress(){
    return lanAddress;
  }
  
  public short getDeviceAddress(){
    return deviceAddress;
  }
  
  public Character getItemChar(){
    return itemChar;
  }
  
  /**
   * Empty when the item has no number.
   */
  protected Optional<Integer> itemNum = Optional.empty();
  protected String alarmCode;
  protected AlarmSpecification.AlarmStates state;
  protected String alarmText;
  protected TcAlarmFormats AlarmFormat;
  
  public Optional<Integer> getItemNum(){
    return itemNum;
  }
  
  /**
   * Example: itemChar 'S' with itemNum 12 gives "S12", and with no number it gives "S". With no
   * item char it gives null even if a number is present.
   */
  public String getItemNumChar(){
    if ((itemChar != null) && (itemNum.isPresent())){
      return itemChar.charValue() + String.valueOf(((Integer)itemNum.get()).intValue());
    }
    return itemChar != null ? itemChar.toString() : null;
  }
  
  public boolean hasItem(){
    return itemChar != null;
  }
  
  public String getAlarmCode(){
    return alarmCode;
  }
  
  public AlarmSpecification.AlarmStates getState(){
    return state;
  }
  
  public String getAlarmText(){
    return alarmText;
  }
  
  
  public TcAlarmFormats getAlarmFormat(){
    return AlarmFormat;
  }
  /**
   * TreeMap keeps the keys sorted, so toString lists the extra data in key order.
   */
  protected TreeMap<String, Object> extraAlarmDataDictionary = new TreeMap();
  
  public int getExtraDataItemCount(){
    return extraAlarmDataDictionary.size();
  }
  
  /**
   * Returns the map's live key set, not a copy.
   */
  public Set<String> getExtraDataKeys(){
    return extraAlarmDataDictionary.keySet();
  }
  
  /**
   * Callers get the map itself, so their changes alter this frame's extra data.
   */
  public NavigableMap<String, Object> getExtraAlarmDataDictionaryRef(){
    return extraAlarmDataDictionary;
  }
  protected String itemLabel;
  
  public String getItemLabel(){
    return itemLabel;
  }
  
  public void setItemLabel(String itemLabel){
    this.itemLabel = itemLabel;
  }
  
  protected AlarmFrame(TcAlarmFormats format, String tua, short lan, short os, ResponseMessage msg){
    // The raw bytes are cloned, so later changes to the source message's buffer do not reach this
    // frame.
    super(msg.getReceptionTicks(), msg.getFrameType(), ByteArrayUtil.clone(msg.getRawDataRef()));
    AlarmFormat = format;
    // Records the time of construction, not of reception; setTimeStamp can replace it.
    timeStamp = BAbsTime.now();
    systemTua = tua;
    lanAddress = lan;
    deviceAddress = os;
  }

  /**
   * Replaces only the stored source addresses; the raw frame bytes are left unchanged.
   */
  public void readdressSourceLanAndDevice(short lan, short os){
    lanAddress = lan;
    deviceAddress = os;
  }

  public String toString(){
    StringBuilder sb = new StringBuilder();
    sb.append("\"AlarmFrame\"={");
    sb.append("\"format\"=\"").append(AlarmFormat.toString()).append("\",");
    sb.append("\"timestamp\"=\"").append(timeStamp.toLocalTime().toString(null)).append("\",");
    sb.append("\"state\"=\"").append(state).append("\",");
    sb.append("\"alarmCode\"=\"").append(alarmCode).append("\",");
    sb.append("\"systemTua\"=\"").append(systemTua).append("\",");
    sb.append("\"lanAddress\"=").append(lanAddress).append(",");
    sb.append("\"deviceAddress\"=").append(deviceAddress).append(",");
    sb.append("\"itemChar\"=\"").append(itemChar).append("\",");
    // itemNum and the extra data block are written only when present.
    if (itemNum.isPresent()){
      sb.append("\"itemNum\"=\"").append(itemNum.get()).append("\",");
    }
    sb.append("\"alarmText\"=\"").append(alarmText).append("\",");
    if (extraAlarmDataDictionary.size() > 0){
      sb.append("\"extraAlarmDataDictionary\"=[");
      sb.append((String)extraAlarmDataDictionary.entrySet().stream().map((e) -> {
        return "\"" + (String)e.getKey() + "\"=\"" + e.getValue().toString() + "\"";
      }).collect(Collectors.joining(",")));
      sb.append("]");
    }
    sb.append("}");
    return sb.toString();
  }
}
