/*
 * Decides, for a station without a Plantview database, which virtual Trend modules may be loaded,
 * by checking that a matching station component exists. Plot modules need an enabled history
 * import, and time schedule modules need an enabled schedule export or import. Directory modules
 * need a Trend point folder with that number, and every other family needs an enabled, non-faulted
 * Trend control point. The instance checks and the name-based resolution share these helper
 * checks. Enumeration of whole families is delegated to a StationComponentModuleEnumerator built
 * from the device's communicator.
 */
package com.honeywell.trend.driver.core.virtual;

import com.honeywell.trend.driver.comm.linklayer.MessageCommunicator;
import com.honeywell.trend.driver.comm.linklayer.TrendUtil;
import com.honeywell.trend.driver.comm.support.AbstractStrategyCommsScanner;
import com.honeywell.trend.driver.comm.support.TextCommsSpecConformanceMode;
import com.honeywell.trend.driver.comm.support.enumerators.ModuleFamilyEnumerator;
import com.honeywell.trend.driver.core.history.BTrendHistoryImport;
import com.honeywell.trend.driver.core.point.BTrendPointFolder;
import com.honeywell.trend.driver.core.point.BTrendProxyExt;
import com.honeywell.trend.driver.core.schedule.BTrendScheduleExport;
import com.honeywell.trend.driver.core.schedule.BTrendScheduleImport;
import com.honeywell.trend.driver.specs.tsom.DeviceSpecification;
import com.honeywell.trend.driver.specs.tsom.ModuleFamilySpecification;
import com.honeywell.trend.driver.system.module.ModuleFamily;

import java.util.logging.Level;

import javax.baja.control.BControlPoint;
import javax.baja.driver.point.BPointFolder;
import javax.baja.schedule.BControlSchedule;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.virtual.BVirtualComponent;

/**
 * An extension of {@link BaseModuleResolver} which provides implementations specialised for the <i>Station database</i>.
 * (i.e. no <i>Plantview database</i> present).
 *
 */
public class StationDatabaseModuleResolver extends BaseModuleResolver
{

  /**
   * @see BaseModuleResolver#shouldLoadAggregateModuleInstance(ModuleFamilySpecification, int, int)
   */
  @Override
  public boolean shouldLoadAggregateModuleInstance(ModuleFamilySpecification familySpec,
                                                   int instance, int aggregateIndex)
  {

    // The family identifier selects which station component must exist. The name is built as
    // identifier plus instance, so "P" with instance 3 checks for "P3".
    if ("Z".equals(familySpec.getFamilyIdentifier()))
    {
      return hasScheduleImportOrExport("Z" + instance);
    }
    else if ("P".equals(familySpec.getFamilyIdentifier()))
    {
      return hasHistoryImportForPlotInstance("P" + instance);
    }
    else if ("@".equals(familySpec.getFamilyIdentifier()))
    {
      return hasPointFolderForDirectoryInstance("@" + instance);
    }
    else
    {
      // Every other family searches the whole point tree under the device's point extension for an
      // enabled Trend control point.
      return hasControlPointForModule(familySpec.getFamilyIdentifier() + instance, device.getPoints());
    }
  }

