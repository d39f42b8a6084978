// Stand-in for the host API class javax.baja.collection.Column: a named column of a table.
package javax.baja.collection;

public final class Column
{
  private final String name;

  public Column(String name) { this.name = name; }

  public String getName() { return name; }

  @Override
  public String toString() { return name; }
}
