/*
 * Edits a BOrd that points at a vCNC communication profile by offering two radio buttons,
 * permanent or on-demand connection. Loading resolves the ord against the active Workbench target
 * and selects the button that matches the profile's permanent-connection flag. Saving finds the
 * Trend network in the station, scans its vCNC usage profiles and returns the session-relative ord
 * of the first one whose flag matches the selected button. The two toggle commands share one
 * ToggleCommandGroup, so only one is selected at a time, and each marks the editor modified when
 * it becomes selected.
 */
package com.honeywell.trend.driver.fe;

import com.honeywell.trend.driver.comm.linklayer.profiles.BVCncCommunicationProfile;
import com.honeywell.trend.driver.core.BTrendNetwork;

import javax.baja.collection.BITable;
import javax.baja.collection.Row;
import javax.baja.driver.BDriverContainer;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.BComponentSpace;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BRadioButton;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.ToggleCommand;
import javax.baja.ui.ToggleCommandGroup;
import javax.baja.ui.pane.BGridPane;
import javax.baja.util.Lexicon;
import javax.baja.workbench.CannotSaveException;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

@NiagaraType
public class BVCncConnectionProfileFE extends BWbFieldEditor
{
  public Type getType() { return TYPE; }
  public static final javax.baja.sys.Type TYPE = Sys.loadType(BVCncConnectionProfileFE.class);

  public BVCncConnectionProfileFE()
  {
    // Putting both commands in the same group makes them mutually exclusive, and because the
    // buttons are built from the commands, the selection state lives in the commands.
    group.add(permanentCommand);
    group.add(demandCommand);
    this.permanentButton = new BRadioButton(permanentCommand);
    this.demandButton = new BRadioButton(demandCommand);
    BGridPane gp = new BGridPane(2);
    gp.setUniformColumnWidth(true);
    gp.add(null, this.permanentButton);
    gp.add(null, this.demandButton);
    setContent(gp);
  }
  
  public void setEnabled(boolean en)
  {
    // The commands are enabled along with the editor because the radio buttons follow their
    // commands.
    super.setEnabled(en);
    permanentCommand.setEnabled(en);
    demandCommand.setEnabled(en);
  }
  
  protected void doLoadValue(BObject uconv, Context cx)
    throws Exception
  {
    BOrd ord = (BOrd)uconv;
    // A null ord leaves the previous selection untouched, and any resolve or cast failure is
    // passed on to the caller.
    if (!ord.isNull())
    {
      BObject to = getWbShell().getActiveOrdTarget().get();
      BVCncCommunicationProfile prof = (BVCncCommunicationProfile)ord.resolve(to).get();
      // Slots are loaded before getPermanentConnection is read, since the resolved profile may not
      // have them loaded yet.
      prof.loadSlots();
      if (prof.getPermanentConnection()) {
        permanentCommand.setSelected(true);
      } else {
        demandCommand.setSelected(true);
      }
    }
  }
  
  protected BObject doSaveValue(BObject uconv, Context cx)
    throws Exception
  {
    // The incoming value is ignored; the result is searched for from the root of the component
    // space holding the active ord target.
    BObject to = getWbShell().getActiveOrdTarget().get();
    BComponentSpace cs = to.asComponent().getComponentSpace();
    BComponent net = cs.getRootComponent();
    if (net == null) {
      throw new CannotSaveException("Cannot find component space.");
    }
    // If neither button is selected, this is false and the search looks for an on-demand profile.
    boolean permanent = group.getSelected() == permanentCommand;
    BTrendNetwork trendNetwork = findTrendNetwork(net);
    if (trendNetwork != null)
    {
      BVCncCommunicationProfile[] profiles = (BVCncCommunicationProfile[])trendNetwork.
        getVCncUsageProfiles().getChildren(BVCncCommunicationProfile.class);
      for (int i = 0; i < profiles.length; i++)
      {
        profiles[i].loadSlots();
        // The first match in child order wins: with on-demand selected and profiles [permanent,
        // on-demand, on-demand], the second profile is returned.
        if (((permanent) && (profiles[i].getPermanentConnection())) || ((!permanent) && (!profiles[i].getPermanentConnection())))
        {
          return profiles[i].getNavOrd().relativizeToSession();
        }
        
      }
      // This is reached when no profile carries the wanted flag, including when the usage folder
      // has no profiles.
      throw new CannotSaveException("Could not find suitable vCNC profile.");
    }
    throw new CannotSaveException("Could not find Trend network component.");
  }
  
  private static BTrendNetwork findTrendNetwork(BComponent root)
  {
    // The fast path looks only at the first driver container and its first Trend network.
    BDriverContainer[] dm = (BDriverContainer[])root.getChildren(BDriverContainer.class);
    if ((dm != null) && (dm.length > 0))
    {
      BTrendNetwork[] trendNetworks = (BTrendNetwork[])dm[0].getChildren(BTrendNetwork.class);
      if ((trendNetworks != null) && (trendNetworks.length > 0)) {
        return trendNetworks[0];
      }
    }
    // As a fallback, a BQL query finds Trend network handles anywhere under root; the first row's
    // handle is looked up in the component space, and no rows gives null.
    BOrd ord = BOrd.make(root.getOrdInSession(), "bql:select handle from TrendN4:TrendNetwork stop");
    BITable rs = (BITable)ord.resolve(root).get();
    Cursor rc = rs.cursor();
    if (rc.next())
    {
      Row row = (Row)rc.get();
      // The first column of the result holds the handle as a BString.
      String handle = ((BString)row.cell(rs.getColumns().get(0))).getString();
      return (BTrendNetwork)root.getComponentSpace().findByHandle(handle);
    }
    return null;
  }
  
  private final PermanentCommand permanentCommand = new PermanentCommand();
  private final OnDemandCommand demandCommand = new OnDemandCommand();
  private final BRadioButton permanentButton;
  private final BRadioButton demandButton;
  private final ToggleCommandGroup<ToggleCommand> group = new ToggleCommandGroup();
  private static final Lexicon lex = Lexicon.make(BVCncConnectionProfileFE.class);
  
  class PermanentCommand extends ToggleCommand
  {
    PermanentCommand()
    {
      super(BVCncConnectionProfileFE.this, lex.get("VCncConnectionProfileFE.Permanent"));
    }
    
    public CommandArtifact doInvoke()
      throws Exception
    {
      // Only the toggle that ends up selected marks the editor modified; the label comes from the
      // lexicon key passed to the constructor.
      if (isSelected()) {
        BVCncConnectionProfileFE.this.setModified();
      }
      return null;
    }
  }
  
  class OnDemandCommand
    extends ToggleCommand
  {
    OnDemandCommand()
    {
      super(BVCncConnectionProfileFE.this, lex.get("VCncConnectionProfileFE.OnDemand"));
    }
    
    public CommandArtifact doInvoke()
      throws Exception
    {
      if (isSelected()) {
        BVCncConnectionProfileFE.this.setModified();
      }
      return null;
    }
  }
}
