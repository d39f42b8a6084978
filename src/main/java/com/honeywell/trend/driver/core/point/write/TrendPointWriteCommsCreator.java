/*
 * Builds the text command sent to a controller to write a proxy point's pending value: a point
 * reference followed by an assignment in parentheses. createCommsQuery picks the path.
 * User-defined points copy their own reference template and splice the value in. Other points get
 * either the plain form for non-structured controllers or the structured form, which may carry an
 * override flag. Both forms share the boolean, enum and number encoders below, and boolean text
 * follows the form the point last read back. One builder is passed down and appended to in order,
 * so each helper adds only its own fragment.
 */
package com.honeywell.trend.driver.core.point.write;

import com.honeywell.trend.driver.comm.linklayer.TrendUtil;
import com.honeywell.trend.driver.core.BTrendDevice;
import com.honeywell.trend.driver.core.device.configuration.BPrimaryDeviceClassEnum;
import com.honeywell.trend.driver.core.device.configuration.BTrendDeviceConfiguration;
import com.honeywell.trend.driver.core.point.BTrendProxyExt;
import com.honeywell.trend.driver.core.point.IPointConstants;
import com.honeywell.trend.driver.core.point.TrendPointUtil;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

import javax.baja.control.BBooleanPoint;
import javax.baja.control.BControlPoint;
import javax.baja.control.BEnumWritable;
import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusEnum;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusString;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BDouble;
import javax.baja.sys.BFacets;
import javax.baja.sys.BValue;

/**
 * This class creates the comms string used to write value to point to communicate with trend connector. 
 * The structured, non-structured comms creation is taken care in this class.
 *
 */
public class TrendPointWriteCommsCreator implements IPointConstants
{


  /**
   * This method creates the comms string.
   * @param proxyExt for which the write comm string is created
   * @return write comm string
   */
  public String createCommsQuery(BTrendProxyExt proxyExt, boolean isStructured,
      ITrendPointWriteOperations objPointWrite)
  {
    StringBuilder builder = new StringBuilder();
    // The reference is looked up once here; for user-defined points it is the full template that
    // createCommsForUserDefinedPoint splits around its parentheses.
    String pointReference = TrendPointUtil.findItemReferenceFromExt(proxyExt);

    if (proxyExt.isUserDefinedPoint())
    {
      createCommsForUserDefinedPoint(proxyExt, pointReference, builder);
    }
    else
    {
      builder.append(pointReference);
      
      builder.append("(");
      
      // Example with reference R and numeric 21.5: structured, override supported and point
      // overridden gives R(^=I,v=21.5), while non-structured gives R(V=21.5).
      if (isStructured)
        createComm(proxyExt,objPointWrite.isControllerSupportsOverride(proxyExt),builder);
      else
        createComm(proxyExt,builder);
      
      builder.append(")");
    }
    return builder.toString();
  }

  /***
   * This method creates comm for non structured controller.
   * @param proxyExt
   * @param output
   */
  private void createComm(BTrendProxyExt proxyExt, StringBuilder output)
  {
    
    BControlPoint controlPoint = proxyExt.getParentPoint();
    BValue writeValue = proxyExt.getWriteValue().getValueValue();
    
    if (controlPoint instanceof BBooleanPoint)
    {
      // Booleans always use S= on this path whatever the module letter; the value text comes from
      // updateBooleanDataWriteRequestComm.
      output.append("S=");
      updateBooleanDataWriteRequestComm(proxyExt, output, writeValue);
    }

    else if (controlPoint instanceof BEnumWritable)
    {
        // The write value of an enum writable is cast to BStatusEnum and only its ordinal is sent,
        // so ordinal 3 yields V=3; any other status type would throw ClassCastException.
        int ordinal = ((BStatusEnum) proxyExt.getWriteValue()).getValue().getOrdinal();
        output.append("V=").append(ordinal);
    }
    else
      output.append("V=").append(formatDoubleValue(writeValue));
  }

