// Stand-in for the host's "bql:" ord scheme: a minimal query over the components below the base
// (the station if the base is none), "select [columns] from module:Type [where property = value]".
// The result is a table with a row for each matching component in tree order; its columns are
// the properties named (a row's cell is the property's value; "handle" is the component's handle),
// and with columns named each row is a data row of its cells. A trailing "stop" keeps the search
// from going below a component that matches. The one column COUNT(*) or SUM(property) gives one
// row: the number of matches (an Integer), or the sum of the property over them (a Double).
package javax.baja.naming;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.baja.collection.BITable;
import javax.baja.collection.Column;
import javax.baja.collection.ColumnList;
import javax.baja.collection.TableCursor;
import javax.baja.sys.BComponent;
import javax.baja.sys.BDouble;
import javax.baja.sys.BIObject;
import javax.baja.sys.BINumeric;
import javax.baja.sys.BInteger;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

final class BqlScheme extends BOrdScheme
{
  private static final Pattern QUERY =
    Pattern.compile("select\\s+(.*?)\\s*from\\s+(\\S+)(?:\\s+where\\s+(\\w+)\\s*=\\s*(.*?))?(\\s+stop)?", Pattern.CASE_INSENSITIVE);
  private static final Pattern AGGREGATE = Pattern.compile("(COUNT|SUM)\\((.*)\\)", Pattern.CASE_INSENSITIVE);

  BqlScheme() { super("bql"); }

  @Override
  public OrdTarget resolve(OrdTarget base, OrdQuery query)
  {
    Matcher m = QUERY.matcher(query.getBody().trim());
    Type type = m.matches() ? Sys.getType(m.group(2)) : null;
    if (type == null) throw new UnresolvedException("bql:" + query.getBody());
    BComponent root = base.get() instanceof BComponent ? (BComponent)base.get() : Sys.getStation();
    List<BComponent> rows = new ArrayList<>();
    collect(root, type, m.group(3), m.group(4), m.group(5) != null, rows);
    List<Column> columns = new ArrayList<>();
    for (String c : m.group(1).split(","))
      if (!c.isBlank()) columns.add(new Column(c.trim()));
    Matcher a = AGGREGATE.matcher(m.group(1).trim());
    BIObject aggregate = null;
    if (a.matches() && a.group(1).equalsIgnoreCase("COUNT")) aggregate = BInteger.make(rows.size());
    else if (a.matches())
    {
      double sum = 0;
      for (BComponent row : rows) sum += ((BINumeric)row.get(a.group(2).trim())).getNumeric();
      aggregate = BDouble.make(sum);
    }
    return new OrdTarget(base.getOrd(), new Table(rows, new ColumnList(columns.toArray(new Column[0])), aggregate));
  }

  private static void collect(BComponent c, Type type, String property, String value, boolean stop, List<BComponent> rows)
  {
    if (c.getType().is(type) && (property == null || value.equals(String.valueOf(c.get(property)))))
    {
      rows.add(c);
      if (stop) return;
    }
    for (BComponent child : c.getChildComponents())
      collect(child, type, property, value, stop, rows);
  }

  @Override
  public Type getType() { return BOrd.TYPE; }

  private static final class Table extends BObject implements BITable<BIObject>
  {
    private final List<BComponent> rows;
    private final ColumnList columns;
    /** The value of an aggregate column, or null. */
    private final BIObject aggregate;

    Table(List<BComponent> rows, ColumnList columns, BIObject aggregate)
    {
      this.rows = rows;
      this.columns = columns;
      this.aggregate = aggregate;
    }

    @Override
    public ColumnList getColumns() { return columns; }

    @Override
    public TableCursor<BIObject> cursor()
    {
      return new TableCursor<BIObject>()
      {
        private int row = -1;

        @Override
        public boolean next() { return ++row < (aggregate != null ? 1 : rows.size()); }

        @Override
        public BIObject get()
        {
          if (columns.size() == 0) return rows.get(row);
          BIObject[] cells = new BIObject[columns.size()];
          for (int i = 0; i < cells.length; i++) cells[i] = cell(columns.get(i));
          return new com.tridium.data.BDataRow(columns, cells);
        }

        @Override
        public BIObject cell(Column column)
        {
          if (aggregate != null) return aggregate;
          BComponent c = rows.get(row);
          return column.getName().equals("handle") ? BString.make(String.valueOf(c.getHandle())) : c.get(column.getName());
        }

        @Override
        public void close() { }
      };
    }

    @Override
    public Type getType() { return BOrd.TYPE; }
  }
}
