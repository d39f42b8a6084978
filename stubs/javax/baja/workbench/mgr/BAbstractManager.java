// Stand-in for the host API class javax.baja.workbench.mgr.BAbstractManager: a manager view of a
// component, its target: a model of the target's children shown in a table, a controller whose
// commands (new, edit, discover, add...) change them and, for a manager with discovery, a learn
// table of what a job found. The three parts are made when first asked. Nothing is drawn here.
package javax.baja.workbench.mgr;

import javax.baja.sys.BComponent;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.view.BWbComponentView;

public abstract class BAbstractManager extends BWbComponentView
{
  private MgrModel model;
  private MgrController controller;
  private MgrLearn learn;
  private boolean learnMade;

  protected abstract MgrModel makeModel();

  protected abstract MgrController makeController();

  /** A manager without discovery has no learn. */
  protected MgrLearn makeLearn() { return null; }

  public synchronized MgrModel getModel()
  {
    if (model == null) model = makeModel();
    return model;
  }

  public synchronized MgrController getController()
  {
    if (controller == null) controller = makeController();
    return controller;
  }

  public synchronized MgrLearn getLearn()
  {
    if (!learnMade)
    {
      learn = makeLearn();
      learnMade = true;
    }
    return learn;
  }

  /** The component the manager is loaded with. */
  public BComponent getTarget()
  {
    BObject v = getCurrentValue();
    return v == null ? null : v.asComponent();
  }

  @Override
  protected void doLoadValue(BObject value, Context cx) { }

  /** Takes an event of the target's tree: the tables read the target when asked, so nothing is
   *  kept that needs refreshing. */
  public void handleComponentEvent(BComponentEvent event) { }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAbstractManager.class);
}
