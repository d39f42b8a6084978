// Stand-in for the host API interface javax.baja.data.BIDataValue: a simple value that can be held as data, such as a facet value.
package javax.baja.data;

import javax.baja.sys.BInterface;

public interface BIDataValue extends BInterface
{
}
