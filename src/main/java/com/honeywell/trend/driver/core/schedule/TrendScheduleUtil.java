/*
 * Commits schedule import or export edit rows into a TrendScheduleDeviceExt. Each row gets an
 * item-type-plus-number key. When adding, keys already present among the extension's import or
 * export extensions are dropped and the user is told about the result. The remaining rows are
 * renamed to a fixed type, number and suffix form and committed in one transaction. Afterwards
 * their former names are stored as display names, and the rows are moved into target space if
 * their targets are not mounted.
 */
package com.honeywell.trend.driver.core.schedule;

import com.honeywell.trend.driver.comm.linklayer.TrendUtil;
import com.honeywell.trend.driver.core.util.DisplayNameUtils;
import com.honeywell.trend.driver.ui.util.TrendWbUtil;
import com.tridium.data.BDataRow;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.collection.BITable;
import javax.baja.collection.ColumnList;
import javax.baja.collection.TableCursor;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.nre.util.TextUtil;
import javax.baja.sync.Transaction;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.ui.BDialog;
import javax.baja.util.Lexicon;
import javax.baja.workbench.mgr.BAbstractManager;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrEditRow;

public class TrendScheduleUtil
{ 
  private TrendScheduleUtil()
  {
    
  }
  
  /**
   * Add rows to Trend schedule model.
   * 
   * @param deviceExt The schedule import/export device extension.
   * @param rowsToCommit Edit rows.
   * @param manager Schedule manager.
   * @param colItemType Item type column.
   * @param colItemNumber Item number column.
   * @param isImport Boolean variable indicating whether schedules are to be imported or exported.
   * @throws Exception Exception can be thrown while creating schedule objects.
   */
  public static void addRowsToModel(BTrendScheduleDeviceExt deviceExt, MgrEditRow[] rowsToCommit, 
                                    BAbstractManager manager, MgrColumn colItemType, 
                                    MgrColumn colItemNumber, boolean isImport) throws Exception
  {
    // The array must be non-empty; the edit mode is read from the first row alone.
    boolean isEdit = rowsToCommit[0].getEdit().isEdit();
    
    // Despite its name, this list holds the keys of rows that should be committed.
    List<String> pointsNotExist = findDuplicateSchedules(deviceExt, rowsToCommit, colItemType, 
                                                         colItemNumber, isEdit, isImport);
    
    if (!isEdit)
    {
      // Nothing new to add: an info dialog is shown and no row is committed.
      if (pointsNotExist.isEmpty())
      {
        BDialog.info(manager.getWbShell(), isImport ? lexicon.getText(IMPORT_SCHEDULES) 
                                                    : lexicon.getText(EXPORT_SCHEDULES), 
                     isImport ? lexicon.getText(NO_SCHEDULES_TO_ADD) :
                                lexicon.getText(NO_SCHEDULE_TO_EXPORT));
        return;
      }

      // Some rows were skipped as duplicates; the user is told and the rest are still committed.
      if (pointsNotExist.size() != rowsToCommit.length)
      {
        BDialog.info(manager.getWbShell(), isImport ? lexicon.getText(IMPORT_SCHEDULES) : 
                                                      lexicon.getText(EXPORT_SCHEDULES), 
                     isImport ? lexicon.getText(ADD_SKIP_IF_EXIST) 
                              : lexicon.getText(EXCL_DUPLICATE_TREND_LEDE));
      }
    }
    
    // Both arrays are indexed by the position of the kept row, so displayNamesMap[k] belongs to
    // rowsNeedsToBeAdded[k].
    MgrEditRow[] rowsNeedsToBeAdded = new MgrEditRow[pointsNotExist.size()];
    String[] displayNamesMap = new String[pointsNotExist.size()];
    // All renames and commits happen inside one transaction on the device extension, which is
    // ended only after the loop.
    Context tx = Transaction.start(deviceExt, null);
    int newIndex = 0;
    for (int i = 0; i < rowsToCommit.length; i++)
    {
      String scheduleType = rowsToCommit[i].getCell(colItemType).toString();
      // The number cell must parse as a decimal int, or NumberFormatException escapes before the
      // transaction is ended.
      int scheduleNumber = Integer.parseInt(rowsToCommit[i].getCell(colItemNumber).toString());
      // The key is built the same way as in findDuplicateSchedules. For example, type "T" and
      // number 12 give "T12".
      String scheduleItem = scheduleType + scheduleNumber;
      if (!pointsNotExist.contains(scheduleItem))
      {
        continue;
      }
      
      rowsNeedsToBeAdded[newIndex] = rowsToCommit[i];
      // The row name is unescaped and re-escaped through TrendUtil to form the display name,
      // before the row is renamed below.
      String name = SlotPath.unescape(rowsToCommit[i].getName());
      displayNamesMap[newIndex] = TrendUtil.getEscapedDisplayName(name, false);

      String newName = getScheduleImportExportName(scheduleType, scheduleNumber, isImport);
      rowsNeedsToBeAdded[newIndex].setName(newName);
      rowsNeedsToBeAdded[newIndex].commit(tx);
      
      newIndex++;
    }
    
    Transaction.end(deviceExt, tx);

    
    // Display names are stored after the commit, under the new slot names set above.
    updateDisplayNames(deviceExt, rowsNeedsToBeAdded, displayNamesMap);
    
    // Only the first row's target is checked; all rows are treated as sharing its mount state.
    boolean needAdd = !rowsNeedsToBeAdded[0].getTarget().isMounted();
    if (needAdd)
    {
      TrendWbUtil.transferToTargetSpace(rowsNeedsToBeAdded, deviceExt);
    }
  }
  
