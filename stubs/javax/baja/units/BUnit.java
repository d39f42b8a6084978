// Stand-in for the host API class javax.baja.units.BUnit: a unit of measure (name and symbol),
// taken from the unit database by name.
package javax.baja.units;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import javax.baja.data.BIDataValue;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BUnit extends BSimple implements BIDataValue
{
  public static final Type TYPE = Sys.loadType(BUnit.class);

  private static final Map<String, BUnit> UNITS = load();

  /** The unit named "null": no unit. */
  public static final BUnit DEFAULT = getUnit("null");

  private final String name;
  private final String symbol;

  private BUnit(String name, String symbol)
  {
    this.name = name;
    this.symbol = symbol;
  }

  /** The unit of that name; throws UnitException for a name the database does not hold. */
  public static BUnit getUnit(String name)
  {
    BUnit u = UNITS.get(name);
    if (u == null) throw new UnitException("unknown unit \"" + name + "\"");
    return u;
  }

  public String getSymbol() { return symbol; }

  @Override
  public Type getType() { return TYPE; }

  /** The unit's name. */
  @Override
  public String encodeToString() { return name; }

  @Override
  public BObject decodeFromString(String s) throws IOException
  {
    try
    {
      return getUnit(s);
    }
    catch (UnitException e)
    {
      throw new IOException(e.getMessage(), e);
    }
  }

  /** The unit database: name and symbol of each unit. */
  private static Map<String, BUnit> load()
  {
    String[][] table =
    {
      { "null", "" },

      { "meter", "m" },
      { "centimeter", "cm" },
      { "millimeter", "mm" },
      { "inch", "in" },
      { "foot", "ft" },
      { "square meter", "m\u00b2" },
      { "square centimeter", "cm\u00b2" },
      { "square foot", "ft\u00b2" },
      { "square inch", "in\u00b2" },
      { "cubic meter", "m\u00b3" },
      { "cubic foot", "ft\u00b3" },
      { "liter", "l" },
      { "gallon", "gal" },
      { "imperial gallon", "imp gal" },

      { "second", "s" },
      { "millisecond", "ms" },
      { "hundredths second", "cs" },
      { "minute", "min" },
      { "hour", "h" },
      { "day", "d" },
      { "week", "wk" },
      { "julian month", "mo" },
      { "year", "yr" },
      { "per second", "/s" },
      { "per minute", "/min" },
      { "per hour", "/h" },
      { "hertz", "Hz" },
      { "kilohertz", "kHz" },
      { "megahertz", "MHz" },
      { "cycles per minute", "cpm" },
      { "cycles per hour", "cph" },
      { "revolutions per minute", "rpm" },
      { "radian", "rad" },
      { "radians per second", "rad/s" },
      { "degrees angular", "\u00b0" },
      { "degrees phase", "\u00b0" },

      { "meters per second", "m/s" },
      { "meters per minute", "m/min" },
      { "meters per hour", "m/h" },
      { "millimeters per second", "mm/s" },
      { "millimeters per minute", "mm/min" },
      { "kilometers per hour", "km/h" },
      { "feet per second", "ft/s" },
      { "feet per minute", "ft/min" },
      { "miles per hour", "mph" },
      { "meters per second squared", "m/s\u00b2" },

      { "kilogram", "kg" },
      { "pound", "lb" },
      { "metric ton", "t" },
      { "grams per second", "g/s" },
      { "grams per minute", "g/min" },
      { "kilograms per second", "kg/s" },
      { "kilograms per minute", "kg/min" },
      { "kilograms per hour", "kg/h" },
      { "pounds per second", "lb/s" },
      { "pounds per minute", "lb/min" },
      { "pounds per hour", "lb/h" },
      { "metric tons per hour", "t/h" },
      { "kilograms per cubic meter", "kg/m\u00b3" },

      { "cubic meters per second", "m\u00b3/s" },
      { "cubic meters per minute", "m\u00b3/min" },
      { "cubic meters per hour", "m\u00b3/h" },
      { "cubic feet per second", "ft\u00b3/s" },
      { "cubic feet per minute", "cfm" },
      { "liters per second", "l/s" },
      { "liters per minute", "l/min" },
      { "liters per hour", "l/h" },
      { "gallons per minute", "gpm" },
      { "imperial gallons per minute", "imp gal/min" },

      { "newton", "N" },
      { "newton meter", "N\u00b7m" },
      { "newton second", "N\u00b7s" },
      { "newtons per meter st", "N/m" },
      { "square meters per newton", "m\u00b2/N" },
      { "pascal", "Pa" },
      { "hectopascal", "hPa" },
      { "kilopascal", "kPa" },
      { "millibar", "mbar" },
      { "bar", "bar" },
      { "pounds per square inch", "psi" },
      { "psi per degree fahrenheit", "psi/\u00b0F" },
      { "centimeters of water", "cmH2O" },
      { "inches of water", "inH2O" },
      { "millimeters of mercury", "mmHg" },
      { "centimeters of mercury", "cmHg" },
      { "inches of mercury", "inHg" },

      { "kelvin", "K" },
      { "celsius", "\u00b0C" },
      { "fahrenheit", "\u00b0F" },
      { "degrees kelvin per hour", "K/h" },
      { "degrees kelvin per minute", "K/min" },
      { "degrees celsius per hour", "\u00b0C/h" },
      { "degrees celsius per minute", "\u00b0C/min" },
      { "degrees fahrenheit per hour", "\u00b0F/h" },
      { "degrees fahrenheit per minute", "\u00b0F/min" },
      { "degree days celsius", "\u00b0C\u00b7d" },
      { "degree days fahrenheit", "\u00b0F\u00b7d" },

      { "joule", "J" },
      { "kilojoule", "kJ" },
      { "megajoule", "MJ" },
      { "watt hour", "Wh" },
      { "kilowatt hour", "kWh" },
      { "megawatt hour", "MWh" },
      { "btu", "Btu" },
      { "kilobtu", "kBtu" },
      { "megabtu", "MBtu" },
      { "therm", "thm" },
      { "kilojoule per kilogram", "kJ/kg" },
      { "joules per kilogram dry air", "J/kg" },
      { "kilojoules per kilogram dry air", "kJ/kg" },
      { "megajoules per kilogram dry air", "MJ/kg" },
      { "btus per pound", "Btu/lb" },
      { "btus per pound dry air", "Btu/lb" },
      { "joules per degree kelvin", "J/K" },
      { "kilojoules per degree kelvin", "kJ/K" },
      { "megajoules per degree kelvin", "MJ/K" },
      { "joules per kilogram degree kelvin", "J/(kg\u00b7K)" },
      { "kilowatt hours per square meter", "kWh/m\u00b2" },
      { "kilowatt hours per square foot", "kWh/ft\u00b2" },
      { "megajoules per square meter", "MJ/m\u00b2" },
      { "megajoules per square foot", "MJ/ft\u00b2" },

      { "milliwatt", "mW" },
      { "watt", "W" },
      { "kilowatt", "kW" },
      { "megawatt", "MW" },
      { "btus per hour", "Btu/h" },
      { "kilobtus per hour", "kBtu/h" },
      { "horsepower", "hp" },
      { "tons refrigeration", "TR" },
      { "watts per square meter", "W/m\u00b2" },
      { "watts per square foot", "W/ft\u00b2" },
      { "watts per meter degree kelvin", "W/(m\u00b7K)" },
      { "watts per square meter degree kelvin", "W/(m\u00b2\u00b7K)" },

      { "milliampere", "mA" },
      { "ampere", "A" },
      { "amperes per meter", "A/m" },
      { "amperes per square meter", "A/m\u00b2" },
      { "millivolt", "mV" },
      { "volt", "V" },
      { "kilovolt", "kV" },
      { "megavolt", "MV" },
      { "volts per meter", "V/m" },
      { "volts per degree kelvin", "V/K" },
      { "volt ampere", "VA" },
      { "kilovolt ampere", "kVA" },
      { "megavolt ampere", "MVA" },
      { "volt ampere reactive", "var" },
      { "kilovolt ampere reactive", "kvar" },
      { "megavolt ampere reactive", "Mvar" },
      { "power factor", "pf" },
      { "milliohm", "m\u03a9" },
      { "ohm", "\u03a9" },
      { "kilohm", "k\u03a9" },
      { "megohm", "M\u03a9" },
      { "ohm meter", "\u03a9\u00b7m" },
      { "siemens", "S" },
      { "siemens per meter", "S/m" },
      { "farad", "F" },
      { "henry", "H" },
      { "tesla", "T" },
      { "weber", "Wb" },

      { "candela", "cd" },
      { "candelas per square meter", "cd/m\u00b2" },
      { "lumen", "lm" },
      { "lux", "lx" },
      { "footcandles", "fc" },

      { "percent", "%" },
      { "percent per second", "%/s" },
      { "percent relative humidity", "%RH" },
      { "percent obscuration per foot", "%/ft" },
      { "percent obscuration per meter", "%/m" },
      { "parts per million", "ppm" },
      { "parts per billion", "ppb" },
      { "grams of water per kilogram dry air", "g/kg" },
      { "dollar", "$" },
    };
    Map<String, BUnit> m = new HashMap<>();
    for (String[] row : table)
    {
      if (m.put(row[0], new BUnit(row[0], row[1])) != null) throw new IllegalStateException("unit listed twice: " + row[0]);
    }
    return m;
  }
}
