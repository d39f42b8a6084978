/*
 * Builds the text reply to an attribute comms request, answering only about the address module R.
 * makeTextCommsReply walks the request's strategy element tree with a visitor that appends module
 * and parameter text to a buffer. The text is encoded as UTF-8 and wrapped in a single 7-bit frame
 * addressed back to the requester, with the same three leading fields. The visitor keeps the
 * current module family, instance and parameter count between callbacks. It therefore relies on
 * modules being visited one at a time, with their parameters inside a structured-element block.
 */
package com.honeywell.trend.driver.comm.linklayer.messaging;

import com.honeywell.trend.driver.comm.TrendDeviceAddress;
import com.honeywell.trend.driver.comm.linklayer.ITrendFrameConstants;
import com.honeywell.trend.driver.comm.linklayer.RequestMessage;
import com.honeywell.trend.driver.comm.support.ModuleElement;
import com.honeywell.trend.driver.comm.support.ParameterElement;
import com.honeywell.trend.driver.comm.support.StrategyElementVisitor;
import com.honeywell.trend.driver.core.BTrendNetwork;
import com.honeywell.trend.driver.system.module.ModuleFamily;

import java.nio.charset.StandardCharsets;

import javax.baja.nre.platform.RuntimeProfile;
import javax.baja.sys.Sys;

public class AttributeCommsReply extends RequestMessage
  implements ITrendFrameConstants
{
  private AttributeCommsReply(char frameType, byte[] frameData){
    super(frameType, frameData);
  }
  
  public static AttributeCommsReply makeTextCommsReply(AttributeCommsResponse respMsg){
    // Structured output, which adds the module instance and placeholders for unknown modules, is
    // used only when T1 is 116.
    TextCommsResponseGenerator generator = new TextCommsResponseGenerator(respMsg.getT1() == 116);
    respMsg.getSETR().accept(generator);
    byte[] datafield = generator.getBuiltResponse().getBytes(StandardCharsets.UTF_8);
    return new AttributeCommsReply('7', CoreBuildingUtils.make7bitSingleFrame(new TrendDeviceAddress((short)respMsg.getLanAddr(), (short)respMsg.getSourceAddr()), respMsg.getT1(), respMsg.getT2(), respMsg.getT3(), (byte)12, datafield));
  }
  
  private static class TextCommsResponseGenerator
    implements StrategyElementVisitor
  {
    public void beginVisitTree() {}
    public void endVisitTree() {}
    
    TextCommsResponseGenerator(boolean structured){
      this.structured = structured;
    }

    public void beginVisitModule(ModuleElement module){
      // Only R with index -1 or 1 is answered, and -1 is treated as instance 1. Example in
      // structured mode with parameters D and X: R1(D="name",X=inv).
      if (("R".equals(module.getElementName())) && ((module.getElementIndex() == -1) || (module.getElementIndex() == 1))){
        currentModuleFamily = ModuleFamily.ADDRESS;
        currentModuleInstance = module.getElementIndex();
        if (currentModuleInstance == -1){
          currentModuleInstance = 1; }
        // A comma goes only between modules, never before the first.
        if (sb.length() > 0){
          sb.append(',');
        }
        sb.append('R');
        if (structured){
          sb.append(currentModuleInstance);
        }
      } else{
        // Unknown modules are written as Name(?) in structured mode and left out otherwise. Their
        // parameters are skipped because the family is UNKNOWN.
        currentModuleFamily = ModuleFamily.UNKNOWN;
        if (structured){
          if (sb.length() > 0){
            sb.append(',');
          }
          sb.append(module.getName());
          sb.append("(?)");
        }
      }
    }
    
    public void beginVisitStructuredElements(){
      if (currentModuleFamily != ModuleFamily.UNKNOWN){
        sb.append('(');
      }
    }

    public void endVisitStructuredElements(){
      // Reset so that the next module's first parameter has no leading comma.
      paramCount = 0;
      if (currentModuleFamily != ModuleFamily.UNKNOWN){
        sb.append(')');
      }
    }

    public void endVisitModule(ModuleElement module){}

    public void beginVisitParameter(ParameterElement parameter){
      if (currentModuleFamily == ModuleFamily.ADDRESS){
        if (paramCount > 0){
          sb.append(',');
        }
        sb.append(parameter.getFullNameAndItemIndex());
        sb.append('=');
        // D gives the station name, and C gives a product string with this module's vendor
        // version, both quoted. Any other parameter is answered with inv.
        switch (parameter.getFullNameAndItemIndex()){
          case "D": 
            sb.append(String.format("\"%s\"", new Object[]{ Sys.getStation().getStationName() }));
            break;
          case "C": 
            sb.append(String.format("\"IQVISION TrendN4 Iss%s\"", new Object[]{ BTrendNetwork.TYPE.getModule().getVendorVersion(RuntimeProfile.rt) }));
            break;

          default: 
            sb.append("inv");
        }
        
      }
    }
    
    public void endVisitParameter(ParameterElement parameter){
      // Counted for every parameter, including those of skipped modules, until the block ends.
      paramCount += 1;
    }
    
    String getBuiltResponse(){
      return sb.toString();
    }
    
    private final StringBuilder sb = new StringBuilder();
    private final boolean structured;
    private ModuleFamily currentModuleFamily;
    private int currentModuleInstance;
    private int paramCount;
  }
}