  /**
   * This method creates comm for structured controller.
   */
  private void createComm(BTrendProxyExt proxyExt, boolean isControllerSupportsOverride,
      StringBuilder output)
  {
    BControlPoint controlPoint = proxyExt.getParentPoint();
    BValue writeValue = proxyExt.getWriteValue().getValueValue();
    // The override state comes from the status of the pending write value, not from the point's
    // current output.
    boolean isPointOverridden = proxyExt.getWriteValue().getStatus().isOverridden();

    if (isControllerSupportsOverride)
      output.append("^=").append(isPointOverridden ? "I" : "O")
          .append(",");

    // Lower-case v= is used only for an override the controller can take. In every other case the
    // value goes out as V= (or S= for some booleans), and only if shouldWriteModuleProcessValue
    // allows it. An overridden point on a controller without override support is therefore written
    // as a normal value.
    boolean isOverride = isPointOverridden && isControllerSupportsOverride;

    if (controlPoint instanceof BBooleanPoint)
    {
      if (isOverride)
      {
        output.append("v=");
        updateBooleanDataWriteRequestComm(proxyExt, output, writeValue);
      }
      else if (shouldWriteModuleProcessValue(proxyExt))
      {
        createModuleSpecificComm(proxyExt, writeValue, output);
      }
    }

    else if (controlPoint instanceof BEnumWritable)
    {
      int ordinal = ((BStatusEnum) proxyExt.getWriteValue()).getValue().getOrdinal();
      if (isOverride)
        output.append("v=").append(ordinal);
      else if(shouldWriteModuleProcessValue(proxyExt))
        output.append("V=").append(ordinal);
    }
    
    else 
    {
      // Numbers follow the same rule as enums; e.g. a non-overridden D module on an IqEco device
      // writes no assignment, leaving R(^=O,) when overrides are supported and R() when not.
      if (isOverride)
        output.append("v=").append(formatDoubleValue(writeValue));
      else if (shouldWriteModuleProcessValue(proxyExt))
        output.append("V=").append(formatDoubleValue(writeValue));
    }
    
  }

  private void createModuleSpecificComm(BTrendProxyExt proxyExt, BValue writeValue,
      StringBuilder builder)
  {
    String pointReference = TrendPointUtil.findItemReferenceFromExt(proxyExt);

    // The trimmed reference must have at least two characters; a null or one-character reference
    // appends nothing, not even the prefix.
    if (null != pointReference && pointReference.trim().length() > 1)
    {
      switch (pointReference.trim().charAt(0))
      {
        case 'I' : 
        case 'W' :
          builder.append("S=");
          break;
        default :
          builder.append("V=");
          break;
      }
      updateBooleanDataWriteRequestComm(proxyExt, builder, writeValue);
    }
  }

  /**
   * This method creates the comms string for user defined points.
   * @param proxyExt
   * @param trendItemReference
   * @param reqValue builder the comms string is appended to
   */
  public void createCommsForUserDefinedPoint(BTrendProxyExt proxyExt, String trendItemReference, StringBuilder reqValue)
  {
    BStatusValue writeValue = proxyExt.getWriteValue();
    
    // The reference is used as a template: text up to the last opening parenthesis, text from
    // there to the first closing parenthesis, then = and the value, then the rest from that
    // closing parenthesis. E.g. A(B) with numeric 12.5 becomes A(B=12.5). A reference with no
    // closing parenthesis makes substring throw.
    reqValue.append(trendItemReference.substring(0, trendItemReference.lastIndexOf("(") + 1));
    reqValue.append(trendItemReference.substring(trendItemReference.lastIndexOf("(") + 1,
        trendItemReference.indexOf(")")));
    reqValue.append("=");
    
    // Encoding is chosen by status class; anything not boolean, numeric or string is cast to
    // BStatusEnum and sent as its ordinal, which throws for other types.
    if (writeValue instanceof BStatusBoolean)
    {
      updateBooleanDataWriteRequestComm(proxyExt, reqValue, writeValue.getValueValue());
    }
    else if (writeValue instanceof BStatusNumeric)
    {
      reqValue.append(formatDoubleValue(writeValue.getValueValue()));
    }
    else if (writeValue instanceof BStatusString)
    {
      // Strings are wrapped in double quotes unless the point's unquoted facet is true, so hello
      // is sent as "hello" by default.
      if (shouldWriteUnquotedString(proxyExt))
      {
        // Write unquoted string
        reqValue.append(writeValue.getValueValue());
      }
      else
      {
        // Write quoted string
        reqValue.append('\"').append(writeValue.getValueValue()).append('\"');
      }
    }
    else 
      reqValue.append(((BStatusEnum)writeValue).getValue().getOrdinal());

    reqValue.append(trendItemReference.substring(trendItemReference.indexOf(")")));
  }

  /***
   * This method is used to indicate whether point supports override or not
   * @param proxyExt
   * @return
   */
  protected boolean isOverriddenSupported(BTrendProxyExt proxyExt)
  {
    // Points whose slot name starts with USR_ report no override support; every other name reports
    // true.
    String slotName = proxyExt.getParentPoint().getName();
    if (slotName.startsWith("USR_"))
      return false;

    return true;
  }
  
  /**
   * This method formats the double value.
   * @param inputValue
   * @return
   */
  private String formatDoubleValue(BValue inputValue)
  {
    // Only BDouble goes through the fixed format; any other value is written with its own
    // toString.
    if (inputValue instanceof BDouble)
      return getNumberFormat().format(((BDouble) inputValue).getDouble());
    else
      return inputValue.toString();
  }
  
