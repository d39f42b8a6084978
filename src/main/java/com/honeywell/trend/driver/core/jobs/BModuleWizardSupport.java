/*
 * Provides static helpers for the module wizard: the location of its discovery output file,
 * wildcard matching of names, and counts of points, histories and schedules a device already has.
 * File helpers create the output directory on demand and delete the file only when it exists.
 * Matching turns a wildcard pattern into a cached, case-insensitive regular expression. The point
 * counter walks nested point folders and counts distinct presentation-module names.
 */
package com.honeywell.trend.driver.core.jobs;

import com.honeywell.trend.driver.core.BTrendDevice;
import com.honeywell.trend.driver.core.history.BTrendHistoryImport;
import com.honeywell.trend.driver.core.point.BTrendProxyExt;
import com.honeywell.trend.driver.core.point.TrendPointUtil;
import com.honeywell.trend.driver.core.schedule.BTrendScheduleExport;
import com.honeywell.trend.driver.core.schedule.BTrendScheduleImport;
import com.honeywell.trend.driver.system.module.ModuleFamily;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.WeakHashMap;
import java.util.regex.Pattern;

import javax.baja.control.BControlPoint;
import javax.baja.driver.point.BPointFolder;
import javax.baja.file.BDirectory;
import javax.baja.file.BFileSystem;
import javax.baja.file.FilePath;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.schedule.BAbstractSchedule;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BModuleWizardSupport - support methods for the Module Wizard.
 */
@NiagaraType
public class BModuleWizardSupport extends BObject{
  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BModuleWizardSupport.class);

  /**
   * The output file lives under a directory path starting with "^" in the Niagara file system and
   * is named from these two constants.
   */
  public static final String OUTPUT_FILE_NAME = "discoveries.bog";
  public static final String OUTPUT_FILE_DIR = "^trendn4/wizards/modules";

  public static FilePath getDiscoveryFilePath() throws IOException
  {
    BFileSystem fs = BFileSystem.INSTANCE;
    // makeDir is called every time the path is requested, so the directory exists before the path
    // to the file is returned.
    BDirectory dir = fs.makeDir(new FilePath(OUTPUT_FILE_DIR));
    return dir.getFilePath().merge(OUTPUT_FILE_NAME);
  }

  public static void tryClearDiscoveryFile() throws IOException
  {
    BFileSystem fs = BFileSystem.INSTANCE;
    File file = fs.pathToLocalFile(getDiscoveryFilePath());

    // Deleting only when the file exists makes the call a no-op when there is no earlier discovery
    // output; other delete failures surface as IOException.
    if (file.exists())
    {
      Files.delete(file.toPath());
    }
  }

  /**
   * The first call for a given pattern compiles it and caches the result, and later calls with an
   * equal pattern BString reuse the compiled Pattern. matcher().matches() requires the whole
   * string to match, not just part of it.
   */
  public static BBoolean matches(BObject target, BString str, BString pattern)
  {
    Pattern regex;
    // The cache is a WeakHashMap, which is not thread safe
    synchronized (lock)
    {
      regex = PATTERN_CACHE.computeIfAbsent(pattern, p -> globToRegex(p.toString()));
    }
    return BBoolean.make(regex.matcher(str.toString()).matches());
  }

  /**
   * Converts each character on its own: '.' becomes a literal dot, '*' becomes ".*", '?' becomes
   * '.', and a backslash is doubled. For example, "AB*.?" becomes "AB.*\.." and matches "abxyz.1"
   * regardless of case.
   */
  public static Pattern globToRegex(String pattern)
  {
    final StringBuilder builder = new StringBuilder();

    for (char ch : pattern.toCharArray())
    {
      switch(ch)
      {
        case '.':
          builder.append("\\.");
          break;
        case '*':
          builder.append(".*");
          break;
        case '?':
          builder.append('.');
          break;
        case '\\':
          builder.append("\\\\");
          break;
        default:
          if (!Character.isLetterOrDigit(ch))
          {
            builder.append('\\');
          }
          builder.append(ch);
          break;
      }
    }

    return Pattern.compile(builder.toString(), Pattern.CASE_INSENSITIVE);
  }

  public static int countExistingPoints(BTrendDevice device)
  {
    final HashSet<String> names = new HashSet<>();
    countExistingPoints(device.getPoints(), names);

    return names.size();
  }

  /**
   * Recurses into every BPointFolder, so points at any depth count. The shared set means a name
   * found in two folders counts once.
   */
  private static void countExistingPoints(BComponent parent, HashSet<String> names)
  {
    for (BComponent child : parent.getChildComponents())
    {
      if (child instanceof BPointFolder)
      {
        countExistingPoints(child, names);
      }
      else if (child instanceof BControlPoint)
      {
        BControlPoint point = (BControlPoint)child;

        // Points with no proxy extension are skipped. Any non-null proxy extension is then cast to
        // BTrendProxyExt.
        if (!point.getProxyExt().isNull())
        {
          // For presentation modules, we distinguish between instances not by index, but by unique names
          BTrendProxyExt ext = (BTrendProxyExt)point.getProxyExt();
          String name = TrendPointUtil.findItemReferenceFromExt(ext);
          if (name != null) {
            // Drops everything from the first '(' onward, so "ABC(2)" and "ABC(3)" both become
            // "ABC" and count as one module.
            int bracketPos = name.indexOf('(');
            if (bracketPos > -1) {
              name = name.substring(0, bracketPos);
            }
          }
          // A null reference, or a name whose family is not a presentation family, is not counted.
          if (name != null && isPresentationModule(ModuleFamily.moduleFamilyFromModuleName(name)))
          {
            names.add(name);
          }
        }
      }
    }
  }

  public static int countExistingHistories(BTrendDevice device)
  {
    // Counts only the direct BTrendHistoryImport children of the device's histories folder, with
    // no de-duplication.
    return device.getHistories().getChildren(BTrendHistoryImport.class).length;
  }

  public static int countExistingSchedules(BTrendDevice device)
  {
    final HashSet<String> items = new HashSet<>();

    for (BTrendScheduleExport exp : device.getSchedules().getChildren(BTrendScheduleExport.class))
    {
      // Keys are item type followed by item number. An item that has both an export and an import
      // schedule therefore counts once.
      items.add(exp.getItemType() + exp.getItemNumber());
    }

    for (BAbstractSchedule schedule : device.getSchedules().getChildren(BAbstractSchedule.class))
    {
      // Schedules whose "ext" slot is missing or not a BTrendScheduleImport add nothing.
      BValue ext = schedule.get("ext");

      if (ext instanceof BTrendScheduleImport)
      {
        BTrendScheduleImport scheduleImport = (BTrendScheduleImport)ext;
        items.add(scheduleImport.getItemType() + scheduleImport.getItemNumber());
      }
    }

    return items.size();
  }

  /**
   * A null family, for example from an unrecognised module name, returns false instead of failing
   * in the switch.
   */
  public static boolean isPresentationModule(ModuleFamily family)
  {
    if (family == null)
    {
      return false;
    }

    switch (family)
    {
      case MULTI_STATE_INPUT:
      case MULTI_STATE_SELECTOR:
      case SENSOR:
      case KNOB:
      case DIGITAL_INPUT:
      case SWITCH:
      case DIGITAL_DRIVER:
      case DRIVER:
        return true;
      default: return false;
    }
  }

  /**
   * Weak keys let the entry for a pattern drop once no other reference holds that BString; every
   * access goes through lock.
   */
  private static final WeakHashMap<BString, Pattern> PATTERN_CACHE = new WeakHashMap<>();
  private static final Object lock = new Object();
}
