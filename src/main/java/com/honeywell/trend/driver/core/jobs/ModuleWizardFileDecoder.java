/*
 * Reads a Baja value document of module-wizard results and replays it as a sequence of callbacks
 * to a Handler. The constructor prepares a decoder over a buffered view of the stream.
 * decodeDocument then decodes the root component and, for each serialized device child, calls
 * startDevice, then the points, point folders, histories, time schedules and calendars, then
 * endDevice. Folders are walked recursively, so every startPointFolder is matched by an
 * endPointFolder.
 */
package com.honeywell.trend.driver.core.jobs;

import com.honeywell.trend.driver.core.history.BDiscoveredHistory;
import com.honeywell.trend.driver.core.jobs.data.BModuleWizardSerializedDevice;
import com.honeywell.trend.driver.core.point.BDiscoveredPoint;
import com.honeywell.trend.driver.core.point.BTrendPointFolder;
import com.honeywell.trend.driver.core.schedule.BDiscoveredCalendar;
import com.honeywell.trend.driver.core.schedule.BDiscoveredTimeSchedule;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.baja.io.ValueDocDecoder;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;

public class ModuleWizardFileDecoder
{
    public ModuleWizardFileDecoder(InputStream in) throws IOException
    {
        try
        {
            // Any non-I/O failure while building the decoder is wrapped, so callers only see
            // IOException. An IOException is rethrown unchanged.
            this.decoder = new ValueDocDecoder(new BufferedInputStream(in));
        }
        catch(IOException e)
        {
            throw e;
        }
        catch(Exception e)
        {
            throw new IOException(e);
        }
    }

    public void decodeDocument(Handler handler)
        throws Exception
    {
        // The root must decode to a component. Only its direct children of the serialized device
        // type are visited, and any other children are ignored.
        BComponent root = (BComponent)decoder.decodeDocument();

        // iterate over the devices
        BModuleWizardSerializedDevice dev;
        BModuleWizardSerializedDevice[] devices = (BModuleWizardSerializedDevice[])root.getChildren(BModuleWizardSerializedDevice.class);
        for(int dIndex = 0; dIndex < devices.length; ++dIndex)
        {
            dev = devices[dIndex];
            // Every later callback up to endDevice belongs to the device identified by this ord.
            handler.startDevice(dev.getOrd());

            // iterate over the points
            BDiscoveredPoint[] points = (BDiscoveredPoint[])dev.getChildren(BDiscoveredPoint.class);
            for(int i = 0; i < points.length; ++i)
            {
                handler.point(points[i]);
            }

            // iterate over any folders
            BTrendPointFolder[] folders = (BTrendPointFolder[])dev.getChildren(BTrendPointFolder.class);
            // At device level, all direct points are reported before any folder, whatever their
            // slot order.
            for(int i = 0; i < folders.length; ++i)
            {
                handlePointFolder(handler, folders[i]);
            }

            // iterate over the histories
            BDiscoveredHistory[] histories = (BDiscoveredHistory[])dev.getChildren(BDiscoveredHistory.class);
            for(int i = 0; i < histories.length; ++i)
            {
                handler.history(histories[i]);
            }

            // iterate over the Time Schedules
            BDiscoveredTimeSchedule[] schedules = (BDiscoveredTimeSchedule[])dev.getChildren(BDiscoveredTimeSchedule.class);
            for(int i = 0; i < schedules.length; ++i)
            {
                handler.schedule(schedules[i]);
            }

            // iterate over the calendars
            BDiscoveredCalendar[] calendars = (BDiscoveredCalendar[])dev.getChildren(BDiscoveredCalendar.class);
            for(int i = 0; i < calendars.length; ++i)
            {
                handler.calendar(calendars[i]);
            }

            // Called once per device even when the device has no children of any listed kind.
            handler.endDevice();
        }

    }

    /**
     * Drill into folders recursively until we either finish all nodes or find
     * a dead end.
     *
     * @param handler
     * @param folder
     */
    private static void handlePointFolder(Handler handler, BTrendPointFolder folder)
    {
        // push context (into child folder)
        handler.startPointFolder(SlotPath.unescape(folder.getName()),
            folder.getDirectoryNumber());

        // recurse through child folders
        BComplex[] children = (BComplex[])folder.getChildren(BComplex.class);

        // Inside a folder, points and subfolders are reported interleaved in slot order, and other
        // child types are skipped. The folder name was unescaped above, so handlers see the
        // original text.
        for(int i = 0; i < children.length; ++i)
        {
            if(children[i] instanceof BDiscoveredPoint)
            {
                handler.point((BDiscoveredPoint)children[i]);
            }
            else if(children[i] instanceof BTrendPointFolder)
            {
                handlePointFolder(handler, ((BTrendPointFolder)children[i]));
            }
        }

        // pop context (out of child folder)
        handler.endPointFolder();
    }

//////////////////////////////////////////////////////////////////
// Handler
//////////////////////////////////////////////////////////////////

    public interface Handler
    {
        /**
         * An implementation can keep the current device as context until endDevice, since all of
         * that device's callbacks fall between the two calls.
         */
        public void startDevice(BOrd ord);

        /**
         * Calls nest for subfolders, so a point belongs to the innermost folder that has been
         * started and not yet ended.
         */
        public void startPointFolder(String name, int directoryNumber);

        public void point(BDiscoveredPoint point);

        public void endPointFolder();

        public void history(BDiscoveredHistory history);

        public void schedule(BDiscoveredTimeSchedule schedule);

        public void calendar(BDiscoveredCalendar calendar);

        public void endDevice();
    }

//////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////

    private final ValueDocDecoder decoder;
}
