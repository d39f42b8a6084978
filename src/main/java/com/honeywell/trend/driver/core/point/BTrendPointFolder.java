/*
 * Defines the folder type used for points under the points extension. It carries a directory
 * number that defaults to -1 and a fixed folder icon, and reorders view agents so the preferred
 * views come first.
 */
package com.honeywell.trend.driver.core.point;

import com.honeywell.trend.driver.comm.linklayer.TrendUtil;

import javax.baja.agent.AgentFilter;
import javax.baja.agent.AgentList;
import javax.baja.driver.point.BPointFolder;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Trend Point Folder hold related points
 */
@NiagaraType
@NiagaraProperty(
  name = "directoryNumber",
  type = "int",
  defaultValue = "-1",
  flags = 5
)
public class BTrendPointFolder
  extends BPointFolder
{

  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //
  // Properties
  //
  /**
   * Slot for the {@code directoryNumber} property.
   *
   * @see   #getDirectoryNumber()
   * @see   #setDirectoryNumber(int v)
   */
  public static final Property directoryNumber = newProperty(5, -1, null);
  /**
   * Get the {@code directoryNumber} property.
   *
   * @see   #directoryNumber
   */
  public int getDirectoryNumber()
  { return getInt(directoryNumber); }

  /**
   * Set the {@code directoryNumber} property.
   *
   * @see   #directoryNumber
   */
  public void setDirectoryNumber(int v)
  { setInt(directoryNumber, v, null); }


  /**
   * Type for {@link BTrendPointFolder}.
   */
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTrendPointFolder.class);

  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
  /**
   * Return the icon to use for the folder.
   */
  private static final BIcon icon = BIcon.make( "module://" + Sys.getModuleForClass(BTrendPointFolder.class).getModuleName() + "/img/Pointfolder.png" );
  /**
   * Same image the points extension uses for its own icon, resolved from this class's module.
   */
  public BIcon getIcon() { return icon; }
  
  /**
   * The order of the two moves matters: the point viewer is raised first and Px views afterwards,
   * so Px views end up above it when both are present. The point viewer is raised only if
   * TrendUtil finds it in the list.
   */
  public AgentList getAgents(Context cx)
  {
    AgentList agents = super.getAgents(cx);
    
    // ensure the point view agent is prefered
    if ( TrendUtil.isPointListViewAgentAvailable(agents) )
      agents.toTop("galileoPointViewer:PointViewWidget");
    
    // keep AbstractPxView on top
    agents.toTop(AgentFilter.is("baja:AbstractPxView")); 
    
    return agents;
  }
  
}
