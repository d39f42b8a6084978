// Stand-in for the host API class javax.baja.workbench.mgr.MgrController: the commands of a manager
// and what they do: New makes components of a type the user picks, Edit edits the selected ones,
// Discover puts the manager in learn mode (a manager starts its job itself), Cancel cancels the
// learn's job, Add adds what is selected in the learn table.
package javax.baja.workbench.mgr;

import java.util.ArrayList;
import java.util.List;

import javax.baja.job.BJob;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.ToggleCommand;
import javax.baja.util.Lexicon;

public class MgrController
{
  private static final Lexicon LEX = Lexicon.make("workbench");

  private final BAbstractManager manager;
  private IMgrCommand[] commands;

  public final MgrCommand newCommand;
  public final MgrCommand edit;
  public final MgrCommand discover;
  public final MgrCommand cancel;
  public final MgrCommand add;
  public final ToggleCommand learnMode;

  public MgrController(BAbstractManager manager)
  {
    this.manager = manager;
    newCommand = new MgrCommand(manager, LEX, "new")
    {
      @Override
      public CommandArtifact doInvoke() throws Exception
      {
        MgrEdit e = promptForNew(null);
        return e == null ? null : e.invoke(null);
      }
    };
    edit = new MgrCommand(manager, LEX, "edit")
    {
      @Override
      public CommandArtifact doInvoke() throws Exception { return doEdit(null); }
    };
    discover = new MgrCommand(manager, LEX, "discover")
    {
      @Override
      public CommandArtifact doInvoke() throws Exception { return doDiscover(null); }
    };
    cancel = new MgrCommand(manager, LEX, "cancel")
    {
      @Override
      public CommandArtifact doInvoke()
      {
        BJob job = getManager().getLearn().getJob();
        if (job != null) job.cancel();
        return null;
      }
    };
    add = new MgrCommand(manager, LEX, "add")
    {
      @Override
      public CommandArtifact doInvoke() throws Exception { return doAdd(getManager().getLearn().getTable().getSelectedObjects(), null); }
    };
    learnMode = new ToggleCommand(manager, LEX.getText("learnMode.label"));
  }

  public BAbstractManager getManager() { return manager; }

  /** The commands of the manager's tool bar, made when first asked. */
  public synchronized IMgrCommand[] getCommands()
  {
    if (commands == null) commands = makeCommands();
    return commands;
  }

  protected IMgrCommand[] makeCommands() { return new IMgrCommand[] { newCommand, edit, discover, cancel, add }; }

  /** Enables the commands that need a selection when there is one. */
  public void updateCommands() { edit.setEnabled(getSelectedRows().length > 0); }

  public int[] getSelectedRows() { return manager.getModel().getTable().getSelectedRows(); }

  public BComponent[] getSelectedComponents()
  {
    List<BComponent> out = new ArrayList<>();
    for (Object o : manager.getModel().getTable().getSelectedObjects()) out.add((BComponent)o);
    return out.toArray(new BComponent[0]);
  }

  public CommandArtifact doDiscover(Context cx) throws Exception
  {
    learnMode.setSelected(true);
    return null;
  }

  /** Makes an edit of the selected components. */
  public CommandArtifact doEdit(Context cx) throws Exception
  {
    MgrEdit e = new MgrEdit(manager, edit.getLabel());
    for (BComponent c : getSelectedComponents()) e.addRow(new MgrEditRow(c, null, null));
    return e.getRows().length == 0 ? null : e.invoke(cx);
  }

  /** Makes an edit adding a component for each discovery object that has no existing one. */
  protected CommandArtifact doAdd(Object[] discovery, Context cx) throws Exception
  {
    MgrEdit e = new MgrEdit(manager, add.getLabel());
    for (Object dis : discovery)
    {
      MgrLearn learn = manager.getLearn();
      MgrTypeInfo[] types = learn.getExisting(dis) != null ? null : learn.toTypes(dis);
      if (types != null && types.length > 0) learn.toRow(dis, e.addRow(dis, types));
    }
    return e.getRows().length == 0 ? null : e.invoke(cx);
  }

  /** Makes an edit of one new component of the first new type, or null when there is none. */
  public MgrEdit promptForNew(Context cx) throws Exception
  {
    MgrTypeInfo[] types = manager.getModel().getNewTypes();
    if (types == null || types.length == 0) return null;
    MgrEdit e = new MgrEdit(manager, newCommand.getLabel());
    e.addRow(null, types);
    return e;
  }

  /** A command of a manager's tool bar. */
  public interface IMgrCommand
  {
  }

  public static class MgrCommand extends Command implements IMgrCommand
  {
    public MgrCommand(BWidget owner, Lexicon lexicon, String key) { super(owner, lexicon, key); }
  }
}
