package com.honeywell.trend.driver.comm.linklayer;

import com.honeywell.trend.driver.alarm.BAlarmManager;
import com.honeywell.trend.driver.comm.ResponseMessage;
import com.honeywell.trend.driver.comm.linklayer.messaging.AttributeCommsRequest;
import com.honeywell.trend.driver.comm.linklayer.messaging.StructuredTCommsRequest;
import com.honeywell.trend.driver.comm.linklayer.messaging.TextCommsRequest;
import com.honeywell.trend.driver.comm.linklayer.profiles.BVCncCommunicationProfiles;
import com.honeywell.trend.driver.comm.support.AbstractStrategyElement;
import com.honeywell.trend.driver.comm.support.ElementType;
import com.honeywell.trend.driver.comm.support.ModuleElement;
import com.honeywell.trend.driver.comm.support.ParameterElement;
import com.honeywell.trend.driver.comm.support.ParameterValue;
import com.honeywell.trend.driver.core.BTrendDevice;
import com.honeywell.trend.driver.core.BTrendLan;
import com.honeywell.trend.driver.core.BTrendNetwork;
import com.honeywell.trend.driver.core.BTrendSystem;
import com.honeywell.trend.driver.core.device.configuration.BConstraintsDbService;
import com.honeywell.trend.driver.core.history.BTrendDeviceHistoryExt;
import com.honeywell.trend.driver.core.point.BTrendPointDeviceExt;
import com.honeywell.trend.driver.system.module.ModuleFamily;
import com.tridium.platform.BSystemPlatformService;

import java.nio.charset.Charset;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.baja.agent.AgentInfo;
import javax.baja.agent.AgentList;
import javax.baja.nre.util.TextUtil;
import javax.baja.security.BPassword;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.user.BUser;
import javax.baja.util.BNameMap;
import javax.baja.util.Lexicon;

/**
 * Utility class to perform frequently used functions.
 * 
 * 
 */
public final class TrendUtil implements ITrendFrameConstants
{

  public static final String DECIMAL_FORMAT_0DP = "#";
  public static final String DECIMAL_FORMAT_1DP = "#.#";
  public static final String DECIMAL_FORMAT_2DP = "#.##";
  public static final String DECIMAL_FORMAT_3DP = "#.###";

  private TrendUtil()
  {
  }

  /**
   * Method to check if the current frame represents an alarm
   * 
   * @param respMessage Response Message
   * @return True if an alarm event
   */
  public static boolean isAlarmFrame(ResponseMessage respMessage)
  {
    byte t1 = respMessage.getT1();
    return t1 == 70 || t1 == 102 || t1 == 101;
  }

  /**
   * Method to check if the target device is a reserved trend address
   * 
   * @param deviceAddress Device Address
   * @return True if Reserved Trend Address
   */
  public static boolean isReservedTrendAddress(int deviceAddress)
  {
    switch (deviceAddress)
    {
    case 0: // Broadcast
      return true;
    case 4: // Remote Operator
      return true;
    case 10: // TSOM Auto-ID
      return true;
    case 126: // System Debugger
      return true;
    }
    return false;
  }

  /**
   * Method to get trend device
   * 
   * @param currentItem representation of an item on the Trend engine
   * @return trend device
   */
  public static BTrendDevice getTrendDevice(BComplex currentItem)
  {
    BComplex output;
    for (output = currentItem; output != null && !(output instanceof BTrendDevice); output = output.getParent()); // NOPMD
    return (BTrendDevice)output;
  }

  /**
   * Method to get trend device history extension
   * 
   * @param currentItem representation of an item on the Trend engine
   * @return trend device history extension
   */
  public static BTrendDeviceHistoryExt getTrendDeviceHistoryExt(BComplex currentItem)
  {
    BComplex output;
    for (output = currentItem; output != null && !(output instanceof BTrendDeviceHistoryExt); output = output.getParent()); // NOPMD
    return (BTrendDeviceHistoryExt)output;
  }

  /**
   * Method to get trend lan
   * 
   * @param currentItem representation of an item on the Trend engine
   * @return trend lan
   */
  public static BTrendLan getTrendLan(BComplex currentItem)
  {
    BComplex output;
    for (output = currentItem; output != null && !(output instanceof BTrendLan); output = output.getParent());
    return (BTrendLan)output;
  }