  /**
   * @see BaseModuleResolver#tryResolveSingleModuleFromSystem(BVirtualComponent, ModuleFamilySpecification, String)
   */
  @Override
  public Property tryResolveSingleModuleFromSystem(BVirtualComponent parent, ModuleFamilySpecification familySpec,
                                                   String moduleName)
  {

    try
    {

      // The same dispatch as above, but driven by the module name's first character rather than
      // the family specification.
      if (moduleName.startsWith("P"))
      {
        if (hasHistoryImportForPlotInstance(moduleName))
        {
          // resolveByModuleQuery is called only when a backing component exists. In every other
          // case the method falls through and returns null.
          return resolveByModuleQuery(parent, familySpec, moduleName);
        }
      }
      else if (moduleName.startsWith("Z"))
      {
        if (hasScheduleImportOrExport(moduleName))
        {
          return resolveByModuleQuery(parent, familySpec, moduleName);
        }
      }
      else if (moduleName.startsWith("@"))
      {
        if (hasPointFolderForDirectoryInstance(moduleName))
        {
          return resolveByModuleQuery(parent, familySpec, moduleName);
        }
      }
      else
      {
        if (hasControlPointForModule(moduleName, device.getPoints()))
        {
          return resolveByModuleQuery(parent, familySpec, moduleName);
        }
        else
        {
          // Only the control-point branch logs a skipped module. The plot, schedule and directory
          // branches return null silently.
          if (logger.isLoggable(Level.INFO))
            logger
                .info(String
                    .format("Not loading virtual point %s, as there doesn't appear to be a control point for it.",
                        moduleName));
        }
      }

    }
    catch (Exception e)
    {
      // Any exception is logged at FINE level, and the method then returns null like an unmatched
      // module.
      if (logger.isLoggable(Level.FINE))
        logger.log(Level.FINE, String.format("Unexpected error loading named virtual module component: %s", moduleName),
            e);
    }

    return null;

  }

  /**
   * @see BaseModuleResolver#loadFromDisplayItem(BVirtualComponent, ModuleFamilySpecification, BPlantViewVirtualGateway.ResolvedDisplay)
   */
  @Override
  public Property loadFromDisplayItem(BVirtualComponent parent, ModuleFamilySpecification familySpec,
                                      BPlantViewVirtualGateway.ResolvedDisplay resolvedModule)
  {
    try
    {

      // The check uses the resolved display item's full name. A module with no backing control
      // point is not loaded.
      if (!hasControlPointForModule(resolvedModule.getFullName(), device.getPoints()))
      {
        return null;
      }

      return createVirtualModuleComponent(parent, familySpec, resolvedModule);

    }
    catch (Exception e)
    {
      if (logger.isLoggable(Level.FINE))
        logger.log(Level.FINE,
            String.format("Unexpected error loading virtual module component: %s", resolvedModule.getFullName()), e);
    }
    return null;
  }

  /**
   * @see BaseModuleResolver#makeInstanceEnumerator(DeviceSpecification, ModuleFamilySpecification, String, Object)
   */
  @Override
  public ModuleFamilyEnumerator makeInstanceEnumerator(DeviceSpecification deviceSpec,
                                                       ModuleFamilySpecification familySpec, String params, Object arg)
  {
    final MessageCommunicator communicator = TrendUtil.getTrendSystem(device).getCommunicator();
    // The family is derived from the identifier string. The raw params string is passed on and
    // split on commas by the enumerator.
    ModuleFamily family = ModuleFamily.moduleFamilyFromModuleName(familySpec.getFamilyIdentifier());
    return new StationComponentModuleEnumerator(device, communicator, family, params, logger, arg);
  }

