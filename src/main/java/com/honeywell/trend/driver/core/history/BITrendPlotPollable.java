/*
 * Niagara interface type for history pollables on Trend plots, adding a no-argument poll method to
 * BIHistoryPollable that implementing components provide.
 */
package com.honeywell.trend.driver.core.history;

import javax.baja.driver.history.BIHistoryPollable;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
public interface BITrendPlotPollable extends BIHistoryPollable {
    /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

    //region Method "poll"

    /**
     * Polls the plot.
     * @see com.honeywell.trend.driver.core.history.BITrendPlotPollable#poll
     */
    void poll();

    //endregion Method "poll"

    //region Type

    Type TYPE = Sys.loadType(BITrendPlotPollable.class);

    //endregion Type

    /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
}
