// Stand-in for the host API class javax.baja.units.BUnit: a unit of measure, taken from the unit
// database by name.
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

  private BUnit(String name) { this.name = name; }

  /** The unit of that name; throws UnitException for a name the database does not hold. */
  public static BUnit getUnit(String name)
  {
    BUnit u = UNITS.get(name);
    if (u == null) throw new UnitException("unknown unit \"" + name + "\"");
    return u;
  }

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

  /** The unit database: the name of each unit. */
  private static Map<String, BUnit> load()
  {
    // The stub's units are names only, with no symbol, dimension, scale or offset, unlike
    // Niagara's BUnit, whose unit database also gives each unit those values so that one unit can
    // be converted to another of the same dimension.
    String[] names =
    {
      "null",

      "meter",
      "centimeter",
      "millimeter",
      "inch",
      "foot",
      "square meter",
      "square centimeter",
      "square foot",
      "square inch",
      "cubic meter",
      "cubic foot",
      "liter",
      "gallon",
      "imperial gallon",

      "second",
      "millisecond",
      "hundredths second",
      "minute",
      "hour",
      "day",
      "week",
      "julian month",
      "year",
      "per second",
      "per minute",
      "per hour",
      "hertz",
      "kilohertz",
      "megahertz",
      "cycles per minute",
      "cycles per hour",
      "revolutions per minute",
      "radian",
      "radians per second",
      "degrees angular",
      "degrees phase",

      "meters per second",
      "meters per minute",
      "meters per hour",
      "millimeters per second",
      "millimeters per minute",
      "kilometers per hour",
      "feet per second",
      "feet per minute",
      "miles per hour",
      "meters per second squared",

      "kilogram",
      "pound",
      "metric ton",
      "grams per second",
      "grams per minute",
      "kilograms per second",
      "kilograms per minute",
      "kilograms per hour",
      "pounds per second",
      "pounds per minute",
      "pounds per hour",
      "metric tons per hour",
      "kilograms per cubic meter",

      "cubic meters per second",
      "cubic meters per minute",
      "cubic meters per hour",
      "cubic feet per second",
      "cubic feet per minute",
      "liters per second",
      "liters per minute",
      "liters per hour",
      "gallons per minute",
      "imperial gallons per minute",

      "newton",
      "newton meter",
      "newton second",
      "newtons per meter st",
      "square meters per newton",
      "pascal",
      "hectopascal",
      "kilopascal",
      "millibar",
      "bar",
      "pounds per square inch",
      "psi per degree fahrenheit",
      "centimeters of water",
      "inches of water",
      "millimeters of mercury",
      "centimeters of mercury",
      "inches of mercury",

      "kelvin",
      "celsius",
      "fahrenheit",
      "degrees kelvin per hour",
      "degrees kelvin per minute",
      "degrees celsius per hour",
      "degrees celsius per minute",
      "degrees fahrenheit per hour",
      "degrees fahrenheit per minute",
      "degree days celsius",
      "degree days fahrenheit",

      "joule",
      "kilojoule",
      "megajoule",
      "watt hour",
      "kilowatt hour",
      "megawatt hour",
      "btu",
      "kilobtu",
      "megabtu",
      "therm",
      "kilojoule per kilogram",
      "joules per kilogram dry air",
      "kilojoules per kilogram dry air",
      "megajoules per kilogram dry air",
      "btus per pound",
      "btus per pound dry air",
      "joules per degree kelvin",
      "kilojoules per degree kelvin",
      "megajoules per degree kelvin",
      "joules per kilogram degree kelvin",
      "kilowatt hours per square meter",
      "kilowatt hours per square foot",
      "megajoules per square meter",
      "megajoules per square foot",

      "milliwatt",
      "watt",
      "kilowatt",
      "megawatt",
      "btus per hour",
      "kilobtus per hour",
      "horsepower",
      "tons refrigeration",
      "watts per square meter",
      "watts per square foot",
      "watts per meter degree kelvin",
      "watts per square meter degree kelvin",

      "milliampere",
      "ampere",
      "amperes per meter",
      "amperes per square meter",
      "millivolt",
      "volt",
      "kilovolt",
      "megavolt",
      "volts per meter",
      "volts per degree kelvin",
      "volt ampere",
      "kilovolt ampere",
      "megavolt ampere",
      "volt ampere reactive",
      "kilovolt ampere reactive",
      "megavolt ampere reactive",
      "power factor",
      "milliohm",
      "ohm",
      "kilohm",
      "megohm",
      "ohm meter",
      "siemens",
      "siemens per meter",
      "farad",
      "henry",
      "tesla",
      "weber",

      "candela",
      "candelas per square meter",
      "lumen",
      "lux",
      "footcandles",

      "percent",
      "percent per second",
      "percent relative humidity",
      "percent obscuration per foot",
      "percent obscuration per meter",
      "parts per million",
      "parts per billion",
      "grams of water per kilogram dry air",
      "dollar",
    };
    Map<String, BUnit> m = new HashMap<>();
    for (String name : names)
    {
      if (m.put(name, new BUnit(name)) != null) throw new IllegalStateException("unit listed twice: " + name);
    }
    return m;
  }
}