  /**
   * Checks that there is a control point corresponding to the given module.
   *
   * @param name The module name to match
   * @param parent The point folder to search recursively
   * @return True if there is at least one valid point
   */
  private static boolean hasControlPointForModule(String name, BComponent parent)
  {
    for (BComponent child : parent.getChildComponents())
    {
      if (child instanceof BControlPoint && ((BControlPoint) child).getProxyExt() instanceof BTrendProxyExt)
      {

        BControlPoint point = (BControlPoint) child;
        BTrendProxyExt proxyExt = (BTrendProxyExt) point.getProxyExt();
        // This applies the same filter as the enumerator: points with disabled or fatally faulted
        // Trend proxies never count.
        if (!proxyExt.isDisabled() && !proxyExt.isFatalFault())
        {

          String item = proxyExt.getTrendItemReference();
          int i = item.indexOf('(');
          if (i > -1)
          {
            item = item.substring(0, i);
          }

          AbstractStrategyCommsScanner.ParsedModuleSpecifierChars moduleSpecifier
                                                                      = AbstractStrategyCommsScanner.parseModuleSpecifierChars(
                                                                                                      item,
                                                                                                      TextCommsSpecConformanceMode.STRICT);

          // Only the parsed name and module index are joined, so the item index is ignored. A
          // point parsed as name X, index 3 matches "X3" whatever its item index.
          if (name.equals((moduleSpecifier.getName() + moduleSpecifier.getIndex())))
          {
            return true;
          }
        }
      }
      else if (child instanceof BPointFolder)
      {
        // The search returns on the first match found anywhere in nested point folders.
        if (hasControlPointForModule(name, child))
        {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Returns true if there is an enabled history import for the plot module
   * corresponding to the specified name, else false is returned.
   *
   * @param moduleName The module name to match
   * @return True if there is match
   */
  private boolean hasHistoryImportForPlotInstance(String moduleName)
  {
    try
    {
      // The instance is the text after the first character: "P12" gives 12. Non-numeric text
      // throws NumberFormatException, which the catch turns into false.
      int instance = Integer.parseInt(moduleName.substring(1));
      for (BTrendHistoryImport historyImport : (BTrendHistoryImport[]) device.getHistories().getChildren(
          BTrendHistoryImport.class))
      {
        // The plot number must match and the import must be enabled. A disabled import for the
        // same plot does not count.
        if (historyImport.getPlotNumber() == instance && historyImport.isEnabled())
        {
          return true;
        }
      }
    }
    catch (Exception e)
    {
      // fall through
    }

    return false;
  }

  /**
   * Returns {@code true} if there is an enabled schedule export or import for the
   * schedule module corresponding to the specified name, else {@code false} is returned.
   *
   * @param moduleName The module name to match
   * @return True if there is match
   */
  private boolean hasScheduleImportOrExport(String moduleName)
  {
    try
    {
      // Text from the first comma onward is dropped, so "Z5,2" becomes "Z5" and then instance 5.
      int commaPos = moduleName.indexOf(',');
      if (commaPos > -1)
      {
        moduleName = moduleName.substring(0, commaPos);
      }

      int instance = Integer.parseInt(moduleName.substring(1));

      // Exports are checked first, then imports nested under each BControlSchedule. One enabled
      // match of either kind is enough.
      for (BTrendScheduleExport scheduleExport : (BTrendScheduleExport[]) device.getSchedules().getChildren(
          BTrendScheduleExport.class))
      {
        if (scheduleExport.getItemNumber() == instance && scheduleExport.getEnabled())
        {
          return true;
        }
      }

      for (BControlSchedule schedule : (BControlSchedule[]) device.getSchedules().getChildren(BControlSchedule.class))
      {
        for (BTrendScheduleImport scheduleImport : (BTrendScheduleImport[]) schedule
            .getChildren(BTrendScheduleImport.class))
        {
          if (scheduleImport.getItemNumber() == instance && scheduleImport.getEnabled())
          {
            return true;
          }
        }
      }
    }
    catch (Exception e)
    {
      // fall through
    }

    return false;
  }

  /**
   * Returns {@code true} if there is a point folder for the specified directory instance,
   * else returns {@code false}.
   *
   * @param moduleName The module name to match
   * @return True if there is match
   */
  private boolean hasPointFolderForDirectoryInstance(String moduleName)
  {
    try
    {
      // "@7" gives instance 7. A parse failure or any search error returns false.
      int instance = Integer.parseInt(moduleName.substring(1));
      return hasPointFolderForDirectoryInstance(device.getPoints(), instance);
    }
    catch (Exception e)
    {
      return false;
    }
  }

  /**
   * Returns {@code true} if there is a point folder for the specified directory instance,
   * else returns {@code false}.
   *
   * @param parent   The root to search from
   * @param instance The instance to match
   * @return True if there is match
   */
  private static boolean hasPointFolderForDirectoryInstance(BComponent parent, int instance)
  {
    // Only BTrendPointFolder children are searched. A match at any depth counts, checking each
    // folder before descending into it.
    BTrendPointFolder[] folders = (BTrendPointFolder[]) parent.getChildren(BTrendPointFolder.class);
    for(BTrendPointFolder folder : folders)
    {
      if (folder.getDirectoryNumber() == instance)
      {
        return true;
      }
      if (hasPointFolderForDirectoryInstance(folder, instance))
      {
        return true;
      }
    }

    return false;
  }

}
