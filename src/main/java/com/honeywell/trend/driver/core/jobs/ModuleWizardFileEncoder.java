/*
 * Writes module-wizard discovery results as an XML Baja object graph that the matching file
 * decoder reads back. Callers drive it in a fixed order: encodeDocumentStart, then for each device
 * encodeDeviceStart, its point folders and points, histories, time schedules and calendars, then
 * finishEncodeDevice, and finally encodeDocumentEnd. Start methods leave an element open that the
 * matching end method closes. Each point, history, schedule and calendar element is written and
 * closed in one call. Private helpers append n, t and v attributes fluently, and the t module
 * prefix is declared only once, on first use.
 */
package com.honeywell.trend.driver.core.jobs;

import com.honeywell.trend.driver.core.BTrendDevice;
import com.honeywell.trend.driver.core.history.BDiscoveredHistory;
import com.honeywell.trend.driver.core.point.BDiscoveredPoint;
import com.honeywell.trend.driver.core.point.BTrendPointFolder;
import com.honeywell.trend.driver.core.schedule.BDiscoveredCalendar;
import com.honeywell.trend.driver.core.schedule.BDiscoveredTimeSchedule;

import java.io.IOException;
import java.io.OutputStream;

import javax.baja.naming.SlotPath;
import javax.baja.sys.Property;
import javax.baja.xml.XWriter;

public class ModuleWizardFileEncoder extends XWriter
{
    /**
     * Constructor.
     */
    public ModuleWizardFileEncoder(OutputStream out) throws IOException
    {
        super(out);
    }

    public void encodeDocumentStart()
    {
        // write out document prolog
        prolog();
        // The document element is followed by an unnamed component element that declares the b
        // prefix; every device element is nested inside it.
        w("<bajaObjectGraph ").attr("version", "4.0").w(' ')
            .attr("reversibleEncodingKeySource", "none").w(">").nl();

        // start root component
        indent(2);
        w("<p ").attr("m", "b=baja").w(' ').attr("t", "b:Component").w(">");
        nl();
    }

    /**
     * Starts the serialized element for the given device, along with the counts
     * of new points, histories and schedules found for it.
     *
     * @param device
     * @param newPoints -  number of new points within the current device context.
     */
    public void encodeDeviceStart(BTrendDevice device, int newPoints, int newHistories, int newSchedules)
    {
        // start serialized device
        indent(4);
        w("<p ");
        // The slot name is device_ followed by the device handle. symbol() declares the t prefix
        // here if no earlier element has done so.
        symbol().attr("n", "device_" + device.getHandle()).w(' ')
            .attr("t", "t:ModuleWizardSerializedDevice").w(">").nl();

        // ord
        indent(6);
        // The ord is stored in its encoded string form; the decoder hands it to handlers through
        // getOrd to identify the device.
        w("<p ")
            .attr("n", "ord").w(' ')
            .attr("t", "b:Ord").w(' ')
            .attr("v", device.getHandleOrd().encodeToString()).w(" />").nl();

        // totalNewPointCount
        indent(6);
        // The three counts are plain decimal v attributes with no t attribute, unlike the ord
        // above.
        w("<p ").attr("n", "totalNewPointCount").w(' ')
            .attr("v", Integer.toString(newPoints)).w(" />").nl();

        // totalNewHistoryCount
        indent(6);
        w("<p ").attr("n", "totalNewHistoryCount").w(' ')
            .attr("v", Integer.toString(newHistories)).w(" />").nl();

        // totalNewScheduleCount
        indent(6);
        // After this last count the device element is left open; finishEncodeDevice closes it once
        // the children are written.
        w("<p ").attr("n", "totalNewScheduleCount").w(' ')
            .attr("v", Integer.toString(newSchedules)).w(" />").nl();
   }

    public void startPointFolder(String name, int instance)
    {
        indent(6);
        w("<p ");
        // The name is escaped into a legal slot name, and the decoder's SlotPath.unescape restores
        // the original text.
        symbol().name(SlotPath.escape(name)).type("t:TrendPointFolder").w(">").nl();
        indent(8).w("<p ");
        // The directory number goes into a child property named after
        // BTrendPointFolder.directoryNumber. The folder element stays open so points and
        // subfolders can be nested before endPointFolder.
        name(BTrendPointFolder.directoryNumber).value(Integer.toString(instance)).w(" />").nl();
    }

