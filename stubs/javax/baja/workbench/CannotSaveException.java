// Stand-in for the host API class javax.baja.workbench.CannotSaveException: an editor's value could
// not be saved.
package javax.baja.workbench;

public class CannotSaveException extends Exception
{
  public CannotSaveException(String message) { super(message); }
}
