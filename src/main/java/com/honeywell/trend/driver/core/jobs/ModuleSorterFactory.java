/*
 * Builds comparators that order the child properties of a component so the slots under a device's
 * points, history and schedule extensions can be sorted. Each comparator looks up both properties'
 * values on the captured parent. It then picks a type-specific helper from the first value's type,
 * or from the second value's type with the helper's result negated. Other components fall back to
 * display-name order, and non-component values end up as ties.
 */
package com.honeywell.trend.driver.core.jobs;

import com.honeywell.trend.driver.core.history.BTrendDeviceHistoryExt;
import com.honeywell.trend.driver.core.history.BTrendHistoryImport;
import com.honeywell.trend.driver.core.point.BTrendPointFolder;
import com.honeywell.trend.driver.core.point.BTrendProxyExt;
import com.honeywell.trend.driver.core.schedule.BTrendScheduleDeviceExt;
import com.honeywell.trend.driver.core.schedule.BTrendScheduleExport;
import com.honeywell.trend.driver.core.schedule.BTrendScheduleImport;

import java.util.Comparator;

import javax.baja.control.BControlPoint;
import javax.baja.driver.point.BPointFolder;
import javax.baja.schedule.BControlSchedule;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;

public final class ModuleSorterFactory
{
    /**
     * Only static factories live here, so the class is never instantiated.
     */
    private ModuleSorterFactory()
    {
    }

    /**
     * Resulting order is Trend point folders first, sorted by display name, then control points by
     * item type and item number, then other components by display name. Example: item types 'A'
     * and 'B' give 'A' - 'B' = -1, so the 'A' point comes first; two 'A' points numbered 3 and 7
     * give 3 - 7 = -4.
     */
    public static Comparator<Property> makePointComparator(BComponent parent)
    {
        return (fst, snd) ->
        {
            BValue firstValue = parent.get(fst);
            BValue secondValue = parent.get(snd);
            // Points are tested before folders, so a pair holding a point is always decided by
            // compareToPoint, whichever side the point is on.
            if(firstValue instanceof BControlPoint)
            {
                return compareToPoint((BControlPoint) firstValue, secondValue);
            }
            else if(secondValue instanceof BControlPoint)
            {
                // The helper answers from the point's side; negating its result restores
                // first-versus-second order, so swapping the arguments flips the sign.
                return reverse(compareToPoint((BControlPoint) secondValue, firstValue));
            }
            else if(firstValue instanceof BTrendPointFolder)
            {
                return compareToPointFolder((BTrendPointFolder) firstValue, secondValue);
            }
            else if(secondValue instanceof BTrendPointFolder)
            {
                return reverse(compareToPointFolder((BTrendPointFolder) secondValue, firstValue));
            }
            else if(firstValue.isComponent() && secondValue.isComponent())
            {
                return compareByDisplayName(firstValue.asComponent(), secondValue.asComponent());
            }
            // Reached only when at least one value is not a component, such as a simple property
            // value; such pairs are left as ties.
            return EQUAL_TO;
        };
    }

    /**
     * Both points' proxy extensions are cast to BTrendProxyExt without a check, so every control
     * point under the parent must carry one. The item type chars are subtracted to rank the types,
     * and item numbers only break ties within one type.
     */
    private static int compareToPoint(BControlPoint point, BValue other)
    {
        if(other instanceof BControlPoint)
        {
            BTrendProxyExt firstExt = (BTrendProxyExt) point.getProxyExt();
            BTrendProxyExt secondExt = (BTrendProxyExt) ((BControlPoint) other).getProxyExt();
            char type1 = firstExt.getItemType();
            char type2 = secondExt.getItemType();
            if(type1 != type2)
            {
                return type1 - type2;
            }
            return firstExt.getItemNumber() - secondExt.getItemNumber();
        }
        else if(other instanceof BPointFolder)
        {
            // A point sorts after any point folder, Trend or not, and before every other value.
            return GREATER_THAN;
        }
        return LESS_THAN;
    }

    /**
     * A Trend point folder sorts before control points and before all non-folder values, and by
     * display name against another Trend point folder.
     */
    private static int compareToPointFolder(BTrendPointFolder folder, BValue other)
    {
        if(other instanceof BControlPoint)
        {
            return LESS_THAN;
        }
        else if(other instanceof BTrendPointFolder)
        {
            return compareByDisplayName(folder, other.asComponent());
        }
        else
        {
            return LESS_THAN;
        }
    }

