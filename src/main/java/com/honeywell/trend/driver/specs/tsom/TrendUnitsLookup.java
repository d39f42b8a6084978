/*
 * Converts Trend unit abbreviations into Baja BUnit objects. A lazily created singleton copies the
 * static RAW_SET_UNITS table into its own UNITS map. getBUnitsFromString trims the input and asks
 * the class lexicon for a Baja unit name, then falls back to that map, and resolves the name with
 * BUnit.getUnit. A blank input, an unknown abbreviation or any exception during resolution gives
 * the unit named "null", so callers always get a BUnit reference rather than null. getInstance
 * calls configureBasicMaps once, right after it creates the instance.
 */
package com.honeywell.trend.driver.specs.tsom;

import java.util.HashMap;
import java.util.Map;

import javax.baja.units.BUnit;
import javax.baja.util.Lexicon;

public final class TrendUnitsLookup
{
    /**
     * Singleton reference for double-checked locking; volatile so that a thread reading it outside
     * the lock sees the value published by the thread that created it.
     */
    private static volatile TrendUnitsLookup instance;
    /**
     * Private lock object for the creation path in getInstance, so outside code cannot synchronize
     * on the same monitor.
     */
    private static final Object mutex = new Object();
    /**
     * Lexicon bound to this class; getUnit consults its entries before the built-in table, so a
     * lexicon entry for an abbreviation overrides the table value.
     */
    private static final Lexicon lex = Lexicon.make( TrendUnitsLookup.class );

    // Prevent instantiation.
    private TrendUnitsLookup() {}

    /**
     * Returns the single shared instance, creating it and filling its map on first call; later
     * calls take the unsynchronized fast path.
     */
    public static TrendUnitsLookup getInstance()
    {
        // Copies the volatile field into a local, so the common path does one volatile read and
        // returns what it checked.
        TrendUnitsLookup result = instance;
        if( null == result )
        {
            synchronized( mutex )
            {
                // Re-read under the lock because another thread may have created the instance
                // while this one was waiting on mutex.
                result = instance;
                if( null == result )
                {
                    // The map is filled before the field is assigned, so no thread sees the
                    // instance without its complete map.
                    result = new TrendUnitsLookup();
                    result.configureBasicMaps();
                    instance = result;
                }
            }
        }
        return result;
    }

    /**
     * Fills UNITS from RAW_SET_UNITS only when UNITS is still null, so repeated calls leave the
     * existing map unchanged; the method itself takes no lock.
     */
    public void configureBasicMaps()
    {
        if( null == UNITS )
        {
            UNITS = new HashMap<>();
            RAW_SET_UNITS.forEach(( s, integer ) ->
            {
                // Keys are stored as interned strings; lookups still use equals, so any equal
                // string finds them, and values are shared with the static table.
                String s1 = UNITS.put( s.intern(), integer );
            } );
        }
    }

    /**
     * Example: "  kWh " is trimmed to "kWh". With no lexicon entry the table gives "kilowatt
     * hour", which goes to BUnit.getUnit. Null, "" or "   " skip the lookup and return the "null"
     * unit.
     */
    public BUnit getBUnitsFromString( String trendUnits )
    {
        BUnit result = null;

        try
        {
            if( trendUnits != null && trendUnits.trim().length() > 0 )
            {
                // The trimmed text is the key for both the lexicon and the table, so keys match
                // only without surrounding spaces.
                String expectedUnit = getUnit( trendUnits.trim() );
                // No mapping leaves result null, which selects the fallback below.
                if( null != expectedUnit )
                    result = BUnit.getUnit( expectedUnit );
            }
        }
        catch( Exception e )
        {
            // Suppress all errors; falls back to the null unit below.
        }

        // This fallback is outside the try, so an exception from this call reaches the caller
        // instead of being suppressed.
        if( null == result )
            result = BUnit.getUnit( "null" );

        return result;
    }

    /**
     * Resolves a trimmed abbreviation to a Baja unit name, lexicon first and table second; returns
     * null when neither knows the key.
     */
    private String getUnit( String key )
    {
        String lexicon = lex.getText( key );
        // The lexicon value counts only if it is non-null, non-empty and not the very String
        // object passed in as key; this is an identity test, so any other result sends the lookup
        // to the table.
        if( null != lexicon && ( lexicon.length() > 0 ) && ( lexicon != key ) )
            return lexicon;

        // Exact, case-sensitive lookup: "lux" and "Lux" are separate keys, while "LUX" finds
        // nothing and returns null.
        return UNITS.get( key );
    }

    // Instance variables.
    private Map<String,String> UNITS = null;

    // Constant data.

