// Stand-in for the host API class javax.baja.ui.transfer.TransferEnvelope: data dragged or copied,
// in the forms it is offered in.
package javax.baja.ui.transfer;

import java.util.Map;

public class TransferEnvelope
{
  private final Map<TransferFormat, Object> data;

  public TransferEnvelope(Map<TransferFormat, Object> data) { this.data = Map.copyOf(data); }

  /** The data in a form, or null when it is not offered in it. */
  public Object getData(TransferFormat format) { return data.get(format); }
}
