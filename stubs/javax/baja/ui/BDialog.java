// Stand-in for the host API class javax.baja.ui.BDialog: a dialog box. Nothing is drawn here: a
// message meant for the user goes to the log.
package javax.baja.ui;

import java.util.logging.Logger;

public final class BDialog
{
  private static final Logger LOG = Logger.getLogger("ui.dialog");

  private BDialog() { }

  /** An information message to the user. */
  public static void info(Object owner, String title, Object message)
  {
    LOG.info(title + ": " + message);
  }
}
