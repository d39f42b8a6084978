/*
 * SAX handler that turns AlarmCodeSpec elements into AlarmSpecification objects keyed by alarm
 * code. startElement creates the active spec and collects each nested AttributeDefinition as a
 * module letter plus ordinal string. endElement attaches the collected strings to the spec and
 * stores it. State carries between callbacks, so one instance serves a single parse, after which
 * getAlarmSpecMap exposes the result.
 */
package com.honeywell.trend.driver.specs.alarms;

import java.util.ArrayList;
import java.util.Optional;
import java.util.SortedMap;
import java.util.TreeMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parser for the alarm Xml spec file.
 * <p>
 * Collects each alarm code specification and its attribute definitions, indexed by alarm code.
 */
public class AlarmSpecXmlHandler extends DefaultHandler
{
    /**
     * Transient reference to the alarm specification interface currently being read.
     */
    private AlarmSpecification activeSpec = null;

    /**
     * Transient collection of the attribute definition entries found in the current active alarm specification.
     */
    private ArrayList<String> foundAttributeDefinitions = new ArrayList<>();

    /**
     * Collection of the alarm specification interfaces, indexed by their alarm code.
     */
    private final TreeMap<String, AlarmSpecification> readMap =
        new TreeMap<>();

    /**
     * {@inheritDoc}
     *
     * Here, you open up a new QName collection and set up the class fields.
     */
    @Override
    public void startElement(final String uri, final String localName, final String qName, final Attributes attributes)
        throws SAXException
    {
        if ("AlarmCodeSpec".equalsIgnoreCase(qName))
        {
            // PairedCode is optional but the other four attributes are required. A spec missing
            // any of them is ignored together with its attribute definitions, because activeSpec
            // stays null.
            String alarmCodeStr = attributes.getValue("AlarmCode");
            String pairedAlarmCodeStr = attributes.getValue("PairedCode");
            String alarmStateStr = attributes.getValue("AlarmState");
            String category = attributes.getValue("Category");
            String logToDb = attributes.getValue("LogToDB");
            if(alarmCodeStr != null
                && alarmStateStr != null
                && category != null
                && logToDb != null)
            {
                // Any other length, e.g. a three-character code without its leading space, throws
                // and aborts the whole parse.
                if (alarmCodeStr.length() != 4)
                {
                    throw new SAXException("Alarm code is not four characters \"" + alarmCodeStr + "\"");
                }
                // AlarmState and Category must match an enum constant name exactly, since valueOf
                // throws IllegalArgumentException otherwise; LogToDB is true only for a
                // case-insensitive true.
                activeSpec =
                    new AlarmSpecification(alarmCodeStr,
                        pairedAlarmCodeStr != null ? Optional.of(pairedAlarmCodeStr) : Optional.empty(),
                        AlarmSpecification.AlarmStates.valueOf(alarmStateStr),
                        Boolean.valueOf(logToDb),
                        AlarmSpecification.AlarmEventCategory.valueOf(category),
                        AlarmSpecification.EMPTY_ATTRIBUTE_DEFINITIONS);
            }
        }
        else if ("AttributeDefinition".equalsIgnoreCase(qName) && activeSpec != null)
        {
            // ModuleLetter S and AttributeAlarmOrdinal 3 give S3, the same form
            // AlarmXmlSpecCollection builds from a module letter and an int when looking up alarm
            // codes.
            String attributeDefinition =
                (attributes.getValue("ModuleLetter") + attributes.getValue("AttributeAlarmOrdinal")).intern();
            foundAttributeDefinitions.add(attributeDefinition);
        }
    }

    /**
     * {@inheritDoc}
     *
     * Here you look for the closing tag of an alarm code specification ("AlarmCodeSpec") and save it to the map.
     */
    @Override
    public void endElement(final String uri, final String localName, final String qName)
        throws SAXException
    {
        if ("AlarmCodeSpec".equalsIgnoreCase(qName) && activeSpec != null)
        {
            // When nothing was collected, toArray returns EMPTY_ATTRIBUTE_DEFINITIONS itself,
            // which keeps the identity check in AlarmSpecification.toString valid. A non-empty
            // list is copied, then replaced with a fresh list for the next spec.
            activeSpec.attributeDefinitions = foundAttributeDefinitions.toArray(AlarmSpecification.EMPTY_ATTRIBUTE_DEFINITIONS);
            if(!foundAttributeDefinitions.isEmpty())
            {
                foundAttributeDefinitions = new ArrayList<>();
            }
            Object replacedElement =
                readMap.put(activeSpec.getAlarmCode(), activeSpec);
            activeSpec = null;
            // The duplicate is found only after put, so the map already holds the later spec when
            // the exception stops the parse.
            if (replacedElement != null)
            {
                throw new SAXException("Alarm Spec is duplicated with alarm code: " + ((AlarmSpecification) replacedElement).getAlarmCode());
            }
        }
    }

    /**
     * Get the map of parsed alarm specs.
     *
     * @return Map of alarm code to parsed alarm specification.
     */
    public final SortedMap<String, AlarmSpecification> getAlarmSpecMap()
    {
        return readMap;
    }
}
