// Stand-in for the host API class javax.baja.units.UnitDatabase: the units known by name (the
// table itself is in BUnit).
package javax.baja.units;

public final class UnitDatabase
{
  private UnitDatabase() { }

  /** The unit of that name; throws UnitException for a name the database does not hold. */
  public static BUnit getUnit(String name) { return BUnit.getUnit(name); }
}