    public void endPointFolder()
    {
        // Each call closes one element opened by startPointFolder, so the two must pair up for the
        // XML to stay well formed.
        indent(6);
        w("</p>").nl();
    }

    public void encodePoint(BDiscoveredPoint point) throws IOException
    {
        // Slot name set to escaped point reference unless point slot is being overwritten array style
        String slot = point.getPropertyInParent() != null ? point.getName() : SlotPath.escape(point.getPointReference());
        indent(8);
        w("<p ");
        symbol().name(slot).type("t:DiscoveredPoint").w(">").nl();
        indent(10).w("<p ");
        // Child names come from the properties declared on the discovered types, so the written
        // names follow those types' slot names.
        name(BDiscoveredModule.moduleType).value(point.getModuleType()).w(" />").nl();
        indent(10).w("<p ");
        name(BDiscoveredModule.moduleNumber).value(Integer.toString(point.getModuleNumber())).w(" />").nl();
        indent(10).w("<p ");
        name(BDiscoveredModule.pointReference).value(point.getPointReference()).w(" />").nl();
        indent(10).w("<p ");
        name(BDiscoveredModule.label).value(point.getLabel()).w(" />").nl();
        indent(10).w("<p ");
        // Typed values such as facets carry an explicit t attribute and their encodeToString form,
        // so they decode back to the right type.
        name(BDiscoveredModule.facets).type("b:Facets").value(point.getFacets().encodeToString()).w(" />").nl();
        indent(10).w("<p ");
        name(BDiscoveredPoint.valueDataType).value(point.getValueDataType()).w(" />").nl();
        indent(10).w("<p ");
        name(BDiscoveredPoint.isWritable).value(point.getIsWritable()).w(" />").nl();
        indent(6);
        w("</p>").nl();
    }

    public void encodeHistory(BDiscoveredHistory history)
        throws IOException
    {
        // An existing slot name is reused when the history already has a parent; otherwise the
        // escaped module name becomes the slot name.
        String slot = history.getPropertyInParent() != null ? history.getName() : SlotPath.escape(history.getModuleName());
        indent(6);
        w("<p ");
        symbol().name(slot).type("t:DiscoveredHistory").w(">").nl();
        indent(8).w("<p ");
        name(BDiscoveredModule.moduleType).value(history.getModuleType()).w(" />").nl();
        indent(8).w("<p ");
        name(BDiscoveredModule.moduleNumber).value(history.getModuleNumber()).w(" />").nl();
        indent(8).w("<p ");
        name(BDiscoveredModule.pointReference).value(history.getPointReference()).w(" />").nl();
        indent(8).w("<p ");
        name(BDiscoveredModule.label).value(history.getLabel()).w(" />").nl();
        indent(8).w("<p ");
        name(BDiscoveredModule.facets).type("b:Facets").value(history.getFacets().encodeToString()).w(" />").nl();
        indent(8).w("<p ");
        name(BDiscoveredHistory.plotSource).value(history.getPlotSource()).w(" />").nl();
        indent(8).w("<p ");
        name(BDiscoveredHistory.plotCapacity).value(history.getPlotCapacity()).w(" />").nl();
        indent(8).w("<p ");
        name(BDiscoveredHistory.plotInterval).type("b:RelTime").value(history.getPlotInterval().encodeToString()).w(" />").nl();
        indent(8).w("<p ");
        name(BDiscoveredHistory.timingType).type("t:TimingType").value(history.getTimingType().encodeToString()).w(" />").nl();
        indent(8).w("<p ");
        name(BDiscoveredHistory.plotName).value(history.getPlotName()).w(" />").nl();
        indent(8).w("<p ");
        name(BDiscoveredHistory.precision).value(history.getPrecision()).w(" />").nl();
        indent(6);
        w("</p>").nl();
    }