    /**
     * History imports are ordered by plot number. Example: plot numbers 2 and 5 give 2 - 5 = -3,
     * so plot 2 comes first.
     */
    public static Comparator<Property> makeHistoryComparator(BTrendDeviceHistoryExt parent)
    {
        return (fst, snd) ->
        {
            BValue firstValue = parent.get(fst);
            BValue secondValue = parent.get(snd);
            if(firstValue instanceof BTrendHistoryImport)
            {
                return compareToHistoryImport((BTrendHistoryImport) firstValue, secondValue);
            }
            else if(secondValue instanceof BTrendHistoryImport)
            {
                return reverse(compareToHistoryImport((BTrendHistoryImport) secondValue, firstValue));
            }
            else if(firstValue.isComponent() && secondValue.isComponent())
            {
                return compareByDisplayName(firstValue.asComponent(), secondValue.asComponent());
            }
            return EQUAL_TO;
        };
    }

    private static int compareToHistoryImport(BTrendHistoryImport history, BValue other)
    {
        if(other instanceof BTrendHistoryImport)
        {
            return history.getPlotNumber() - ((BTrendHistoryImport) other).getPlotNumber();
        }
        else if(other.isComponent())
        {
            return compareByDisplayName(history, other.asComponent());
        }
        return LESS_THAN;
    }

    /**
     * Control schedules sort before schedule exports, and each group is ordered by item type and
     * then item number. An export also sorts before any non-schedule value, and so does a control
     * schedule. Components that are neither fall back to display name.
     */
    public static Comparator<Property> makeScheduleComparator(BTrendScheduleDeviceExt parent)
    {
        return (fst, snd) ->
        {
            BValue firstValue = parent.get(fst);
            BValue secondValue = parent.get(snd);
            if(firstValue instanceof BTrendScheduleExport)
            {
                return compareToScheduleExport((BTrendScheduleExport) firstValue, secondValue);
            }
            else if(secondValue instanceof BTrendScheduleExport)
            {
                return reverse(compareToScheduleExport((BTrendScheduleExport) secondValue, firstValue));
            }
            else if(firstValue instanceof BControlSchedule)
            {
                return compareToImportSchedule((BControlSchedule) firstValue, secondValue);
            }
            else if(secondValue instanceof BControlSchedule)
            {
                return reverse(compareToImportSchedule((BControlSchedule) secondValue, firstValue));
            }
            else if(firstValue.isComponent() && secondValue.isComponent())
            {
                return compareByDisplayName(firstValue.asComponent(), secondValue.asComponent());
            }
            return EQUAL_TO;
        };
    }

    private static int compareToScheduleExport(BTrendScheduleExport export, BValue other)
    {
        if(other instanceof BTrendScheduleExport)
        {
            BTrendScheduleExport otherExport = (BTrendScheduleExport) other;
            if(!(export.getItemType().equals(otherExport.getItemType())))
            {
                return export.getItemType().compareTo(otherExport.getItemType());
            }
            return export.getItemNumber() - ((BTrendScheduleExport) other).getItemNumber();
        }
        else if(other instanceof BControlSchedule)
        {
            return GREATER_THAN;
        }
        return LESS_THAN;
    }

    private static int compareToImportSchedule(BControlSchedule schedule, BValue other)
    {

        if(other instanceof BControlSchedule)
        {
            // The Trend import details live in a child slot named ext. If either lookup yields
            // null, the pair is treated as equal.
            BTrendScheduleImport firstExt = (BTrendScheduleImport) schedule.get("ext");
            BTrendScheduleImport secondExt = (BTrendScheduleImport) other.asComponent().get("ext");
            if(firstExt != null && secondExt != null)
            {
                if(!(firstExt.getItemType().equals(secondExt.getItemType())))
                {
                    return firstExt.getItemType().compareTo(secondExt.getItemType());
                }
                return firstExt.getItemNumber() - secondExt.getItemNumber();
            }
            return EQUAL_TO;
        }
        else if(other instanceof BTrendScheduleExport)
        {
            return LESS_THAN;
        }
        else
        {
            return LESS_THAN;
        }
    }

    private static int compareByDisplayName(BComponent first, BComponent second)
    {
        // Display names are fetched with a null context and compared with String.compareTo, which
        // is case-sensitive: "Zone" sorts before "alarm" because upper-case letters have lower
        // code points.
        String firstName = first.getDisplayName(null);
        String secondName = second.getDisplayName(null);
        return firstName.compareTo(secondName);
    }

    private static int reverse(int result)
    {
        return -result;
    }

    private static final int LESS_THAN = -1;
    private static final int EQUAL_TO = 0;
    private static final int GREATER_THAN = 1;
}