  /**
   * Method to get the Device Extension for point on a trend engine
   * 
   * @param currentItem representation of an item on the Trend engine
   * @return Trend Point Device Extension
   */
  public static BTrendPointDeviceExt getDeviceExtForPoints(BComplex currentItem)
  {
    for (; currentItem != null && !(currentItem instanceof BTrendPointDeviceExt); currentItem = currentItem.getParent());
    return (BTrendPointDeviceExt)currentItem;
  }

  /**
   * Method to get trend network
   * 
   * @param currentItem representation of an item on the Trend engine
   * @return trend network
   */
  public static BTrendNetwork getTrendNetwork(BComplex currentItem)
  {
    BComplex output;
    for (output = currentItem; output != null && !(output instanceof BTrendNetwork); output = output.getParent());
    return (BTrendNetwork)output;
  }

  /**
   * Method to get trend system
   * 
   * @param currentItem representation of an item on the Trend engine
   * @return trend system
   */
  public static BTrendSystem getTrendSystem(BComplex currentItem)
  {
    BComplex output;
    for (output = currentItem; output != null && !(output instanceof BTrendSystem); output = output.getParent());
    return (BTrendSystem)output;
  }

  /**
   * Method to get trend alarm managaer
   * 
   * @param currentItem Component
   * @return trend alarm manager
   */
  public static BAlarmManager getTrendAlarmManager(BComplex currentItem)
  {
    for (; currentItem != null && !(currentItem instanceof BAlarmManager); currentItem = currentItem.getParent());
    return (BAlarmManager)currentItem;
  }

  /**
   * Method to get trend DB Constraint Service Ref
   * 
   * @param currentItem Component
   * @return trend DB Constraints Service Ref
   */
  public static BConstraintsDbService getTrendDbConstraintsService(BComplex currentItem)
  {
    BTrendNetwork network = TrendUtil.getTrendNetwork(currentItem);
    if (network == null)
    {
      return null;
    }
    return network.getConstraintsDbService();
  }

  /**
   * Method to get trend Connection Manager
   * 
   * @param currentItem Component
   * @return Trend Connection Manager instance
   */
  public static BVirtualCncConnectionManager2 getConnMgr(BComplex currentItem)
  {
    BTrendSystem system = TrendUtil.getTrendSystem(currentItem);
    if (system == null)
    {
      return null;
    }

    return system.getVCncConnectionManager();
  }

  /**
   * Method to get the VCNC Connection Profiles
   */
  public static BVCncCommunicationProfiles getConnectionProfiles(BComplex currentItem)
  {
    BTrendNetwork network = TrendUtil.getTrendNetwork(currentItem);
    if (network == null)
    {
      return null;
    }
    return network.getVCncUsageProfiles();
  }

  /**
   * This method gets the debug name from the base
   * 
   * @param complex Component to name
   * @param defaultName Name returned when no component is given
   * @return Debug name made of network name, component name and handle
   */
  public static String getDebugName(final BComplex complex, String defaultName)
  {
    BComplex currentItem = complex;
    BTrendNetwork network = TrendUtil.getTrendNetwork(currentItem);

    if (currentItem != null)
    {
      return (network != null ? network.getName() : "VirtualTrendNetwork") + "." + currentItem.getName()
          + (currentItem instanceof BComponent ? "[" + ((BComponent)currentItem).getHandle() + "]" : "");
    }
    else
    {
      return defaultName;
    }

  }

  /**
   * Checks whether a byte is an upper case ASCII hex digit
   * 
   * @param suspectedAsciiHexChar Byte to check
   * @return True if the byte is 0-9 or A-F
   */
  public static boolean isHexValue(byte suspectedAsciiHexChar)
  {
    // Consider 0-9 and A-F
    return (suspectedAsciiHexChar >= '0' && suspectedAsciiHexChar <= '9')
        || (suspectedAsciiHexChar >= 'A' && suspectedAsciiHexChar <= 'F');
  }

