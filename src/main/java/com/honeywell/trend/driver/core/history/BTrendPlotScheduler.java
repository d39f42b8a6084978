/*
 * Routes history scheduler polls to plot collection groups and ignores every other pollable.
 */
package com.honeywell.trend.driver.core.history;

import javax.baja.driver.history.BHistoryPollScheduler;
import javax.baja.driver.util.BIPollable;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * This is the scheduler used for the poll groups for periodic collection of imports for the trend N4
 */

@NiagaraType
public class BTrendPlotScheduler extends BHistoryPollScheduler  {

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTrendPlotScheduler.class);
  
  //endregion Type
  
  /**
   * Polls the histories of plot collection groups.
   *
   * @param pollable is the poll group that is about to to be polled.
   */
  public void doPoll(BIPollable pollable) throws Exception {
      // Only plot collection groups are polled. Any other pollable passed in is ignored without an
      // error, so this scheduler drives nothing but BTrendPlotCollectionGroup.poll.
      if (pollable instanceof BTrendPlotCollectionGroup) {
          ((BTrendPlotCollectionGroup) pollable).poll();
      }  
  }
  
}
