/*
 * Declares a pollable whose poll takes no frequency argument, so implementations choose their own
 * polling rate while still being usable wherever the platform expects a BIPollable.
 */
package com.honeywell.trend.driver.core.point;

import javax.baja.driver.util.BIPollable;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A modified version of the {@link BIPollable} interface.
 *
 * The main difference here is that there is no poll frequency parameter to the poll method;
 * polling frequencies are handled internally by the implementation.
 */
@NiagaraType
public interface BITrendPollable
  extends BIPollable
{
   void poll();

  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  /**
   * Type for {@link BITrendPollable }.
   */
  public static final Type TYPE = Sys.loadType(BITrendPollable.class);

  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
}