    public void encodeTimeSchedule(BDiscoveredTimeSchedule schedule)
    {
        // Slot name set to escaped module name unless schedule slot is being overwritten array style
        String slot = schedule.getPropertyInParent() != null ? schedule.getName() : SlotPath.escape(schedule.getModuleName());
        indent(6);
        w("<p ");
        symbol().name(slot).type("t:DiscoveredTimeSchedule").w(">").nl();
        indent(8).w("<p ");
        name(BDiscoveredModule.moduleType).value(schedule.getModuleType()).w(" />").nl();
        indent(8).w("<p ");
        name(BDiscoveredModule.moduleNumber).value(schedule.getModuleNumber()).w(" />").nl();
        indent(8).w("<p ");
        name(BDiscoveredModule.pointReference).value(schedule.getPointReference()).w(" />").nl();
        indent(8).w("<p ");
        name(BDiscoveredModule.label).value(schedule.getLabel()).w(" />").nl();
        indent(8).w("<p ");
        name(BDiscoveredTimeSchedule.dataType).value(schedule.getDataType()).w(" />").nl();
        indent(8).w("<p ");
        name(BDiscoveredTimeSchedule.stateCategory).value(schedule.getStateCategory()).w(" />").nl();
        indent(6);
        w("</p>").nl();
    }

    public void encodeCalendar(BDiscoveredCalendar calendar)
    {
        // Slot name set to escaped module name unless calendar slot is being overwritten array style
        String slot = calendar.getPropertyInParent() != null ? calendar.getName() : SlotPath.escape(calendar.getModuleName());
        indent(6);
        w("<p ");
        symbol().name(slot).type("t:DiscoveredCalendar").w(">").nl();
        indent(8).w("<p ");
        name(BDiscoveredModule.moduleType).value(calendar.getModuleType()).w(" />").nl();
        indent(8).w("<p ");
        name(BDiscoveredModule.moduleNumber).value(calendar.getModuleNumber()).w(" />").nl();
        indent(8).w("<p ");
        name(BDiscoveredModule.pointReference).value(calendar.getPointReference()).w(" />").nl();
        indent(8).w("<p ");
        name(BDiscoveredModule.label).value(calendar.getLabel()).w(" />").nl();
        indent(8).w("<p ");
        name(BDiscoveredCalendar.scheduleConnections).value(calendar.getScheduleConnections()).w(" />").nl();
        indent(6);
        w("</p>").nl();
    }

    public void finishEncodeDevice()
    {
        // finish serialized device
        indent(4);
        // Closes the device element opened by encodeDeviceStart, so all of that device's folders
        // and modules must already be written.
        w("</p>").nl();
   }

    public void encodeDocumentEnd()
    {
        // Closes the root component and then the document element; no newline follows the last
        // tag.
        indent(2).w("</p>").nl();
        w("</bajaObjectGraph>");
    }

    /**
     * Uses the property's slot name for the n attribute. Every attribute helper appends a trailing
     * space, so any number of them can be chained before the closing text.
     */
    private ModuleWizardFileEncoder name(Property prop)
    {
        attr("n", prop.getName()).w(' ');

        return this;
    }

    private ModuleWizardFileEncoder name(String name)
    {
        attr("n", name).w(' ');

        return this;
    }

    ////////////////////////////////////////////
    // Additional Attributes
    ////////////////////////////////////////////

    private ModuleWizardFileEncoder value(int val)
    {
        attr("v", Integer.toString(val)).w(' ');

        return this;
    }

    private ModuleWizardFileEncoder value(String val)
    {
        attr("v", val).w(' ');

        return this;
    }

    private ModuleWizardFileEncoder value(boolean val)
    {
        attr("v", val ? "true" : "false").w(' ');

        return this;
    }

    private ModuleWizardFileEncoder type(String type)
    {
        attr("t", type).w(' ');

        return this;
    }

    /**
     * Declares the Trend module namespace on the first element that needs it.
     */
    private ModuleWizardFileEncoder symbol()
    {
        // Must be called before the n attribute on every element whose type uses the t prefix, so
        // that the first such element in the document carries the declaration.
        checkTrendModuleSymbolDefined();

        return this;
    }

    private void checkTrendModuleSymbolDefined()
    {
        if(!trendSymbolDefined)
        {
            // Written once per encoder instance: the flag stays set for its lifetime, and later
            // elements rely on the declaration made by the first one.
            attr("m", "t=TrendN4").w(' ');

            trendSymbolDefined = true;
        }
    }

    ////////////////////////////////////////////
    // Fields
    ////////////////////////////////////////////

    private boolean trendSymbolDefined;

}