  /**
   * Returns the keys of rows that do not yet exist. Each row's key is collected, then, for an add,
   * each key found among the extension's import or export extensions is removed. A row whose cells
   * cannot be read is logged and left out, so it is never committed.
   */
  private static List<String> findDuplicateSchedules(BTrendScheduleDeviceExt scheduleDeviceExt,
                                                     MgrEditRow[] rowsToCommit, 
                                                     MgrColumn colItemType, 
                                                     MgrColumn colItemNumber, boolean isEdit, 
                                                     boolean isImport)
  {
    List<String> output = new ArrayList<String>();
    for (int index = 0; index < rowsToCommit.length; index++)
    {
      try
      {
        output.add(rowsToCommit[index].getCell(colItemType).toString() 
                   + rowsToCommit[index].getCell(colItemNumber).toString());        
      }
      catch (Exception e)
      {
        //Log error
        Logger.getAnonymousLogger().log(Level.INFO, "Error finding duplicate schedules.", e);
      }
    }
    
    // In edit mode no query runs, and every row's key is kept.
    if (!isEdit)
    {
      BOrd ord;
      if (isImport)
      {
        ord = BOrd.make(scheduleDeviceExt.getNavOrd(), 
                        "bql:select itemType, itemNumber from TrendN4:TrendScheduleImport");
      }
      else
      {
        ord = BOrd.make(scheduleDeviceExt.getNavOrd(), 
                        "bql:select itemType, itemNumber from TrendN4:TrendScheduleExport");
      }
      
      BITable extensions = (BITable)ord.resolve(scheduleDeviceExt).get();
      
      TableCursor cursor = extensions.cursor();
      ColumnList columnList = extensions.getColumns();
      
      while (cursor.next())
      {
        BDataRow row = (BDataRow)cursor.get();
        // Columns 0 and 1 follow the select order, itemType then itemNumber, and are joined like
        // the row keys. List.remove drops only the first equal key, so two rows with the same key
        // lose one copy per existing match.
        output.remove(row.cell(columnList.get(0)).toString() + row.cell(columnList.get(1)).toString());
      }
    }
    
    return output;
  }
  
  private static void updateDisplayNames(BComponent deviceExt, MgrEditRow[] rowsToCommit, String[] displayNames)
  {
    for (int i = 0; i < rowsToCommit.length; i++)
    {
      // Each stored name is attached to the child slot of the extension with the row's current
      // name.
      DisplayNameUtils.updateDisplayName(deviceExt, rowsToCommit[i].getName(), displayNames[i]);
    }
  }
  
  /**
   * Get name of schedule item on import/export.
   * 
   * @param type Item type.
   * @param number Item number.
   * @param isImport Indicates if point is being imported or exported
   * @return Schedule Name.
   */
  public static String getScheduleImportExportName(String type, int number, 
                                          boolean isImport)
  {
    // The number is zero-padded to four digits. For example, type "T", number 7 and import give
    // "T0007_IMP", and export gives "T0007_EXP".
    return type + TextUtil.padZeros(String.valueOf(number), 4) +
           (isImport ? IMPORT_EXTENTION : EXPORT_EXTENTION); 
  }
  
  /**
   * Import and export messages both come from the lexicon of BTrendScheduleImportManager.
   */
  private static Lexicon lexicon = Lexicon.make(BTrendScheduleImportManager.class);
  private static final String ADD_SKIP_IF_EXIST = "ScheduleImportManager.AddSchedule.SkipIfExist";
  private static final String NO_SCHEDULES_TO_ADD = "ScheduleImportManager.NoSchedules.ToAdd";
  private static final String IMPORT_SCHEDULES = "ScheduleImportManager.AddSchedule";
  private static final String EXCL_DUPLICATE_TREND_LEDE = "ScheduleExportManager.AddSchedule.SkipIfExist";
  private static final String NO_SCHEDULE_TO_EXPORT =  "ScheduleExportManager.NoSchedules.ToAdd";
  private static final String EXPORT_SCHEDULES =  "ScheduleExportManager.AddSchedule";
  private static final String IMPORT_EXTENTION =  "_IMP";
  private static final String EXPORT_EXTENTION =  "_EXP";
  private static final int INT_9999 = 9999;
  private static final int INT_4 = 4;
}
