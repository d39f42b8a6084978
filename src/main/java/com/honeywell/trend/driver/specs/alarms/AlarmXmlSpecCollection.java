/*
 * Answers alarm spec queries from the alarm spec file, loading the file lazily on the first query
 * of an instance. Each query calls initialiseDb, which through ensureAlarmSpecificationsAreLoaded
 * parses the file chosen by SpecFilePaths into a map keyed by alarm code. That map is then split
 * into per-state tables keyed by attribute definition. Code-based queries read the main map and
 * getAttributeAlarmCode reads the per-state tables, while the description key needs no spec data
 * and skips loading.
 */
package com.honeywell.trend.driver.specs.alarms;

import com.honeywell.trend.driver.core.TrendContextualisedLogger;
import com.honeywell.trend.driver.core.TrendLogUtil;
import com.honeywell.trend.driver.specs.BaseXmlSpecCollection;
import com.honeywell.trend.driver.specs.SpecFilePaths;
import com.honeywell.trend.driver.specs.tsom.TsomSpecificationException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.logging.Level;

import javax.baja.file.BIFile;
import javax.baja.util.Lexicon;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Representation of the TREND alarm specifications.
 * <p>
 * The data is cached to remove overhead from multiple requests.
 */
public class AlarmXmlSpecCollection 
    extends BaseXmlSpecCollection
    implements TrendAlarmSpecs
{
    /**
     * Logger for this class.
     */
    private static final TrendContextualisedLogger log = TrendLogUtil.getLogger(TrendLogUtil.LOGGER_NAMES.TREND_ALARMS, "[Alarm Specs]");

    /**
     * Global Lock Object guarding the reading and parsing of the alarm specification file.
     */
    private static final Object alarmSpecLoadLock = new Object();

    /**
     * Alarm specifications indexed by alarm code; {@code null} until the data has been loaded.
     */
    private SortedMap<String, AlarmSpecification> codeToAlarmsMap;

    /**
     * Lookup of attribute definition to its Clear alarm specification.
     */
    private SortedMap<String, AlarmSpecification> clearedAttributeCodeLookup;

    /**
     * Lookup of attribute definition to its InAlarm alarm specification.
     */
    private SortedMap<String, AlarmSpecification> inAlarmAttributeCodeLookup;

    /**
     * Lookup of attribute definition to its Event alarm specification.
     */
    private SortedMap<String, AlarmSpecification> eventAttributeCodeLookup;

    /**
     * Lookup of attribute definition to its Fault alarm specification.
     */
    private volatile SortedMap<String, AlarmSpecification> faultAttributeCodeLookup;

    /**
     * Nothing is loaded here; the spec file is read by the first query on this instance.
     */
    public AlarmXmlSpecCollection()
    {

    }

    /**
     * Loads the data file from the required resource and populates the internal collections.
     * <p>
     * Returns early if the data is already loaded.
     *
     * @return {@code true} if the data was already loaded before this call.
     * @throws TsomSpecificationException Error.
     */
    private boolean initialiseDb()
        throws TsomSpecificationException
    {
        return !ensureAlarmSpecificationsAreLoaded();
    }

    /**
     * Ensures the alarm specifications are loaded.
     *
     * @return {@code true} if the alarm specifications were not already loaded.
     * @throws TsomSpecificationException Error.
     */
    private boolean ensureAlarmSpecificationsAreLoaded()
        throws TsomSpecificationException
    {
        // Once loading has finished, the fault lookup table, assigned last, is non-null even when
        // parsing failed and left the map empty or partial, so this instance does not read the file again.
        if(faultAttributeCodeLookup != null)
        {
            return false;
        }

        synchronized (alarmSpecLoadLock)
        {
            if(faultAttributeCodeLookup != null)
            {
                return false;
            }

            if (log.isLoggable(Level.FINEST))
            {
                log.finest("Initialising alarm specification data...");
            }

            // Each load needs a fresh handler, since the handler keeps parse state between
            // callbacks.
            AlarmSpecXmlHandler specHandler = new AlarmSpecXmlHandler();
            // Parse errors are logged inside loadData and not rethrown, so a bad file leaves
            // whatever specs were read before the error.
            loadData(SpecFilePaths.getAlarmSpecFile(), specHandler);
            // The map must be assigned before generateAttributeLookupTables, because
            // generateLookupTable filters codeToAlarmsMap.
            codeToAlarmsMap = specHandler.getAlarmSpecMap();
            generateAttributeLookupTables();

            if (log.isLoggable(Level.FINEST))
            {
                log.finest("Loaded alarm specification data. Found information on " + codeToAlarmsMap.size() + " alarm types.");
            }
        }
        return true;
    }

    /**
     * Generates the lookup tables for retrieving alarm code for an attribute.
     */
    private void generateAttributeLookupTables()
    {
        clearedAttributeCodeLookup =
                generateLookupTable(AlarmSpecification.AlarmStates.Clear);
        eventAttributeCodeLookup =
                generateLookupTable(AlarmSpecification.AlarmStates.Event);
        inAlarmAttributeCodeLookup =
                generateLookupTable(AlarmSpecification.AlarmStates.InAlarm);
        faultAttributeCodeLookup =
                generateLookupTable(AlarmSpecification.AlarmStates.Fault);
    }

    /**
     * Populates a lookup table for the supplied alarm state, with keys being the attribute definitions, and values
     * being the alarm specifications that include them.
     *
     * @param almState The state to filter the lookup table by.
     * @return The lookup table for the supplied state.
     */
    private SortedMap<String, AlarmSpecification> generateLookupTable(final AlarmSpecification.AlarmStates almState)
    {
        final TreeMap<String, AlarmSpecification> newFitleredTable = new TreeMap<>();
        // TreeMap values come out in ascending alarm-code order. When two specs in the same state
        // list the same definition, the later put wins, so the key maps to the spec with the
        // higher code.
        final AlarmSpecification[] matchedAlarms = codeToAlarmsMap.values().stream().filter(a -> a.alarmState == almState).toArray(AlarmSpecification[]::new);
        for(AlarmSpecification spec : matchedAlarms)
        {
            for(String attr : spec.attributeDefinitions)
            {
                newFitleredTable.put(attr, spec);
            }
        }
        return newFitleredTable;
    }

    /**
     * Load XML data from the specified file, using the specified handler.
     *
     * @param file The .xml file containing the required data.
     * @param handler The handler capable of handling the XML file.
     */
    static protected void loadData(final BIFile file,
                                   final DefaultHandler handler)
    {
        // Declared outside the try so the finally block can close whatever stream was opened.
        InputStream is = null;
        try
        {
            is = file.getInputStream();
            // Configure and create SAX parser.
            SAXParser saxParser = makeSaxParser();

            // Parse the input.
            saxParser.parse(is, handler);
        }
        catch(IOException | SAXException | ParserConfigurationException e)
        {
            // The three caught exception types are only logged, so callers see the same result for
            // a failed load as for an empty file; other runtime exceptions still propagate.
            if (log.isLoggable(Level.INFO))
            {
                log.log(Level.INFO, String.format("Failed to load alarm specification data. Cause = %s", e.getMessage()), e);
            }
        }
        finally
        {
            if (is != null)
            {
                try
                {
                    // A close failure is logged only at FINEST, since the parsed data is already
                    // held by the handler.
                    is.close();
                }
                catch(IOException ioe)
                {
                    if(log.isLoggable(Level.FINEST))
                    {
                        log.log(Level.FINEST, "Unexpected issue in closing streams for " + file.getFilePath() + " with error " + ioe.getMessage(), ioe);
                    }
                }
            }
        }
    }

    @Override
    public Optional<AlarmSpecification> getAlarmSpecificationForCode(String alarmCode)
        throws TsomSpecificationException
    {
        initialiseDb();
        if (alarmCode != null && alarmCode.length() > 0)
        {
            // A three-character code is padded to four with a leading space, e.g. XYZ becomes "
            // XYZ", to match the file's keys; codes of other lengths are looked up unchanged.
            if (alarmCode.length() == 3)
            {
                // Codes in the spec file are four characters, padded with a leading space.
                alarmCode = " " + alarmCode;
            }

            // The lookup is exact and case-sensitive, since codeToAlarmsMap is a TreeMap with
            // natural String ordering.
            AlarmSpecification result = codeToAlarmsMap.get(alarmCode);
            if (result != null)
            {
                return Optional.of(result);
            }
        }

        // Reached for null or empty codes as well as unmatched ones; the logged code shows any
        // padding added above.
        if (log.isLoggable(Level.FINEST))
        {
            log.finest(String.format("Alarm code \"%s\" not found in specification file.", alarmCode));
        }
        return Optional.empty();
    }

    @Override
    public String getAttributeAlarmCode(final String moduleLetter, final int alarmTypeEnum, final AlarmSpecification.AlarmStates state)
    {
        try
        {
            initialiseDb();
        }
        catch(TsomSpecificationException tse)
        {
                // A load failure yields the UNKN code rather than an exception.
                return AlarmSpecification.UNKNOWN_ALARM_CODE;
        }
        // The int is appended as decimal text, so module letter S and type 3 give key S3, matching
        // the handler's ModuleLetter plus AttributeAlarmOrdinal strings.
        final String key = (moduleLetter + alarmTypeEnum).intern();
        AlarmSpecification alarmcode;
        switch(state)
        {
            case Clear:
                alarmcode = clearedAttributeCodeLookup.get(key);
                break;

            case InAlarm:
                // An attribute with no InAlarm spec falls back to its Fault spec, so a fault-state
                // code can be reported for an InAlarm request.
                alarmcode = inAlarmAttributeCodeLookup.get(key);
                if(alarmcode == null)
                {
                    // Fall back to a fault lookup
                    alarmcode = faultAttributeCodeLookup.get(key);
                }
                break;

            case Event:
                alarmcode = eventAttributeCodeLookup.get(key);
                break;

            // Direct Fault requests, and any other state, are not looked up and always end as
            // UNKN.
            case Fault:
            default:
                // Unsupported
                alarmcode = null;
                break;
        }
        // Any miss, e.g. a key absent from the chosen table, returns UNKNOWN_ALARM_CODE rather
        // than null.
        return alarmcode != null ? alarmcode.getAlarmCode() : AlarmSpecification.UNKNOWN_ALARM_CODE;
    }

    @Override
    public String getAlarmDescriptionResourceKey(final String alarmCode)
    {
        // Equals signs become the word equals and surrounding spaces are trimmed, e.g. " X=Y"
        // becomes XequalsY, giving lexicon key alarmLookup.XequalsY.
        final String key = alarmCode.replace("=", "equals").trim();
        // If the lexicon has no entry for that key, the raw alarm code is returned as the default.
        return lex.get("alarmLookup." + key, alarmCode);
    }

    @Override
    public AlarmSpecification.AlarmStates getAlarmStateFromAlarmCode(final String alarmcode)
    {
        AlarmSpecification.AlarmStates state =
            AlarmSpecification.AlarmStates.Unknown;
        try
        {
            initialiseDb();
        }
        catch(TsomSpecificationException tse)
        {
            return state;
        }

        // Unlike getAlarmSpecificationForCode, this does not pad three-character codes, so the
        // code must match a map key exactly; getNormalisedCategoryFromAlarmCode matches the same
        // way.
        if (codeToAlarmsMap.keySet().contains(alarmcode))
        {
            state = codeToAlarmsMap.get(alarmcode).getAlarmState();
        }
        return state;
    }

    @Override
    public AlarmSpecification.AlarmEventCategory getNormalisedCategoryFromAlarmCode(final String alarmcode)
    {
        try
        {
            initialiseDb();
        }
        catch (TsomSpecificationException tse)
        {
            return AlarmSpecification.AlarmEventCategory.Unknown;
        }

        if (codeToAlarmsMap.keySet().contains(alarmcode))
        {
            return codeToAlarmsMap.get(alarmcode).getCategory();
        }
        return AlarmSpecification.AlarmEventCategory.Unknown;
    }

    /**
     * A static lexicon that getAlarmDescriptionResourceKey uses to map description keys to text;
     * it is built once when the class loads.
     */
    private static Lexicon lex = Lexicon.make(AlarmXmlSpecCollection.class);
}