    /**
     * Basic mapping of Trend unit abbreviations to Baja unit names,
     * copied into the UNITS map with interned keys.
     */
    private static final Map<String,String> RAW_SET_UNITS;
    /**
     * Runs at class initialisation, before any instance exists, so configureBasicMaps always sees
     * the complete table. A repeated key would replace the earlier value silently.
     */
    static
    {
        RAW_SET_UNITS = new HashMap<>();
        RAW_SET_UNITS.put( "m/s2", "meters per second squared" );
        RAW_SET_UNITS.put( "m2", "square meter" );
        RAW_SET_UNITS.put( "cm2", "square centimeter" );
        RAW_SET_UNITS.put( "ft2", "square foot" );
        RAW_SET_UNITS.put( "in2", "square inch" );
        RAW_SET_UNITS.put( "$USD", "dollar" );

        RAW_SET_UNITS.put( "mA", "milliampere" );
        RAW_SET_UNITS.put( "A", "ampere" );
        RAW_SET_UNITS.put( "A/m", "amperes per meter" );
        RAW_SET_UNITS.put( "A/m2", "amperes per square meter" );
        // Same target as "A/m2" above, so both spellings resolve to one unit.
        RAW_SET_UNITS.put( "Am2", "amperes per square meter" );

        RAW_SET_UNITS.put( "F", "farad" );
        RAW_SET_UNITS.put( "h", "henry" );
        RAW_SET_UNITS.put( "H", "henry"); // Duplicate of h.
        RAW_SET_UNITS.put( "Ohm", "ohm" );
        RAW_SET_UNITS.put( "Ohmm", "ohm meter" );
        RAW_SET_UNITS.put( "mOhm", "milliohm" );
        RAW_SET_UNITS.put( "kOhm", "kilohm" );
        RAW_SET_UNITS.put( "MOhm", "megohm" );
        RAW_SET_UNITS.put( "S", "siemens" );
        RAW_SET_UNITS.put( "S/m", "siemens per meter" );
        RAW_SET_UNITS.put( "T", "tesla" );
        RAW_SET_UNITS.put( "V", "volt" );
        RAW_SET_UNITS.put( "mV", "millivolt" );
        RAW_SET_UNITS.put( "kV", "kilovolt" );
        RAW_SET_UNITS.put( "MV", "megavolt" );

        RAW_SET_UNITS.put( "VA", "volt ampere" );
        RAW_SET_UNITS.put( "kVA", "kilovolt ampere" );
        RAW_SET_UNITS.put( "MVA", "megavolt ampere" );
        RAW_SET_UNITS.put( "var", "volt ampere reactive" );
        RAW_SET_UNITS.put( "kvar", "kilovolt ampere reactive" );
        RAW_SET_UNITS.put( "Mvar", "megavolt ampere reactive" );
        RAW_SET_UNITS.put( "V/K", "volts per degree kelvin" );
        RAW_SET_UNITS.put( "V/m", "volts per meter" );
        RAW_SET_UNITS.put( "degP", "degrees phase" );
        RAW_SET_UNITS.put( "pf", "power factor" );
        RAW_SET_UNITS.put( "Wb", "weber" );

        RAW_SET_UNITS.put( "J", "joule" );
        RAW_SET_UNITS.put( "kJ", "kilojoule" );
        RAW_SET_UNITS.put( "kJkg", "kilojoule per kilogram" );
        RAW_SET_UNITS.put( "MJ", "megajoule" );
        RAW_SET_UNITS.put( "Wh", "watt hour" );
        RAW_SET_UNITS.put( "kWh", "kilowatt hour" );
        // Second spelling of "kWh"; both give "kilowatt hour".
        RAW_SET_UNITS.put( "kw-hr", "kilowatt hour" );
        RAW_SET_UNITS.put( "MWh", "megawatt hour" );

        RAW_SET_UNITS.put( "btu", "btu" );
        RAW_SET_UNITS.put( "kbtu", "kilobtu" );
        RAW_SET_UNITS.put( "Mbtu", "megabtu" );
        RAW_SET_UNITS.put( "thrm", "therm" );
        RAW_SET_UNITS.put( "th", "metric tons per hour" );
        RAW_SET_UNITS.put( "J/kg", "joules per kilogram dry air" );
        RAW_SET_UNITS.put( "kJkd", "kilojoules per kilogram dry air" );
        RAW_SET_UNITS.put( "MJkg", "megajoules per kilogram dry air" );
        RAW_SET_UNITS.put( "b/ld", "btus per pound dry air" );
        RAW_SET_UNITS.put( "b/lb","btus per pound" );
        RAW_SET_UNITS.put( "J/K", "joules per degree kelvin" );
        RAW_SET_UNITS.put( "kJ/K", "kilojoules per degree kelvin" );
        RAW_SET_UNITS.put( "MJ/K", "megajoules per degree kelvin" );
        RAW_SET_UNITS.put( "JkgK", "joules per kilogram degree kelvin" );

        RAW_SET_UNITS.put( "N", "newton" );

        RAW_SET_UNITS.put( "c/h", "cycles per hour" );
        RAW_SET_UNITS.put( "c/m", "cycles per minute" );
        RAW_SET_UNITS.put( "Hz", "hertz" );
        RAW_SET_UNITS.put( "kHz", "kilohertz" );
        RAW_SET_UNITS.put( "MHz", "megahertz" );
        RAW_SET_UNITS.put( "h-1", "per hour" );
        RAW_SET_UNITS.put( "g/kg", "grams of water per kilogram dry air" );
        RAW_SET_UNITS.put( "%RH", "percent relative humidity" );
        RAW_SET_UNITS.put( "%rh", "percent relative humidity" ); // duplication with above.

        RAW_SET_UNITS.put( "mm", "millimeter" );
        RAW_SET_UNITS.put( "cm", "centimeter" );
        RAW_SET_UNITS.put( "m", "meter" );
        RAW_SET_UNITS.put( "inch", "inch" );
        RAW_SET_UNITS.put( "feet", "foot" );

        RAW_SET_UNITS.put( "cd", "candela" );
        RAW_SET_UNITS.put( "cdm2", "candelas per square meter" );
        RAW_SET_UNITS.put( "W/f2", "watts per square foot" );
        RAW_SET_UNITS.put( "W/m2", "watts per square meter" );
        RAW_SET_UNITS.put( "lum", "lumen" );
        RAW_SET_UNITS.put( "Lux", "lux" ); // Dup to below but needed for case differentiation.
        RAW_SET_UNITS.put( "lux", "lux" );
        RAW_SET_UNITS.put( "ftcd", "footcandles" );

        RAW_SET_UNITS.put( "kg", "kilogram" );
        RAW_SET_UNITS.put( "lb", "pound" );
        RAW_SET_UNITS.put( "t", "metric ton" );
        RAW_SET_UNITS.put( "g/s", "grams per second" );
        RAW_SET_UNITS.put( "g/m", "grams per minute" );
        RAW_SET_UNITS.put( "kg/s", "kilograms per second" );
        RAW_SET_UNITS.put( "kg/m", "kilograms per minute" );
        RAW_SET_UNITS.put( "kg/h", "kilograms per hour" );
        RAW_SET_UNITS.put( "lb/s", "pounds per second" );
        RAW_SET_UNITS.put( "lb/m", "pounds per minute" );
        RAW_SET_UNITS.put( "lb/h", "pounds per hour" );
        RAW_SET_UNITS.put( "t/h", "metric tons per hour" );

        RAW_SET_UNITS.put( "mW", "milliwatt" );
        RAW_SET_UNITS.put( "W", "watt" );
        RAW_SET_UNITS.put( "kW", "kilowatt" );
        RAW_SET_UNITS.put( "MW", "megawatt" );
        RAW_SET_UNITS.put( "bt/h", "btus per hour" );
        RAW_SET_UNITS.put( "kb/h", "kilobtus per hour" );
        RAW_SET_UNITS.put( "hp", "horsepower" );
        RAW_SET_UNITS.put( "tr", "tons refrigeration" );

        RAW_SET_UNITS.put( "Pa", "pascal" );
        RAW_SET_UNITS.put( "hPa", "hectopascal" );
        RAW_SET_UNITS.put( "kPa", "kilopascal" );
        RAW_SET_UNITS.put( "mBar", "millibar" );
        RAW_SET_UNITS.put( "Bar", "bar" );
        RAW_SET_UNITS.put( "psi", "pounds per square inch" );
        RAW_SET_UNITS.put( "cmw", "centimeters of water" );
        RAW_SET_UNITS.put( "inwc", "inches of water" );

        RAW_SET_UNITS.put( "mmHg", "millimeters of mercury" );
        RAW_SET_UNITS.put( "cmHg", "centimeters of mercury" );
        RAW_SET_UNITS.put( "inHg", "inches of mercury" );

        RAW_SET_UNITS.put( "K", "kelvin" );
        RAW_SET_UNITS.put( "\u00b0K", "kelvin" ); // Degree + K
        RAW_SET_UNITS.put( "K/h", "degrees kelvin per hour" );
        RAW_SET_UNITS.put( "K/m", "degrees kelvin per minute" );
        RAW_SET_UNITS.put( "DegC", "celsius" );
        RAW_SET_UNITS.put( "DegF", "fahrenheit" );
        RAW_SET_UNITS.put( "\u00b0C", "celsius" ); // Degree + C
        RAW_SET_UNITS.put( "\u00b0F", "fahrenheit" ); // Degree + F

        RAW_SET_UNITS.put( "DDyC", "degree days celsius" );
        RAW_SET_UNITS.put( "DDyF", "degree days fahrenheit" );
        RAW_SET_UNITS.put( "year", "year" );
        RAW_SET_UNITS.put( "mnth", "julian month" );
        RAW_SET_UNITS.put( "week", "week" );
        RAW_SET_UNITS.put( "day", "day" );
        RAW_SET_UNITS.put( "hour", "hour" );
        RAW_SET_UNITS.put( "min", "minute" );
        RAW_SET_UNITS.put( "sec", "second" );
        RAW_SET_UNITS.put( ".01s", "hundredths second" );
        RAW_SET_UNITS.put( "ms", "millisecond" );

        RAW_SET_UNITS.put( "Nm", "newton meter" );
        RAW_SET_UNITS.put( "mm/s", "millimeters per second" );
        RAW_SET_UNITS.put( "mm/m", "millimeters per minute" );
        RAW_SET_UNITS.put( "m/s", "meters per second" );
        RAW_SET_UNITS.put( "m/m", "meters per minute" );
        RAW_SET_UNITS.put( "m/h", "meters per hour" );
        RAW_SET_UNITS.put( "km/h", "kilometers per hour" );
        RAW_SET_UNITS.put( "ft/s", "feet per second" );
        RAW_SET_UNITS.put( "fpm", "feet per minute" );
        RAW_SET_UNITS.put( "mph", "miles per hour" );

        RAW_SET_UNITS.put( "cuft", "cubic foot" );
        RAW_SET_UNITS.put( "m3", "cubic meter" );
        RAW_SET_UNITS.put( "gall", "imperial gallon" );
        RAW_SET_UNITS.put( "l", "liter" );
        RAW_SET_UNITS.put( "USg", "gallon" );
        RAW_SET_UNITS.put( "cfs", "cubic feet per second" );
        RAW_SET_UNITS.put( "cfm", "cubic feet per minute" );
        RAW_SET_UNITS.put( "m3/s", "cubic meters per second" );
        RAW_SET_UNITS.put( "m3/m", "cubic meters per minute" );
        RAW_SET_UNITS.put( "m3/h", "cubic meters per hour" );
        RAW_SET_UNITS.put( "igpm", "imperial gallons per minute" );
        RAW_SET_UNITS.put( "l/s", "liters per second" );
        RAW_SET_UNITS.put( "l/m", "liters per minute" );
        RAW_SET_UNITS.put( "l/h", "liters per hour" );
        RAW_SET_UNITS.put( "gpm", "gallons per minute" );

        RAW_SET_UNITS.put( "deg", "degrees angular" );
        RAW_SET_UNITS.put( "DC/h", "degrees celsius per hour" );
        RAW_SET_UNITS.put( "DC/m", "degrees celsius per minute" );
        RAW_SET_UNITS.put( "DF/h", "degrees fahrenheit per hour" );
        RAW_SET_UNITS.put( "DF/m", "degrees fahrenheit per minute" );
        RAW_SET_UNITS.put( "kgm3", "kilograms per cubic meter" );
        RAW_SET_UNITS.put( "kWhm", "kilowatt hours per square meter" );
        RAW_SET_UNITS.put( "kWhf", "kilowatt hours per square foot" );
        RAW_SET_UNITS.put( "MJm2", "megajoules per square meter" );
        RAW_SET_UNITS.put( "MJsf", "megajoules per square foot" );
        RAW_SET_UNITS.put( "Ns", "newton second" );
        RAW_SET_UNITS.put( "N/m", "newtons per meter st" );
        RAW_SET_UNITS.put( "ppm", "parts per million" );
        RAW_SET_UNITS.put( "ppb", "parts per billion" );
        // Matching is on the whole key, so "%" does not capture "%/s" or "%/m"; each needs its own
        // entry.
        RAW_SET_UNITS.put( "%", "percent" );
        RAW_SET_UNITS.put( "%/ft", "percent obscuration per foot" );
        RAW_SET_UNITS.put( "%/m", "percent obscuration per meter" );
        RAW_SET_UNITS.put( "%/s", "percent per second" );
        RAW_SET_UNITS.put( "pm", "per minute" );
        RAW_SET_UNITS.put( "ps", "per second" );
        RAW_SET_UNITS.put( "psiF", "psi per degree fahrenheit" );
        RAW_SET_UNITS.put( "rad", "radian" );
        RAW_SET_UNITS.put( "rd/s", "radians per second" );
        RAW_SET_UNITS.put( "rpm", "revolutions per minute" );

        RAW_SET_UNITS.put( "m2/N", "square meters per newton" );

        RAW_SET_UNITS.put( "WmK", "watts per meter degree kelvin" );
        RAW_SET_UNITS.put( "Wm2K", "watts per square meter degree kelvin" );
    }

}
