// Stand-in for the host API class javax.baja.naming.OrdQueryList: the parsed queries of an ord, as
// a query's normalize is given them; nothing here normalizes an ord.
package javax.baja.naming;

public class OrdQueryList
{
}