  private static NumberFormat getNumberFormat()
  {
    // A new formatter is built on each call with English symbols and no grouping, so output does
    // not depend on the host locale. For example, 1234.5 gives 1234.5, -0.25 gives -0.25 and 2.0
    // gives 2. The default of at most three fraction digits turns 1.23456 into 1.235.
    DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(Locale.ENGLISH);
    symbols.setDecimalSeparator('.');
    symbols.setMinusSign('-');
    symbols.setZeroDigit('0');
    DecimalFormat fmt = (DecimalFormat) NumberFormat.getInstance(Locale.ENGLISH);
    fmt.setGroupingUsed(false);
    fmt.setDecimalFormatSymbols(symbols); // use dot for decimal
    // no prefix/suffix other than a plain minus sign
    fmt.setPositivePrefix("");
    fmt.setNegativePrefix("-");
    fmt.setNegativeSuffix("");
    fmt.setPositiveSuffix("");
    return fmt;
  }
  
  private void updateBooleanDataWriteRequestComm(BTrendProxyExt proxyExt, StringBuilder reqValue, BValue writeValue)
  {
    // A null proxy appends nothing.
    if (proxyExt != null)
    {
      char moduleType = proxyExt.getItemType();
      // Digital items of subType 5 on non-user-defined boolean points are written as 100.0 or 0.0
      // instead of a state letter; a missing subType defaults to -1 and falls through.
      if(moduleType == 'D' && 
          !proxyExt.isUserDefinedPoint() && (proxyExt.getParentPoint() instanceof BBooleanPoint))
      {
        BFacets facets = proxyExt.getPointFacets();
        int subType = facets.geti("subType", -1);
        if(subType == 5)
        {
          reqValue.append(writeValue.equals(BBoolean.TRUE) ? "100.0" : "0.0");
          return;
        }
      }
      
      if (proxyExt.getLastReadData() != null)
      {         
        switch (proxyExt.getLastReadData())
        {
          case "1":
          case "0":
            reqValue.append(writeValue.equals(BBoolean.TRUE) ? "1" : "0");
            break;
          case "I":
          case "O":
          default:
            reqValue.append(writeValue.equals(BBoolean.TRUE) ? "I" : "O");
            break;
        }
      }
      else
      {
        reqValue.append(writeValue.equals(BBoolean.TRUE) ? "I" : "O");
      }
    }
  }
  /**
   * Get the module letter from the trend item reference
   *
   * @param proxyExt
   * @return module letter
   */
  private static char getModuleLetter(BTrendProxyExt proxyExt)
  {
    // Unlike createModuleSpecificComm, the letter comes from getTrendItemReference; a null or
    // blank reference yields char 0, which is not D and so lets the process value be written.
    String ref = proxyExt.getTrendItemReference();
    if (ref != null)
    {
      // Trim
      ref = ref.trim();

      // Check not empty
      if (!ref.isEmpty())
      {
        // Get module letter
        return ref.charAt(0);
      }
    }

    // Some error, just return a null
    return (char) 0;
  }

  /**
   * Should the process value be written for the specified point
   *
   * @param proxyExt trend point
   * @return true if process value should be written, false if result/status
   *         should be written
   */
  private static boolean shouldWriteModuleProcessValue(BTrendProxyExt proxyExt)
  {
    // Get module letter
    char c = getModuleLetter(proxyExt);
  
    // Check if digital module
    if (c == 'D')
    {
      // Only a D module looks up the device, so for such points the device and its configuration
      // must be reachable.
      BTrendDevice device = TrendUtil.getTrendDevice(proxyExt);
      BTrendDeviceConfiguration config = device.getConfiguration();
      BPrimaryDeviceClassEnum deviceClass = config.getIdentification().getDeviceGroup();
      if (deviceClass.equals(BPrimaryDeviceClassEnum.IqEco))
      {
        // Digital module and controller is IqEco - do not write V value
        return false;
      }
    }
  
    // All other cases true
    return true;
  }

  /**
   * We return true if the point's facets ask for the string to be
   * written without quotes.
   *
   * @param proxyExt the point
   * @return indication of unquoted string required
   */
  private static boolean shouldWriteUnquotedString(BTrendProxyExt proxyExt)
  {
    // At this point we use a special facet to indicate that
    // the string that is written to the controller should be
    // written without quotes
    BFacets facets = proxyExt.getPointFacets();
    // Missing facets and a missing unquoted entry both mean the string is quoted.
    if (facets != null)
      return facets.getb("unquoted", false);
    else
      return false;
  }
}