  /**
   * Checks whether the Galileo point viewer agent is available
   * 
   * @param agents agents
   * @return true if point list view agent is available
   */
  public static boolean isPointListViewAgentAvailable(AgentList agents)
  {
    AgentInfo[] infos = agents.list();
    for (AgentInfo info : infos)
    {
      if (info.getAgentId().equals("galileoPointViewer:PointViewWidget"))
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Method to convert bytes to MB, KB etc.
   * 
   * @param bytesNumber Number of Bytes transferred
   * @return User friendly representation of the Bytes transferred
   */
  public static String getUserFriendDataTransfer(long bytesNumber)
  {
    StringBuilder result = new StringBuilder(20);
    if (bytesNumber > 1000 * 1000)
    {
      // megabytes
      DecimalFormat df3dp = new DecimalFormat(DECIMAL_FORMAT_3DP);
      result.append(df3dp.format(bytesNumber / (1000.0 * 1000.0)));
      result.append(" megabytes");
    }
    else if (bytesNumber > 1000)
    {
      // kilobytes
      DecimalFormat df3dp = new DecimalFormat(DECIMAL_FORMAT_3DP);
      result.append(df3dp.format(bytesNumber / (1000.0)));
      result.append(" kilobytes");
    }
    else
    {
      // bytes
      result.append(bytesNumber);
      result.append(" bytes");
    }
    return result.toString();
  }

  /**
   * Method that generates a string identifying the unique source of the stack method that invoked it
   * 
   * @param source Source unique component
   * @param opName Name of the calling method
   * @return Unique name identifying the source component
   */
  public static String getSourcePrefixedDebugName(BComponent source, String opName)
  {
    StringBuilder strBldr = new StringBuilder();

    strBldr.append(opName);
    if (source.isMounted())
    {
      strBldr.append("_[").append(source.getHandle()).append("]").append("_[").append(source.getSlotPath()).append("]");
    }
    else
    {
      strBldr.append("_HC=[").append(source.hashCode()).append("]");
    }

    return strBldr.toString();
  }

  /**
   * Method to replace the special characters '%' and '$' in a display name with '_'
   * 
   * @param displayname String identifying the feature to be escaped
   * @param doublePercentMarkers boolean
   * @return string with the special character escaped
   */
  public static String getEscapedDisplayName(String displayname, boolean doublePercentMarkers)
  {
    if (displayname == null)
      return null;

    StringBuffer tempBuf = new StringBuffer(displayname.length());

    for (int pos = 0; pos < displayname.length(); pos++)
    {
      switch (displayname.charAt(pos))
      {
      case '$': // fall through
      case '%':
        tempBuf.append("_");
        break;
      default:
        tempBuf.append(displayname.charAt(pos));
        break;
      }
    }

    return tempBuf.toString();
  }

  /**
   * Method to extract the module type letter and the digits following it
   * 
   * @param source the String
   * @return edited String
   */
  public static String getSourceModule(String source)
  {
    StringBuilder result = new StringBuilder();
    if (null != source && source.length() > 0)
    {
      result.append(source.charAt(0));
      for(int index = 1; index < source.length(); index++)
      {
        char c = source.charAt(index);
        if(c >= '0' && c <= '9')
          result.append(c);
        else
          break;
      }
    }
    
    return result.toString();
  }
 
  /**
   * This method is used to extract data from a module element.
   * 
   * @param me Module Element
   * @param parameterId Parameter Name
   * @param defaultName Default Value if unable to extract feature for parameter
   * @return The data for the corresponding Parameter
   */
  public static String extractStringAttributeFromModule(ModuleElement me, String parameterId, String defaultName)
  {
    String result = null;
    ArrayList<AbstractStrategyElement> elements = me.elements(ElementType.PARAMETER, parameterId);
    if (!elements.isEmpty())
    {
      ParameterElement pe = (ParameterElement)elements.get(0);

      if (pe != null)
      {
        ParameterValue pv = pe.getParameterValue();
        if (pv != null && !pv.isInvalid())
        {
          result = ParameterValue.toString(pv);
        }
      }
    }
    return result != null ? result.trim() : defaultName; 
  }
  
  /**
   * Method that gets access to an array attribute of parameter of a module as string
   * 
   * @param me Module Element
   * @param parameterId Name of the parameter whose array property equals the query parameter
   * @param defaultValue Default value to be returned if the module does not expose the parameter
   * @return Returns the array of the parameter as a comma separated string
   */
  public static String extractArrayAttributeFromModule(ModuleElement me, String parameterId, String defaultValue)
  {
    StringBuilder result = null;
    ArrayList<AbstractStrategyElement> elements = me.elements(ElementType.PARAMETER, parameterId);
    if (!elements.isEmpty())
    {
      result = new StringBuilder();
      ParameterElement pe = (ParameterElement)elements.get(0);
      
      if (pe != null)
      {
        ParameterValue pv = pe.getParameterValue();
        
        if (pv != null && !pv.isInvalid())
        {
          ParameterValue[] parameterValues = ParameterValue.toParameterValueArray(pv);
          if (parameterValues.length > 0)
          {
            for (ParameterValue parameterValue : parameterValues)
            {
              if (result.toString().length() > 0)
              {
                result.append(",");
              }
              try
              {
                if(null != parameterValue && null != parameterValue.getValue())
                  result.append(parameterValue.getValue().toString());
              }
              catch (Exception e)
              {
                // Values that cannot be read are skipped
              }
            }
          }
        }
      }
    }
    return result != null ? result.toString() : defaultValue;
  }
  
  /**
   * This method is used to extract data from a module element.
   * 
   * @param me Module Element
   * @param parameterId Parameter Name
   * @param defaultValue Default Value if unable to extract feature for parameter
   * @return The data for the corresponding Parameter
   */
  public static Double extractDoubleAttributeFromModule(ModuleElement me, String parameterId, Double defaultValue)
  {
    Double result = null;
    ArrayList<AbstractStrategyElement> elements = me.elements(ElementType.PARAMETER, parameterId);
    if (!elements.isEmpty())
    {
      ParameterElement pe = (ParameterElement)elements.get(0);

      if (pe != null)
      {
        ParameterValue pv = pe.getParameterValue();
        if (pv != null && !pv.isInvalid())
        {
          result = ParameterValue.toDouble(pv);
        }
      }
    }
    return result != null ? result : defaultValue;
  }

  /**
   * This method is used to extract data from a module element.
   * 
   * @param me Module Element
   * @param parameterId Parameter Name
   * @param defaultValue Default Value if unable to extract feature for parameter
   * @return The data for the corresponding Parameter
   */
  public static Integer extractIntAttributeFromModule(ModuleElement me, String parameterId, Integer defaultValue)
  {
    Integer result = null;
    ArrayList<AbstractStrategyElement> elements = me.elements(ElementType.PARAMETER, parameterId);
    if (!elements.isEmpty())
    {
      ParameterElement pe = (ParameterElement)elements.get(0);

      if (pe != null)
      {
        ParameterValue pv = pe.getParameterValue();
        if (pv != null && !pv.isInvalid())
        {
          result = ParameterValue.toInt(pv);
        }
      }
    }
    return result != null ? result : defaultValue;
  }
  
  public static AttributeCommsRequest getAttributeCommsRequest(BTrendDevice device, String query,
      boolean isDeviceStructured)
  {
    return getAttributeCommsRequest(device, query, isDeviceStructured, (byte)5);
  }

  /**
   * Method that returns the appropriate write request based on the
   * source device details and the write value to the device attribute
   * 
   * @param device Represents the Target Entity
   * @param query Value to be written to the device attribute
   * @param isDeviceStructured Represents if the Device is Structured (true), Else Textual (false)
   * @param frameConstant Represents the Write Operation type, either absolute or Offset
   * @return Communication request that shall be used to write to the attribute of the device
   */
  public static AttributeCommsRequest getAttributeCommsRequest(BTrendDevice device, String query,
      boolean isDeviceStructured, byte frameConstant)
  {
    AttributeCommsRequest req = null;

    if (isDeviceStructured)
    {
      req = new StructuredTCommsRequest('7', device.getConfiguration()
          .getDeviceAddress(), frameConstant, query);
    }
    else
    {
      req = new TextCommsRequest('7', device.getConfiguration()
          .getDeviceAddress(), frameConstant, query);
    }
    return req;
  }

  public static boolean isDeviceStructured(BComplex input)
  {
    BTrendDevice device = getTrendDevice(input);
    if (device == null)
    {
      return false;
    }

    BTrendNetwork network = getTrendNetwork(device);
    if (network != null)
    {
      BConstraintsDbService constraintsDbServiceRef = network.getConstraintsDbService();
      return device.getConfiguration().getIdentification().getDeviceSpecification(constraintsDbServiceRef.getTsomSpecs())
          .getCommsStructured();
    }
    return false;
  }

  /**
   * Method to pad module number with zeros: L1 => L0001 | S5 => S0005
   * 
   * @param itemReference Item type letter followed by the item number
   * @return Formatted item reference
   */
  public static String getFormatedItem(String itemReference)
  {
    return getFormatedItem(Character.toString(itemReference.charAt(0)), Integer.parseInt(itemReference.substring(1)));
  }

  /**
   * Method to pad module number with zeros
   * 
   * @param itemType Item type prefix
   * @param itemNumber Item number, must not be negative
   * @return Item type followed by the item number padded to four digits
   */
  public static String getFormatedItem(String itemType, int itemNumber)
  {
    if (itemNumber > -1)
    {
      return itemType + String.format("%04d", itemNumber);
    }

    throw new RuntimeException("Item Id " + itemNumber + " is outside of permissable range that can be modelled!");
  }

  public static ModuleFamily getModuleFamily(String itemType)
  {
    return ModuleFamily.moduleFamilyFromModuleName(itemType);
  }  

  private static final Lexicon lexicon = Lexicon.make(BTrendDevice.class);
  public static final Context showSecMsContext = new BasicContext((BUser)null, BFacets.make("showSeconds", BBoolean.TRUE, "showMilliseconds", BBoolean.TRUE));
  public static final Charset CHARSET_UTF_8 = Charset.forName("UTF-8");

  public static final Locale TREND_PROTOCOL_LOCALE = Locale.UK;
  public static final int HEX_RADIX = 16;

  /**
   * One 16bit word is four ASCII characters of Hex
   */
  public static final int HEX_WORD_CHAR_LENGTH = 4;

  /**
   * One 8bit word is two ASCII characters of Hex
   */
  public static final int HEX_BYTE_CHAR_LENGTH = 2;

  /**
   * One 4bit word is one ASCII characters of Hex
   */
  public static final int HEX_NIBBLE_CHAR_LENGTH = 1;

  /**
   * The Lexicon to use for the displayname properties.
   */
  public static final Lexicon lex = Lexicon.make(TrendUtil.class);

  /**
   * Regex for obtaining a site GUID in the Trend network
   */
  public static final String SITE_GUID_REGEX = "[{][0-9A-F]{8}-[0-9A-F]{4}-[0-9A-F]{4}-[0-9A-F]{4}-[0-9A-F]{12}[}]".intern(); 
  /**
   * Regex for obtaining a MAC address in the Trend network
   */
  public static final String MAC_ADDR_REGEX = "[0-9A-F]{2}:[0-9A-F]{2}:[0-9A-F]{2}:[0-9A-F]{2}:[0-9A-F]{2}:[0-9A-F]{2}".intern();

  /**
   * Pattern for the Site GUID regex.
   */
  public static final Pattern SITE_GUID_REGEX_PATTERN = Pattern.compile(SITE_GUID_REGEX);

  /**
   * Pattern for the MAC address regex.
   */
  public static final Pattern MAC_REGEX_PATTERN = Pattern.compile(MAC_ADDR_REGEX);

  /*
   * ** The name of the {@code displayNames} slot.
   */
  public static final String DISPLAY_NAME_PROP_KEY = "displayNames";

  
  

  /**
   * Record Seperator Char (Hex $1E)
   */
  public static final byte RS = (byte)0x1E;

  
  /**
   * This method will be used to encrypt a PIN password.
   * 
   * @param pin PIN password to encode
   * @return The encrypted version of the password
   */
  public static String encryptPin(final BPassword pin)
  {
    return AccessController.doPrivileged(new PrivilegedAction<String>()
                                         {
                                           public String run()
                                           {
                                             String pinStr = "";
                                             // Get text password
                                             if (!pin.isDefault())
                                             {
                                               pinStr = pin.getValue();
                                             }

                                             if (pinStr.length() > 0)
                                             {
                                               int h1 = 0;
                                               int h2 = 0;
                                               int h3 = 0;
                                               char[] pinChars = pinStr.toCharArray();

                                               for (int i = 1; i <= pinChars.length; i++)
                                               {
                                                 int h4 = (int)pinChars[i - 1];
                                                 h1 = (h1 + (h4) * (i)) % 256;
                                                 h2 = (h2 + (h4) * (5 - i)) % 256;
                                                 h3 = (h3 + h4) % 256;
                                               }

                                               StringBuilder buff = new StringBuilder();
                                               buff.append((char)RS); // Record Separator
                                               buff.append(TextUtil.byteToHexString(h1).toUpperCase(Locale.getDefault()));
                                               buff.append(TextUtil.byteToHexString(h2).toUpperCase(Locale.getDefault()));
                                               buff.append(TextUtil.byteToHexString(h3).toUpperCase(Locale.getDefault()));
                                               buff.append('\\');
                                               return buff.toString();
                                             }
                                             else
                                             {
                                               return "";
                                             }
                                           }
                                         });
  }
  
  /**
   * The method will be used to form the slot names for modules.
   * 
   * @return the module slot name. i.e. L021
   */
  public static String formSlotName(String itemType, int itemNbr, int numberOfZeros)
  {
    return itemType.concat(TextUtil.padZeros(String.valueOf(itemNbr), numberOfZeros));
  }
	
  /*
   * ** Module icons.
   */
  private static final BIcon SENSOR_ICON = BIcon.make("module://TrendN4/img/Sensor.png");
  private static final BIcon DRIVER_ICON = BIcon.make("module://TrendN4/img/Driver.png");
  private static final BIcon KNOB_ICON = BIcon.make("module://TrendN4/img/Knob.png");
  private static final BIcon SWITCH_ICON = BIcon.make("module://TrendN4/img/SoftwareSwitch.png");
  private static final BIcon DIGITAL_INPUT_ICON = BIcon.make("module://TrendN4/img/DigitalInput.png");
  private static final BIcon USER_DEFINED_ICON = BIcon.make("module://TrendN4/img/UserDefined.png");
  
  public static BIcon getIconForModuleType(String moduleType)
  {
    switch (getModuleFamily(moduleType))
    {
    case SENSOR: 
      return SENSOR_ICON; 
    case DRIVER: 
      return DRIVER_ICON; 
    case KNOB: 
      return KNOB_ICON;
    case SWITCH: 
      return SWITCH_ICON;
    case DIGITAL_INPUT: 
      return DIGITAL_INPUT_ICON;
    default:
      return USER_DEFINED_ICON;
    }    
  }  
  
  public static void updateDisplayName(BComponent container, String slotname, String displayname)
  {
    BNameMap nameMap = (BNameMap)container.get(DISPLAY_NAME_PROP_KEY);
    
    // check whether the displayNames property exists
    if (nameMap == null)
    {
      nameMap = BNameMap.NULL;
      container.add(DISPLAY_NAME_PROP_KEY, nameMap, 4);
    }

    // add/update value for slot
    nameMap = BNameMap.make(nameMap, slotname, getEscapedDisplayName(displayname, false));
    container.set(DISPLAY_NAME_PROP_KEY, nameMap);    
  }
  
  /**
   * Method that attempts to work out if we are on an embedded hardware platform
   * 
   * @return True if running on QNX or on a JACE-9000
   */
  public static boolean isEmbeddedHardwarePlatform()
  {
    BSystemPlatformService systemPlatformService = findSystemPlatformService(Sys.getStation().getServices());
    if (systemPlatformService != null)
    {
      return operatingSystemIsQnx(systemPlatformService) || platformIsJace9000(systemPlatformService);
    }
    return false;
  }

  private static boolean operatingSystemIsQnx(BSystemPlatformService platformService)
  {
    return platformService.getOsName().toLowerCase().contains("qnx");
  }

  private static boolean platformIsJace9000(BSystemPlatformService platformService)
  {
    return "JACE-9000".equalsIgnoreCase(platformService.getProduct());
  }
  
  static BSystemPlatformService findSystemPlatformService(BComponent container)
  {
    BSystemPlatformService result = null;
    for (BComponent comp : container.getChildComponents())
    {
      if (comp instanceof BSystemPlatformService)
      {
        result = (BSystemPlatformService)comp;
        break;
      }

      if ("PlatformServiceContainer".equals(comp.getType().getTypeName()))
      {
        result = findSystemPlatformService(comp);
        if (result != null)
        {
          break;
        }
      }
    }
    return result;
  }
  
}
